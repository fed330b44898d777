package eu.ralvara.common.helper;

import eu.ralvara.common.model.OBUSignal;

import java.util.ArrayList;

/**
 * Splits the OBU's BLE scan signal (ble_Scan) into its sensors. As with the 1-wire signal, sensors
 * are separated by ';' and the fields of one sensor by ','; empty entries are skipped.
 */
public class BleSignalsHelper
{
    /**
     * One String[] of fields per sensor; null when the signal or its value is missing.
     */
    public static ArrayList<String[]> getBleSensorsFieldsFromBleScan(OBUSignal bleScanSignal)
    {
        if (bleScanSignal == null || bleScanSignal.getValue() == null)
            return null;

        ArrayList<String[]> sensors = new ArrayList<>();
        for (String sensor : bleScanSignal.getValue().split(";")) {
            if (!sensor.trim().isEmpty())
                sensors.add(sensor.trim().split("\\s*,\\s*"));
        }
        return sensors;
    }
}
