package eu.ralvara.common.model.connect;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parsed temperature log: configs, log entries, error code, more-data flag and a count of format
 * errors. The raw layout is byte 5 error code, bytes 1-4 message length, bytes 6-9 config block
 * length, then config lines, then log block length, log lines and a more-data byte. Multi-byte
 * fields are little-endian, and both block lengths count their own 4-byte field.
 */
public class TempLogData implements Serializable {

    private ArrayList<TempLogConfig> configs = null;
    private ArrayList<TempLogEntry> entries = null;
    private byte errorCode = -1;
    private boolean bMoreDataFlag = false;
    private int numDataFormatErrors = 0;

    /**
     * Copy constructor. A null source keeps the defaults (error code -1, null lists), and empty
     * source lists become null rather than empty.
     */
    public TempLogData(TempLogData data) {
        if (data != null) {
            if (data.getConfigs() != null && data.getConfigs().size() > 0) {
                configs = new ArrayList<TempLogConfig>();
                for (TempLogConfig config : data.getConfigs()) {
                    configs.add(new TempLogConfig(config.getId(), config.getLicPlate(), config.getSensorConfigs()));
                }
            }

            if (data.getEntries() != null && data.getEntries().size() > 0) {
                entries = new ArrayList<TempLogEntry>();
                for (TempLogEntry entry : data.getEntries()) {
                    // The nine-argument constructor copies the arrays, so the copy does not share
                    // state, value or offset arrays with the source.
                    entries.add(new TempLogEntry(entry.getTimestamp(), entry.getType(), entry.getConfigId(), entry.getStates(), entry.getValues(), entry.getTimestampOffsets(), entry.getEventCode(), entry.getEventState(), entry.getEventData()));
                }
            }

            errorCode = data.getErrorCode();
            bMoreDataFlag = data.getMoreDataFlag();
            numDataFormatErrors = data.getNumDataFormatErrors();
        }
    }

