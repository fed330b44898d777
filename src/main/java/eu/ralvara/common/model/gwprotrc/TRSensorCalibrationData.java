package eu.ralvara.common.model.gwprotrc;

import eu.ralvara.common.model.gwproconfig.TempSensor;

import java.io.Serializable;
import java.util.Date;

/**
 * OBU wide TR stored values.
 * Values read from OBU libs as OBU wide parameter values for individual sensors during calibration procedure.
 * ref.temp - is manually entered for each temp. point
 * rec.temp - is used to store as average temp. without the offset from sensor calibration
 */
public class TRSensorCalibrationData implements Serializable
{
    /**
     * Constructed with only the sensor index; numCPoints is 0 and all arrays stay null until
     * initFromObuParams or updateNumCalibrationPoints.
     */
    public TRSensorCalibrationData(int iSensorIdx) {
        this.iSensorIdx = iSensorIdx;
    }

    /**
     * Clear all values, not the sensor index.
     */
    public void clearValues() {
        this.timestamp = null;
        this.numCPoints = 0;
        this.fCPointTemp = null;
        this.fRefTemps = null;
        this.fRecTemps = null;
        this.calibTimestamps = null;
        this.fOffsetTemps = null;
    }

    /**
     * Initialize an array of CPoint records (without timestamps).
     * @param sensor - TempSensor, can be null.
     * OBU wide params format: "r1,o1,r2,o2,...rn,on" (reference temp., offset) where n is the number of points.
     * Read initial record data from OBU params. All CPoint records will not have timestamps (date pairs are null).
     */
    public void initFromObuParams(TempSensor sensor) {
        // Cleared first so that a null sensor or a missing or short calibration string leaves no
        // values from an earlier sensor.
        clearValues();
        if (null != sensor) {
            this.timestamp = sensor.getCalibrationTime();
            String calib = sensor.getSensorCalibration();
            String[] asRecords = null;
            if (null != calib) {
                asRecords = calib.split(",");
            }
            // Fewer than two tokens means not even one (reference, offset) pair, so numCPoints
            // stays 0 and the arrays stay null.
            if (null != asRecords  &&  asRecords.length >= 2) {
                // An odd trailing token is dropped: "10,0.5,20,-0.3,30" gives 5 tokens, so 2
                // points, and "30" is ignored.
                this.numCPoints = asRecords.length / 2;
                this.fCPointTemp = new Float[this.numCPoints];
                this.fRefTemps = new Float[this.numCPoints];
                this.fRecTemps = new Float[this.numCPoints];
                this.fOffsetTemps = new Float[this.numCPoints];
                this.calibTimestamps = new Date[this.numCPoints];
                for (int i = 0; i < this.numCPoints; i++) {
                    try {
                        // A token that does not parse leaves its slot null, which keeps
                        // isCalibrationComplete false.
                        this.fRefTemps[i] = Float.parseFloat(asRecords[2 * i]);
                    } catch (Exception ex) {
                        // not parsed
                    }
                    try {
                        this.fOffsetTemps[i] = Float.parseFloat(asRecords[2 * i + 1]);
                    } catch (Exception ex) {
                        // not parsed
                    }
                    // Target, recorded temp and timestamp start empty, so data read from the OBU
                    // never counts as a complete calibration.
                    this.fCPointTemp[i] = null;
                    this.fRecTemps[i] = null;
                    this.calibTimestamps[i] = null;
                }
            }
        }
    } // initFromObuParams()

    /**
     * Update num of calibration points.
     * If num increased, the priory filled points will remain filled, -if the number of points less, data for points above the new limit will be removed.
     * @param numCPoints - new number of calibration points; 0 clears all values.
     */
    public void updateNumCalibrationPoints(int numCPoints) {
        // A negative count matches neither branch and changes nothing.
        if (numCPoints > 0) {
            Float[] fCPointTempNew = new Float[numCPoints];
            Float[] fRefTempsNew = new Float[numCPoints];
            Float[] fRecTempsNew = new Float[numCPoints];
            Float[] fOffsetTempsNew = new Float[numCPoints];
            Date[] calibTimestampsNew = new Date[numCPoints];
            // Keeps the first min(old, new) points. Going from 3 to 5 points keeps 0..2 and leaves
            // 3..4 null; going from 5 to 3 drops 3..4. This relies on every array holding at least
            // numCPoints entries.
            if (this.numCPoints > 0) {
                for (int i = 0; i < this.numCPoints; i++) {
                    if(i<numCPoints) {
                        fCPointTempNew[i] = this.fCPointTemp[i];
                        fRefTempsNew[i] = this.fRefTemps[i];
                        fRecTempsNew[i] = this.fRecTemps[i];
                        fOffsetTempsNew[i] = this.fOffsetTemps[i];
                        calibTimestampsNew[i] = this.calibTimestamps[i];
                    }
                }
            }
            this.fCPointTemp = fCPointTempNew;
            this.fRefTemps = fRefTempsNew;
            this.fRecTemps = fRecTempsNew;
            this.fOffsetTemps = fOffsetTempsNew;
            this.calibTimestamps = calibTimestampsNew;
            this.numCPoints = numCPoints;
        } else if (numCPoints == 0) {
            // clear all
            clearValues();
        }
    } // updateNumCalibrationPoints()

