/*
 * Holds the tire pressure data of one asset, filled field by field through setters, with getters
 * for the asset name, time, tires and update interval. The set pressure and its warning and alert
 * limits travel together in the nested TpmsSetPressures, whose setValues writes all five at once.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Tire pressure monitoring data of an asset: tires, set pressures, air-save state and state.
 */
public class TPMS implements Serializable
{
    private static final long serialVersionUID = 1L;
    private AirsaveState airsaveState;
    private String assetName;
    private boolean dataFailure;
    private TPMS.TpmsSetPressures setPressures;
    private int signalState;
    private Date timestamp;
    /**
     * Null until setTires is called; the getter returns this same list, so changes made through it
     * show here.
     */
    private ArrayList<Tire> tires;
    private int tpmsState;
    private String tpmsType;
    private int updateInterval;

    public String getAssetName()
    {
        return assetName;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public ArrayList<Tire> getTires()
    {
        return tires;
    }

    public int getUpdateInterval()
    {
        return updateInterval;
    }

    public void setAirsaveState(AirsaveState airsaveState)
    {
        this.airsaveState = airsaveState;
    }

    public void setAssetName(String assetName)
    {
        this.assetName = assetName;
    }

    public void setDataFailure(boolean dataFailure)
    {
        this.dataFailure = dataFailure;
    }

    public void setSetPressures(TPMS.TpmsSetPressures setPressures)
    {
        this.setPressures = setPressures;
    }

    public void setSignalState(int signalState)
    {
        this.signalState = signalState;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setTires(ArrayList<Tire> tires)
    {
        this.tires = tires;
    }

    public void setTpmsState(int tpmsState)
    {
        this.tpmsState = tpmsState;
    }

    public void setTpmsType(String tpmsType)
    {
        this.tpmsType = tpmsType;
    }

    public void setUpdateInterval(int updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    /**
     * Static, so it needs no enclosing TPMS instance; it has to stay Serializable because TPMS
     * keeps it in a non-transient field, and serializing a TPMS with a non-serializable object
     * there would throw.
     */
    public static class TpmsSetPressures implements Serializable
    {
        private double setPressure;
        private double warningLow;
        private double warningHigh;
        private double alertLow;
        private double alertHigh;

        /**
         * Set pressure and the warning and alert limits below and above it (bar).
         */
        public void setValues(double setPressure, double warningLow, double warningHigh, double alertLow, double alertHigh)
        {
            // All five limits are written together, so changing one of them means passing the
            // other four again.
            this.setPressure = setPressure;
            this.warningLow = warningLow;
            this.warningHigh = warningHigh;
            this.alertLow = alertLow;
            this.alertHigh = alertHigh;
        }
    }
}
