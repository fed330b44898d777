package eu.ralvara.common.model.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Parsing of the OBU's raw temperature log answer. */
public class TempLogDataTest {

    /**
     * A config line of only id and plate (no sensor slots) is counted as a format error and
     * skipped by its length, so the config after it is read too.
     */
    @Test
    public void configLineWithoutSensorSlotsIsSkippedByItsLength() {
        byte[] raw = new byte[43];
        raw[1] = 43; // message length
        raw[6] = 4 + 7 + 21; // config block length
        byte[] plateOnly = {7, 0, 1, 0, 2, 'A', 'B'}; // config 1: plate "AB", no sensor slots
        System.arraycopy(plateOnly, 0, raw, 10, 7);
        raw[17] = 21; raw[19] = 2; // config 2: no plate, eight empty sensor slots
        raw[38] = 4; // empty log block
        TempLogData data = new TempLogData(raw);
        assertEquals(2, data.getConfigs().size());
        assertEquals(1, data.getConfigs().get(0).getId());
        assertEquals(2, data.getConfigs().get(1).getId());
        assertEquals(1, data.getNumDataFormatErrors());
    }
}