    /**
     * Parses one raw message; both lists end null unless the error code is 0 and the message
     * length exceeds 6. The read helpers return -1, 0 or null past the end, so truncated input
     * shows up as short reads and format errors.
     */
    public TempLogData(byte[] data) {
        configs = new ArrayList<TempLogConfig>();
        entries = new ArrayList<TempLogEntry>();
        long msgLen = read4ByteLongFromRawData(data, 1);
        long cfgLen;
        long datLen;
        long remaining;
        // Every config line carries exactly eight sensor config slots.
        byte sensorCount = 8;
        int offset;
        int i;
        byte errorCode = readErrorCodeFromRawData(data, 5);

        this.errorCode = errorCode;
        if (errorCode == 0 && msgLen > 6) {
            cfgLen = read4ByteLongFromRawData(data, 6);

            // configs ////////////////////////
            offset = 10; // first config line follows the header and the config block length field
            remaining = cfgLen - 4; // exclude the config block length field itself
            // read entries of all configs, in loop here
            while (remaining > 0) {
                int cfgLineLen = 0;
                // Length of this config
                cfgLineLen = read2ByteIntFromRawData(data, offset);
                // -1 here means the length field lies beyond the data.
                if (cfgLineLen <= 0) {
                    // zero length or end of data: no further config can be read
                    numDataFormatErrors++;
                    break;
                }
                // Fixed part of a config line is 2 length + 2 id + 1 plate length = 5 bytes.
                if (cfgLineLen >= 5) {
                    int id = 0;
                    String licPlate = null;
                    int licPlateLen = 0;

                    // Config ID
                    id = read2ByteIntFromRawData(data, offset + 2);

                    // License plate //////////
                    licPlateLen = read1ByteIntFromRawData(data, offset + 4); // In case licPlateLen = 0, license plate will be null, i.e. not provided
                    if (licPlateLen > 0) {
                        // Read License plate from data
                        licPlate = readStringFromRawData(data, offset + 5, licPlateLen);
                    }
                    ///////////////////////////

                    String sensorConfigs[] = new String[sensorCount];

                    // Search Sensor configs
                    if (cfgLineLen > 5 + licPlateLen) {
                        // Offset advances by the bytes actually consumed, not by cfgLineLen.
                        offset += 5 + licPlateLen; // Skip Config Line Length field, ID, license plate len field and license plate
                        // read sensor configs
                        for (i = 0; i < sensorCount; i++) {
                            int cfgSensorLineLen;
                            cfgSensorLineLen = read2ByteIntFromRawData(data, offset);
                            if (cfgSensorLineLen > 0) {
                                sensorConfigs[i] = readStringFromRawData(data, offset + 2, cfgSensorLineLen);
                            } else {
                                sensorConfigs[i] = null;
                            }
                            // Each slot is a 2-byte length followed by that many ISO-8859-1
                            // characters; a zero length leaves the slot null.
                            offset += 2 + cfgSensorLineLen;
                        }
                    } else {
                        numDataFormatErrors++;
                        offset += cfgLineLen;
                    }

                    // Add config to configs array of log data
                    configs.add(new TempLogConfig(id, licPlate, sensorConfigs));
                } else {
                    numDataFormatErrors++;
                    offset += cfgLineLen;
                }

                // Length of config entry
                remaining -= cfgLineLen;
            }
            // End read entries of all configs, in loop here

            ///////////// end configs

            ////////////// log entries
            datLen = read4ByteLongFromRawData(data, 6 + (int)cfgLen);
            // The log block's length field sits cfgLen bytes after offset 6, and its lines follow
            // that 4-byte field.
            offset = 10 + (int)cfgLen;
            remaining = datLen - 4;
            // read entries of all log entries, in loop here
            while (remaining > 0) {
                // read log entry
                int entrLineLen = read2ByteIntFromRawData(data, offset);
                if (entrLineLen <= 0) {
                    // zero length or end of data: no further log entry can be read
                    numDataFormatErrors++;
                    break;
                }
                // Entry header is 2 length + 4 timestamp + 1 type = 7 bytes; a line no longer than
                // that is counted as an error but still skipped by its length.
                if (entrLineLen > 7) {
                    long timestamp = read4ByteLongFromRawData(data, offset + 2);
                    byte type = readByteFromRawData(data, offset + 6);
                    if (type == 0 /*event*/) {
                        // Event line is the 7-byte header + code + state + 4 data bytes = 13.
                        if (entrLineLen == 13) {
                            // only add events with valid length
                            byte eventCode = readByteFromRawData(data, offset + 7);
                            byte eventState = readByteFromRawData(data, offset + 8);
                            byte[] eventData = readByteArrayFromRawData(data, offset + 9, 4);

                            // add event entry to log entries array
                            entries.add(new TempLogEntry(timestamp, type, eventCode, eventState, eventData));
                        } else
                        {
                            // not a valid event, but don't skip to preserve timestamp
                            entries.add(new TempLogEntry(timestamp, type, (byte)0, (byte)0, new byte[] { 0, 0, 0, 0 }));
                            numDataFormatErrors++;
                        }
                    } else if (type == 1 || type == 2 /* temp record (V1 / V2) */) {
                        int configId = read2ByteIntFromRawData(data, offset + 7);
                        // The sensor count comes from configs of this same message only. The
                        // highest used index is clamped to 0..7 and turned into a count of 1..8.
                        // For example, highest used index 3 gives 4 sensors, 8 value bytes and a
                        // V1 line of 9 + 8 = 17 bytes, while an unknown config id gives 1 sensor.
                        int numSensors = getMaxSensorIndexFromConfig(configId);

                        if (numSensors < 0) {
                            numSensors = 0;
                        }

                        if (numSensors > 7) {
                            numSensors = 7;
                        }
                        numSensors++;

                        byte[] states = new byte[numSensors];
                        int[] values = new int[numSensors];

                        // read state and value (two bytes per sensor)
                        for (byte sensorIndex = 0; sensorIndex <= numSensors-1; sensorIndex++) {
                            // Values start after the 9-byte header (7 + config id) and are read
                            // only within the line's declared length.
                            int current_pos = offset + 9 + (2 * sensorIndex);
                            // state: upper two bits of the MSB
                            // value: remaining 6 bits of the MSB and the LSB
                            if (current_pos + 2 <= offset + entrLineLen) {
                                byte valueLSB = readByteFromRawData(data, current_pos);
                                byte valueMSB = readByteFromRawData(data, current_pos + 1);

                                // write the state and value accordingly
                                states[sensorIndex] = (byte) ((valueMSB & 0xc0) >> 6);

                                // logger bitfield
                                values[sensorIndex] = ((valueMSB & (byte) 0x3f) << 8);
                                // Example: LSB 0x2C, MSB 0x41 gives state 1 and value 0x012C =
                                // 300.
                                values[sensorIndex] |= (valueLSB & 0xff);
                            } else {
                                // -9000 with state 0 marks a sensor slot the line has no bytes
                                // for.
                                values[sensorIndex] = -9000;
                                states[sensorIndex] = 0;
                                // A 9-byte line is a header without sensor data, so its missing
                                // values are not counted as errors.
                                if (entrLineLen != 0x9) {
                                    numDataFormatErrors++;
                                }
                            }
                        }

                        int[] timestamp_offsets = null;
                        // read timestamp offsets (two bytes, signed)
                        if (type == 2) {
                            // Offsets follow all value pairs; with 4 sensors they start at offset
                            // + 17.
                            int current_pos = offset + 9 + (numSensors * 2);
                            timestamp_offsets = new int[numSensors];

                            for (int sensorIndex = 0; sensorIndex <= numSensors-1; sensorIndex++) {
                                if (current_pos + (sensorIndex * 2) + 2 <= offset + entrLineLen) {
                                    byte timestampLSB = readByteFromRawData(data, current_pos + (sensorIndex * 2));
                                    byte timestampMSB = readByteFromRawData(data, current_pos + (sensorIndex * 2) + 1);

                                    // 16-bit signed: LSB 0xFE, MSB 0xFF gives -2, and LSB 0x10,
                                    // MSB 0x00 gives 16.
                                    timestamp_offsets[sensorIndex] = ((timestampMSB & 0x80) == 0x80 ? 0xffff0000 : 0x00000000);
                                    timestamp_offsets[sensorIndex] |= ((timestampLSB & 0xff) | (timestampMSB << 8));
                                } else {
                                    timestamp_offsets[sensorIndex] = 0;
                                    if (entrLineLen != 0x9) {
                                        numDataFormatErrors++;
                                    }
                                }
                            }
                        }


                        // add log entry to log entries array
                        entries.add(new TempLogEntry(timestamp, type, configId, states, values, timestamp_offsets));
                    }
                } else {
                    numDataFormatErrors++;
                }

                // Advancing by the declared length skips unknown types and partly read lines
                // whole. Types other than 0, 1 and 2 add nothing and count no error.
                offset += entrLineLen;
                remaining -= entrLineLen;
            }
            // End read entries of all log entries, in loop here

            // more data flag
            bMoreDataFlag = readByteFromRawData(data, 6 + (int)cfgLen + (int)datLen) == 1;
            ///////
        } else {
            // Replaces the empty lists created above, so callers see null.
            configs = null;
            entries = null;
            bMoreDataFlag = false;

            // Exactly 6 is a header-only message and is not counted; an unreadable length (-1) is.
            if (errorCode == 0 && msgLen < 6) {
                numDataFormatErrors++;
            }
        }

    }

