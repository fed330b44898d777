/*
 * Holds one tire's sensor readings and status flags. A null field means the value was not
 * reported, and an RSSI of 0 means there is no signal data. The query methods judge these readings
 * by configuration type. EBS_PROVIDED looks only at pressure, temperature and state. Other types
 * also weigh the fault flags, and IDEM_TPMS also checks signal strength through getRSSIState.
 */
package eu.ralvara.common.model.gwproconfig;

import java.io.Serializable;

public class TPMSTireDiagnostics implements Serializable {
    public enum RSSIState {
        GOOD,
        OK,
        WEAK,
        NO_DATA
    }

    public int iAxle = -1;
    public int iTire = -1;
    public Float fPressure = null;
    public Float fTemperature = null;
    public Integer iState = null;
    public Boolean bBatteryLow = null;
    public Boolean bCommunicationLost = null;
    public Boolean bSensorDefect = null;
    public Boolean bLeakDetected = null;

    public int rssi = 0;

    /**
     * Copies field by field. The boxed values are immutable, so later changes to either object's
     * fields do not affect the other.
     */
    public TPMSTireDiagnostics getCopy() {
        TPMSTireDiagnostics tireCopy = new TPMSTireDiagnostics();

        tireCopy.iAxle = iAxle;
        tireCopy.iTire = iTire;

        tireCopy.fPressure = fPressure;
        tireCopy.fTemperature = fTemperature;

        tireCopy.iState = iState;
        tireCopy.bBatteryLow = bBatteryLow;
        tireCopy.bCommunicationLost = bCommunicationLost;
        tireCopy.bSensorDefect = bSensorDefect;
        tireCopy.bLeakDetected = bLeakDetected;

        tireCopy.rssi = rssi;

        return tireCopy;
    }

    /**
     * For EBS_PROVIDED, only missing pressure and temperature count. Otherwise every reading must
     * be null and the RSSI must be 0.
     */
    public boolean noDataAvailable(TPMSConfig.tpmsType tpmsConfigType) {
        if (tpmsConfigType == TPMSConfig.tpmsType.EBS_PROVIDED) {
            return (this.fPressure == null)
                    && (this.fTemperature == null);
        } else {
            return (this.fPressure == null) &&
                    (this.fTemperature == null) &&
                    (this.bBatteryLow == null) &&
                    (this.bCommunicationLost == null) &&
                    (this.bSensorDefect == null) &&
                    (this.bLeakDetected == null) &&
                    (this.rssi == 0);
        }
    }

    public boolean noErrorDataAvailable() {
        return (this.bBatteryLow == null) &&
                (this.bCommunicationLost == null) &&
                (this.bSensorDefect == null) &&
                (this.bLeakDetected == null);
    }

    /**
     * Outside EBS_PROVIDED, a missing pressure or temperature is an issue, while a fault flag
     * counts only when it is Boolean.TRUE; null flags pass. EBS_PROVIDED needs only a pressure and
     * a state value.
     */
    public boolean hasIssues(TPMSConfig.tpmsType tpmsConfigType) {
        if (tpmsConfigType == TPMSConfig.tpmsType.EBS_PROVIDED) {
            if ((this.fPressure == null) ||
                    (this.iState == null)) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((this.fPressure == null) ||
                    (this.fTemperature == null) ||
                    Boolean.TRUE.equals(this.bBatteryLow) ||
                    Boolean.TRUE.equals(this.bCommunicationLost) ||
                    Boolean.TRUE.equals(this.bSensorDefect) ||
                    Boolean.TRUE.equals(this.bLeakDetected) ||
                    (noDataAvailable(tpmsConfigType))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only IDEM_TPMS configurations report RSSI issues, meaning no data or a weak signal.
     */
    public boolean hasRSSIIssues(TPMSConfig.tpmsType tpmsConfigType) {
        if (tpmsConfigType == TPMSConfig.tpmsType.IDEM_TPMS) {
            return (this.getRSSIState() == RSSIState.NO_DATA) ||
                    (this.getRSSIState() == RSSIState.WEAK);
        }
        return false;
    }

    /**
     * Example bands: 0 is NO_DATA, -75 is GOOD, -80 and -90 are both OK, and -91 is WEAK. Any
     * positive value also lands in GOOD.
     */
    public RSSIState getRSSIState() {
        if (this.rssi == 0) {
            return RSSIState.NO_DATA;
        }
        else if (this.rssi > -80) {
            return RSSIState.GOOD;
        } else if (this.rssi >= -90) {
            return RSSIState.OK;
        } else {
            return RSSIState.WEAK;
        }
    }
}
