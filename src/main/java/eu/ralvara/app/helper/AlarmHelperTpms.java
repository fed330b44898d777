package eu.ralvara.app.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The helper class for TPMS alarms
 */
public class AlarmHelperTpms {


    /*
     * TPMS alarm type priority map
     */
    private static final Map<TccTpmsAlarmData.tpmsAlarmType, Integer> alarmTypePriorityMap = new HashMap<>();
    static {
        // The bigger the number, the higher the priority
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.PRESSURE_VALUE_HIGH,        20);
        // Equal priorities tie; getPriorityAlarmType keeps the type it met first, because it
        // switches only on a strictly greater priority.
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.PRESSURE_VALUE_LOW,         20);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_HIGH_PRESSURE_WARNING, 20);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_LOW_PRESSURE_WARNING, 20);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_LOW_PRESSURE_ALERT,   50);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_LEAKGE_DETECTION,     40);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_HIGH_TEMPERATURE_WARNING, 15);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_COMMUNICATION_LOST,      30);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_SENSOR_DEFECT,           30);
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.EVENT_BATTERY_ALERT,           10);
        // the unknown types -> lowest priority
        alarmTypePriorityMap.put(TccTpmsAlarmData.tpmsAlarmType.UNKOWN, 0);
    }

    /*
     * helper methods
     */
    public static void reorganizeTpmsAlarmData(List<TccAlarmData> originalAlarmList) {

        // This is the caller's list itself, not a copy, so merging and removal change it in place.
        // Every element must be a TccTpmsAlarmData or the casts throw ClassCastException.
        List<TccAlarmData> orgAlarmDataList = originalAlarmList;
        /*
         * to reorganize the TPMS alarm data based on the tire id
         * i.e. alarms of the same tire are merged into one alarm,
         *      the types of the merged alarms are collected in the other tpms alarm types.
         */
        // only reorganize if there are over one alarm
        if(orgAlarmDataList != null && orgAlarmDataList.size() > 1) {
            // loop through the original alarm list
            for(TccAlarmData orgAlarm : orgAlarmDataList) {
                // cast the original alarm into the TccTpmsAlarmData
                TccTpmsAlarmData orgTpmsAlarm = (TccTpmsAlarmData)orgAlarm;

                // if the alarm is marked as REMOVED, ignore it
                if(orgTpmsAlarm.getTpmsAlarmType() == TccTpmsAlarmData.tpmsAlarmType.REMOVED) continue;

                // compare with the other alarm objects, if they have the same tire id, merge to this type
                String srcTireId = orgTpmsAlarm.getTireId();
                // The first non-REMOVED alarm of a tire absorbs every other alarm of that tire,
                // and those later come up as REMOVED in the outer loop and are skipped. A null
                // tire id on a non-REMOVED source throws NullPointerException at the equals call.
                // Example: [A(tire 16, LOW), B(16, BATTERY), C(27, LEAK)] becomes [A with other
                // types [BATTERY], C].
                for(TccAlarmData targetAlarm : orgAlarmDataList) {
                    // no need to compare with itself
                    if(targetAlarm == orgAlarm) continue;

                    // cast the target alarm to the TccTpmsAlarmData
                    TccTpmsAlarmData targetTpmsAlarm = (TccTpmsAlarmData)targetAlarm;

                    // if the target tire id equals to the source tire id, merge them
                    if(srcTireId.equals(targetTpmsAlarm.getTireId())) {
                        // get the other tpms alarm types of the source alarm
                        List<TccTpmsAlarmData.tpmsAlarmType> othertpmsAlarmTypes = orgTpmsAlarm.getOtherTpmsAlarmTypes();
                        // A new list is created when the source has none; it is stored back on the
                        // source further down.
                        if(othertpmsAlarmTypes == null) {
                            othertpmsAlarmTypes = new ArrayList<>();
                        }

                        // then add the target tpms alarm type to the other list
                        TccTpmsAlarmData.tpmsAlarmType targetAlarmType = targetTpmsAlarm.getTpmsAlarmType();
                        // Only the target's main type is appended; types already in the target's
                        // own other list are not carried over.
                        othertpmsAlarmTypes.add(targetAlarmType);

                        // Only the pressure value alarms bring the thresholds and set pressure. If
                        // several such targets merge in, the last one in list order wins.
                        if(targetAlarmType == TccTpmsAlarmData.tpmsAlarmType.PRESSURE_VALUE_HIGH
                            || targetAlarmType == TccTpmsAlarmData.tpmsAlarmType.PRESSURE_VALUE_LOW) {
                            // the target alarm contains the pressure data,
                            // copy it from the target alarm to the source alarm
                            orgTpmsAlarm.setThresholdPressureMax(targetTpmsAlarm.getThresholdPressureMax());
                            orgTpmsAlarm.setThresholdPressureMin(targetTpmsAlarm.getThresholdPressureMin());
                            orgTpmsAlarm.setSetPressure(targetTpmsAlarm.getSetPressure());
                        }

                        // then combine the other tpms alarm types to the source alarm
                        orgTpmsAlarm.setOtherTpmsAlarmTypes(othertpmsAlarmTypes);

                        // then mark the target alarm as REMOVED!
                        targetTpmsAlarm.setTpmsAlarmType(TccTpmsAlarmData.tpmsAlarmType.REMOVED);
                    }
                }
            }

            // now we remove the all REMOVED alarm objects, form the end to the beginning
            for(int i=orgAlarmDataList.size()-1; i >= 0; i--) {
                // cast the original alarm into the TccTpmsAlarmData, to check the removed
                TccTpmsAlarmData tpmsAlarmToBeCheck = (TccTpmsAlarmData)orgAlarmDataList.get(i);
                // if the alarm is marked as REMOVED, remove it
                if (tpmsAlarmToBeCheck.getTpmsAlarmType() == TccTpmsAlarmData.tpmsAlarmType.REMOVED) {
                    // Removal is by index from the end so lower indices stay valid. It runs after
                    // the for-each loops because removing inside them would throw
                    // ConcurrentModificationException.
                    orgAlarmDataList.remove(i);
                }
            }
        }
    }

    /*
     * helper methods
     */
    public static String generateTireName(Context ctx, String tireSlotNumber, boolean lastIsInner) {

        String ret = "";

        if(ctx == null) return ret;
        // A null context or slot number yields an empty name. A slot number shorter than two
        // characters throws StringIndexOutOfBoundsException in the substrings below.
        if(tireSlotNumber == null) return ret;

        // first character is the axle
        String strAxle = tireSlotNumber.substring(0,1);
        // second character is the slot
        String strSlot = tireSlotNumber.substring(1,2);

        // ------- build up the axle name..
        // the 0-axle means the spare wheel
        // so just returns "Spare Wheel ..." and dont care about the slot
        if(strAxle.equalsIgnoreCase("0")) {
            // Example: "05" gives the spare wheel text followed by " 5"; the slot is shown raw and
            // not mapped.
            String txtSpareTire = ctx.getResources().getString(R.string.alarm_tcctpms_sparewheel);
            ret = txtSpareTire + " " + strSlot;
        }
        else {
            // The axle digit is appended with no separator, e.g. "16" gives the axle title
            // followed by "1".
            String txtAxle = ctx.getResources().getString(R.string.tpms_axle_title) + strAxle;

            // ------- build up the slot name..
            String txtSlot = "";
            // Slot codes: 6 left outer, 7 left inner, 9 right inner, A right outer, matched
            // ignoring case. Any other code leaves the slot text empty, so the name ends in " - ".
            // lastIsInner only adds the inner label to 7 and 9.
            if(strSlot.equalsIgnoreCase("6")) {
                // left outer
                txtSlot = ctx.getResources().getString(R.string.alarm_tcctpms_left) + " ("
                        + ctx.getResources().getString(R.string.alarm_tcctpms_outer) + ")";
            }
            else if(strSlot.equalsIgnoreCase("7")) {
                // left inner
                txtSlot = ctx.getResources().getString(R.string.alarm_tcctpms_left) + (lastIsInner?" ("+ctx.getResources().getString(R.string.alarm_tcctpms_inner)+")":"");
            }
            else if(strSlot.equalsIgnoreCase("9")) {
                // right inner
                txtSlot = ctx.getResources().getString(R.string.alarm_tcctpms_right) + (lastIsInner?" ("+ctx.getResources().getString(R.string.alarm_tcctpms_inner)+")":"");
            }
            else if(strSlot.equalsIgnoreCase("A")) {
                // right outer
                txtSlot = ctx.getResources().getString(R.string.alarm_tcctpms_right) + " ("
                        + ctx.getResources().getString(R.string.alarm_tcctpms_outer) + ")";
            }


            // combine the axle + slot text
            ret = txtAxle + " - " + txtSlot;
        }
        return ret;
    }


    /*
     * helper method to generate the alarm type (these are tpms specific) text list
     */
    public static String generateAlarmTypeTextList(Context ctx, TccTpmsAlarmData alarmData) {
        // A null context or alarm gives an empty string.
        if(ctx == null) return "";
        if(alarmData == null) return "";

        // first add the main alarm type into the return string
        String alarmTypeTextList = generateAlarmTypeText(ctx, alarmData.getTpmsAlarmType());

        // check the other alarm types and add them if needed
        List<TccTpmsAlarmData.tpmsAlarmType> otherTpmsAlarmTypes = alarmData.getOtherTpmsAlarmTypes();
        // The main type comes first, then each other type on its own line in list order; a
        // repeated type repeats its line.
        if(otherTpmsAlarmTypes != null && otherTpmsAlarmTypes.size() > 0) {
            // if there are others alarms as well, add them one-by-one.
            for(TccTpmsAlarmData.tpmsAlarmType otherAlarmType : otherTpmsAlarmTypes) {
                alarmTypeTextList += "\n" + generateAlarmTypeText(ctx, otherAlarmType);
            }
        }
        return alarmTypeTextList;
    }

    /*
     * help method to generate the alarm type (these are tpms specific) text
     */
    public static String generateAlarmTypeText(Context ctx, TccTpmsAlarmData.tpmsAlarmType alarmTpmsType) {

        if(ctx == null) return "";
        // A null type gets the same generic label as an unmatched type.
        if(alarmTpmsType == null) return ctx.getResources().getString(R.string.alarm_tcctpms);

        // translate all the TPMS alarm types into the string resource in the strings.xml
        if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.PRESSURE_VALUE_HIGH) {
            return ctx.getResources().getString(R.string.alarm_tcctpms_pressure_high);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.PRESSURE_VALUE_LOW) {
            return ctx.getResources().getString(R.string.alarm_tcctpms_pressure_low);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_HIGH_PRESSURE_WARNING) {
            return ctx.getResources().getString(R.string.tpms_detail_pressure_high_warn);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_LOW_PRESSURE_WARNING) {
            return ctx.getResources().getString(R.string.tpms_detail_pressure_low_warn);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_LOW_PRESSURE_ALERT) {
            return ctx.getResources().getString(R.string.tpms_detail_pressure_low_alert);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_LEAKGE_DETECTION) {
            return ctx.getResources().getString(R.string.tpms_detail_leakage);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_HIGH_TEMPERATURE_WARNING) {
            return ctx.getResources().getString(R.string.tpms_detail_temp_high_warn);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_COMMUNICATION_LOST) {
            // Communication lost and sensor defect share one label, so they read the same in the
            // list.
            return ctx.getResources().getString(R.string.tpms_detail_sensor_error);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_SENSOR_DEFECT) {
            return ctx.getResources().getString(R.string.tpms_detail_sensor_error);
        }
        else if(alarmTpmsType == TccTpmsAlarmData.tpmsAlarmType.EVENT_BATTERY_ALERT) {
            return ctx.getResources().getString(R.string.tpms_detail_battery_low);
        }
        else {
            // if no alarm type found, set to default message!
            return ctx.getResources().getString(R.string.alarm_tcctpms);
        }
    }

    /*
     * helper method to set the Tire ImageView with given status color
     */
    public static void setTireImageView(Context ctx, View tireImageView, TccTpmsAlarmData.tpmsAlarmType displayTpmsAlarmType) {
        // get the tire Drawable and tint it with the status color
        Resources res = ctx.getResources();
        // Unlike the other helpers this has no null check, so ctx must not be null.
        Drawable d = res.getDrawable(eu.ralvara.app.R.drawable.ic_tpms_tire);
        // mutate() gives this drawable its own state so the tint does not spread to other users of
        // the same resource. SRC_IN keeps the icon's shape and replaces its color; a 0 from
        // getStatusColor tints it fully transparent.
        d.mutate().setColorFilter(AlarmHelperTpms.getStatusColor(ctx, displayTpmsAlarmType), PorterDuff.Mode.SRC_IN);
        tireImageView.setBackgroundDrawable(d);
    }


    /*
     * util method for the status color (in TPMS)
     */
    public static int getStatusColor(Context ctx, TccTpmsAlarmData.tpmsAlarmType alarmType) {

        // Returns 0, a fully transparent color, not a resource color, for a null context or type.
        if(ctx == null) return 0;
        if(alarmType == null) return 0;

        // Low pressure alert and leakage are critical, battery alert counts as normal, and any
        // unlisted type such as UNKOWN or REMOVED shows the no-data color.
        switch(alarmType) {
            case PRESSURE_VALUE_HIGH: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_warning);
            }
            case PRESSURE_VALUE_LOW: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_warning);
            }
            case EVENT_HIGH_PRESSURE_WARNING: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_warning);
            }
            case EVENT_LOW_PRESSURE_WARNING: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_warning);
            }
            case EVENT_LOW_PRESSURE_ALERT: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_critical);
            }
            case EVENT_LEAKGE_DETECTION: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_critical);
            }
            case EVENT_HIGH_TEMPERATURE_WARNING: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_warning);
            }
            case EVENT_COMMUNICATION_LOST: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_warning);
            }
            case EVENT_SENSOR_DEFECT: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_warning);
            }
            case EVENT_BATTERY_ALERT: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_normal);
            }
            default: {
                return ctx.getResources().getColor(eu.ralvara.app.R.color.tire_nodata);
            }
        }
    }

    /*
     * helper method to set the issue icon for the given alarm type,
     * the icon is hidden if the alarm type has no icon
     */
    public static void setTPMSIssueIcon(Context ctx, ImageView iconToSet, TccTpmsAlarmData.tpmsAlarmType alarmType) {

        // Without a target view there is nothing to do; a null context or type simply hides the
        // icon.
        if(iconToSet == null) return;

        Drawable captureDrawable = null;
        if(ctx != null && alarmType != null) {
            switch (alarmType) {
                // pressure-related error, the issue resource image is BBV Service
                case PRESSURE_VALUE_HIGH:
                case PRESSURE_VALUE_LOW:
                case EVENT_HIGH_PRESSURE_WARNING:
                case EVENT_LOW_PRESSURE_WARNING: {
                    captureDrawable = ctx.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_bbv_service);
                    break;
                }
                case EVENT_LOW_PRESSURE_ALERT: {
                    captureDrawable = ctx.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_alarm_msg_red);
                    break;
                }
                case EVENT_LEAKGE_DETECTION: {
                    captureDrawable = ctx.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_alarm_msg_red);
                    break;
                }
                // temperature-related error, the issue resource image is temperature
                case EVENT_HIGH_TEMPERATURE_WARNING:{
                    captureDrawable = ctx.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_temperature_orange);
                    break;
                }
                // communication-related issue, the issue resource image is BBV sensor_err
                case EVENT_COMMUNICATION_LOST:{
                    captureDrawable = ctx.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_bbv_sensor_err);
                    break;
                }
                // sensor-related issue, the issue resource image is BBV sensor_err
                case EVENT_SENSOR_DEFECT:{
                    captureDrawable = ctx.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_bbv_sensor_err);
                    break;
                }
                // battery-related issue, the issue
                // resource image is Warning_batt
                case EVENT_BATTERY_ALERT:{
                    captureDrawable = ctx.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_tire_warn_batt);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // INVISIBLE, not GONE, so the icon keeps its layout space whether shown or not.
        if(captureDrawable != null) {
            iconToSet.setImageDrawable(captureDrawable);
            iconToSet.setVisibility(View.VISIBLE);
        }
        else {
            iconToSet.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Returns the highest-priority type among the main type and the others. A main type absent
     * from the map, such as REMOVED or null, starts at -1, so any mapped other type wins; unmapped
     * other types are skipped. Example: main EVENT_LOW_PRESSURE_WARNING (20), others
     * [EVENT_BATTERY_ALERT (10), EVENT_LEAKGE_DETECTION (40), EVENT_LOW_PRESSURE_ALERT (50)] gives
     * EVENT_LOW_PRESSURE_ALERT.
     */
    public static final TccTpmsAlarmData.tpmsAlarmType getPriorityAlarmType(TccTpmsAlarmData.tpmsAlarmType alarmType, List<TccTpmsAlarmData.tpmsAlarmType> otherAlarmTypes) {
        // find out which alarm type is the priority one
        Integer curPriority = alarmTypePriorityMap.get(alarmType);
        if(curPriority == null) curPriority = -1;

        TccTpmsAlarmData.tpmsAlarmType priorityAlarmType = alarmType;
        if(otherAlarmTypes != null && otherAlarmTypes.size() > 0) {
            for(TccTpmsAlarmData.tpmsAlarmType otherAlarmType : otherAlarmTypes) {
                Integer priority = alarmTypePriorityMap.get(otherAlarmType);
                if(priority != null && priority > curPriority) {
                    priorityAlarmType = otherAlarmType;
                    curPriority = priority;
                }
            }
        }
        return priorityAlarmType;
    }


    public static void setTPMSTargetValues(View tpmsTargetContainer, TextView valueView, TccTpmsAlarmData alarm) {

        // The alarm's type must also be non-null, or ordinal() throws NullPointerException.
        if(tpmsTargetContainer == null || valueView == null || alarm == null) return;

        // show the target only when the issue ordinal is one of following!
        switch(alarm.getTpmsAlarmType().ordinal())
        {
            // These are enum ordinals, i.e. declaration positions in tpmsAlarmType. Reordering or
            // inserting constants changes which types show a target value.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11: {
                break;
            }
            // if none of the case is matched, don't show it!
            default: {
                tpmsTargetContainer.setVisibility(View.GONE);
                return;
            }
        }
        // otherwise show it..
        tpmsTargetContainer.setVisibility(View.VISIBLE);
        valueView.setText(alarm.getSetPressure());
    }

    // set the text in the threshold column based on the alarm type...
    public static void setTPMSThresholdValues(View tpmsThresholdContainer, TextView valueView, TccTpmsAlarmData alarm) {

        // The alarm's type must be non-null; a switch on a null enum throws NullPointerException.
        if(tpmsThresholdContainer == null || valueView == null || alarm == null) return;

        // show the threshold only when the issue is one of following!
        switch(alarm.getTpmsAlarmType())
        {
            // High pressure shows the max pressure threshold, low pressure the min, and the
            // temperature warning the max temperature. Every other type hides the column.
            case PRESSURE_VALUE_HIGH: {
                tpmsThresholdContainer.setVisibility(View.VISIBLE);
                valueView.setText(alarm.getThresholdPressureMax());
                break;
            }
            case PRESSURE_VALUE_LOW: {
                tpmsThresholdContainer.setVisibility(View.VISIBLE);
                valueView.setText(alarm.getThresholdPressureMin());
                break;
            }
            case EVENT_HIGH_TEMPERATURE_WARNING: {
                tpmsThresholdContainer.setVisibility(View.VISIBLE);
                valueView.setText(alarm.getThresholdTemperatureMax());
                break;
            }
            // if none of the case is matched, don't show it!
            default: {
                tpmsThresholdContainer.setVisibility(View.GONE);
                break;
            }
        }
    }

}
