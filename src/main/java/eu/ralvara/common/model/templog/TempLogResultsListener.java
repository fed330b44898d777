/*
 * Callback contract for filtered temperature-log results: local entries with configs, sensor
 * selection, date range and a request id, or cloud TemperatureLog data with the filter and a
 * second log, plus a call to clear them.
 */
package eu.ralvara.common.model.templog;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.util.ArrayList;

public interface TempLogResultsListener {

    void OnUpdateFilteredResults(long nRequestId, boolean[] selectedSensors, ArrayList<TempLogEntry> logList, ArrayList<TempLogConfig> configList, FleetDev fleetDev, String sensorName, Long fromDate, Long toDate);
    void OnUpdateFilteredResultsCloud(TemperatureLog data, Integer nLogInterval, TemperatureLogFilter filter, TemperatureLog data2);
    void clearResults();

}
