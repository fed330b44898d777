/*
 * Callback contract for a consumer of temperature-log data. One method takes a cloud
 * TemperatureLog with its filter, sensor, device serial and log interval. Another takes local
 * entries, configs and a sensor selection over a from–to range. The rest show, hide or clear the
 * data.
 */
package eu.ralvara.common.model.templog;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.util.ArrayList;

public interface TempLogPDFDataListener {

    void OnUpdateDataCloud(boolean bBulkReqPrepInProgress, TemperatureLog result, TemperatureLogFilter filter, String sensorName, String deviceSerial, int nLogInterval);
    void OnUpdateData(boolean[] selectedSensors, ArrayList<TempLogEntry> logList, ArrayList<TempLogConfig> configList, FleetDev fleetDev, String sensorName, Long fromDate, Long toDate);
    void HidePDFData();
    void ShowPDFData();
    void Clear();

}
