/*
 * Shows a driver's driving, break and working times in two modes, current day and current two
 * weeks, switched by tapping two header labels. onCreateView binds the views, and onViewCreated
 * wires the mode toggles, draws the progress state and sends a DRIVINGTIMES request through the
 * host activity. Each DrivingTimesEvent replaces mDrivingTimeData and flags stale data. It then
 * advances the minute counters by the time since the request, according to the tachograph work
 * status, redraws through updateUI and hands a new request to Common.postDelayedUpdate. updateUI
 * draws only from mDrivingTimeData and mShowWeekInfo, so every change to either must be followed
 * by a call to it.
 */
package eu.ralvara.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.RequestData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrivingTimesDetailsFragment extends EventBusFragment {
    /**
     * Selects the layout updateUI fills: false shows the current day, true the weekly and two-week
     * totals. Only the two header label click listeners change it, and each one calls updateUI
     * right after.
     */
    Boolean mShowWeekInfo = false;

    /**
     * progress and content are swapped by updateUI. progress stays visible until a data object
     * whose getDataFailure() is Boolean.FALSE has arrived. Both are null-checked before use,
     * unlike the other views.
     */
    View progress;
    View content;

    // Elements
    TextView mDriverName;
    /**
     * These two labels act as the mode tabs. Besides being clickable, their background and text
     * colours are swapped at the end of each full updateUI pass to mark the active mode.
     */
    TextView mValuesToday;
    TextView mValuesCurrentWeek;

    /**
     * Driving rows 1 and 2 are used by both modes with different labels and values. Rows 1b, 1c
     * and 2a appear only in day mode, and week mode hides them.
     */
    TextView mDrivingLabel1;
    TextView mDrivingValue1;
    TextView mDrivingLabel1b;
    TextView mDrivingValue1b;
    TextView mDrivingLabel1c;
    TextView mDrivingValue1c;
    TextView mDrivingLabel2;
    TextView mDrivingValue2;
    TextView mDrivingLabel2a;
    TextView mDrivingValue2a;

    /**
     * All three break rows are filled only in day mode. Week mode hides their wrappers and keeps
     * only the reduction hint.
     */
    TextView mBreakLabel1;
    TextView mBreakValue1;
    TextView mBreakLabel2;
    TextView mBreakValue2;
    TextView mBreakLabel3;
    TextView mBreakValue3;

    /**
     * Working rows 0, 0a and wrapper 1b appear only in day mode. Rows 1, 2 and 3 are relabelled
     * per mode: in day mode rows 2 and 3 carry shift start and end, in week mode the remaining
     * weekly and two-week working time.
     */
    TextView mWorkingLabel0;
    TextView mWorkingValue0;
    TextView mWorkingLabel0a;
    TextView mWorkingValue0a;
    TextView mWorkingLabel1;
    TextView mWorkingValue1;
    View mWorkingWrapper1b;
    TextView mWorkingLabel1b;
    TextView mWorkingValue1b;
    TextView mWorkingLabel2;
    TextView mWorkingValue2;
    TextView mWorkingLabel3;
    TextView mWorkingValue3;
    /**
     * The offset wrapper is shown only in day mode, and only when the TCO-to-OBU offset reaches
     * 120 in absolute value.
     */
    TextView mWorkingOffset;
    View mWorkingOffsetView;

    TextView mDrivingHint;
    TextView mBreakHint;
    TextView mWorkingHint;
    /**
     * Set by onEventMainThread from the age of the data request rather than by updateUI, so the
     * old-data hint keeps its state across mode switches.
     */
    TextView mTextOldData;
    TextView mTimestampOldData;
    TextView mWarningOldData;
    TextView mDrivingTimeConstraint;

    View mDrivingHintView;
    View mBreakHintView;
    View mWorkingHintView;
    View mHintOldDataView;

    ImageView timeIcon;

    /**
     * Wrappers toggled as whole rows, so label and value vanish together.
     */
    View mDriving1bView;
    View mDriving1cView;
    View mBreakValue1View;
    View mBreakValue2View;
    View mBreakValue3View;
    View mBreakWorkingValue2View;
    View mBreakWorkingValue3View;

    /**
     * Null until the first DrivingTimesEvent. Each event replaces it, and updateTimes then changes
     * it in place before it is drawn, so the object holds adjusted values, not the received ones.
     */
    DrivingTime mDrivingTimeData = null;

    /**
     * Takes no arguments, because all data arrives later through events.
     */
    public static Fragment newInstance() {
        return new DrivingTimesDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the returned root is attached by the fragment
        // machinery. Every id below must exist in this layout. A missing id leaves its field null,
        // and the first updateUI that touches it throws NullPointerException, except for progress
        // and content, which are checked.
        View v = inflater.inflate(R.layout.fragment_driving_times_details, container, false);

        progress = v.findViewById(R.id.progress);
        content = v.findViewById(R.id.content);

        // Elements
        mDriverName = v.findViewById(R.id.driver_name);
        mValuesToday = v.findViewById(R.id.label_day);
        mValuesCurrentWeek = v.findViewById(R.id.label_week);

        mDrivingLabel1 = v.findViewById(R.id.label_driving_1);
        mDrivingValue1 = v.findViewById(R.id.value_driving_1);
        mDrivingLabel1b = v.findViewById(R.id.label_driving_1b);
        mDrivingValue1b = v.findViewById(R.id.value_driving_1b);
        mDrivingLabel1c = v.findViewById(R.id.label_driving_1c);
        mDrivingValue1c = v.findViewById(R.id.value_driving_1c);
        mDrivingLabel2 = v.findViewById(R.id.label_driving_2);
        mDrivingValue2 = v.findViewById(R.id.value_driving_2);
        mDrivingLabel2a = v.findViewById(R.id.label_driving_2a);
        mDrivingValue2a = v.findViewById(R.id.value_driving_2a);

        mBreakLabel1 = v.findViewById(R.id.label_break_1);
        mBreakValue1 = v.findViewById(R.id.value_break_1);
        mBreakLabel2 = v.findViewById(R.id.label_break_2);
        mBreakValue2 = v.findViewById(R.id.value_break_2);
        mBreakLabel3 = v.findViewById(R.id.label_break_3);
        mBreakValue3 = v.findViewById(R.id.value_break_3);

        mWorkingLabel0 = v.findViewById(R.id.label_working_0);
        mWorkingValue0 = v.findViewById(R.id.value_working_0);
        mWorkingLabel0a = v.findViewById(R.id.label_working_0a);
        mWorkingValue0a = v.findViewById(R.id.value_working_0a);
        mWorkingLabel1 = v.findViewById(R.id.label_working_1);
        mWorkingValue1 = v.findViewById(R.id.value_working_1);
        mWorkingWrapper1b = v.findViewById(R.id.wrapper_working_value1b);
        mWorkingLabel1b = v.findViewById(R.id.label_working_1b);
        mWorkingValue1b = v.findViewById(R.id.value_working_1b);
        mWorkingLabel2 = v.findViewById(R.id.label_working_2);
        mWorkingValue2 = v.findViewById(R.id.value_working_2);
        mWorkingLabel3 = v.findViewById(R.id.label_working_3);
        mWorkingValue3 = v.findViewById(R.id.value_working_3);
        mWorkingOffset = v.findViewById(R.id.offset_time);
        mWorkingOffsetView = v.findViewById(R.id.offset_time_wrapper);

        mDrivingHint = v.findViewById(R.id.hint_driving_time);
        mBreakHint = v.findViewById(R.id.hint_break);
        mWorkingHint = v.findViewById(R.id.hint_working_time);
        mTextOldData = v.findViewById(R.id.old_data_text);
        mTimestampOldData = v.findViewById(R.id.timestamp_old_data_text);
        mWarningOldData = v.findViewById(R.id.old_data_text_warning);
        mDrivingTimeConstraint = v.findViewById(R.id.constraint_driving_time);

        mDrivingHintView = v.findViewById(R.id.info_driving_time);
        mBreakHintView = v.findViewById(R.id.info_break);
        mWorkingHintView = v.findViewById(R.id.info_working_time);
        mHintOldDataView = v.findViewById(R.id.old_data_view);

        timeIcon = v.findViewById(R.id.ic_time);

        mDriving1bView = v.findViewById(R.id.driving_1b_wrapper);
        mDriving1cView = v.findViewById(R.id.driving_1c_wrapper);
        mBreakValue1View = v.findViewById(R.id.wrapper_break_value1);
        mBreakValue2View = v.findViewById(R.id.wrapper_break_value2);
        mBreakValue3View = v.findViewById(R.id.wrapper_break_value3);
        mBreakWorkingValue2View = v.findViewById(R.id.wrapper_working_value2);
        mBreakWorkingValue3View = v.findViewById(R.id.wrapper_working_value3);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tab click only flips the flag and redraws from the cached data; no new request is
        // sent. Before valid data exists, updateUI shows only the progress view, so clicks then
        // change nothing visible.
        mValuesToday.setOnClickListener(view1 -> {
            mShowWeekInfo = false;
            updateUI();
        });

        mValuesCurrentWeek.setOnClickListener(view12 -> {
            mShowWeekInfo = true;
            updateUI();
        });

        // This first draw runs before any data exists, so it shows progress, or returns early when
        // no driver is set. The request that follows needs the host to be a
        // ServiceConnectedActivity, or the cast throws ClassCastException. Its reply callback does
        // nothing, so the screen changes only through onEventMainThread and the tab clicks.
        updateUI();

        // Ask for driving times data
        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVINGTIMES,
                        Application.getInstance().getDriver().getUniqueId())),
                (Message message) -> {},
                30000L
        );
    }

    @Override
    public void onResume() {
        // The drawer indicator is switched off on every resume. The title is set only when the
        // is_tablet resource is true, and the logo is turned off whenever an action bar exists.
        super.onResume();
        ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);
        // init actionbar
        ActionBar actBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actBar != null) {
            if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                actBar.setTitle(com.solmetor.lib_string_res.R.string.title_rlz);
            }
            actBar.setDisplayUseLogoEnabled(false);
        }
    }

    /**
     * onStart and onStop only delegate to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void updateUI() {
        // With no driver set, no view is touched at all, not even the progress view.
        Driver user = Application.getInstance().getDriver();

        if (user == null)
            return;

        // no valid data yet: show progress
        if (mDrivingTimeData == null || mDrivingTimeData.getDataFailure() != Boolean.FALSE) {
            // Reached when no data has arrived or getDataFailure() is null or TRUE, since the test
            // compares against the Boolean.FALSE constant. Only progress is shown, and the hidden
            // content keeps whatever it last displayed.
            if (progress != null && content != null) {
                progress.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }
            return;
        }

        // From here mDrivingTimeData is non-null and marked valid, so below only the individual
        // fields are null-checked.
        if (progress != null && content != null) {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        // Falls back to "#" plus the driver card number, and to an empty name when both are empty.
        // TextUtils.isEmpty treats null as empty.
        String driverName = "";
        if (!TextUtils.isEmpty(user.getName())) {
            driverName += user.getName();
        } else if (!TextUtils.isEmpty(user.getDriverCardNumber())) {
            driverName += "#" + user.getDriverCardNumber();
        }

        mDriverName.setText(driverName);

        // Both branches set the same views. Any view one branch shows must be hidden or reset in
        // the other, or switching modes leaves stale rows or colours behind.
        if (mShowWeekInfo) {
// CURRENT TWO WEEKS
            // Driving -------------------------------------------------------------------------------------------
            // remaining driving time this week
            mDrivingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_driving_time_week));
            // Value rows follow one pattern: a null field shows asset_not_available, otherwise
            // calcDisplayTimeFromMinutes formats it. Remaining times at or below zero turn
            // content_alarm red. For example, -5 is shown in the negative form and in red, 0 is
            // also red, and 1 uses the default colour.
            mDrivingValue1.setText((mDrivingTimeData.getDrivingTimeWeekLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getDrivingTimeWeekLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            mDrivingValue1.setTextColor(((mDrivingTimeData.getDrivingTimeWeekLeft() != null) &&
                    (mDrivingTimeData.getDrivingTimeWeekLeft() <= 0)) ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

            // remaining driving time two weeks
            mDrivingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_driving_time_2_weeks));
            mDrivingValue2.setText((mDrivingTimeData.getDrivingTime2WeeksLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getDrivingTime2WeeksLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            mDrivingValue2.setTextColor(((mDrivingTimeData.getDrivingTime2WeeksLeft() != null) &&
                    (mDrivingTimeData.getDrivingTime2WeeksLeft() <= 0)) ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

            // hide the day-only driving elements
            mDriving1bView.setVisibility(View.GONE);
            mDriving1cView.setVisibility(View.GONE);
            mDrivingLabel2a.setVisibility(View.GONE);
            mDrivingValue2a.setVisibility(View.GONE);

            mDrivingTimeConstraint.setVisibility(View.GONE);

            mDrivingHintView.setVisibility(View.GONE);

            // Rest & Pause ----------------------------------------------------------------------------------------
            mBreakValue1View.setVisibility(View.GONE);
            mBreakValue2View.setVisibility(View.GONE);
            mBreakValue3View.setVisibility(View.GONE);

            mBreakHintView.setVisibility(View.VISIBLE);

            // Reduction counts 0 to 3 map to their own strings. Null or any other count, for
            // example 4 or -1, falls back to the no-data hint.
            if (mDrivingTimeData.getRestTimeReductionLeft() != null) {
                switch (mDrivingTimeData.getRestTimeReductionLeft()) {
                    case 1:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_one_reduction_possible_short));
                        break;
                    case 2:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_two_reductions_possible));
                        break;
                    case 3:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_three_reductions_possible));
                        break;
                    case 0:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_zero_reductions_possible));
                        break;
                    default:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
                }
            } else {
                mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
            }

            // Working -------------------------------------------------------------------------------------------
            mWorkingLabel0.setVisibility(View.GONE);
            mWorkingValue0.setVisibility(View.GONE);
            mWorkingLabel0a.setVisibility(View.GONE);
            mWorkingValue0a.setVisibility(View.GONE);

            mWorkingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_working_time_week_used));
            mWorkingValue1.setText((mDrivingTimeData.getWorkTimeWeek() != null) ? calcDisplayTimeFromMinutes(mDrivingTimeData.getWorkTimeWeek()):
                    getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            // The colour is reset here because day mode turns this same view red above 600 minutes
            // of work.
            mWorkingValue1.setTextColor(getResources().getColor(R.color.text_default));

            mWorkingWrapper1b.setVisibility(View.GONE);

            mWorkingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_working_time_this_week));


            mWorkingValue2.setText((mDrivingTimeData.getWorkTimeWeekLeft() != null) ? calcDisplayTimeFromMinutes(mDrivingTimeData.getWorkTimeWeekLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            mBreakWorkingValue2View.setVisibility(View.GONE);

            mWorkingLabel3.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_working_time_current_two_weeks));
            mWorkingValue3.setText((mDrivingTimeData.getWorkTime2WeeksLeft() != null) ? calcDisplayTimeFromMinutes(mDrivingTimeData.getWorkTime2WeeksLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            mBreakWorkingValue3View.setVisibility(View.GONE);

            mWorkingOffsetView.setVisibility(View.GONE);
            mWorkingHintView.setVisibility(View.GONE);

            // Colors ----------------------------------------------------------------------------------------
            mValuesToday.setBackgroundColor(getResources().getColor(R.color.tertiary));
            mValuesToday.setTextColor(getResources().getColor(R.color.icon_color));
            mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.idem_light_blue));
            mValuesCurrentWeek.setTextColor(getResources().getColor(R.color.text_white));

        } else {
// CURRENT DAY
            // Driving -------------------------------------------------------------------------------------------
            // remaining driving time block
            mDrivingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_block_driving_time_remaining));
            // Day mode starts with block driving time left, red at zero or below. For example, 270
            // minutes shows 4 hours and 30 minutes in the default colour.
            mDrivingValue1.setText((mDrivingTimeData.getBlockDrivingTimeLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getBlockDrivingTimeLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            mDrivingValue1.setTextColor(((mDrivingTimeData.getBlockDrivingTimeLeft() != null) &&
                    (mDrivingTimeData.getBlockDrivingTimeLeft() <= 0)) ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

            // used working and driving time block
            mDrivingLabel1b.setText(getResources().getString(com.solmetor.lib_string_res.R.string.label_block_work_drv_used));
            mDrivingValue1b.setText((mDrivingTimeData.getBlockWorkDriveUsed() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getBlockWorkDriveUsed()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            // Rows 1b and 1c get no alarm colour; their wrappers are made visible again after week
            // mode hid them.
            mDriving1bView.setVisibility(View.VISIBLE);

            // remaining working and driving time block
            mDrivingLabel1c.setText(getResources().getString(com.solmetor.lib_string_res.R.string.label_block_work_drv_left));
            mDrivingValue1c.setText((mDrivingTimeData.getBlockWorkDriveLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getBlockWorkDriveLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            mDriving1cView.setVisibility(View.VISIBLE);

            // remaining driving time today
            mDrivingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_day_driving_time_remaining));
            mDrivingValue2.setText((mDrivingTimeData.getDrivingTimeTodayLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getDrivingTimeTodayLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            mDrivingValue2.setTextColor(((mDrivingTimeData.getDrivingTimeTodayLeft() != null) &&
                    (mDrivingTimeData.getDrivingTimeTodayLeft() <= 0)) ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

            // remaining day work driving time
            mDrivingLabel2a.setText(getResources().getString(com.solmetor.lib_string_res.R.string.drv_times_drv_work_today_left));
            mDrivingValue2a.setText((mDrivingTimeData.getDayWorkDrvLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getDayWorkDrvLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            mDrivingValue2a.setTextColor(((mDrivingTimeData.getDayWorkDrvLeft() != null) &&
                    (mDrivingTimeData.getDayWorkDrvLeft() <= 0)) ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

            // Label and value 2a are toggled one by one, not through a wrapper, matching how week
            // mode hides them.
            mDrivingLabel2a.setVisibility(View.VISIBLE);
            mDrivingValue2a.setVisibility(View.VISIBLE);


            mDrivingHintView.setVisibility(View.VISIBLE);

            // Extension counts 0, 1 and 2 have their own strings, 2 using the all-possible text.
            // Null or any other value shows the driving no-data hint.
            if (mDrivingTimeData.getAddDrivingTimeLeft() != null) {
                switch (mDrivingTimeData.getAddDrivingTimeLeft()) {
                    case 1:
                        mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_one_driving_time_extensions_possible));
                        break;
                    case 2:
                        mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_all_driving_time_extensions_possible));
                        break;
                    case 0:
                        mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_zero_driving_time_extensions_possible));
                        break;
                    default:
                        mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_driving_no_data));
                }
            } else {
                mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_driving_no_data));
            }

            // The constraint text appears only for a known constraint. Null or UNKNOWN hides the
            // view, which also keeps null out of the switch in getConstraintText.
            if (mDrivingTimeData.getDrivingTimeConstraint() != null && !mDrivingTimeData.getDrivingTimeConstraint().equals(DrivingTime.DrivingTimeConstraint.UNKNOWN)) {
                mDrivingTimeConstraint.setVisibility(View.VISIBLE);
                mDrivingTimeConstraint.setText(getConstraintText(mDrivingTimeData.getDrivingTimeConstraint()));
            } else {
                mDrivingTimeConstraint.setVisibility(View.GONE);
            }


            // Break -------------------------------------------------------------------------------------------
            // remaining pause
            mBreakLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_break_times));
            // A negative break time left is shown as zero. For example, -12 left after updateTimes
            // subtracted pause minutes displays 0 hours and 0 minutes.
            mBreakValue1.setText((mDrivingTimeData.getBlockBreakTimeLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getBlockBreakTimeLeft() >0 ? mDrivingTimeData.getBlockBreakTimeLeft(): 0) :
                    getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            // rest time today
            mBreakLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_rest_times));
            // Rest time today is shown as received, without clamping.
            mBreakValue2.setText((mDrivingTimeData.getRestTimeDay() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getRestTimeDay()) :
                    getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            // remaining day rest time
            String dayRestTimeText;
            // Same clamp as the break value: zero or negative remaining day rest shows as zero
            // minutes.
            if (mDrivingTimeData.getDayRestTimeLeft() != null) {
                if (mDrivingTimeData.getDayRestTimeLeft() > 0) {
                    dayRestTimeText = calcDisplayTimeFromMinutes(mDrivingTimeData.getDayRestTimeLeft());
                } else {
                    dayRestTimeText = calcDisplayTimeFromMinutes(0);
                }
            } else {
                dayRestTimeText = getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available);
            }

            mBreakLabel3.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_day_rest_time));
            mBreakValue3.setText(dayRestTimeText);

            // rest values are only shown while the tachograph is in pause state (3)
            mBreakValue1View.setVisibility(View.VISIBLE);
            // A null status counts as not 3, so both rows are hidden. Row 1 is always visible in
            // day mode.
            mBreakValue2View.setVisibility(((mDrivingTimeData.getTCOWorkStatus() != null) &&
                    (mDrivingTimeData.getTCOWorkStatus() == 3)) ? View.VISIBLE : View.GONE);
            mBreakValue3View.setVisibility(((mDrivingTimeData.getTCOWorkStatus() != null) &&
                    (mDrivingTimeData.getTCOWorkStatus() == 3)) ? View.VISIBLE : View.GONE);

            mBreakHintView.setVisibility(View.VISIBLE);


            // Same reduction mapping as in week mode. A change to one switch must be mirrored in
            // the other.
            if (mDrivingTimeData.getRestTimeReductionLeft() != null) {
                switch (mDrivingTimeData.getRestTimeReductionLeft()) {
                    case 1:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_one_reduction_possible_short));
                        break;
                    case 2:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_two_reductions_possible));
                        break;
                    case 3:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_three_reductions_possible));
                        break;
                    case 0:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_zero_reductions_possible));
                        break;
                    default:
                        mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
                }
            } else {
                mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
            }

            // Working -------------------------------------------------------------------------------------------
            // block work time
            mWorkingLabel0.setVisibility(View.VISIBLE);
            // Rows 0 and 0a are made visible again here, since week mode hides label and value one
            // by one.
            mWorkingValue0.setVisibility(View.VISIBLE);
            mWorkingLabel0.setText(getResources().getString(com.solmetor.lib_string_res.R.string.label_block_working_time_used));
            mWorkingValue0.setText((mDrivingTimeData.getBlockWorkTimeLeft() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getBlockWorkTimeLeft()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            // used block work time
            mWorkingLabel0a.setVisibility(View.VISIBLE);
            mWorkingValue0a.setVisibility(View.VISIBLE);
            mWorkingLabel0a.setText(getResources().getString(com.solmetor.lib_string_res.R.string.drv_times_block_work_used));
            mWorkingValue0a.setText((mDrivingTimeData.getBlockWorkUsed() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getBlockWorkUsed()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            // sum of working time today
            mWorkingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_sum_working_time_today));

            mWorkingValue1.setText((mDrivingTimeData.getSumWorkTimeToday() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getSumWorkTimeToday()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

            // Only values above 600 minutes turn red: 600 stays default and 601 is red. The
            // work-plus-driving sum below uses the same limit. Here a higher value is worse,
            // unlike the remaining-time rows.
            mWorkingValue1.setTextColor(((mDrivingTimeData.getSumWorkTimeToday() != null) &&
                    (mDrivingTimeData.getSumWorkTimeToday() > 600)) ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

            mWorkingWrapper1b.setVisibility(View.VISIBLE);
            mWorkingLabel1b.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_sum_day_driving_and_work));
            mWorkingValue1b.setText((mDrivingTimeData.getSumWorkTimeAndDriveToday() != null) ?
                    calcDisplayTimeFromMinutes(mDrivingTimeData.getSumWorkTimeAndDriveToday()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            mWorkingValue1b.setTextColor(((mDrivingTimeData.getSumWorkTimeAndDriveToday() != null) &&
                    (mDrivingTimeData.getSumWorkTimeAndDriveToday() > 600)) ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

            // shift start
            mWorkingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_shift_start));

            // Shift start and end arrive in seconds. formatShiftDate converts them and also adds
            // the absolute offset.
            mWorkingValue2.setText((mDrivingTimeData.getShiftStart() != null) ?
                    formatShiftDate(mDrivingTimeData.getShiftStart()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            mBreakWorkingValue2View.setVisibility(View.VISIBLE);

            // shift end
            mWorkingLabel3.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_shift_end));
            mWorkingValue3.setText((mDrivingTimeData.getShiftEnd() != null) ?
                    formatShiftDate(mDrivingTimeData.getShiftEnd()) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
            mBreakWorkingValue3View.setVisibility(View.VISIBLE);

            // time offset to OBU
            if (mDrivingTimeData.getOffsetTCOToOBUTime() != null && Math.abs(mDrivingTimeData.getOffsetTCOToOBUTime()) >= 120) {
                // Display offset in minutes
                double offsetMinutes2 = mDrivingTimeData.getOffsetTCOToOBUTime() / 60.0f + 0.5;
                // The offset is treated as seconds and rounded to minutes by adding 0.5 and
                // truncating. It is shown only when its absolute value is at least 120. For
                // example, 150 gives 2.5 + 0.5 = 3.0 and displays 3. -150 gives -2.0 and displays
                // -2, because the cast truncates toward zero.
                int offsetMinutes = (int) offsetMinutes2;

                mWorkingOffset.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_offset_warning) + " " +
                        offsetMinutes + " " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes));
                mWorkingOffsetView.setVisibility(View.VISIBLE);
            } else {
                mWorkingOffsetView.setVisibility(View.GONE);
            }

            // The working hint is fixed text, shown only in day mode.
            mWorkingHintView.setVisibility(View.VISIBLE);
            mWorkingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_working));

            // Colors ----------------------------------------------------------------------------------------
            mValuesToday.setBackgroundColor(getResources().getColor(R.color.idem_light_blue));
            mValuesToday.setTextColor(getResources().getColor(R.color.text_white));
            mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.tertiary));
            mValuesCurrentWeek.setTextColor(getResources().getColor(R.color.icon_color));
        }
    }

    // Driving Time Event ---------------------------------------------------------------------------------
    public void onEventMainThread(DrivingTimesEvent event) {
        // check for old data

        mDrivingTimeData = event.getDrivingTimes();
        // Stays 0 when the data carries no request timestamp, which skips the time advancement
        // below.
        int elapsedMinutesSinceUpdate = 0;

        // Staleness is measured from getTimestampDataRequest(), a millisecond epoch value. The
        // timestamp shown to the user comes from getTcoStateSince() instead.
        if (mDrivingTimeData.getTimestampDataRequest() != null) {
            // More than 30 whole minutes old: the clock icon is tinted with the alarm colour and
            // the warning line is shown. This test comes first because such data would also pass
            // the one-minute test.
            if (isDataOlderThan30Min(mDrivingTimeData.getTimestampDataRequest())) {
                Drawable picture = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clock_time, null);
                if (picture != null) {
                    picture.setTint(getResources().getColor(R.color.content_alarm));
                    timeIcon.setImageDrawable(picture);
                }
                mTextOldData.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_data_old_1));
                mTimestampOldData.setText(new SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale.GERMANY).format(mDrivingTimeData.getTcoStateSince()));
                mWarningOldData.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_data_old_3));
                mWarningOldData.setVisibility(View.VISIBLE);
                mHintOldDataView.setVisibility(View.VISIBLE);
            } else if (isDataOlderThanOneMin(mDrivingTimeData.getTimestampDataRequest())) {
                timeIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clock_time, null));
                mTextOldData.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_data_old_1));
                mTimestampOldData.setText(new SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale.GERMANY).format(mDrivingTimeData.getTcoStateSince()));
                mWarningOldData.setVisibility(View.GONE);
                mHintOldDataView.setVisibility(View.VISIBLE);
            } else {
                mHintOldDataView.setVisibility(View.GONE);
            }
            // Whole minutes since the request, rounded down by integer division; for example,
            // 150000 ms gives 2. A timestamp in the future gives zero or less, which skips
            // updateTimes.
            elapsedMinutesSinceUpdate = (int) ((new Date().getTime() - mDrivingTimeData.getTimestampDataRequest()) / (60 * 1000));
        }

        // TCO and OBU work status differ
        if (mDrivingTimeData.getTCOWorkStatus() != mDrivingTimeData.getOBUWorkStatus()) {
            // Runs after the staleness branch, so the sync message replaces any old-data text set
            // there.
            mTextOldData.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_data_sync));
        }

        // Must run before updateUI, so the drawn values already include the elapsed minutes.
        if (elapsedMinutesSinceUpdate > 0) {
            updateTimes(elapsedMinutesSinceUpdate);
        }

        updateUI();
        // After the redraw, a fresh DRIVINGTIMES request for the current driver is passed to
        // Common.postDelayedUpdate with the data's update interval, or 30 when that is null.
        RequestData msgCount = new RequestData(RequestData.Type.DRIVINGTIMES, Application.getInstance().getDriver().getUniqueId());
        Common.postDelayedUpdate(getView(), msgCount, mDrivingTimeData != null && mDrivingTimeData.getUpdateInterval() != null ?
                mDrivingTimeData.getUpdateInterval() : 30);
    }

    /**
     * Advances the snapshot by the elapsed minutes, on the assumption that the work status at
     * request time held the whole while. A null status becomes 0, which matches no branch below,
     * so nothing changes.
     */
    private void updateTimes(int elapsedMinutesSinceUpdate) {
        // advance the received times by the minutes elapsed since the data request
        int tcoStatus = (mDrivingTimeData.getTCOWorkStatus() != null)?mDrivingTimeData.getTCOWorkStatus():0;
        updateDayTimesInternal(elapsedMinutesSinceUpdate, tcoStatus);
        updateWeekTimesInternal(elapsedMinutesSinceUpdate, tcoStatus);
    }

    /**
     * Status 2 adds to both work sums. Status 3 counts down break and day rest. Status 4 counts
     * down block and day driving and adds to the work-plus-driving sum. Other day fields, such as
     * the block work values, keep their received values. For example, 5 minutes at status 4 turns
     * 120 minutes of driving left today into 115.
     */
    private void updateDayTimesInternal(int elapsedMinutesSinceUpdate, int tcoStatus) {
        // manipulate DAY TIMES as far as the new minutes may have been used
        // other work
        if (tcoStatus == 2) {
            if (mDrivingTimeData.getSumWorkTimeToday() != null) {
                int sumWorkMin = mDrivingTimeData.getSumWorkTimeToday() + elapsedMinutesSinceUpdate;
                mDrivingTimeData.setSumWorkTimeToday(sumWorkMin);
            }
            if (mDrivingTimeData.getSumWorkTimeAndDriveToday() != null) {
                int sumDriveWorkMin = mDrivingTimeData.getSumWorkTimeAndDriveToday() + elapsedMinutesSinceUpdate;
                mDrivingTimeData.setSumWorkTimeAndDriveToday(sumDriveWorkMin);
            }
        // pause
        } else if (tcoStatus == 3) {
            // These values can go below zero here. The day view clamps break and day rest to zero
            // when drawing.
            if (mDrivingTimeData.getBlockBreakTimeLeft() != null) {
                int remainingBreak = mDrivingTimeData.getBlockBreakTimeLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setBlockBreakTimeLeft(remainingBreak);
            }
            if (mDrivingTimeData.getDayRestTimeLeft() != null) {
                int remainingRest = mDrivingTimeData.getDayRestTimeLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setDayRestTimeLeft(remainingRest);
            }
        // driving
        } else if (tcoStatus == 4) {
            if (mDrivingTimeData.getBlockDrivingTimeLeft() != null) {
                int remainingDrivingBlock = mDrivingTimeData.getBlockDrivingTimeLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setBlockDrivingTimeLeft(remainingDrivingBlock);
            }
            if (mDrivingTimeData.getDrivingTimeTodayLeft() != null) {
                int remainingDriving = mDrivingTimeData.getDrivingTimeTodayLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setDrivingTimeTodayLeft(remainingDriving);
            }
            if (mDrivingTimeData.getSumWorkTimeAndDriveToday() != null) {
                int sumDriveWorkMin = mDrivingTimeData.getSumWorkTimeAndDriveToday() + elapsedMinutesSinceUpdate;
                mDrivingTimeData.setSumWorkTimeAndDriveToday(sumDriveWorkMin);
            }
        }
    }

    /**
     * Status 2 adds to weekly work time and subtracts from the weekly and two-week remaining work.
     * Status 4 subtracts from the weekly and two-week remaining driving and adds to weekly work
     * time. Status 3 changes no weekly value.
     */
    private void updateWeekTimesInternal(int elapsedMinutesSinceUpdate, int tcoStatus) {
        // manipulate WEEK TIMES as far as the new minutes may have been used
        // other work
        if (tcoStatus == 2) {
            if (mDrivingTimeData.getWorkTimeWeek() != null) {
                int workWeek = mDrivingTimeData.getWorkTimeWeek() + elapsedMinutesSinceUpdate;
                mDrivingTimeData.setWorkTimeWeek(workWeek);
            }
            if (mDrivingTimeData.getWorkTimeWeekLeft() != null) {
                int remainingWorkWeekLeft = mDrivingTimeData.getWorkTimeWeekLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setWorkTimeWeekLeft(remainingWorkWeekLeft);
            }
            if (mDrivingTimeData.getWorkTime2WeeksLeft() != null) {
                int remainingWorkTime2WeeksLeft = mDrivingTimeData.getWorkTime2WeeksLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setWorkTime2WeeksLeft(remainingWorkTime2WeeksLeft);
            }
        // driving
        } else if (tcoStatus == 4) {
            if (mDrivingTimeData.getDrivingTimeWeekLeft() != null) {
                int remainingDrivingWeek = mDrivingTimeData.getDrivingTimeWeekLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setDrivingTimeWeekLeft(remainingDrivingWeek);
            }
            if (mDrivingTimeData.getDrivingTime2WeeksLeft() != null) {
                int remainingDriving2Weeks = mDrivingTimeData.getDrivingTime2WeeksLeft() - elapsedMinutesSinceUpdate;
                mDrivingTimeData.setDrivingTime2WeeksLeft(remainingDriving2Weeks);
            }
            // During driving only the used weekly work time grows; the remaining weekly work
            // values keep their received values.
            if (mDrivingTimeData.getWorkTimeWeek() != null) {
                int workWeek = mDrivingTimeData.getWorkTimeWeek() + elapsedMinutesSinceUpdate;
                mDrivingTimeData.setWorkTimeWeek(workWeek);
            }
        }
    }

    /**
     * Counts whole minutes since timeStamp, truncated, so this is true only from 31 minutes on. A
     * future timestamp gives a negative count and false. timeStamp must be non-null, because it is
     * unboxed in the subtraction.
     */
    private Boolean isDataOlderThan30Min(Long timeStamp) {
        long nowStamp = System.currentTimeMillis();
        Long timeDiff = nowStamp - timeStamp;
        Long minutes = timeDiff / 1000 / 60;
        return (minutes > 30);
    }

    /**
     * Same computation with a threshold of one. It is true from 2 whole minutes, so 119 seconds
     * still counts as fresh.
     */
    private Boolean isDataOlderThanOneMin(Long timeStamp) {
        long nowStamp = System.currentTimeMillis();
        Long timeDiff = nowStamp - timeStamp;
        Long minutes = timeDiff / 1000 / 60;
        return (minutes > 1);
    }

    /**
     * Maps each listed constraint to its string. Any other value, including UNKNOWN, yields an
     * empty string. A null argument would throw in the switch, which updateUI prevents by checking
     * first.
     */
    private String getConstraintText(DrivingTime.DrivingTimeConstraint constraint){
        switch (constraint){
            case BLOCK:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_block);
            case DAY:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_day);
            case WEEK:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_week);
            case DOUBLE_WEEK:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_double_week);
            case BLOCK_WORK:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_block_work);
            case DAY_WORK:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_work_time_day);
            case SHIFT_END:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_shift_end);
            case WEEK_REST:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_week_rest);
            default:
                return "";
        }
    }

    /**
     * Formats signed minutes as hours and minutes, joined with the unit strings and three spaces.
     * Division and remainder truncate toward zero, so both parts carry the sign and are printed
     * positive after a leading "- ". For example, -75 gives -1 and -15, shown as minus 1 hour 15
     * minutes, and -30 shows minus 0 hours 30 minutes. A null argument throws when unboxed, so
     * callers check first.
     */
    private String calcDisplayTimeFromMinutes(Integer minutes) {
        String display = "";
        int hours = minutes / 60;
        int minutesPart = minutes % 60;
        if (minutes < 0) {
            display = "- " + Math.abs(hours) + " " + getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_unit_hour) +
                    "   " + Math.abs(minutesPart) + " " + getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_unit_minute);
        } else {
            display = hours + " " + getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_unit_hour) +
                    "   " + minutesPart + " " + getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_unit_minute);
        }
        return display;
    }

    /**
     * sec is an epoch time in seconds. The absolute offset, also in seconds, is added before
     * converting to milliseconds, so the shown time never moves earlier, whatever the offset's
     * sign. For example, sec 1000 and offset -90 give 1090000 ms.
     */
    private String formatShiftDate(Long sec) {
        long offsetTCOOBUSeconds = (mDrivingTimeData.getOffsetTCOToOBUTime() != null)? (long) Math.abs(mDrivingTimeData.getOffsetTCOToOBUTime()) : 0L;
        sec = sec * 1000L + offsetTCOOBUSeconds * 1000L;
        Date date = new Date(sec);
        // Uses the same pattern as the old-data timestamp, with German locale conventions and the
        // device's default time zone.
        return new SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale.GERMANY).format(date);
    }
}
