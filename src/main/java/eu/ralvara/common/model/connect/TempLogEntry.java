/*
 * Holds one decoded logger record, chosen by the raw type byte: an event (code, state, four data
 * bytes) or a temperature record (config id plus per-sensor states, values and, for type 2,
 * timestamp offsets). TempLogData's parser uses the event and temperature constructors, and its
 * copy constructor uses the nine-argument one; every constructor copies the arrays it receives.
 * TempLogData.addMoreData relies on equals to skip records it already holds.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class TempLogEntry implements Serializable {

    /**
     * getEntryType maps type 0, 1 and 2 onto these constants; any other byte gives UNKNOWN.
     */
    public enum TempLogEntryType{
        UNKNOWN,
        EVENT,
        TEMPREC,
        TEMPREC_V2
    }
    /**
     * Seconds since the epoch; toString multiplies by 1000 to build a Date.
     */
    private long timestamp;
    private byte type;
    private byte eventCode = 0;
    private byte eventState = 0;
    private byte[] eventData = null;
    private int configId;
    private byte[] states = null;
    private int[] values = null;
    private int[] timestamp_offsets = null;

    /**
     * US symbols fix the decimal separator to a point, and both subpatterns print an explicit
     * sign.
     */
    private final static DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    private final static DecimalFormat decf = new DecimalFormat("+0.0 °C;-0.0 °C", symbols);

    static {
        decf.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * SimpleDateFormat is not thread-safe, so each use below synchronizes on it; it formats in the
     * JVM default time zone.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public TempLogEntry(long timestamp, byte type, int configId, byte[] states, int[] values, int[] timestamp_offsets) {
        super();
        this.timestamp = timestamp;
        this.type = type;
        this.configId = configId;
        this.states = (states != null) ? Arrays.copyOf(states, states.length) : null;
        this.values = (values != null) ? Arrays.copyOf(values, values.length) : null;
        this.timestamp_offsets = (timestamp_offsets != null) ? Arrays.copyOf(timestamp_offsets, timestamp_offsets.length) : null;
    }

    public TempLogEntry(long timestamp, byte type, int configId, byte[] states, int[] values, int[] timestamp_offsets, byte eventCode, byte eventState, byte[] eventData) {
        super();
        this.timestamp = timestamp;
        this.type = type;
        this.configId = configId;
        this.states = (states != null) ? Arrays.copyOf(states, states.length) : null;
        this.values = (values != null) ? Arrays.copyOf(values, values.length) : null;
        this.timestamp_offsets = (timestamp_offsets != null) ? Arrays.copyOf(timestamp_offsets, timestamp_offsets.length) : null;
        this.eventCode = eventCode;
        this.eventState = eventState;
        this.eventData = (eventData != null) ? Arrays.copyOf(eventData, eventData.length) : null;
    }

    /**
     * Event constructor: configId stays 0 and the sensor arrays stay null.
     */
    public TempLogEntry(long timestamp, byte type, byte eventCode, byte eventState, byte[] eventData) {
        super();
        this.timestamp = timestamp;
        this.type = type;
        this.eventCode = eventCode;
        this.eventState = eventState;
        this.eventData = (eventData != null) ? Arrays.copyOf(eventData, eventData.length) : null;
    }


    /**
     * This overloads rather than overrides Object.equals, so only calls with a TempLogEntry-typed
     * argument reach it; arrays compare by content, and two null arrays count as equal.
     */
    public boolean equals(TempLogEntry entry) {
        return 	(this.timestamp == entry.getTimestamp() &&
                this.type == entry.getType() &&
                this.configId == entry.getConfigId() &&
                Arrays.equals(this.states, entry.getStates()) &&
                Arrays.equals(this.values, entry.getValues()) &&
                Arrays.equals(this.timestamp_offsets, entry.getTimestampOffsets()) &&
                this.eventCode == entry.getEventCode() &&
                this.eventState == entry.getEventState() &&
                Arrays.equals(this.eventData, entry.getEventData()));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte getType() {
        return type;
    }
    public TempLogEntryType getEntryType() {
        if (type == 0/*event*/) {
            return TempLogEntryType.EVENT;
        }
        else if (type == 1 /*temp record*/) {
            return TempLogEntryType.TEMPREC;
        }
        else if (type == 2 /*temp record V2*/) {
            return TempLogEntryType.TEMPREC_V2;
        }

        return TempLogEntryType.UNKNOWN;
    }

    public byte getEventCode() {
        return eventCode;
    }

    public byte getEventState() {
        return eventState;
    }

    public byte[] getEventData() {
        return eventData;
    }

    public int getConfigId() {
        return configId;
    }

    public byte[] getStates() {
        return states;
    }

    public int[] getValues() {
        return values;
    }

    public int[] getTimestampOffsets () {
        return timestamp_offsets;
    }

    @Override
    public String toString() {
        String ret = "Error";

        if (type == 0/*event*/) {
            // Reads four event bytes, as the parser supplies for type-0 records.
            ret = "ED c:"+eventCode+" s:"+eventState+" d:["+String.format("%02X %02X %02X %02X", eventData[0], eventData[1], eventData[2], eventData[3])+"]";
            synchronized (sdf) { ret += " ts:"+sdf.format(new Date(timestamp*1000)); }

        } else if (type == 1 /*temp record*/ || type == 2 /*temp record V2*/) {
            ret = "RD"+( (type == 2) ? "2" : "" )+" c:"+configId;
            double d;
            // Sensors are listed only when both arrays exist, match in length and hold one to
            // eight entries; otherwise only the config id and timestamp are printed.
            if (states != null && values != null && states.length > 0 && states.length <= 8 && states.length == values.length) {
                for (int i = 0; i < states.length; i++) {
                    String valueStr = "-";
                    // Only states 1 and 2 carry a reading, others print "-"; raw values are tenths
                    // of a degree offset by 60, so 853 gives 85.3 - 60 = "+25.3 °C".
                    if (states[i] == 1 || states[i] == 2) {
                        d = ((double)values[i] / 10) - 60;
                        synchronized (decf) { valueStr = decf.format(d); }
                    }
                    ret += " s"+i+":"+states[i];
                    ret += " v"+i+":"+valueStr;
                    if (type == 2) {
                        // Indexes timestamp_offsets like states, so for type 2 it must be at least
                        // as long; the parser builds both with the same length.
                        ret += " o"+i+":"+(timestamp_offsets != null ? timestamp_offsets[i] : "-");
                    }
                }
            }
            synchronized (sdf) { ret += " ts:"+sdf.format(new Date(timestamp*1000)); }
        }

        return ret;
    }

}
