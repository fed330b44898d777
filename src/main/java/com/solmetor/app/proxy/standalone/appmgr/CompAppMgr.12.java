package com.solmetor.app.proxy.standalone.appmgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.DriverAction;
import java.util.Date;

public class CompAppMgr extends CompAppMgrBase {

    /**
     * Keeps an in-memory alarm list that is rebuilt from fixed sample alarms and changed by driver
     * actions. The constructor fills it without the extra alarm that addAlarm adds.
     */
    private class DemoAlarms {


        private final Alarms alarms = new Alarms();

        DemoAlarms() {
            // Setup initial alarms
            resetAlarms(false);
        }

        /**
         * Adds the extra alarm by rebuilding the whole list, so the other sample alarms return and
         * any states or deletions the driver set are lost. The driver is then notified.
         */
        public void addAlarm() {
            resetAlarms(true);
            sendDriverUpdateNotification();
        }

        /**
         * Clears the list first, so repeated calls never duplicate alarms. Times are offsets from
         * one "now". For example, 10 * 60 * 1000 = 600,000 ms, which is 10 minutes back. All
         * products stay in int range, and 125 * 1000 * 60 = 7,500,000 is the largest. Each is then
         * subtracted from the long.
         */
        public void resetAlarms(boolean addNavAlarm) {
            alarms.clearAlarms();

            long now = new Date().getTime();

            if (addNavAlarm) {
                final String help =
                        "{\n" +
                        "  \"assetId\": \"3720661\",\n" +
                        "  \"assetName\": \"UL-ET 1006\",\n" +
                        "  \"time\": \"2019-06-03T12:12:00.000+0200\",\n" +
                        "  \"alarmDescription\": \"Demo Alarm nach Wechsel zur Navi ist eingetreten.\"\n" +
                        "}\n";
                // This alarm takes its own new Date() instead of "now", so it can be a few
                // milliseconds later than the others.
                alarms.addAlarm(Alarm.createInstance("42", "1337", 8, 1, "", help, new Date()));
            }

            // On Fleetboard hardware, alarms 1 to 5 are skipped. Alarms 6 to 9 below are added on
            // every flavor.
            if(!FlavorConfig.isFleetboardHardware()) {
                // Add a simple initial alarms
                alarms.addAlarm(Alarm.createInstance("1", "1234", 1, 1, "UL-ET 1006", "124;Temperatursensor des Verdampferschlangenauslasses (CR) überprüfen", new Date(now)));
                alarms.addAlarm(Alarm.createInstance("2", "1235", 2, 1, "UL-ET 1006", "{\"sensor\":\"Temp 3\",\"msg\":\"Temperatur zu hoch\",\"temp\":42.0,\"range\":\"Tiefkühl\",\"rmin\":-35.0,\"rmax\":-18.0}", new Date(now - 10 * 60 * 1000)));
                alarms.addAlarm(Alarm.createInstance("5", "9868", 7, 1, "", "{\"igurtID\":\"A1-B2-C3\",\"msg\":\"Spannkraft zu niedrig\",\"igurtAdr\":\"AA:BB:CC:DD:EE:FF\",\"curTension\":\"42\",\"tarTension\":\"150\",\"timestamp\":\"20.09.2017 - 18:00:42\"}", new Date(now - 30 * 60 * 1000)));
                alarms.addAlarm(Alarm.createInstance("3", "1236", 1, 3, "UL-ET 1006", "112;Abgesetzte Ventilatoren überprüfen", new Date(now - 90 * 60 * 1000)));
                alarms.addAlarm(Alarm.createInstance("4", "1237", 2, 3, "UL-ET 1006", "Temperaturüberwachung außer Funktion\nMesszeitpunkt veraltet: 20.09.2017 - 18:00", new Date(now - 120 * 60 * 1000)));
            }

            final String helpAlarm6 =
                    "{\n" +
                            "  \"assetId\": \"3720661\",\n" +
                            "  \"assetName\": \"UL-ET 1006\",\n" +
                            "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\n" +
                            "Temperature deviation: TEMPERATURES.BD_TEMP10=0.0 °C (greater than -1.0 °C)\\n" +
                            "\",\n" +
                            "  \"alarms\": [\n" +
                            "    {\n" +
                            "      \"type\": \"temp\",\n" +
                            "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                            "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                            "      \"actualFirstTemperature\": \"-3.2\",\n" +
                            "      \"thresholdTemperature\": \"-5.0\",\n" +
                            "      \"violationType\": \"GREATER_THAN\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"temp\",\n" +
                            "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP10\",\n" +
                            "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                            "      \"actualFirstTemperature\": \"2.4\",\n" +
                            "      \"thresholdTemperature\": \"-1.0\",\n" +
                            "      \"violationType\": \"GREATER_THAN\"\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}\n";
            alarms.addAlarm(Alarm.createInstance("6", "1238", 8, 1, "", helpAlarm6, new Date(now -120 * 60 * 1000)));

            final String helpAlarm7 =
                    "{\n" +
                            "  \"assetId\": \"3720661\",\n" +
                            "  \"assetName\": \"UL-ET 1006\",\n" +
                            "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\n" +
                            "\",\n" +
                            "  \"alarms\": [\n" +
                            "    {\n" +
                            "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                            "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                            "      \"actualFirstTemperature\": \"-2.4\",\n" +
                            "      \"thresholdTemperature\": \"-5.0\",\n" +
                            "      \"violationType\": \"GREATER_THAN\"\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}\n";
            // This is 125 minutes before now. Alarm 9 reuses the value, so both carry the same
            // time.
            long alarm7Timestamp = now - 125 * 1000 * 60;
            alarms.addAlarm(Alarm.createInstance("7", "1239", 8, 1, "", helpAlarm7, new Date(alarm7Timestamp)));

            final String helpAlarm8 =
                    "{\n" +
                            "  \"assetId\": \"3720661\",\n" +
                            "  \"assetName\": \"UL-ET 1006\",\n" +
                            "  \"time\": \"2019-04-10T12:17:00.000+0200\",\n" +
                            "  \"alarmDescription\": \"Tpms Alarm2Replace\",\n" +
                            "  \"alarms\": [\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"17\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"6.4\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMin\": \"7.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"PRESSURE_VALUE_LOW\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"17\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"6.4\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_LOW_PRESSURE_ALERT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"01\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"12.0\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMax\": \"11.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_SENSOR_DEFECT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"01\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"12.0\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMax\": \"11.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"19\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"12.0\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMax\": \"11.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}\n";
            alarms.addAlarm(Alarm.createInstance("8", "1240", 8, 1, "", helpAlarm8, new Date(now - 110 * 60 * 1000)));

            final String helpAlarm9 =
                    "{\n" +
                            "    \"assetId\": \"3720661\",\n" +
                            "    \"assetName\": \"asset1\",\n" +
                            "    \"alarmDescription\": \"Temperaturbereich: Temperatur 7=0,0 °C (Temperatur liegt außerhalb des Temperaturbereichs: -10,0 °C - -1,0 °C)\\n" +
                            "\",\n" +
                            "    \"time\": \"2019-09-02T17:22:41.000+0200\",\n" +
                            "    \"alarms\": [\n" +
                            "        {\n" +
                            "            \"type\": \"temp\",\n" +
                            "            \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                            "            \"actualFirstTemperature\": \"0.0\",\n" +
                            "            \"time\": \"2019-09-02T17:17:43.000+0200\",\n" +
                            "            \"timestamp\": \"Mon Sep 02 17:17:43 CEST 2019\",\n" +
                            "            \"thresholdTemperature\": \"-10.0\",\n" +
                            "            \"violationType\": \"NOT_IN\",\n" +
                            "            \"firstRangeValue\": \"-10.0\",\n" +
                            "            \"secondRangeValue\": \"-1.0\",\n" +
                            "            \"alarmId\": \"7738\",\n" +
                            "            \"alarmName\": \"asset1_range\"\n" +
                            "        }\n" +
                            "    ]\n" +
                            "}";
            alarms.addAlarm(Alarm.createInstance("9", "1241", 8, 1, "", helpAlarm9, new Date(alarm7Timestamp)));
        }

