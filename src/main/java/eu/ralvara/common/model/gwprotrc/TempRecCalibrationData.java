package eu.ralvara.common.model.gwprotrc;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.gwproconfig.TempRecorderConfig;
import eu.ralvara.common.model.gwproconfig.TempSensor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Calibration data of the temperature recorder of one OBU: one TRSensorCalibrationData per sensor
 * of the recorder configuration, with the OBU's latest params and signals.
 */
public class TempRecCalibrationData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** UI change: number of calibration points of sensor id (value: the number). */
    public static final String TAG_NUM_CPOINTS = "numCPoints";
    /** UI change: target temperature of a point, id "sensorIdx:pointIdx" (value: the temperature). */
    public static final String TAG_CPOINT_TEMP = "cPointTemp";

    private OBU obu;
    private String hostName;
    private GWProParams params;
    private GWProSignals signals;
    private ArrayList<TRSensorCalibrationData> sensors = new ArrayList<>();

    public void init(TempRecCalibrationData copyFrom, OBU obu)
    {
        this.obu = obu;
        this.sensors = new ArrayList<>();
        if (copyFrom != null) {
            for (TRSensorCalibrationData sensor : copyFrom.sensors)
                this.sensors.add(sensor.getCopy());
        }
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * Clears the values of every sensor; the sensors stay.
     */
    public void clearValues(String affectedConfigGroups)
    {
        for (TRSensorCalibrationData sensor : sensors)
            sensor.clearValues();
    }

    public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean keepChanges, boolean initial)
    {
        this.params = params;
        if (signals != null)
            this.signals = signals;
    }

    /**
     * One calibration record per sensor of the recorder configuration, read from the sensor's
     * stored calibration.
     */
    public void setConfigFromObuConfig(TempRecorderConfig config, GWProParams params)
    {
        this.params = params;
        this.sensors = new ArrayList<>();
        if (config != null && config.getSensorList() != null) {
            int idx = 0;
            for (TempSensor sensor : config.getSensorList()) {
                TRSensorCalibrationData data = new TRSensorCalibrationData(idx++);
                data.initFromObuParams(sensor);
                sensors.add(data);
            }
        }
    }

    public void updateSignalsFromObu(GWProSignals signals)
    {
        this.signals = signals;
    }

    /**
     * Takes over the points of a calibration left unfinished (oldData), else starts from empty
     * values.
     */
    public void startNewCalibration(TempRecCalibrationData oldData)
    {
        if (oldData != null && oldData.sensors.size() == sensors.size()) {
            ArrayList<TRSensorCalibrationData> copy = new ArrayList<>();
            for (TRSensorCalibrationData sensor : oldData.sensors)
                copy.add(sensor.getCopy());
            sensors = copy;
        } else {
            clearValues(null);
        }
    }

    /**
     * Complete when there is at least one sensor and every sensor is complete.
     */
    public boolean isCalibrationComplete()
    {
        if (sensors.isEmpty())
            return false;
        for (TRSensorCalibrationData sensor : sensors) {
            if (!sensor.isCalibrationComplete())
                return false;
        }
        return true;
    }

    /**
     * Applies a change made in the UI; false when the tag is unknown or id or value do not fit.
     */
    public boolean applyUiChange(String tag, String id, String value)
    {
        try {
            if (TAG_NUM_CPOINTS.equals(tag)) {
                sensors.get(Integer.parseInt(id)).updateNumCalibrationPoints(Integer.parseInt(value));
                return true;
            }
            if (TAG_CPOINT_TEMP.equals(tag)) {
                String[] ids = id.split(":");
                sensors.get(Integer.parseInt(ids[0])).setNewCPoint(Integer.parseInt(ids[1]), Float.valueOf(value));
                return true;
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    public TempRecCalibrationData getCopy()
    {
        TempRecCalibrationData copy = new TempRecCalibrationData();
        copy.init(this, obu != null ? new OBU(obu.getType()) : null);
        copy.hostName = hostName;
        copy.params = params != null ? params.getCopy() : null;
        copy.signals = signals != null ? signals.getCopy() : null;
        return copy;
    }
}
