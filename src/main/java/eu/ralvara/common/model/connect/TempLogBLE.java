package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.OBU;

import java.io.Serializable;

/**
 * Temperature log read from the connected OBU over BLE: the state of the request, the requested
 * time range and the data received so far. The OBU sends the log in parts; while a part says more
 * data follows, the next request starts after the last entry received.
 */
public class TempLogBLE implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum TempLogState
    {
        NONE, DATA_REQUESTED, DATA_STARTED, DATA_RECEIVING, DATA_RECEIVED, TIMEOUT,
        ERROR, ERROR_REQUEST, ERROR_DATA_LEN, ERROR_PIN_MISSING, ERROR_PIN_WRONG,
        ERROR_SERVICE_NOT_ENABLED
    }

    /**
     * Requested time range in ms.
     */
    public static class RequestParams implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Long timeStart;
        private final Long timeEnd;

        public RequestParams(Long timeStart, Long timeEnd)
        {
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
        }

        public Long getTimeStart()
        {
            return timeStart;
        }

        public Long getTimeEnd()
        {
            return timeEnd;
        }
    }

    private TempLogState state;
    private final String deviceName;
    private final OBU.OBUType obuType;
    private RequestParams requestParams = null;
    private TempLogData data = null;

    public TempLogBLE(TempLogState state, String deviceName, OBU.OBUType obuType)
    {
        this.state = state;
        this.deviceName = deviceName;
        this.obuType = obuType;
    }

    public TempLogBLE getCopy()
    {
        TempLogBLE copy = new TempLogBLE(state, deviceName, obuType);
        copy.requestParams = requestParams;
        copy.data = data != null ? data.getCopy() : null;
        return copy;
    }

    /**
     * Starts a new request for the range fromTs..toTs (ms); data of an earlier request is dropped.
     */
    public void request(long fromTs, long toTs)
    {
        requestParams = new RequestParams(fromTs, toTs);
        data = null;
        state = TempLogState.DATA_REQUESTED;
    }

    public void update(TempLogState state)
    {
        this.state = state;
    }

    /**
     * Adds one received part. Returns the params of the next request while the part says more data
     * follows (from the last entry received to the requested end), else null.
     */
    public RequestParams update(TempLogState state, byte[] newData)
    {
        this.state = state;
        if (newData == null)
            return null;
        if (data == null)
            data = new TempLogData(newData);
        else
            data.addMoreData(newData);

        Long last = data.getLastEventTimestamp();
        if (data.getErrorCode() == 0 && data.getMoreDataFlag() && last != null && requestParams != null) {
            // Receiving goes on until the last part arrived; entry times are in s, request times in ms.
            this.state = TempLogState.DATA_RECEIVING;
            return new RequestParams((last + 1) * 1000, requestParams.getTimeEnd());
        }
        return null;
    }

    public void resetTempLogData(TempLogState state)
    {
        this.state = state;
        this.requestParams = null;
        this.data = null;
    }

    /**
     * The connection was lost: a request in progress cannot go on.
     */
    public void resetConnection()
    {
        if (state == TempLogState.DATA_REQUESTED || state == TempLogState.DATA_STARTED || state == TempLogState.DATA_RECEIVING)
            state = TempLogState.ERROR;
    }

    public TempLogState getState()
    {
        return state;
    }

    public RequestParams getRequestParams()
    {
        return requestParams;
    }

    public TempLogData getData()
    {
        return data;
    }
}
