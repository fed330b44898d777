/*
 * Builds a TccAlarm from JSON holding asset fields and an optional "alarms" array, turning each
 * array element into a typed alarm subclass. The outer deserialize picks the subclass from the
 * element's "type" string, or treats an untyped element with temperature fields as a temperature
 * alarm. It parses through a Gson that routes each subclass to one of the inner deserializers,
 * which parse with a plain Gson and fill defaults for missing fields. Elements with an unknown
 * type, or whose typed parse throws, are dropped rather than failing the whole alarm.
 */
package eu.ralvara.common.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.ralvara.common.model.TccAlarm;
import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccCoolUnitAlarmData;
import eu.ralvara.common.model.TccEbsAlarmData;
import eu.ralvara.common.model.TccTemperatureAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Declared with the raw JsonDeserializer type, so each deserialize returns Object and Gson casts
 * it to the type it was registered for.
 */
public class TccAlarmDataGsonDeserializer implements JsonDeserializer {

    /**
     * These are inner, non-static classes, so each instance needs an enclosing
     * TccAlarmDataGsonDeserializer, which the outer deserialize supplies when it builds its Gson.
     */
    public class TccTemperatureAlarmDataGsonDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {

            // A plain Gson without these adapters is used, because parsing with the registering
            // Gson would call this deserializer again and recurse without end.
            Gson gson = new Gson();
            TccTemperatureAlarmData tad = gson.fromJson(json, TccTemperatureAlarmData.class);
            // Untyped temperature alarms reach here from the field-based branch, so their type is
            // set to "temp" to match explicitly typed ones.
            if ((tad.getType() == null) || (tad.getType().length() == 0))
                tad.setType("temp");
            return tad;

        }
    }
	
	public class TccTpmsAlarmDataGsonDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {

            Gson gson = new Gson();
            TccTpmsAlarmData tad = gson.fromJson(json, TccTpmsAlarmData.class);
            // Gson leaves an enum null when the field is missing or its string is not a known
            // constant; UNKOWN replaces it so readers need not null-check.
            if (tad.getTpmsAlarmType() == null)
            	tad.setTpmsAlarmType(TccTpmsAlarmData.tpmsAlarmType.UNKOWN);
            return tad;
        }
	}
	
	public class TccEbsAlarmDataGsonDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {

            Gson gson = new Gson();
            TccEbsAlarmData tad = gson.fromJson(json, TccEbsAlarmData.class);
            // Same defaulting as for TPMS: a missing or unrecognized signal name becomes UNKOWN.
            if (tad.getSignalName() == null)
            	tad.setSignalName(TccEbsAlarmData.ebsSignalNames.UNKOWN);
            return tad;
        }
	}
	
	public class TccCoolUnitAlarmDataGsonDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {

            Gson gson = new Gson();
            // Cool unit alarms get no defaults; this adapter only routes parsing through the plain
            // Gson.
            return gson.fromJson(json, TccCoolUnitAlarmData.class);
        }
	}

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {

        // A root that is not a JSON object makes getAsJsonObject throw IllegalStateException.
        JsonObject jsonObj = json.getAsJsonObject();

        List<TccAlarmData> alarms = new ArrayList<TccAlarmData>();
        // A missing or non-array "alarms" leaves the list empty, but the asset fields below are
        // still read.
        if ((jsonObj.get("alarms") != null) && (jsonObj.get("alarms").isJsonArray())) {
            JsonArray jsonAlarms = jsonObj.get("alarms").getAsJsonArray();

            // Register own deserializers for the different alarm types, which fill in default values
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(TccTemperatureAlarmData.class, new TccTemperatureAlarmDataGsonDeserializer()).
                    registerTypeAdapter(TccTpmsAlarmData.class, new TccTpmsAlarmDataGsonDeserializer()).
                    registerTypeAdapter(TccEbsAlarmData.class, new TccEbsAlarmDataGsonDeserializer()).
                    registerTypeAdapter(TccCoolUnitAlarmData.class, new TccCoolUnitAlarmDataGsonDeserializer()).
                    create();
            // Each element must be a JSON object; a primitive or array element makes
            // getAsJsonObject throw outside any catch and aborts the whole parse.
            for (JsonElement jsonAlarm : jsonAlarms) {
                TccAlarmData alarm = null;
                JsonObject jAlarm = jsonAlarm.getAsJsonObject();

                // Alarms without a type are recognized as temperature alarms by their fields
                if (jAlarm.has("type") == true) {
                    try {
                        // A non-primitive "type" throws and is swallowed by the catch, so that
                        // alarm is skipped; an unknown string such as "door" leaves alarm null and
                        // it is skipped too.
                        String alarmType = jAlarm.getAsJsonPrimitive("type").getAsString();
                        if ("tpms".equals(alarmType))
                            alarm = gson.fromJson(jsonAlarm, TccTpmsAlarmData.class);
                        else if ("temp".equals(alarmType))
                            alarm = gson.fromJson(jsonAlarm, TccTemperatureAlarmData.class);
                        else if ("ebs".equals(alarmType))
                            alarm = gson.fromJson(jsonAlarm, TccEbsAlarmData.class);
                        else if ("coolunit".equals(alarmType))
                            alarm = gson.fromJson(jsonAlarm, TccCoolUnitAlarmData.class);
                    } catch (Exception e)
                    {}
                } else if ((jAlarm.has("firstSensorName") == true) &&
                        (jAlarm.has("timestamp") == true) &&
                        (jAlarm.has("actualFirstTemperature") == true)){
                    // This parse is outside the try, so an exception here ends the whole
                    // deserialization instead of skipping one alarm.
                    alarm = gson.fromJson(jsonAlarm, TccTemperatureAlarmData.class);
                }
                if (alarm != null)
                    alarms.add(alarm);
            }
        }
        // The three asset fields are required: if one is absent, get returns null and getAsString
        // throws, so no TccAlarm is built.
        return new TccAlarm(jsonObj.get("assetId").getAsString(), jsonObj.get("assetName").getAsString(),
                jsonObj.get("alarmDescription").getAsString(), alarms);
    }
}