        Alarms getAlarms() {
            return alarms;
        }

        /**
         * Does nothing for an empty command or an unrecognised command.
         */
        void handleAlarmReq(DriverAction action) {
            final String cmd = action.getValue1();
            if(StringUtils.isEmpty(cmd)) {
                return;
            }

            switch (cmd) {
                case "deleteAll":
                    alarms.clearAlarms();
                    break;
                // "setStateAndDelete" only removes the alarm, exactly like "delete". No state is
                // set, and neither case sends a driver notification.
                case "setStateAndDelete":
                case "delete":
                    // An unknown id is ignored. Only the first alarm with a matching id is
                    // removed.
                    Alarm alarm = findAlarm(action.getId());
                    if(alarm != null) {
                        alarms.getAlarms().remove(alarm);
                    }
                    break;
                case "setState":
                    // Without a state value the alarm is left as it is and no notification is
                    // sent.
                    String param = action.getValue2();
                    if(StringUtils.isEmpty(param)) {
                        break;
                    }
                    alarm = findAlarm(action.getId());
                    if(alarm != null) {
                        // A value other than "Read" or "AckSent" maps to state 1, which
                        // getNumNewAlarms counts as new.
                        int state = ack2State(param);
                        alarm.setState(state);
                        sendDriverUpdateNotification();
                    }
                    break;
            }
        }

        /**
         * The match is exact and case-sensitive. "Read" gives 2, "AckSent" gives 3, and anything
         * else falls back to 1.
         */
        private int ack2State(String ack) {
            switch (ack) {
                case "Read":
                    return 2;
                case "AckSent":
                    return 3;
            }
            return 1;
        }

        /**
         * Returns the first alarm whose DbId equals id, or null if none matches. A null id never
         * matches.
         */
        private Alarm findAlarm(String id) {
            Alarm ret = null;
            for (Alarm alarm : alarms.getAlarms()) {
                if(alarm.getDbId().equals(id)) {
                    ret = alarm;
                    break;
                }
            }
            return ret;
        }

        /**
         * Counts alarms in state 1, which is the value ack2State returns for unrecognised
         * acknowledgements.
         */
        int getNumNewAlarms() {
            int ret = 0;
            for(Alarm alarm : alarms.getAlarms()) {
                if(alarm.getState() == 1) {
                    ret++;
                }
            }
            return ret;
        }
    }

}
