/*
 * Prepares a BLE temperature log for display. splitTempRecV2Entries first breaks each TEMPREC_V2
 * record whose channels carry their own timestamp offsets into one single-channel record per
 * channel. applyFilter then thins the records to a caller-given interval for a chosen set of eight
 * subsensors. For each subsensor it holds back the newest record inside the current window and
 * emits it only once a later record falls outside that window. It also inserts empty entries where
 * a gap is wider than the interval, and passes event entries through after flushing whatever is
 * held back.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.connect.TempLogEntry.TempLogEntryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BleTempLogUiHelper {

    /**
     * Returns null when the log is missing, has no data, is not in DATA_RECEIVED state, or has no
     * entries, and also when subsensors is not exactly eight flags. Otherwise it returns a new
     * list. A negative interval is treated as 0, and 0 copies every split entry unchanged; only a
     * positive interval enables the thinning.
     */
    public static ArrayList<TempLogEntry> applyFilter(final TempLogBLE tempLogBle, final long intervalMs, boolean[] subsensors) {
        if (tempLogBle == null || tempLogBle.getData() == null || tempLogBle.getState() != TempLogBLE.TempLogState.DATA_RECEIVED || subsensors == null || subsensors.length != 8) {
            return null;
        }
        final long intervalTimeFilterMs = intervalMs < 0 ? 0 : intervalMs;
        // The extra 10 ms lets a record slightly later than one interval still fall inside the
        // window. With intervalMs 60000 the tolerance is 60010, so a record 60005 ms after the
        // last emitted one is held back, not emitted.
        final long timeToleranceMs = 10 + intervalTimeFilterMs;

        final ArrayList<TempLogEntry> bleDataEntries = tempLogBle.getData().getEntries();
        // The split runs before the empty check and returns null for a null or empty list, which
        // then returns null here too. So past the check bleDataEntries2 is non-null, and every
        // index stored below points into it.
        final ArrayList<TempLogEntry> bleDataEntries2 = splitTempRecV2Entries(bleDataEntries);
        if (bleDataEntries == null || bleDataEntries.size() <= 0) {
            return null;
        }
        final ArrayList<TempLogEntry> bleDataEntries_filtered = new ArrayList<>();

        if (intervalTimeFilterMs > 0) {

            // Timestamp of the last entry emitted for each subsensor, indexed like subsensors; it
            // is 0 until the first record is emitted.
            final long[] lastTimeStampBuff = { 0,0,0,0,0,0,0,0 };
            // For each subsensor, the index in bleDataEntries2 of the newest record held back
            // inside the current window; 0 means nothing is held.
            int lastTemprecEntryFilteredIndexBuff[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
            // While true, the next usable record is emitted at once, without the window test; it
            // is reset after each event.
            boolean firstInit = true;

            for (int i = 0; i < bleDataEntries2.size(); i++) {
                final TempLogEntry bleDataEntry = bleDataEntries2.get(i);
                if (bleDataEntry == null) {
                    continue;
                }

                final boolean bleDataEntryIsEvent = bleDataEntry.getEntryType() == TempLogEntryType.EVENT;
                // An event closes the current windows: held records are flushed, the time gap up
                // to the event is filled, and the event itself is copied in.
                if (bleDataEntryIsEvent) {
                    TempLogEntry lastTemprecEntry = null;
                    // Add all 'old' pending values first
                    for (int j = 0; j < 8; j++) {
                        // After a held record is copied in, every selected subsensor active in it
                        // gets its time moved to that record and its held index cleared. A record
                        // held for several subsensors is therefore added only once.
                        if (subsensors[j] && lastTemprecEntryFilteredIndexBuff[j] > 0) {
                            final TempLogEntry lastTemprecEntryVal = bleDataEntries2.get(lastTemprecEntryFilteredIndexBuff[j]);
                            final TempLogEntry newDataEntry = new TempLogEntry(lastTemprecEntryVal.getTimestamp(),
                                    lastTemprecEntryVal.getType(), lastTemprecEntryVal.getConfigId(), lastTemprecEntryVal.getStates(),
                                    lastTemprecEntryVal.getValues(), lastTemprecEntryVal.getTimestampOffsets(), lastTemprecEntryVal.getEventCode(),
                                    lastTemprecEntryVal.getEventState(), lastTemprecEntryVal.getEventData());
                            bleDataEntries_filtered.add(newDataEntry);
                            for (int k = 0; k < lastTemprecEntryVal.getStates().length; k++) {
                                if (subsensors[k]) {
                                    if (lastTemprecEntryVal.getStates()[k] == 1) {
                                        lastTimeStampBuff[k] = lastTemprecEntryVal.getTimestamp();
                                        lastTemprecEntryFilteredIndexBuff[k] = 0;
                                    }
                                }
                            }
                        }
                    }
                    if (bleDataEntries_filtered.size() > 0) {
                        lastTemprecEntry = bleDataEntries_filtered.get(bleDataEntries_filtered.size() - 1);
                    }
                    if (lastTemprecEntry != null) {
                        long lastAddedtime = lastTemprecEntry.getTimestamp();
                        // Example: the last filtered entry is at 0, the interval is 60000 and the
                        // event is at 200000. Empty entries are added at 60000, 120000 and 180000;
                        // then 20000 is within the tolerance and the loop stops.
                        while (bleDataEntry.getTimestamp() - lastAddedtime > timeToleranceMs) { // Add missing time gap between entries
                            lastAddedtime += intervalTimeFilterMs;
                            // Gap entries carry only a timestamp and type byte 1, with config 0
                            // and null states, values and offsets.
                            final TempLogEntry missingEntry = new TempLogEntry(lastAddedtime, (byte) 1, 0, null, null, null, (byte) 0, (byte) 0, null);
                            bleDataEntries_filtered.add(missingEntry);
                            lastTemprecEntry = missingEntry;
                        }
                        // Selected subsensors restart from the last entry before the event, not
                        // from the event's own timestamp.
                        for (int k = 0; k < 8; k++) {
                            if (subsensors[k]) {
                                lastTimeStampBuff[k] = lastTemprecEntry.getTimestamp();
                            }
                        }
                    }
                    final TempLogEntry newEntry = new TempLogEntry(bleDataEntry.getTimestamp(),
                            bleDataEntry.getType(), bleDataEntry.getConfigId(), bleDataEntry.getStates(),
                            bleDataEntry.getValues(), bleDataEntry.getTimestampOffsets(), bleDataEntry.getEventCode(),
                            bleDataEntry.getEventState(), bleDataEntry.getEventData());
                    bleDataEntries_filtered.add(newEntry);
                    // the next temperature record starts a new sequence
                    firstInit = true;
                    continue;
                }

                final boolean bleDataEntryIsTempRec = (bleDataEntry.getEntryType() == TempLogEntryType.TEMPREC || bleDataEntry.getEntryType() == TempLogEntryType.TEMPREC_V2);
                // Skips entries of other types, and records whose states or values are null, empty
                // or of different lengths.
                if (!bleDataEntryIsTempRec || bleDataEntry.getStates() == null || bleDataEntry.getValues() == null || bleDataEntry.getStates().length <= 0 ||
                        bleDataEntry.getValues().length != bleDataEntry.getStates().length) {
                    continue;
                }

                // isFirstEntry is copied before the loop because the first-entry branch sets
                // firstInit to false. The branch runs once for the first selected active subsensor
                // and then breaks, so the record is added once.
                boolean isFirstEntry = firstInit;
                boolean pendingEntryAdded = false;
                for (int j = 0; j < 8; j++) {
                    // Only selected subsensors with state 1 in this record take part, in index
                    // order. The first one that reaches an emitting branch decides for the whole
                    // record.
                    if (!subsensors[j] || bleDataEntry.getStates().length <= j || bleDataEntry.getStates()[j] != 1) {
                        continue;
                    }
                    if (isFirstEntry) {
                        firstInit = false;
                        TempLogEntry lastTemprecEntry = null;
                        if (bleDataEntries_filtered.size() > 0) {
                            lastTemprecEntry = bleDataEntries_filtered.get(bleDataEntries_filtered.size() - 1);
                        }
                        if (lastTemprecEntry != null) {
                            long lastAddedtime = lastTemprecEntry.getTimestamp();
                            while (bleDataEntry.getTimestamp() - lastAddedtime > timeToleranceMs) { // Add missing time gap between entries
                                lastAddedtime += intervalTimeFilterMs;
                                final TempLogEntry missingEntry = new TempLogEntry(lastAddedtime, (byte) 1, 0, null, null, null, (byte) 0, (byte) 0, null);
                                bleDataEntries_filtered.add(missingEntry);
                                lastTemprecEntry = missingEntry;
                            }
                            for (int k = 0; k < 8; k++) {
                                if (subsensors[k]) {
                                    lastTimeStampBuff[k] = lastTemprecEntry.getTimestamp();
                                }
                            }
                        }
                        final TempLogEntry newEntry = new TempLogEntry(bleDataEntry.getTimestamp(),
                                bleDataEntry.getType(), bleDataEntry.getConfigId(), bleDataEntry.getStates(),
                                bleDataEntry.getValues(), bleDataEntry.getTimestampOffsets(), bleDataEntry.getEventCode(),
                                bleDataEntry.getEventState(), bleDataEntry.getEventData());
                        bleDataEntries_filtered.add(newEntry);

                        for (int k = 0; k < 8; k++) {
                            if (subsensors[k]) {
                                // Every selected subsensor moves to this record's time, even one
                                // inactive in it. Held indexes are cleared only for subsensors
                                // active in it.
                                lastTimeStampBuff[k] = bleDataEntry.getTimestamp();
                                if (bleDataEntry.getStates().length > k && bleDataEntry.getStates()[k] == 1) {
                                    lastTemprecEntryFilteredIndexBuff[k] = 0;
                                }
                            }
                        }
                        break;
                    }

                    // Inside the window the record replaces any earlier held record for j. Example
                    // with the last emission at 0 and interval 60000: records at 20000 and 50000
                    // are held in turn. The record at 70000 is outside, so 50000 is flushed;
                    // re-checking 70000 against 50000 then holds it back.
                    if (bleDataEntry.getTimestamp() - lastTimeStampBuff[j] <= timeToleranceMs) {
                        lastTemprecEntryFilteredIndexBuff[j] = i;
                        continue;
                    } else if (bleDataEntry.getTimestamp() - lastTimeStampBuff[j] > timeToleranceMs) {
                        // When something is held, that record is emitted first, and the current
                        // record is checked again after the loop. The check happens against the
                        // new window start, through i--.
                        if (lastTemprecEntryFilteredIndexBuff[j] > 0) {
                            final TempLogEntry lastTemprecEntryVal = bleDataEntries2.get(lastTemprecEntryFilteredIndexBuff[j]);
                            final TempLogEntry newDataEntry = new TempLogEntry(lastTemprecEntryVal.getTimestamp(),
                                    lastTemprecEntryVal.getType(), lastTemprecEntryVal.getConfigId(), lastTemprecEntryVal.getStates(),
                                    lastTemprecEntryVal.getValues(), lastTemprecEntryVal.getTimestampOffsets(), lastTemprecEntryVal.getEventCode(),
                                    lastTemprecEntryVal.getEventState(), lastTemprecEntryVal.getEventData());
                            bleDataEntries_filtered.add(newDataEntry);
                            for (int k = 0; k < 8; k++) {
                                if (subsensors[k]) {
                                    if (newDataEntry.getStates().length > k && newDataEntry.getStates()[k] == 1) {
                                        lastTimeStampBuff[k] = newDataEntry.getTimestamp();
                                        lastTemprecEntryFilteredIndexBuff[k] = 0;
                                    }
                                }
                            }
                            pendingEntryAdded = true;
                            continue;
                        }

                        // Each pass moves all selected subsensors to the added entry's time, until
                        // the record is within the tolerance of j's time. Example: j last at 0,
                        // interval 60000, a record at 130000 and nothing held. Empty entries are
                        // added at 60000 and 120000; then 10000 is within 60010 and the loop ends.
                        while (bleDataEntry.getTimestamp() - lastTimeStampBuff[j] > timeToleranceMs) {
                            final long lastAddedtime = lastTimeStampBuff[j] + intervalTimeFilterMs;
                            // a pending entry of any selected subsensor fills the gap before an empty entry does
                            TempLogEntry tmpEntry1 = null;
                            int tmpEntry1Index = 0;
                            for (int k = 0; k < 8; k++) {
                                if (subsensors[k] && lastTemprecEntryFilteredIndexBuff[k] > 0) {
                                    tmpEntry1Index = lastTemprecEntryFilteredIndexBuff[k];
                                    tmpEntry1 = bleDataEntries2.get(tmpEntry1Index);
                                    break;
                                }
                            }
                            // A held record is added here as the same object taken from
                            // bleDataEntries2; every other path adds a newly built entry.
                            final TempLogEntry lastTemprecEntry;
                            if (tmpEntry1 != null) {
                                lastTemprecEntry = tmpEntry1;
                            } else {
                                lastTemprecEntry = new TempLogEntry(lastAddedtime, (byte) 1, 0, null, null, null, (byte) 0, (byte) 0, null);
                            }
                            bleDataEntries_filtered.add(lastTemprecEntry);
                            // Every selected subsensor now counts from the same timestamp.
                            // Held-back indexes are cleared only where they point to the real entry used.
                            for (int k = 0; k < 8; k++) {
                                if (subsensors[k]) {
                                    lastTimeStampBuff[k] = lastTemprecEntry.getTimestamp();
                                    if (tmpEntry1 != null && lastTemprecEntryFilteredIndexBuff[k] == tmpEntry1Index) {
                                        lastTemprecEntryFilteredIndexBuff[k] = 0;
                                    }
                                }
                            }
                        }
                        final TempLogEntry newEntry = new TempLogEntry(bleDataEntry.getTimestamp(),
                                bleDataEntry.getType(), bleDataEntry.getConfigId(), bleDataEntry.getStates(),
                                bleDataEntry.getValues(), bleDataEntry.getTimestampOffsets(), bleDataEntry.getEventCode(),
                                bleDataEntry.getEventState(), bleDataEntry.getEventData());
                        // Once the gap is filled, the current record is emitted, and its active
                        // selected subsensors restart from its timestamp.
                        bleDataEntries_filtered.add(newEntry);

                        for (int k = 0; k < 8; k++) {
                            if (subsensors[k]) {
                                if (bleDataEntry.getStates().length > k && bleDataEntry.getStates()[k] == 1) {
                                    lastTimeStampBuff[k] = bleDataEntry.getTimestamp();
                                    lastTemprecEntryFilteredIndexBuff[k] = 0;
                                }
                            }
                        }
                        // Reset so that an earlier flush for another subsensor of this same record
                        // does not trigger a re-check once the record itself has been emitted.
                        pendingEntryAdded = false;
                        break;
                    }
                }

                if (pendingEntryAdded) {
                    // check the current entry again now that the pending entry was added
                    i--;
                }

            }

            // After the last record, anything still held is flushed the same way as before an
            // event. The newest reading of each open window therefore still appears at the end.
            for (int j = 0; j < 8; j++) {
                if (subsensors[j] && lastTemprecEntryFilteredIndexBuff[j] > 0) {
                    final TempLogEntry lastTemprecEntryVal = bleDataEntries2.get(lastTemprecEntryFilteredIndexBuff[j]);
                    final TempLogEntry newDataEntry = new TempLogEntry(lastTemprecEntryVal.getTimestamp(),
                            lastTemprecEntryVal.getType(), lastTemprecEntryVal.getConfigId(), lastTemprecEntryVal.getStates(),
                            lastTemprecEntryVal.getValues(), lastTemprecEntryVal.getTimestampOffsets(), lastTemprecEntryVal.getEventCode(),
                            lastTemprecEntryVal.getEventState(), lastTemprecEntryVal.getEventData());
                    bleDataEntries_filtered.add(newDataEntry);
                    for (int k = 0; k < lastTemprecEntryVal.getStates().length; k++) {
                        if (subsensors[k]) {
                            if (lastTemprecEntryVal.getStates()[k] == 1) {
                                lastTimeStampBuff[k] = lastTemprecEntryVal.getTimestamp();
                                lastTemprecEntryFilteredIndexBuff[k] = 0;
                            }
                        }
                    }
                }
            }

        } else {
            // With no positive interval, every entry of the split list is copied in order, and
            // nothing is dropped or inserted.
            for (int i = 0; i < bleDataEntries2.size(); i++) {
                final TempLogEntry bleDataEntry = bleDataEntries2.get(i);
                final TempLogEntry newDataEntry = new TempLogEntry(bleDataEntry.getTimestamp(),
                        bleDataEntry.getType(), bleDataEntry.getConfigId(), bleDataEntry.getStates(),
                        bleDataEntry.getValues(), bleDataEntry.getTimestampOffsets(), bleDataEntry.getEventCode(),
                        bleDataEntry.getEventState(), bleDataEntry.getEventData());
                bleDataEntries_filtered.add(newDataEntry);
            }
        }

        return bleDataEntries_filtered;
    }

    /**
     * Returns null for a null or empty list. It returns the input list itself when no TEMPREC_V2
     * entry has a nonzero offset, and builds a new list only otherwise.
     */
    public static ArrayList<TempLogEntry> splitTempRecV2Entries(final ArrayList<TempLogEntry> bleDataEntries) {
        if (bleDataEntries == null || bleDataEntries.size() <= 0) {
            return null;
        }
        boolean containsTempRecV2 = false;
        for (TempLogEntry bleDataEntry : bleDataEntries) {
            // The first scan only decides whether any splitting is needed. It stops at the first
            // TEMPREC_V2 entry with a nonzero offset.
            if (bleDataEntry.getEntryType() == TempLogEntryType.TEMPREC_V2 && bleDataEntry.getTimestampOffsets() != null && bleDataEntry.getTimestampOffsets().length > 0) {
                final int[] timestampOffsetArray = bleDataEntry.getTimestampOffsets();
                for (int timestampOffset : timestampOffsetArray) {
                    if (timestampOffset != 0) {
                        containsTempRecV2 = true;
                        break;
                    }
                }
            }
            if (containsTempRecV2 == true) {
                break;
            }
        }
        if (containsTempRecV2 == false) {
            return bleDataEntries;
        }
        final ArrayList<TempLogEntry> bleDataEntries_filtered = new ArrayList<>();
        for (TempLogEntry bleDataEntry : bleDataEntries) {
            boolean splitEntry = false;
            if (bleDataEntry.getEntryType() == TempLogEntryType.TEMPREC_V2 && bleDataEntry.getTimestampOffsets() != null && bleDataEntry.getTimestampOffsets().length > 0) {
                final int[] timestampOffsetArray = bleDataEntry.getTimestampOffsets();
                for (int timestampOffset : timestampOffsetArray) {
                    // An entry is split only if it also has values and states; an offset array of
                    // all zeros leaves it whole.
                    if (timestampOffset != 0 && bleDataEntry.getValues() != null && bleDataEntry.getStates() != null) {
                        splitEntry = true;
                        break;
                    }
                }
            }
            if (splitEntry == true) {
                final ArrayList<TempLogEntry> splitBleDataEntries = new ArrayList<>();
                for (int i = 0, valueArrayLen = bleDataEntry.getValues().length; i < valueArrayLen; i++) {
                    if (bleDataEntry.getValues() != null && bleDataEntry.getStates() != null && bleDataEntry.getTimestampOffsets() != null &&
                            bleDataEntry.getValues().length > i && bleDataEntry.getStates().length > i && bleDataEntry.getTimestampOffsets().length > i) {
                        // A channel whose state is not 1 yields no entry. So does an index beyond
                        // the states or offsets array.
                        if (bleDataEntry.getStates()[i] == 1) {
                            int[] values = new int[bleDataEntry.getValues().length];
                            byte[] states = new byte[bleDataEntry.getStates().length];
                            for (int j = 0; j < valueArrayLen; j++) {
                                if (j == i) {
                                    values[j] = bleDataEntry.getValues()[j];
                                    states[j] = bleDataEntry.getStates()[j];
                                } else {
                                    values[j] = 0;
                                    states[j] = 0;
                                }
                            }

                            // Example: timestamp 1000, offsets {0, 200, -100} and all states 1
                            // give entries at 1000, 1200 and 900, each holding one channel's value
                            // and state. Offsets become null, so a second pass would leave these
                            // entries whole.
                            TempLogEntry newEntry = new TempLogEntry(bleDataEntry.getTimestamp() + bleDataEntry.getTimestampOffsets()[i], bleDataEntry.getType(),
                                    bleDataEntry.getConfigId(), states, values, null, bleDataEntry.getEventCode(), bleDataEntry.getEventState(), bleDataEntry.getEventData());
                            splitBleDataEntries.add(newEntry);
                        }
                    }
                }
                // Only the pieces of one source entry are sorted, so the example becomes 900,
                // 1000, 1200. Order across source entries stays as given.
                Collections.sort(splitBleDataEntries, new Comparator<TempLogEntry>() {
                    @Override
                    public int compare(TempLogEntry lhs, TempLogEntry rhs) {
                        return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
                    }
                });
                bleDataEntries_filtered.addAll(splitBleDataEntries);
            } else {
                // Entries that are not split are rebuilt field for field, offsets included.
                TempLogEntry newEntry = new TempLogEntry(bleDataEntry.getTimestamp(), bleDataEntry.getType(),
                        bleDataEntry.getConfigId(), bleDataEntry.getStates(), bleDataEntry.getValues(),
                        bleDataEntry.getTimestampOffsets(), bleDataEntry.getEventCode(), bleDataEntry.getEventState(), bleDataEntry.getEventData());
                bleDataEntries_filtered.add(newEntry);
            }
        }
        return bleDataEntries_filtered;
    }

}
