/*
 * Turns tachograph driving-time data into display text and lets the driver pick which three
 * driving-time values a dashboard shows. Formatters convert second or millisecond values into hour
 * and minute strings, countdowns and German-style dates. The selection is stored as a
 * comma-separated list of enum names under the config item p_dashboard_driving_times.
 * getDrvTimeItemTypeFromConfig reads the selection back as exactly three entries.
 * showDrivingTimeConfigPopup shows the current selection in three spinners and saves the new one
 * through saveDrvTimeItemTypeToConfig. rlzArray fixes the list order, so a spinner position and a
 * stored choice are linked only through that array.
 */
package eu.ralvara.app.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.RequestData;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DrivingTimeHelper {

    /**
     * Order of the entries in every spinner list. A spinner position is an index into this array,
     * not an enum ordinal, and the enum declares AD_TCO_BLOCK_BREAK_LEFT at a different place.
     * Reordering this array changes which item each position selects.
     */
    private static final drvTimeItemType[] rlzArray = {drvTimeItemType.AD_TCO_BLOCK_DRV_LEFT,
                                                       drvTimeItemType.AD_TCO_BLOCK_DRV_USED,
                                                       drvTimeItemType.AD_TCO_BLOCK_WORK_DRV,
                                                       drvTimeItemType.AD_TCO_BLOCK_WORK_DRV_LEFT,
                                                       drvTimeItemType.AD_TCO_BLOCK_BREAK_LEFT,
                                                       drvTimeItemType.AD_TCO_DAY_DRV_LEFT,
                                                       drvTimeItemType.AD_TCO_DAY_WORK_DRV_LEFT,
                                                       drvTimeItemType.AD_TCO_DAY_WORK_DRV,
                                                       drvTimeItemType.AD_TCO_2_WEEK_DRV_USED,
                                                       drvTimeItemType.AD_TCO_2_WEEK_DRV_LEFT,
                                                       drvTimeItemType.AD_TCO_WEEK_DRV_LEFT,
                                                       drvTimeItemType.AD_TCO_WEEK_DRV_USED,
                                                       drvTimeItemType.AD_TCO_SHIFT_START,
                                                       drvTimeItemType.AD_TCO_SHIFT_END};
    /**
     * Label string resource for each item type, filled once by the static block below. It has an
     * entry for every value in rlzArray, so the popup normally shows translated labels.
     */
    private static final   Map<drvTimeItemType, Integer> drivingTimeValue2ResId;

    static {
        drivingTimeValue2ResId = new HashMap<>();
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_BLOCK_DRV_LEFT, R.string.rlz_label_ad_tco_block_drv_left);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_BLOCK_DRV_USED, R.string.rlz_label_ad_tco_block_drv_used);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_BLOCK_WORK_DRV, R.string.rlz_label_ad_tco_block_work_drv);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_BLOCK_WORK_DRV_LEFT, R.string.rlz_label_ad_tco_block_work_drv_left);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_BLOCK_BREAK_LEFT, R.string.rlz_label_ad_tco_block_break_left);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_DAY_DRV_LEFT, R.string.rlz_label_ad_tco_day_drv_left);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_DAY_WORK_DRV_LEFT, R.string.rlz_label_ad_tco_day_work_drv_left);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_DAY_WORK_DRV, R.string.rlz_label_ad_tco_day_work_drv);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_2_WEEK_DRV_USED, R.string.rlz_label_ad_tco_2_week_drv_used);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_2_WEEK_DRV_LEFT, R.string.rlz_label_ad_tco_2_week_drv_left);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_WEEK_DRV_LEFT, R.string.rlz_label_ad_tco_week_drv_left);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_WEEK_DRV_USED, R.string.rlz_label_ad_tco_week_drv_used);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_SHIFT_START, R.string.rlz_label_shift_start);
        drivingTimeValue2ResId.put(drvTimeItemType.AD_TCO_SHIFT_END, R.string.rlz_label_shift_end);


    }

    /**
     * Matching is exact and case-sensitive on the four state names. Null or any other text returns
     * 0, which callers must treat as having no icon.
     */
    public static int getDrivingTimeStateIcon(String drivingTimeState) {
        if(drivingTimeState != null) {
            if(drivingTimeState.equals("DRIVE")) {
                return eu.ralvara.app.R.drawable.ic_rlz_drive;
            } else if(drivingTimeState.equals("REST")) {
                return eu.ralvara.app.R.drawable.ic_rlz_rest;
            } else if(drivingTimeState.equals("WORK")) {
                return eu.ralvara.app.R.drawable.ic_rlz_work;
            } else if(drivingTimeState.equals("DRIVER_AVAILABLE")) {
                return eu.ralvara.app.R.drawable.ic_rlz_stand_by;
            }
        }

        return 0;
    }


    /**
     * countDownEnd and currentTime are compared as milliseconds. A null end gives "-". An end that
     * is now or past gives the loading text. Less than 20 seconds left gives the refresh-now text.
     * Otherwise the remaining minutes are rounded up, for example 90000 ms left gives 1.5 min,
     * which is shown as "2" plus the minute unit.
     */
    public static String refreshCountDown(Context context, Long countDownEnd, long currentTime) {
        String result = "";

        if(countDownEnd != null) {
            if(currentTime < countDownEnd) {
                DecimalFormat df = new DecimalFormat("#");
                df.setRoundingMode(RoundingMode.UP);

                double diff = (double)(countDownEnd - currentTime);

                if(diff < 20000d) {
                    return context.getResources().getString(R.string.rlz_refresh_now);
                } else {
                    result = df.format((diff / (double)1000) / (double)60) + " " + context.getResources().getString(R.string.rlz_label_unit_minute);
                }

            } else {
                result = context.getResources().getString(R.string.rlz_refresh_loading);
            }
        } else {
            result = "-";
        }

        return result;
    }

    /**
     * dateValue is in seconds and is cut to whole minutes by integer division toward zero, so -59
     * s becomes 0 and is shown as non-negative. Example: 3725 s gives 62 min, that is hour 1 and
     * rest 2, so the compact form is "1:02 h" and the long form is "1 h   2 min" (with the
     * localized units). -3725 s gives "-1:02 h". When elapsedTimeWithoutNegativeValues is set, any
     * negative input shows as zero. Null gives "-".
     */
    public static String calcDisplayDurationFromSeconds(Context context, Long dateValue, boolean textRepresentationOnly, boolean elapsedTimeWithoutNegativeValues) {
        String result = "";

        if(dateValue != null) {
            long minutes = 0;

            // Clamps negative input to zero minutes, so the minus-sign branches below are never
            // reached in this mode.
            if(elapsedTimeWithoutNegativeValues && dateValue < 0) {
                minutes = 0;
            } else {
                minutes = dateValue / 60;
            }

            long hour = minutes / 60;
            long rest = minutes % 60;

            // Java division and remainder keep the sign, so hour and rest are both negative here.
            // Math.abs removes the signs, and a single leading minus is added instead.
            if(minutes < 0) {
                if (textRepresentationOnly) {
                    result = "-" + Math.abs(hour) + ":" + String.format("%02d", Math.abs(rest)) + " " + context.getResources().getString(R.string.rlz_label_unit_hour);
                } else {
                    result = "- " + Math.abs(hour) + " " + context.getResources().getString(R.string.rlz_label_unit_hour) + "   " + Math.abs(rest) + " " + context.getResources().getString(R.string.rlz_label_unit_minute);
                }
            } else {
                if (textRepresentationOnly) {
                    result = hour + ":" + String.format("%02d", Math.abs(rest)) + " " + context.getResources().getString(R.string.rlz_label_unit_hour);
                } else {
                    result = hour + " " + context.getResources().getString(R.string.rlz_label_unit_hour) + "   " + rest + " " + context.getResources().getString(R.string.rlz_label_unit_minute);
                }
            }
        } else {
            result = "-";
        }

        return result;
    }

    /**
     * Formats only hour and minute in 24-hour form. A null date returns null, not an empty string.
     */
    public static String formatDateToTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        String result = null;

        if(date != null) {
            result = sdf.format(date);
        }

        return result;
    }

    public static String formatDateToDateWithTimestamp(Date date) {
        return formatDateToDateWithTimestamp(date, false);
    }

    /**
     * With shortYear the result looks like "05.03.24 - 14:07". Without it the result has a
     * four-digit year and seconds, such as "05.03.2024 - 14:07:09". A null date returns null.
     */
    public static String formatDateToDateWithTimestamp(Date date, boolean shortYear) {
        SimpleDateFormat sdf = shortYear ? new SimpleDateFormat("dd.MM.yy - HH:mm", Locale.GERMANY) : new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
        String result = null;

        if(date != null) {
            result = sdf.format(date);
        }

        return result;
    }

    /**
     * One formatter instance shared by every call to isDateNotTodaysDate.
     */
    private static final DateFormat justDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

    /**
     * Two dates are the same day when their dd.MM.yyyy strings match, so time of day is ignored. A
     * null date1 returns false. Any exception while formatting, such as a null today, also returns
     * false.
     */
    public static boolean isDateNotTodaysDate(Date date1, Date today) {
        boolean isNotSameDate = false;
        try {
            if(date1 != null && !justDateFormat.format(date1).equals(justDateFormat.format(today))) {
                isNotSameDate = true;
            }
        } catch(Exception e) {
            isNotSameDate = false;
        }

        return isNotSameDate;
    }

    /**
     * Subtracts currentTime from comparisonTime, both in milliseconds, and truncates to whole
     * minutes. The result is true only when that gives 2 or more. For example, 119999 ms gives 1,
     * which is false, and 120000 ms gives 2, which is true. A negative difference is always false.
     */
    public static boolean isDataOlderThanOneMin(long currentTime, long comparisonTime) {
        boolean isOlder = false;

        long diffminutes = (comparisonTime - currentTime) / 1000 / 60;

        if(diffminutes > 1) {
            isOlder = true;
        }

        return isOlder;
    }

    /**
     * Returns 0 for a type with no entry. showDrivingTimeConfigPopup then falls back to the enum
     * name as the label.
     */
    private static int getResIdFromDrivingTimeValue(DrivingTimeHelper.drvTimeItemType drivingTimeValue) {
        Integer resId = drivingTimeValue2ResId.get(drivingTimeValue);
        if (resId != null) {
            return resId;
        } else {
            return 0;
        }
    }

    /**
     * Shows nothing when no stored selection can be read, for example when there is no current
     * driver. Each of the three spinners starts at the stored type for that slot. Pressing accept
     * saves whatever the spinners show, and abort only closes the dialog.
     */
    public static void showDrivingTimeConfigPopup(Context context, final ServiceConnectedActivity currentActivity) {
        final drvTimeItemType[] drvTimeItemTypeFromConfig = getDrvTimeItemTypeFromConfig();

        if(drvTimeItemTypeFromConfig == null) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View spinnerDialogLayout = inflater.inflate(eu.ralvara.app.R.layout.dialog_driving_time_config, null);
        dialogBuilder.setView(spinnerDialogLayout);

        // Labels are built in rlzArray order, so label index i describes rlzArray[i]. The accept
        // handler depends on this when it maps positions back to types.
        final String[] itemTexts = new String[rlzArray.length];
        for (int i = 0; i < rlzArray.length; i++) {
            int resId = getResIdFromDrivingTimeValue(rlzArray[i]);
            String itemText = resId == 0 ? rlzArray[i].toString() : context.getResources().getString(resId);
            itemTexts[i] = itemText;

        }

        final Spinner spinner1Text = spinnerDialogLayout.findViewById(eu.ralvara.app.R.id.spinner1);
        final Spinner spinner2Text = spinnerDialogLayout.findViewById(eu.ralvara.app.R.id.spinner2);
        final Spinner spinner3Text = spinnerDialogLayout.findViewById(eu.ralvara.app.R.id.spinner3);

        if(spinner1Text != null && spinner2Text != null && spinner3Text != null) {

            final Spinner[] spinners = new Spinner[] {spinner1Text, spinner2Text, spinner3Text};
            for (int i = 0; i < spinners.length; i++) {
                Spinner spinner = spinners[i];
                // drvTimeItemTypeFromConfig always has exactly three entries, one for each
                // spinner.
                drvTimeItemType drvTimeType = drvTimeItemTypeFromConfig[i];
                // The listener is removed before the adapter and selection are set, and a listener
                // that does nothing is attached afterwards. Setting the start selection therefore
                // triggers no reaction, and nothing is saved until accept is pressed.
                spinner.setOnItemSelectedListener(null);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, itemTexts);
                arrayAdapter.setDropDownViewResource(eu.ralvara.app.R.layout.item_checklist_dropdown_item);
                spinner.setAdapter(arrayAdapter);
                spinner.setSelection(getItemSelectedIndex(drvTimeType));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }

        dialogBuilder.setPositiveButton(context.getResources().getString(R.string.dialog_accept_changes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Spinner[] spinners = new Spinner[] {spinner1Text, spinner2Text, spinner3Text};
                // Builds a fresh three-slot result. A slot whose spinner position falls outside
                // rlzArray stays null and is passed on as null.
                drvTimeItemType[] drivingTimeItemTypes = new drvTimeItemType[3];
                for (int i = 0; i < spinners.length; i++) {
                    int selectedItem = spinners[i].getSelectedItemPosition();
                    if (selectedItem >= 0 && selectedItem < rlzArray.length) {
                        drivingTimeItemTypes[i] = rlzArray[selectedItem];
                    }
                }
                saveDrvTimeItemTypeToConfig(drivingTimeItemTypes, currentActivity);
            }
        });

        dialogBuilder.setNegativeButton(context.getResources().getString(R.string.dialog_abort), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Returns the position of the type in rlzArray. A null type, or one not in the array, gives 0,
     * so the spinner starts on the first entry.
     */
    private static int getItemSelectedIndex(drvTimeItemType drvTimeType) {
        int index = 0;

        if(drvTimeType != null) {
            for (int k = 0; k < rlzArray.length; k++) {
                if (drvTimeType == rlzArray[k]) {
                    index = k;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Does nothing but log an error when the Config component, the array or the activity is null.
     */
    private static void saveDrvTimeItemTypeToConfig(drvTimeItemType[] drvTimesToSave, ServiceConnectedActivity currentActivity) {
        IConfig c = (IConfig)com.torlerel.rt.core.Runtime.getComponent("Config");
        if (c != null && drvTimesToSave != null && currentActivity != null) {
            // Arrays.toString gives "[A, B, C]". Stripping the brackets and spaces stores "A,B,C",
            // the form that getDrvTimeItemTypeFromConfig splits. A null slot is written as the
            // text null.
            ConfigErrorCodes set_status =
                    c.setConfigItem("CPARAMS", "p_dashboard_driving_times",
                            Arrays.toString(drvTimesToSave).replace("[", "").replace("]", "").replace(" ", ""));
            // A failed write is only logged. The driver data request below is still sent.
            if (set_status != ConfigErrorCodes.OK) {
                Trace.e("DrivingTimeHelper", "Error writing p_dashboard_driving_times to config");
            }

            // request fresh driver data so the new selection is applied
            Message message = MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, null));
            // The reply callback does nothing, and 30000L is passed as the timeout argument.
            currentActivity.sendMessage(message, replyMsg -> {
            }, 30000L);
        } else {
            Trace.e("DrivingTimeHelper", "Config component not found");
        }
    }

    /**
     * Returns null when there is no current driver or no stored value. Otherwise it always returns
     * three entries. Missing or unknown names fall back to AD_TCO_BLOCK_DRV_LEFT, and entries
     * after the third are ignored. For example, "AD_TCO_DAY_DRV_LEFT,FOO" gives DAY_DRV_LEFT,
     * BLOCK_DRV_LEFT, BLOCK_DRV_LEFT.
     */
    public static drvTimeItemType[] getDrvTimeItemTypeFromConfig() {
        ConfigHelper ch = Application.getInstance().getDriver() != null ? new ConfigHelper(Application.getInstance().getDriver()) : null;
        String drvTimeValues = ch != null ? ch.getDefaultDrivingTimesValues() : null;
        drvTimeItemType[] drivingTimeItemTypes = null;

        if(drvTimeValues != null) {
            // Accepts both the bracketed Arrays.toString form and the plain comma form. An empty
            // string splits into one empty name, and valueOf rejects that, so the fallback is
            // used.
            String[] drvTimeArr = drvTimeValues.replace("[", "").replace("]", "").replace(" ", "").split(",");
            drivingTimeItemTypes = new drvTimeItemType[3];
            for(int i=0; i < 3; i++) {
                try {
                    drivingTimeItemTypes[i] = i < drvTimeArr.length ? drvTimeItemType.valueOf(drvTimeArr[i]) : drvTimeItemType.AD_TCO_BLOCK_DRV_LEFT;
                } catch(Exception e) {
                    drivingTimeItemTypes[i] = drvTimeItemType.AD_TCO_BLOCK_DRV_LEFT;
                }
            }
        }

        return drivingTimeItemTypes;
    }

    /**
     * Fills slot i of the two parallel output arrays with the value and label for drvTime. The
     * arrays must have more than i slots. drvTime must not be null, because switching on a null
     * enum throws NullPointerException. A null data still sets the label but stores a null value.
     */
    public static void setWidgetData(DrivingTimeSL data, drvTimeItemType drvTime, int i, Long[] dateValues, String[] labels, Context context) {
        Long date = null;
        String labelToSet = null;

        switch(drvTime) {

            case AD_TCO_BLOCK_DRV_LEFT:
                date = data != null ? data.getAdTcoBlockDrvLeft() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_block_drv_left);
                break;
            case AD_TCO_BLOCK_DRV_USED:
                date = data != null ? data.getAdTcoBlockDrvUsed() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_block_drv_used);
                break;
            case AD_TCO_BLOCK_WORK_DRV:
                date = data != null ? data.getAdTcoBlockWorkDrv() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_block_work_drv);
                break;
            case AD_TCO_BLOCK_WORK_DRV_LEFT:
                date = data != null ? data.getAdTcoBlockWorkDrvLeft() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_block_work_drv_left);
                break;
            case AD_TCO_DAY_DRV_LEFT:
                date = data != null ? data.getAdTcoDayDrvLeft() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_day_drv_left);
                break;
            case AD_TCO_DAY_WORK_DRV_LEFT:
                date = data != null ? data.getAdTcoDayWorkDrvLeft() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_day_work_drv_left);
                break;
            case AD_TCO_DAY_WORK_DRV:
                date = data != null ? data.getAdTcoDayWorkDrv() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_day_work_drv);
                break;
            case AD_TCO_BLOCK_BREAK_LEFT:
                date = data != null ? data.getAdTcoBlockBreakLeft() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_block_break_left);
                break;
            case AD_TCO_2_WEEK_DRV_USED:
                date = data != null ? data.getAdTco2weekDrvUsed() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_2_week_drv_used);
                break;
            case AD_TCO_2_WEEK_DRV_LEFT:
                date = data != null ? data.getAdTco2WeekDrvLeft() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_2_week_drv_left);
                break;
            case AD_TCO_WEEK_DRV_LEFT:
                date = data != null ? data.getAdTcoWeekDrvLeft() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_week_drv_left);
                break;
            case AD_TCO_WEEK_DRV_USED:
                date = data != null ? data.getAdTcoWeekDrvUsed() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_ad_tco_week_drv_used);
                break;

            case AD_TCO_SHIFT_START:
                // Shift start and end are objects and are turned into a long with getTime(). The
                // other cases store the getter's Long as it is.
                date = data != null && data.getAdTcoShiftStart() != null ? data.getAdTcoShiftStart().getTime() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_shift_start);
                break;
            case AD_TCO_SHIFT_END:
                date = data != null && data.getAdTcoShiftEnd() != null ? data.getAdTcoShiftEnd().getTime() : null;
                labelToSet = context.getResources().getString(R.string.rlz_label_shift_end);
                break;
        }

        dateValues[i] = date;
        labels[i] = labelToSet;
    }

    /**
     * Values are stored in config by their exact names and read back with valueOf. Renaming a
     * constant makes stored selections fall back to AD_TCO_BLOCK_DRV_LEFT.
     */
    public enum drvTimeItemType {
        AD_TCO_BLOCK_DRV_LEFT,
        AD_TCO_BLOCK_DRV_USED,
        AD_TCO_BLOCK_WORK_DRV,
        AD_TCO_BLOCK_WORK_DRV_LEFT,
        AD_TCO_DAY_DRV_LEFT,
        AD_TCO_DAY_WORK_DRV_LEFT,
        AD_TCO_DAY_WORK_DRV,
        AD_TCO_BLOCK_BREAK_LEFT,
        AD_TCO_2_WEEK_DRV_USED,
        AD_TCO_2_WEEK_DRV_LEFT,
        AD_TCO_WEEK_DRV_LEFT,
        AD_TCO_WEEK_DRV_USED,
        AD_TCO_SHIFT_START,
        AD_TCO_SHIFT_END
    }
}