    /**
     *	Adds more parsed temperature log data to this instance.
     *
     *	@param data raw temperature log data.
     */
    public void addMoreData(byte[] data) {
        // The chunk is parsed on its own, so its temperature records size their sensors only from
        // configs in the same chunk.
        TempLogData moreData = new TempLogData(data);
        int i;

        if (configs == null) {
            configs = new ArrayList<TempLogConfig>();
        }
        ArrayList<TempLogConfig> newConfigs = moreData.getConfigs();
        if (newConfigs != null && newConfigs.size() > 0) {
            // Configs merge by id: an id already present keeps its stored config and the incoming
            // one is dropped.
            configLoop:
            for (TempLogConfig c1 : newConfigs) {
                for (TempLogConfig c2 : configs) {
                    if (c1.getId() == c2.getId()) {
                        continue configLoop;
                    }
                }

                configs.add(c1);
            }
        }

        if (entries == null) {
            entries = new ArrayList<TempLogEntry>();
        }
        ArrayList<TempLogEntry> newEntries = moreData.getEntries();
        if (newEntries != null && newEntries.size() > 0) {
            
            Long lastTs = getLastEventTimestamp();
            int idx = getFirstIndexLastEventTimestamp();
            int startIdx = 0;

            // Skips incoming entries that repeat the stored tail. Only a leading run of the
            // incoming entries is checked, each against the stored entries sharing the last
            // timestamp, and the first non-match ends the check. Example: stored timestamps [10,
            // 20, 20] and incoming [20, 20, 30] with the two 20 entries equal to the stored ones;
            // only the 30 entry is appended.
            if (lastTs != null && entries != null && entries.size() > 0) {
                // check if new log entries can be added
                entryLoop:
                for (TempLogEntry e1 : newEntries) {
                    for (i = idx; i < entries.size(); i++) {
                        // Uses the TempLogEntry equals overload because e1's static type is
                        // TempLogEntry.
                        if (entries.get(i).equals(e1)) {
                            startIdx++;
                            continue entryLoop;
                        }
                    }
                    break;
                }
            }

            for (i = startIdx; i < newEntries.size(); i++) {
                entries.add(newEntries.get(i));
            }
        }

        // Error code and more-data flag reflect the latest chunk only; format errors accumulate.
        errorCode = moreData.getErrorCode();
        bMoreDataFlag = moreData.getMoreDataFlag();
        numDataFormatErrors += moreData.getNumDataFormatErrors();
    }

