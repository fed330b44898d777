package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Temperature log of one asset for an interval, as the backend answered a request; one list of
 * entries per temperature reader (index 0 and 1).
 */
public class TemperatureLog implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int NUM_LOGS = 2;

    public enum ResponseType { DATA_RECEIVED, NO_DATA, ERROR }

    private String assetId;
    private Date intervalStart;
    private Date intervalEnd;
    private ResponseType responseType;
    private final ArrayList<ArrayList<TemperatureLogEntry>> logEntries = new ArrayList<>();

    public static TemperatureLog createInstance(String assetId, Date intervalStart, Date intervalEnd, ResponseType responseType)
    {
        TemperatureLog log = new TemperatureLog();
        log.assetId = assetId;
        log.intervalStart = intervalStart;
        log.intervalEnd = intervalEnd;
        log.responseType = responseType;
        for (int i = 0; i < NUM_LOGS; i++)
            log.logEntries.add(null);
        return log;
    }

    public String getAssetId()
    {
        return assetId;
    }

    public Date getIntervalStart()
    {
        return intervalStart;
    }

    public Date getIntervalEnd()
    {
        return intervalEnd;
    }

    /**
     * The entries of the reader logIndex; null when it has none or the index is out of range.
     */
    public ArrayList<TemperatureLogEntry> getLogEntries(int logIndex)
    {
        return logIndex >= 0 && logIndex < logEntries.size() ? logEntries.get(logIndex) : null;
    }

    public void setLogEntries(ArrayList<TemperatureLogEntry> entries, int logIndex)
    {
        while (logEntries.size() <= logIndex)
            logEntries.add(null);
        logEntries.set(logIndex, entries);
    }
}
