/*
 * Holds a temperature log setup: an id, a licence plate and one comma-separated config string per
 * sensor. isSensorUsed and getSensorId parse a sensor's string on each call, and toString combines
 * both into one line per sensor.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;

public class TempLogConfig implements Serializable {

    private int id;
    private String licPlate;
    private String[] sensorConfigs = null;

    /**
     * Copies the strings into a new array, so later changes to the caller's array do not reach
     * this object; the getter, however, returns this object's own array.
     */
    public TempLogConfig(final int id, final String licPlate, final String[] senorConfigs) {
        this.id = id;
        this.licPlate = licPlate;
        if (senorConfigs!=null) {
            this.sensorConfigs = new String[senorConfigs.length];
            for (int i=0;i<senorConfigs.length;i++) {
                this.sensorConfigs[i] = senorConfigs[i];
            }
        } else {
            this.sensorConfigs = null;
        }
    }

    public int getId() {
        return id;
    }

    public String getLicPlate() {
        return licPlate;
    }

    public String[] getSensorConfigs() {
        return sensorConfigs;
    }

    @Override
    public String toString() {

        // Each sensor line shows the derived id with the raw config in parentheses, or just the
        // raw config when no id can be derived.
        String res = "TempLogConfig id:" + id + "\nLicPlate:" + (licPlate!=null ? licPlate:"");
        if (sensorConfigs!=null && sensorConfigs.length>0) {
            for (int i=0;i<sensorConfigs.length;i++) {
                res += "\nsensor[" + i + "]:";
                String sensorId = getSensorId(i);
                if (sensorId!=null) {
                    res += sensorId + " (" + (sensorConfigs[i]!=null ? sensorConfigs[i]:"") + ")";
                } else {
                    res += (sensorConfigs[i]!=null ? sensorConfigs[i]:"");
                }

            }
        }
        return res;
    }

    public String getSensorId(int sensorIndex) {
        if (sensorConfigs!=null && sensorIndex>=0 && sensorConfigs.length>sensorIndex) {
            String sensorCfg = sensorConfigs[sensorIndex];
            if (sensorCfg!=null) {
                try {
                    // At most six parts are split off, with the last part holding the rest; the
                    // fourth part is the name.
                    String[] cfgVars = sensorCfg.split(",",6);
                    if (isSensorUsedInternal(cfgVars)) {
                        String name = cfgVars[3];
                        if (name!=null) {
                            // the sensor id is the part of the name before the last underscore
                            int pos = name.lastIndexOf("_");
                            // A fourth part "abc_2" gives "abc"; a name with no underscore falls
                            // through to null.
                            if (pos>=0 && pos<name.length())
                                return name.substring(0,pos);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // Null is returned for out-of-range indexes, null or unused configs, names without an
        // underscore, and any exception during parsing.
        return null;
    }

    public boolean isSensorUsed(int sensorIndex) {
        if (sensorConfigs!=null && sensorIndex>=0 && sensorConfigs.length>sensorIndex) {
            String sensorCfg = sensorConfigs[sensorIndex];
            if (sensorCfg!=null) {
                return isSensorUsedInternal(sensorCfg.split(",", 6));
            }
        }
        return false;
    }

    private boolean isSensorUsedInternal(final String[] sensorConfig) {
        // A config counts as used when it has at least four parts and a non-empty first part other
        // than "NONE". So "NONE,a,b,c" and "T1,a,b" are both unused.
        if (sensorConfig!=null && sensorConfig.length>=4 && sensorConfig[0]!=null && sensorConfig[0].length()>0 && !"NONE".equals(sensorConfig[0])) {
            return true;
        }
        else {
            return false;
        }
    }
}