    public TRSensorCalibrationData getCopy() {
        TRSensorCalibrationData copy = new TRSensorCalibrationData(this.iSensorIdx);
        copy.timestamp = this.timestamp;
        copy.numCPoints = this.numCPoints;
        // Arrays are copied only when there are points, so a copy of an empty instance has null
        // arrays. Float values are immutable and may be shared; Date is mutable, so each timestamp
        // is cloned.
        if(this.numCPoints>0) {
            if (null != this.fCPointTemp) {
                copy.fCPointTemp = new Float[this.fCPointTemp.length];
                for (int i = 0; i < this.fCPointTemp.length; i++) {
                    copy.fCPointTemp[i] = this.fCPointTemp[i];
                }
            } else {
                copy.fCPointTemp = null;
            }
            if (null != this.fRefTemps) {
                copy.fRefTemps = new Float[this.fRefTemps.length];
                for (int i = 0; i < this.fRefTemps.length; i++) {
                    copy.fRefTemps[i] = this.fRefTemps[i];
                }
            } else {
                copy.fRefTemps = null;
            }
            if (null != this.fRecTemps) {
                copy.fRecTemps = new Float[this.fRecTemps.length];
                for (int i = 0; i < this.fRecTemps.length; i++) {
                    copy.fRecTemps[i] = this.fRecTemps[i];
                }
            } else {
                copy.fRecTemps = null;
            }
            if (null != this.fOffsetTemps) {
                copy.fOffsetTemps = new Float[this.fOffsetTemps.length];
                for (int i = 0; i < this.fOffsetTemps.length; i++) {
                    copy.fOffsetTemps[i] = this.fOffsetTemps[i];
                }
            } else {
                copy.fOffsetTemps = null;
            }
            if (null != this.calibTimestamps) {
                copy.calibTimestamps = new Date[this.calibTimestamps.length];
                for (int i = 0; i < this.calibTimestamps.length; i++) {
                    copy.calibTimestamps[i] = null != this.calibTimestamps[i] ? new Date(this.calibTimestamps[i].getTime()) : null;
                }
            } else {
                copy.calibTimestamps = null;
            }
        }
        return copy;
    }

    /**
     * Set a new calibration point temperature.
     * @param iPoint - point index.
     * @param temp - point temperature.
     */
    public void setNewCPoint(int iPoint, Float temp) {
        // An index outside 0..numCPoints-1 is silently ignored.
        if (iPoint >= 0 && iPoint < this.numCPoints) {
            this.fCPointTemp[iPoint] = temp;
            // A new target invalidates the earlier reference, recorded and offset values of this
            // point, so the point must be calibrated again.
            this.fRefTemps[iPoint] = null;
            this.fRecTemps[iPoint] = null;
            this.calibTimestamps[iPoint] = null;
            this.fOffsetTemps[iPoint] = null;
        }
    } // setNewCPoint()

    /**
     * Update data after completed point calibration.
     * @param iPoint - point index.
     * @param refTemp - target calibration temperature for the point.
     * @param recTemp - recorded average temperature for point.
     * @param when - date and time when values were recorded.
     */
    public void setRefTemp(int iPoint, Float refTemp, Float recTemp, Date when) {
        if (iPoint >= 0 && iPoint < this.numCPoints) {
            this.fRefTemps[iPoint] = refTemp;
            this.fRecTemps[iPoint] = recTemp;
            // Both temperatures must be non-null, because unboxing a null Float throws
            // NullPointerException. Example: ref 5.0 and rec 4.2 give an offset of about 0.8.
            this.fOffsetTemps[iPoint] = refTemp - recTemp;
            this.calibTimestamps[iPoint] = when;
        }
    } // setRefTemp()


    /**
     * Check if calibration is complete.
     * @return If this calibration data is completed.
     */
    public boolean isCalibrationComplete() {
        boolean bCompleted = true;
        // With zero points the calibration never counts as complete.
        if (this.numCPoints > 0) {
            // Stops at the first point that misses any of its five values.
            for (int i = 0; bCompleted && i < this.numCPoints; i++) {
                if (null == this.fCPointTemp || null == this.fCPointTemp[i] ) {
                    bCompleted = false;
                }
                if (null == this.fRefTemps || null == this.fRefTemps[i]) {
                    bCompleted = false;
                }
                if (null == this.fRecTemps || null == this.fRecTemps[i]) {
                    bCompleted = false;
                }
                if (null == this.calibTimestamps || null == this.calibTimestamps[i]) {
                    bCompleted = false;
                }
                if (null == this.fOffsetTemps || null == this.fOffsetTemps[i]) {
                    bCompleted = false;
                }
            }
        } else {
            bCompleted = false;
        }
        return bCompleted;
    } // isCalibrationComplete()


    public String timestamp;
    public int numCPoints;
    public Float[] fCPointTemp;     // Target temperatures of the calibration points.
    public Float[] fRefTemps;       // Reference temps. entered for each calibration point.
    public Float[] fRecTemps;       // Recorded TRSensor temps. by the OBU.
    public Float[] fOffsetTemps;    // fOffsetTemps[i] =  fRefTemp[i] - fRecTemps[i];
    public Date[] calibTimestamps;  // timestamps of the calibration points.
    public int iSensorIdx;          // 0-based index of the TR sensor;
}
