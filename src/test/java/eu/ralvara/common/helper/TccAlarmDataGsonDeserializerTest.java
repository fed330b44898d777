/*
 * Tests TccAlarmDataGsonDeserializer as registered for TccAlarm on a Gson instance: parse wraps an
 * alarms array in a fixed asset envelope and returns the parsed list. The "type" field picks the
 * TccAlarmData subclass, unknown types are dropped, and subclass fields left absent fall back to
 * UNKOWN enum values. An alarm without a type counts as a temperature alarm only when its
 * temperature fields are present.
 */
package eu.ralvara.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.ralvara.common.model.TccAlarm;
import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccCoolUnitAlarmData;
import eu.ralvara.common.model.TccEbsAlarmData;
import eu.ralvara.common.model.TccTemperatureAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;

import org.junit.Test;

import java.util.List;

public class TccAlarmDataGsonDeserializerTest {

    private static List<TccAlarmData> parse(String alarms) {
        // The adapter is registered for TccAlarm, so it handles the whole envelope, not each array
        // element separately.
        Gson gson = new GsonBuilder().registerTypeAdapter(TccAlarm.class, new TccAlarmDataGsonDeserializer()).create();
        String json = "{\"assetId\":\"A1\",\"assetName\":\"Trailer 1\",\"alarmDescription\":\"d\",\"alarms\":" + alarms + "}";
        return gson.fromJson(json, TccAlarm.class).getAlarms();
    }

    @Test
    public void typeChoosesTheSubclassAndUnknownTypesAreDropped() {
        List<TccAlarmData> alarms = parse("[{\"type\":\"tpms\"},{\"type\":\"temp\"},{\"type\":\"ebs\"},"
                + "{\"type\":\"coolunit\"},{\"type\":\"door\"}]");
        // Five entries go in and four come out; the "door" entry is dropped without an exception,
        // and the order of the rest is kept.
        assertEquals(4, alarms.size());
        assertTrue(alarms.get(0) instanceof TccTpmsAlarmData);
        assertTrue(alarms.get(1) instanceof TccTemperatureAlarmData);
        assertTrue(alarms.get(2) instanceof TccEbsAlarmData);
        assertTrue(alarms.get(3) instanceof TccCoolUnitAlarmData);
    }

    @Test
    public void subclassDeserializersFillInDefaults() {
        List<TccAlarmData> alarms = parse("[{\"type\":\"tpms\"},{\"type\":\"ebs\"}]");
        assertEquals(TccTpmsAlarmData.tpmsAlarmType.UNKOWN, ((TccTpmsAlarmData) alarms.get(0)).getTpmsAlarmType());
        assertEquals(TccEbsAlarmData.ebsSignalNames.UNKOWN, ((TccEbsAlarmData) alarms.get(1)).getSignalName());
    }

    @Test
    public void untypedAlarmWithTemperatureFieldsIsATemperatureAlarm() {
        // The first entry has sensor name, timestamp and first temperature; the second has only
        // the sensor name and is dropped, leaving one alarm.
        List<TccAlarmData> alarms = parse("[{\"firstSensorName\":\"T1\",\"timestamp\":\"1\",\"actualFirstTemperature\":\"5\"},"
                + "{\"firstSensorName\":\"T1\"}]");
        assertEquals(1, alarms.size());
        // The inferred alarm gets its type set to "temp", as if the field had been sent.
        assertEquals("temp", ((TccTemperatureAlarmData) alarms.get(0)).getType());
    }
}
