/*
 * A serializable description of one temperature band: optional min and max bounds, a display name
 * with an optional alternative name for lists, a sensor index, a RangeType and an alarm state.
 * Names are kept consistent by the two setName variants, and getName4List picks which one to show.
 * equals and hashCode use only the id, both names and both bounds, so the type, alarm state and
 * sensor index never affect equality. getCopy produces an instance that is equal to the source.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class TemperatureRange implements Serializable {
    private static final long serialVersionUID = 9L;

    /**
     * Only stored, returned and copied here; no method of this class branches on it.
     */
    public enum RangeType {
        DEFAULT,
        NONE,
        LOADING
    }


    private String id;
    private Integer iSensorIndex0to11;
    private Double minTemperature;
    private Double maxTemperature;
    private String name;
    private String altName4List; // if set, it will be used within list instead of name.

    /**
     * Stays null until setRangeState is called; it is not part of equals or hashCode.
     */
    private AssetTccAlarms.TccAlarmState rangeState = null;

    private RangeType type = RangeType.DEFAULT;

    public TemperatureRange(String id){
        this.id= id;
    }

    /**
     * Builds a range with a fixed id, the name "dummyRange" and bounds -20.0 to -10.0, with no
     * alternative list name, no sensor index and type DEFAULT.
     */
    public static TemperatureRange createDummy() {
        TemperatureRange tr = new TemperatureRange("dummyRangeId");
        tr.setName("dummyRange");
        tr.setTemperatures(-20.0, -10.0);
        return tr;
    }

    public Double getMinTemperature() {
        return minTemperature;
    }

    public Double getMaxTemperature() {
        return maxTemperature;
    }

    /**
     * Both bounds are stored exactly as given, with no ordering or null checks, so either may be
     * null.
     */
    public void setTemperatures(Double minTemperature, Double maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }

    public String getName() {
        return name;
    }

    public void  setName(String name){
        // setting the name alone clears altName4List, so the list falls back to name.
        this.altName4List = null;
        this.name = name;
    }

    /**
     * Example: after setName("Chiller", "C1") this returns "C1"; after a later setName("Chiller")
     * it returns "Chiller".
     */
    public String getName4List() {
        return (altName4List != null) ? altName4List : name;
    }

    /**
     * Passing null for altName4List has the same effect as the one-argument setName.
     */
    public void setName(String name, String altName4List) {     // altName4List is used within list instead of name.
        this.altName4List = altName4List;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * Two ranges that differ only in type, rangeState or iSensorIndex0to11 compare equal; id is
     * dereferenced directly, so it must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TemperatureRange that = (TemperatureRange) o;

        if (!id.equals(that.id)) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (altName4List != null ? !altName4List.equals(that.altName4List) : that.altName4List != null) return false;
        if (minTemperature != null ? !minTemperature.equals(that.minTemperature) : that.minTemperature != null)
            return false;
        return maxTemperature != null ? maxTemperature.equals(that.maxTemperature) : that.maxTemperature == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, combined with the usual 31 multiplier,
        // and null fields contribute 0.
        int result = id.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (altName4List != null ? altName4List.hashCode() : 0);
        result = 31 * result + (minTemperature != null ? minTemperature.hashCode() : 0);
        result = 31 * result + (maxTemperature != null ? maxTemperature.hashCode() : 0);
        return result;
    }

    /**
     * Copies the field references and not the objects they point to, so the Double and String
     * values are shared; the copy is equal to this range.
     */
    public TemperatureRange getCopy() {
        TemperatureRange tr = new TemperatureRange(id);
        tr.name = name;
        tr.altName4List = altName4List;
        tr.minTemperature = minTemperature;
        tr.maxTemperature = maxTemperature;
        tr.type = type;
        tr.rangeState = rangeState;
        return tr;
    }

    public TemperatureRange.RangeType getType() {
        return type;
    }

    public void setType(TemperatureRange.RangeType type) {
        this.type = type;
    }

    public AssetTccAlarms.TccAlarmState getRangeState() {
        return rangeState;
    }

    public void setRangeState(AssetTccAlarms.TccAlarmState tccAlarmState) {
        this.rangeState = tccAlarmState;
    }

    public Integer getiSensorIndex0to11() {
        return iSensorIndex0to11;
    }

    public void setiSensorIndex0to11(Integer iSensorIndex0to11) {
        this.iSensorIndex0to11 = iSensorIndex0to11;
    }
}