    /**
     *	Returns the timestamp of the last log entry.
     *
     *	@return timestamp of the last log entry, or null if there are no entries
     */
    public Long getLastEventTimestamp() {
        TempLogEntry lastEntry = null;

        if (entries != null && entries.size() > 0) {
            lastEntry = entries.get(entries.size() - 1);
        }

        if (lastEntry != null) {
            return lastEntry.getTimestamp();
        } else {
            return null;
        }
    }

    /**
     * Index of the first entry in the trailing run sharing the last timestamp, e.g. [10, 20, 20]
     * gives 1. Returns 0 when empty, single, or all timestamps are equal.
     */
    private int getFirstIndexLastEventTimestamp() {
        TempLogEntry lastEntry = null;

        if (entries != null && entries.size() > 0) {
            lastEntry = entries.get(entries.size() - 1);
            if (lastEntry != null) {
                long lastTimestamp = lastEntry.getTimestamp();

                // find the first index of the trailing entries sharing lastTimestamp
                // in reverse for loop
                if (entries.size() > 1) {
                    for (int entryIndex = entries.size() - 2; entryIndex >= 0; entryIndex--) {
                        TempLogEntry newLastEntry = entries.get(entryIndex);
                        if (newLastEntry != null) {
                            if (newLastEntry.getTimestamp() != lastTimestamp) {
                                return entryIndex + 1;
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Highest index i with isSensorUsed(i) in the first config with this id. Returns 0 when no
     * config matches or none is used, the same as only sensor 0 being used.
     */
    private int getMaxSensorIndexFromConfig(int cfgId) {
        int pcnt = 0;
        if (configs != null && configs.size() > 0) {
            for (TempLogConfig c : configs) {
                if (c.getId() == cfgId && c.getSensorConfigs() != null && c.getSensorConfigs().length > 0) {
                    int i = 0;
                    while (i < c.getSensorConfigs().length) {
                        if (c.isSensorUsed(i)) {
                            pcnt = i;
                        }
                        i++;
                    }
                    break;
                }
            }
        }
        return pcnt;
    }

    /**
     * Returns an array of boolean indicating the usage of the sensors available to the logger.
     * The array index corresponds to the sensor index from 0 to 7.
     *
     * @return An array of boolean indicating the usage of the sensors (for up to 8 sensors
     *         max.). If array element value = true, the sensor at the index position
     *         is used in any config.
     */
    public boolean[] getUsedSensors(){
        // Union over all configs; slots beyond index 7 are ignored.
        boolean[] ret = new boolean[] {false,false,false,false,false,false,false,false};
        if (configs != null && configs.size() > 0) {
            for (TempLogConfig c : configs) {
                if (c.getSensorConfigs() != null && c.getSensorConfigs().length > 0) {
                    // Check configuration of 8 sensors max.
                    int i = 0;
                    while (i<c.getSensorConfigs().length && i<8) {
                        if (c.isSensorUsed(i)) {
                            ret[i]=true;
                        }
                        i++;
                    }
                }
            }
        }
        return ret;
    }

    /**
     *	@return Deep copy of this instance
     */
    public TempLogData getCopy() {
        return new TempLogData(this);
    }

    public ArrayList<TempLogConfig> getConfigs() {
        return configs;
    }

    public ArrayList<TempLogEntry> getEntries() {
        return entries;
    }

    public byte getErrorCode() {
        return errorCode;
    }

    public boolean getMoreDataFlag() {
        return bMoreDataFlag;
    }

    public int getNumDataFormatErrors() {
        return numDataFormatErrors;
    }



    //////// data processing helper functions

    private long read4ByteLongFromRawData(byte[] data, int offset) {
        // -1 when the four bytes are not all present; real values lie in 0..4294967295.
        long ret = -1;
        if (isInRange(data, offset, 4)) {
            ret = 0;
            ret = 0x000000ff & data[offset];
            ret |= (0x000000ff & data[offset+1]) << 8;
            ret |= (0x000000ff & data[offset+2]) << 16;
            // The long cast before the shift keeps a top byte of 0x80 or more positive: 00 00 00
            // 80 gives 2147483648.
            ret |= (long) (0x000000ff & data[offset+3]) << 24;
        }
        return ret;
    }

    private int read2ByteIntFromRawData(byte[] data, int offset) {
        // -1 when the two bytes are not present; real values lie in 0..65535.
        int ret = -1;
        if (isInRange(data, offset, 2)) {
            ret = 0;
            ret = data[offset] & 0x000000ff;
            ret |= (data[offset+1] & 0x000000ff) << 8;
        }
        return ret;
    }

    private int read1ByteIntFromRawData(byte[] data, int offset) {
        int ret = -1;
        if (isInRange(data, offset, 1)) {
            ret = data[offset] & 0x000000ff;
        }
        return ret;
    }

    private byte readByteFromRawData(byte[] data, int offset) {
        // Out of range gives 0, which cannot be told apart from a real zero byte.
        byte ret = 0;
        if (isInRange(data, offset, 1)) {
            ret = data[offset];
        }
        return ret;
    }

    private byte[] readByteArrayFromRawData(byte[] data, int offset, int len) {
        byte[] ret = null;
        if (isInRange(data, offset, len)) {
            ret = Arrays.copyOfRange(data, offset, offset + len);
        }
        return ret;
    }

    private String readStringFromRawData(byte[] data, int offset, int len) {
        String ret = null;
        if (isInRange(data, offset, len)) {
            // ISO-8859-1 maps each byte to one char, so len bytes give len chars.
            ret = new String(data, offset, len, StandardCharsets.ISO_8859_1);
        }
        return ret;
    }

    private byte readErrorCodeFromRawData(byte[] data, int offset) {
        byte ret = -1;
        if (isInRange(data, offset, 1)) {
            ret = data[offset];
        }
        return ret;
    }

    private boolean isInRange(byte[] data, int offset, int len) {
        // offset == data.length is allowed for a zero-length read; subtracting instead of adding
        // offset + len avoids int overflow.
        return data != null && offset >= 0 && len >= 0 && offset <= data.length && data.length - offset >= len;
    }

}
