/*
 * Shows the logged-in driver's driving, break and working times, filled from a DrivingTimeSL
 * object that reaches the fragment through onEventMainThread(DrivingTimesEvent). Each resume sends
 * a DRIVINGTIMES request: INIT the first time, UPDATE afterwards. Each data event stores the
 * object in mDrivingTimeSLData, re-renders it through updateUI and schedules the next UPDATE
 * request, so updates keep arriving while events do. updateUI handles the shared header, old-data
 * hints, driver name and logout button, then hands off to updateUI_Day or updateUI_Week depending
 * on mShowWeekInfo. The refresh, logout and asset-refresh paths send further requests or driver
 * actions through the hosting ServiceConnectedActivity.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.DrivingTimeHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.RequestData;

import java.util.Date;

/**
 * Shows the present driving times and work-related data of the logged in driver
 */

public class DrivingTimeFragment extends EventBusFragment
{
    public static final String LABEL = "driving_time_sl";

    View content;
    View progress;
    View mButtonRefresh;
    ImageButton mButtonLogout;
    public TextView mNextRefresh;
    public TextView mTimestampView;
    TextView mTimeOfMeasurement;
    public View mTimestampWrapper;
    public TextView mDrivingTimeGeneralError;
    TextView mDriverName;
    TextView mAssetName;
    Button mValuesToday;
    Button mValuesCurrentWeek;
    /**
     * Decides whether updateUI ends with updateUI_Day or updateUI_Week. It starts on the day view,
     * and only the two toggle buttons change it.
     */
    Boolean mShowWeekInfo=false; // false=today, true =current week

    /**
     * Rows that only the day view uses. updateUI_Day shows them and updateUI_Week hides them, so
     * each view must set their visibility itself rather than rely on the previous state.
     */
    View mDriving1bView;
    View mDriving1cView;

    /**
     * Wrappers around break and working rows. They are toggled per view in the same way: made
     * visible by updateUI_Day and hidden by updateUI_Week.
     */
    View mBreakValue1View;
    View mBreakValue2View;
    View mBreakValue3View;
    View mBreakHintView;
    View mBreakWorkingValue2View;
    View mBreakWorkingValue3View;
    TextView mDrivingTimeLabel;
    TextView mDrivingLabel1, mDrivingValue1;
    TextView mDrivingLabel1b, mDrivingValue1b;
    TextView mDrivingLabel1c, mDrivingValue1c;
    TextView mDrivingLabel2, mDrivingValue2;
    TextView mDrivingLabel2a, mDrivingValue2a;
    TextView mBreakLabel1, mBreakValue1;
    TextView mBreakLabel2, mBreakValue2;
    TextView mBreakLabel3, mBreakValue3;
    TextView mWorkingLabel0, mWorkingValue0;
    TextView mWorkingLabel0a, mWorkingValue0a;
    TextView mWorkingLabel1, mWorkingValue1;

    /**
     * Holds the combined day driving-and-working row. It is visible in the day view and gone in
     * the week view.
     */
    View mWorkingWrapper1b;
    TextView mWorkingLabel1b, mWorkingValue1b;
    TextView mWorkingLabel2, mWorkingValue2;
    TextView mWorkingLabel3, mWorkingValue3;
    TextView mWorkingOffset;
    View mWorkingOffsetView;

    TextView mDrivingHint;
    View mDrivingHintView;
    TextView mWorkingHint;
    View mWorkingHintView;
    TextView mBreakHint;

    TextView mTextOldData;
    TextView mTimestampOldData;
    TextView mWarningOldData;
    View mHintOldDataView;
    TextView mDrivingTimeConstraint;
    ImageView timeIcon;
    ImageView statusIcon;

    /**
     * The latest data received. It stays null until the first DrivingTimesEvent arrives, and while
     * it is null updateUI shows only the progress indicator. A later event can reset it to null.
     */
    DrivingTimeSL mDrivingTimeSLData=null;
    /**
     * Countdown text computed on each updateUI from the next update time and the current clock,
     * then written to mNextRefresh.
     */
    String mCountdown2update=null;
    /**
     * Chooses whether the driver row prefers the name or the truck driver ID. Tapping the name
     * flips it, but the text only changes on the next updateUI.
     */
    Boolean bShowDriverName = true;
    /**
     * Makes only the first onResume send an INIT request; every later resume sends UPDATE.
     */
    boolean bFirstRequest = true;
    LinearLayout mTitleWrapper;

    /**
     * The entry point to the driving time configuration popup. onViewCreated shows it only when
     * the driver's configuration allows customisation.
     */
    LinearLayout configureDrivingTimes;

    /**
     * Creates the non-companion variant, so the refresh button is shown and the title wrapper is
     * hidden.
     */
    public static Fragment newInstance()
    {
        return newInstance(false);
    }

    /**
     * Stores the companion flag in the arguments bundle. onViewCreated, onResume and setAssetName
     * all read it back, treating a missing bundle or key as false.
     */
    public static Fragment newInstance(boolean isCompanionApp) {
        Bundle args = new Bundle();
        args.putBoolean("isCompanionApp", isCompanionApp);
        DrivingTimeFragment f = new DrivingTimeFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Does nothing when a fragment with this tag is already visible. Otherwise it pops the tagged
     * back stack entry together with everything above it. It then puts a fresh non-companion
     * instance into the container under the same tag, so repeated calls do not pile up duplicate
     * entries.
     */
    public static void show(FragmentManager fragmentManager)
    {
        String TAG = "driving_time_details";
        Fragment drivingTimeFragment = fragmentManager.findFragmentByTag(TAG);
        if(drivingTimeFragment != null && drivingTimeFragment.isVisible()) return;

        fragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.container, DrivingTimeFragment.newInstance(), TAG).addToBackStack(TAG).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout and caches view references here; no data is rendered yet.
        // Listeners are wired and the first updateUI runs in onViewCreated.
        View rootView = inflater.inflate(R.layout.fragment_driving_time, container, false);

        mTitleWrapper = rootView.findViewById(R.id.title_wrapper);
        mDrivingTimeLabel = rootView.findViewById(R.id.driving_time_page_label);

        // findViewById returns null when the inflated layout variant lacks this view, so the label
        // is only styled when it exists.
        if(mDrivingTimeLabel!=null)
        {
            SpannableString redSpannable= new SpannableString(getResources().getString(com.solmetor.lib_string_res.R.string.title_rlz));
            // The span runs from index 0 to the full length, so the whole title is coloured.
            redSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_vehicle_data)), 0, redSpannable.length(), 0);
            mDrivingTimeLabel.setText(redSpannable);
        }

        mAssetName = rootView.findViewById(R.id.driving_time_asset_name);

        configureDrivingTimes = rootView.findViewById(R.id.configure_driving_times_dashboard_wrapper);
        mTimestampView = rootView.findViewById(R.id.timestamp);
        mTimeOfMeasurement = rootView.findViewById(R.id.time_of_measurement);
        mTimestampWrapper = rootView.findViewById(R.id.timestamp_wrapper);
        mDrivingTimeGeneralError = rootView.findViewById(R.id.driving_time_general_error);
        mNextRefresh = rootView.findViewById(R.id.next_refresh);
        mButtonLogout = rootView.findViewById(R.id.btn_logout);
        mButtonRefresh = rootView.findViewById(R.id.button_refresh);
        progress = rootView.findViewById(R.id.progress);
        content = rootView.findViewById(R.id.content);
        mDriverName = rootView.findViewById(R.id.driver_name);
        mValuesToday = rootView.findViewById(R.id.label_day);
        mValuesCurrentWeek = rootView.findViewById(R.id.label_week);

        mDrivingLabel1 = rootView.findViewById(R.id.label_driving_1);
        mDrivingValue1 = rootView.findViewById(R.id.value_driving_1);

        mDrivingLabel1b = rootView.findViewById(R.id.label_driving_1b);
        mDrivingValue1b = rootView.findViewById(R.id.value_driving_1b);

        mDrivingLabel1c = rootView.findViewById(R.id.label_driving_1c);
        mDrivingValue1c = rootView.findViewById(R.id.value_driving_1c);

        mDrivingLabel2 = rootView.findViewById(R.id.label_driving_2);
        mDrivingValue2 = rootView.findViewById(R.id.value_driving_2);

        mDrivingLabel2a = rootView.findViewById(R.id.label_driving_2a);
        mDrivingValue2a = rootView.findViewById(R.id.value_driving_2a);

        mBreakLabel1 = rootView.findViewById(R.id.label_break_1);
        mBreakValue1 = rootView.findViewById(R.id.value_break_1);

        mBreakLabel2 = rootView.findViewById(R.id.label_break_2);
        mBreakValue2 = rootView.findViewById(R.id.value_break_2);

        mBreakLabel3 = rootView.findViewById(R.id.label_break_3);
        mBreakValue3 = rootView.findViewById(R.id.value_break_3);

        mWorkingLabel0 = rootView.findViewById(R.id.label_working_0);
        mWorkingValue0 = rootView.findViewById(R.id.value_working_0);

        mWorkingLabel0a = rootView.findViewById(R.id.label_working_0a);
        mWorkingValue0a = rootView.findViewById(R.id.value_working_0a);

        mWorkingLabel1 = rootView.findViewById(R.id.label_working_1);
        mWorkingValue1 = rootView.findViewById(R.id.value_working_1);

        mWorkingWrapper1b = rootView.findViewById(R.id.wrapper_working_value1b);
        mWorkingLabel1b = rootView.findViewById(R.id.label_working_1b);
        mWorkingValue1b = rootView.findViewById(R.id.value_working_1b);

        mWorkingLabel2 = rootView.findViewById(R.id.label_working_2);
        mWorkingValue2 = rootView.findViewById(R.id.value_working_2);

        mWorkingLabel3 = rootView.findViewById(R.id.label_working_3);
        mWorkingValue3 = rootView.findViewById(R.id.value_working_3);

        mWorkingOffset = rootView.findViewById(R.id.offset_time);
        mWorkingOffsetView = rootView.findViewById(R.id.offset_time_wrapper);

        mDrivingHint = rootView.findViewById(R.id.hint_driving_time);
        mBreakHint = rootView.findViewById(R.id.hint_break);
        mWorkingHint = rootView.findViewById(R.id.hint_working_time);

        mTextOldData = rootView.findViewById(R.id.old_data_text);
        mTimestampOldData = rootView.findViewById(R.id.timestamp_old_data_text);
        mWarningOldData = rootView.findViewById(R.id.old_data_text_warning);

        mDrivingTimeConstraint = rootView.findViewById(R.id.constraint_driving_time);

        mDrivingHintView = rootView.findViewById(R.id.info_driving_time);
        mBreakHintView = rootView.findViewById(R.id.info_break);
        mWorkingHintView = rootView.findViewById(R.id.info_working_time);
        mHintOldDataView = rootView.findViewById(R.id.old_data_view);

        timeIcon = rootView.findViewById(R.id.ic_time);
        statusIcon = rootView.findViewById(R.id.status_icon);

        mDriving1bView = rootView.findViewById(R.id.driving_1b_wrapper);
        mDriving1cView = rootView.findViewById(R.id.driving_1c_wrapper);
        mBreakValue1View = rootView.findViewById(R.id.wrapper_break_value1);
        mBreakValue2View = rootView.findViewById(R.id.wrapper_break_value2);
        mBreakValue3View = rootView.findViewById(R.id.wrapper_break_value3);
        mBreakWorkingValue2View = rootView.findViewById(R.id.wrapper_working_value2);
        mBreakWorkingValue3View = rootView.findViewById(R.id.wrapper_working_value3);

        // On smartphones the time-of-measurement label is hidden for good, because nothing else in
        // this class makes it visible again.
        if (getResources().getBoolean(R.bool.isSmartphone))
        {
            mTimeOfMeasurement.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Looks up the driver once to decide whether the configuration button appears. The choice
        // is not re-evaluated on later data updates.
        Driver driver = Application.getInstance().getDriver();
        ConfigHelper configHelper = new ConfigHelper(driver);

        //this button opens the driving time configuration popup
        if(configHelper.isDrivingTimesCustomizable())
        {
            configureDrivingTimes.setVisibility(View.VISIBLE);
            configureDrivingTimes.setOnClickListener(view1 -> {
                // The popup receives the hosting activity cast to ServiceConnectedActivity, so
                // this fragment must be hosted by one.
                DrivingTimeHelper.showDrivingTimeConfigPopup(getContext(),(ServiceConnectedActivity) getActivity());
            });
        }
        else
        {
            configureDrivingTimes.setVisibility(View.GONE);
        }

        //this button shows the current driving state as driving and working day
        mValuesToday.setOnClickListener(view1 -> {
            // Switching view only re-renders the cached data; no new request is sent. If no data
            // has arrived yet, updateUI still shows only the progress indicator.
            mShowWeekInfo =false;
            updateUI();
        });

        //this button shows the current driving state as driving and working week
        mValuesCurrentWeek.setOnClickListener(view1 -> {
            mShowWeekInfo =true;
            updateUI();
        });

        if (mButtonRefresh != null)
        {
            // The companion flag hides the manual refresh button. Only non-companion instances get
            // a click handler that calls requestRefresh.
            if (getArguments() != null && getArguments().getBoolean("isCompanionApp", false))
            {
                // no refresh in companion app
                mButtonRefresh.setVisibility(View.GONE);
            }
            else
            {
                mButtonRefresh.setVisibility(View.VISIBLE);
                mButtonRefresh.setOnClickListener(view1 -> requestRefresh());
            }
        }

        // Flips the name/ID preference without redrawing, so the change becomes visible only at
        // the next data event or view toggle.
        if (mDriverName != null) mDriverName.setOnClickListener(view1 -> bShowDriverName = !bShowDriverName);
        // With mDrivingTimeSLData still null, this first call shows the progress indicator and
        // hides content and error.
        updateUI();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // getActivity is null when the fragment is detached. In that case nothing is configured or
        // requested, but bFirstRequest is still cleared below.
        ServiceConnectedActivity serviceActivity = (ServiceConnectedActivity) getActivity();
        if (serviceActivity != null)
        {
            ActionBar actionBar = serviceActivity.getSupportActionBar();

            if (actionBar != null)
            {
                // Only tablets get the title in the action bar. On smartphones the title comes
                // from the layout via setAssetName.
                if (serviceActivity.getResources().getBoolean(R.bool.is_tablet))
                    actionBar.setTitle(com.solmetor.lib_string_res.R.string.title_rlz);

                actionBar.setDisplayUseLogoEnabled(false);
            }

            ((FragmentInteraction) getActivity()).setDrawerIndicatorEnabled(getArguments() != null && getArguments().getBoolean("isCompanionApp", false));
            // The reply callback is empty. The screen is filled only when a DrivingTimesEvent is
            // delivered to onEventMainThread, which then keeps requesting updates itself.
            serviceActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVINGTIMES, bFirstRequest ? DrivingTimeSL.DataRequests.INIT.toString() : DrivingTimeSL.DataRequests.UPDATE.toString())),
                    message -> {

                    }, 30000L);
        }

        // Cleared whether or not a request was sent, so only the very first resume of this
        // instance can send INIT.
        bFirstRequest = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Chooses where the asset name goes based on the companion flag and device type. A companion
     * instance on a tablet writes it into the action bar title, for example title plus a space
     * plus "T12", or the title alone when the asset is null. A non-companion instance hides the
     * title wrapper. A companion instance on a smartphone shows the wrapper with the asset, or an
     * empty string when it is null.
     */
    private void setAssetName(String asset)
    {
        boolean isCompanionApp = getArguments() != null && getArguments().getBoolean("isCompanionApp", false);
        boolean isTablet = getContext() != null && getContext().getResources().getBoolean(R.bool.is_tablet);

        if (isCompanionApp && isTablet)
        {
            // requireActivity throws if the fragment is detached. This branch is only reached from
            // updateUI while a view exists.
            ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(com.solmetor.lib_string_res.R.string.title_rlz) + (asset != null ? (" " + asset) : ""));
        }
        else
        {
            // companion app on smartphone or no companion app
            if (!isCompanionApp)
                mTitleWrapper.setVisibility(View.GONE);
            else
            {
                mTitleWrapper.setVisibility(View.VISIBLE);
                if (mAssetName != null) mAssetName.setText(asset != null ? asset : "");
            }
        }
    }

    /**
     * Updates driving/resting value in the window according to data in mDrivingTimeSLData. Shows one of the following options
     * - general error of no data received
     * - main screen with values and hints
     */
    private void updateUI()
    {
        // Not having received data yet is a different state from receiving data in an error state.
        // Only the error state below shows the general error text.
        if (mDrivingTimeSLData==null)
        {
            mDrivingTimeGeneralError.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            return;
        }

        // Any received state other than OK hides both content and progress and shows the general
        // error, and nothing else on the screen is updated.
        if (mDrivingTimeSLData!=null && mDrivingTimeSLData.getDataReceivedState() != DrivingTimeSL.DataReceivedState.OK)
        {
            mDrivingTimeGeneralError.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            content.setVisibility(View.GONE);
            return;
        }

        mDrivingTimeGeneralError.setVisibility(View.GONE);

        content.setVisibility(View.VISIBLE);

        setAssetName(mDrivingTimeSLData.getAssetName());

        Date currentTime = new Date();

        // The countdown is computed once per updateUI. It does not tick on its own; it changes
        // only when updateUI runs again.
        mCountdown2update= DrivingTimeHelper.refreshCountDown(getContext(), mDrivingTimeSLData.getNextUpdateTime(),currentTime.getTime());
        String formattedAdObuUpdateTime = DrivingTimeHelper.formatDateToDateWithTimestamp(mDrivingTimeSLData.getAdObuUpdateTime());
        Date adObuUpdateTime = mDrivingTimeSLData.getAdObuUpdateTime();
        // A missing update time becomes 0, which would make the difference equal the full epoch
        // time. Every use of that difference, however, is guarded by the null check further down.
        long adObuUpdateTimeMs = adObuUpdateTime != null ? adObuUpdateTime.getTime() : 0;
        long differenceToSystemTime = currentTime.getTime() - adObuUpdateTimeMs;

        //according to the age of the tachograph data update the old data icon or set it invisible
        if(adObuUpdateTime != null)
        {
            // Uses three levels of age. Data from an earlier day gets a red-tinted clock and an
            // extra warning line. Data from today but older than a minute gets an untinted clock
            // and no warning. Anything newer hides the hint.
            if (DrivingTimeHelper.isDateNotTodaysDate(mDrivingTimeSLData.getAdObuUpdateTime(), currentTime))    //data is not from today?
            {
                // ResourcesCompat.getDrawable may return null. In that case the tint and icon
                // update are skipped while the texts are still set.
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clock_time, null);
                if(drawable != null)
                {
                    int color = getResources().getColor(R.color.content_alarm);
                    drawable.setTint(color);
                    timeIcon.setImageDrawable(drawable);
                }

                mTextOldData.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_data_old_1));
                mTimestampOldData.setText(formattedAdObuUpdateTime);
                mWarningOldData.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_data_old_3));
                mWarningOldData.setVisibility(View.VISIBLE);
                mHintOldDataView.setVisibility(View.VISIBLE);
            }
            else if(DrivingTimeHelper.isDataOlderThanOneMin(adObuUpdateTime.getTime(), currentTime.getTime()))   //data is older than a minute but from today
            {
                // This icon is set without a tint, so it replaces any red clock left over from an
                // earlier call.
                timeIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clock_time, null));
                mTextOldData.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_data_old_1));
                mTimestampOldData.setText(formattedAdObuUpdateTime);
                mWarningOldData.setVisibility(View.GONE);
                mHintOldDataView.setVisibility(View.VISIBLE);
            }
            else
            {
                mHintOldDataView.setVisibility(View.GONE);
            }
        }

        //show icons for driving time states
        updateDrivingTimesState();

        //refresh countdown
        mNextRefresh.setText(mCountdown2update);

        //if an update time is given, it is written with a warning depending on its age
        if (adObuUpdateTime != null)
        {
            mTimestampWrapper.setVisibility(View.VISIBLE);

            // Thresholds are in milliseconds: 1,200,000 is 20 minutes and 2,400,000 is 40 minutes.
            // For example, data 25 minutes old gives 1,500,000, which takes the middle branch and
            // prefixes a short warning to the time. At 45 minutes (2,700,000) only the warning
            // text is shown. A timestamp ahead of the clock gives a negative difference and lands
            // in the first branch.
            if (differenceToSystemTime <= 1200000)          //up to 20min
            {
                mTimestampView.setText(formattedAdObuUpdateTime);
                mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
            }
            else
            {
                if (differenceToSystemTime <= 2400000)  //up to 40min
                {
                    mTimestampView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.ebs_timestamp_warning_old_short)+ " " + formattedAdObuUpdateTime);
                }
                else                                    //longer
                {
                    mTimestampView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tpms_timestamp_warning_old));
                }

                // Both older-than-20-minute cases share the warning colour. The first branch
                // resets it to the default colour, because the same view is reused across calls.
                mTimestampView.setTextColor(getResources().getColor(R.color.ebs_warning));
            }
        }
        else      //no update time
        {
            mTimestampWrapper.setVisibility(View.GONE);
            mHintOldDataView.setVisibility(View.GONE);
            mDrivingTimeGeneralError.setVisibility(View.GONE);
        }

        // Both views exist in the shown layout code. The check guards against missing views before
        // switching from the spinner to the content.
        if (progress!=null && content!=null)
        {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        //driver name from ID card or ID from truck data
        String bdDrvId = "";
        boolean bDrvIdFromTruck = false;

        //display the driver name if available
        if(!TextUtils.isEmpty(mDrivingTimeSLData.getDriverName()))
        {
            bdDrvId = bdDrvId + mDrivingTimeSLData.getDriverName();
        }
        else
        {
            //display the truck driver ID if available
            if (!TextUtils.isEmpty(mDrivingTimeSLData.getBdDrvId()))
            {
                bDrvIdFromTruck = true;
                bdDrvId = "#"+mDrivingTimeSLData.getBdDrvId();
            }
        }

        // Recomputed from the ID alone, overriding the value set above. The flag is true whenever
        // a truck driver ID exists, even if a name was also present.
        bDrvIdFromTruck = !TextUtils.isEmpty(mDrivingTimeSLData.getBdDrvId()) ? true : false;

        // Decides what the driver row shows. With name "A" and ID "42", the preference true shows
        // "A", and false shows "42" without the "#". With no name and ID "42", the preference true
        // falls through to the fallback "#42". With name "A" and no ID, false falls through to
        // "A".
        if(bShowDriverName && !TextUtils.isEmpty(mDrivingTimeSLData.getDriverName()))
            mDriverName.setText(mDrivingTimeSLData.getDriverName());
        else if(!bShowDriverName && !TextUtils.isEmpty(mDrivingTimeSLData.getBdDrvId()))
            mDriverName.setText(mDrivingTimeSLData.getBdDrvId());
        else
            mDriverName.setText(bdDrvId);

        // The logout button is shown only when the driver's configuration enables driver IDs from
        // the truck. It is clickable only when a truck driver ID is present; otherwise it stays
        // visible but disabled.
        Driver driver = Application.getInstance().getDriver();
        if (driver != null)
        {
            ConfigHelper configHelper = new ConfigHelper(driver);
            if (mButtonLogout != null)
            {
                if (configHelper.isDriverIdFromTruckEnabled())
                {
                    mButtonLogout.setVisibility(View.VISIBLE);
                    if(bDrvIdFromTruck)
                    {
                        // The listener is set again on every updateUI, replacing the previous one,
                        // so only one listener is ever attached.
                        mButtonLogout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickLogoutButton();
                            }
                        });
                        mButtonLogout.setEnabled(true);
                    }
                    else
                    {
                        mButtonLogout.setEnabled(false);
                    }
                }
                else
                {
                    mButtonLogout.setVisibility(View.GONE);
                }
            }
        }

        // Both toggle buttons are bold in either view; the selected one is distinguished only by
        // the colours set in updateUI_Day and updateUI_Week.
        mValuesToday.setTypeface(null, Typeface.BOLD);
        mValuesCurrentWeek.setTypeface(null,Typeface.BOLD);

        if (!mShowWeekInfo)
        {
            updateUI_Day();
        }
        else
        {
            updateUI_Week();
        }
    }

    private void updateDrivingTimesState()
    {
        // The null checks let this run safely even without data. In practice updateUI calls it
        // only after confirming data is present.
        String adTcoState = mDrivingTimeSLData != null ? mDrivingTimeSLData.getAdTcoState() : null;
        String bdTcoState = mDrivingTimeSLData != null ? mDrivingTimeSLData.getBdTcoState() : null;

        // The AD state takes precedence; the BD state is used only when the AD state is null. With
        // neither, the icon is hidden but keeps its space because it is INVISIBLE rather than
        // GONE.
        if (adTcoState != null)
        {
            //update the ADvanced tco state
            updateStateIcon(adTcoState);
            statusIcon.setVisibility(View.VISIBLE);
        }
        else if (bdTcoState != null)
        {
            //update the BasicData tco state
            updateStateIcon(bdTcoState);
            statusIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void updateStateIcon(String state)
    {
        //update the icon for the driving time state
        int icon = DrivingTimeHelper.getDrivingTimeStateIcon(state);

        // statusIcon comes from findViewById and is null if the layout lacks it, so the null check
        // prevents a crash here.
        if(statusIcon != null)
        {
            //not all tco states have a icon
            if(icon != 0)
            {
                statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), icon, null));
                statusIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                statusIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onEventMainThread(DrivingTimesEvent event)
    {
        // The new object fully replaces the old one, and the screen is redrawn straight away from
        // it.
        mDrivingTimeSLData = event.getDrivingTimesSl();
        updateUI();
        RequestData rd = new RequestData(RequestData.Type.DRIVINGTIMES, DrivingTimeSL.DataRequests.UPDATE.toString());
        // Each data event schedules the next UPDATE request, using the interval from the data or
        // 10 when none is given. The requests continue as a chain as long as replies keep
        // producing events.
        Common.postDelayedUpdate(getView(), rd, mDrivingTimeSLData != null && mDrivingTimeSLData.getUpdateInterval() != null ? mDrivingTimeSLData.getUpdateInterval() : 10);
    }

    /**
     * Updates the values in the layout. This function sets the desired values if day window is selected.
     * If no data is received, it shows n/a
     */
    private void updateUI_Day()
    {
        mDrivingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_block_driving_time_remaining));
        // Each value is passed as a raw number to calcDisplayDurationFromSeconds, or shown as the
        // not-available text when null. The same pattern repeats for every value row in both
        // views.
        mDrivingValue1.setText(mDrivingTimeSLData.getAdTcoBlockDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoBlockDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        // Remaining time of zero or less turns the value red, for example 0 or -300. A null value
        // keeps the default colour.
        mDrivingValue1.setTextColor(mDrivingTimeSLData.getAdTcoBlockDrvLeft() != null && mDrivingTimeSLData.getAdTcoBlockDrvLeft() <= 0 ?  getResources().getColor(R.color.content_alarm) :  getResources().getColor(R.color.text_default) );

        mDrivingLabel1b.setText(getResources().getString(com.solmetor.lib_string_res.R.string.label_block_work_drv_used));
        mDrivingValue1b.setText(mDrivingTimeSLData.getAdTcoBlockDrvUsed() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoBlockDrvUsed(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        // These rows are hidden by the week view, so the day view must make them visible again
        // every time.
        mDriving1bView.setVisibility(View.VISIBLE);

        mDrivingLabel1c.setText(getResources().getString(com.solmetor.lib_string_res.R.string.label_block_work_drv_left));
        mDrivingValue1c.setText(mDrivingTimeSLData.getAdTcoBlockWorkDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoBlockWorkDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mDriving1cView.setVisibility(View.VISIBLE);

        mDrivingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_day_driving_time_remaining));
        mDrivingValue2.setText(mDrivingTimeSLData.getAdTcoDayDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoDayDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mDrivingValue2.setTextColor(mDrivingTimeSLData.getAdTcoDayDrvLeft() != null && mDrivingTimeSLData.getAdTcoDayDrvLeft() <= 0 ?  getResources().getColor(R.color.content_alarm) :  getResources().getColor(R.color.text_default) );

        mDrivingLabel2a.setText(getResources().getString(com.solmetor.lib_string_res.R.string.drv_times_drv_work_today_left));
        mDrivingValue2a.setText(mDrivingTimeSLData.getAdTcoDayWorkDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoDayWorkDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mDrivingValue2a.setTextColor(mDrivingTimeSLData.getAdTcoDayWorkDrvLeft() != null && mDrivingTimeSLData.getAdTcoDayWorkDrvLeft() <= 0 ?  getResources().getColor(R.color.content_alarm) :  getResources().getColor(R.color.text_default) );
        mDrivingLabel2a.setVisibility(View.VISIBLE);
        mDrivingValue2a.setVisibility(View.VISIBLE);
        mDrivingHintView.setVisibility(View.VISIBLE);

        // Visualize the number of driving time extensions which are still available.
        if(mDrivingTimeSLData.getAdTcoAddDrvLeft()!=null){
            switch (mDrivingTimeSLData.getAdTcoAddDrvLeft().intValue()){
                case 0:
                    mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_zero_driving_time_extensions_possible));
                    break;
                case 1:
                    mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_one_driving_time_extensions_possible));
                    break;
                case 2:
                    mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_all_driving_time_extensions_possible));
                    break;
                default:
                    mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_driving_no_data));
                    break;
            }
        }else{
            mDrivingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_driving_no_data));
        }

        // constraint
        if (mDrivingTimeSLData.getAdTcoDrivingTimeConstraint()!=null && mDrivingTimeSLData.getAdTcoDrivingTimeConstraint()!= DrivingTimeSL.DrivingTimeSLConstraint.UNKNOWN)
        {
            mDrivingTimeConstraint.setVisibility(View.VISIBLE);
            mDrivingTimeConstraint.setText(getConstraintText(mDrivingTimeSLData.getAdTcoDrivingTimeConstraint()));
        }
        else
        {
            mDrivingTimeConstraint.setVisibility(View.GONE);
        }

        mBreakLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_break_times));
        // The last flag is passed as true here and for the remaining day rest below, while the
        // other duration rows pass false.
        mBreakValue1.setText(mDrivingTimeSLData.getAdTcoBlockBreakLeft()!= null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoBlockBreakLeft(),false, true) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mBreakValue1View.setVisibility(View.VISIBLE);

        mBreakLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_rest_times));
        mBreakValue2.setText(mDrivingTimeSLData.getAdTcoDayRest()!= null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoDayRest(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mBreakValue2View.setVisibility(View.VISIBLE);

        mBreakLabel3.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_day_rest_time));
        String sTachometerRestAddon="";
        if(mDrivingTimeSLData.getAdTcoDayRestLeft()!=null)
        {
            sTachometerRestAddon = DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(), mDrivingTimeSLData.getAdTcoDayRestLeft(), false, true);
        }
        else
        {
            sTachometerRestAddon = getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available);
        }
        mBreakValue3.setText(sTachometerRestAddon);
        mBreakValue3View.setVisibility(View.VISIBLE);
        mBreakHintView.setVisibility(View.VISIBLE);

        // Visualize the rest time reduction information.
        if(mDrivingTimeSLData.getAdTcoReduceRestLeft()!=null){
            switch (mDrivingTimeSLData.getAdTcoReduceRestLeft().intValue()){
                case 0:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_zero_reductions_possible));
                    break;
                case 1:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_one_reduction_possible_short));
                    break;
                case 2:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_two_reductions_possible));
                    break;
                case 3:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_three_reductions_possible));
                    break;
                default:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
                    break;
            }
        }else{
            mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
        }

        mWorkingLabel0.setVisibility(View.VISIBLE);
        mWorkingValue0.setVisibility(View.VISIBLE);
        mWorkingLabel0.setText(getResources().getString(com.solmetor.lib_string_res.R.string.label_block_working_time_used));
        mWorkingValue0.setText(mDrivingTimeSLData.getAdTcoBlockWorkLeftRaw() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoBlockWorkLeftRaw(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

        mWorkingLabel0a.setVisibility(View.VISIBLE);
        mWorkingValue0a.setVisibility(View.VISIBLE);
        mWorkingLabel0a.setText(getResources().getString(com.solmetor.lib_string_res.R.string.drv_times_block_work_used));
        mWorkingValue0a.setText(mDrivingTimeSLData.getAdTcoBlockWorkUsed() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoBlockWorkUsed(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));

        mWorkingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_sum_working_time_today));
        mWorkingValue1.setText(mDrivingTimeSLData.getAdTcoDayWork() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoDayWork(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        // Threshold 600 minutes is compared against the raw value in seconds before formatting.
        // Values above it are drawn in the alarm colour.
        mWorkingValue1.setTextColor(mDrivingTimeSLData.getAdTcoDayWork() != null && mDrivingTimeSLData.getAdTcoDayWork() > 600 * 60 ?  getResources().getColor(R.color.content_alarm) :  getResources().getColor(R.color.text_default) );

        mWorkingWrapper1b.setVisibility(View.VISIBLE);
        mWorkingLabel1b.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_sum_day_driving_and_work));
        mWorkingValue1b.setText(mDrivingTimeSLData.getAdTcoDayWorkDrv() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoDayWorkDrv(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        // Uses the same 36,000-second threshold as the day working time above. For example, 36,000
        // stays in the default colour and 36,001 turns red.
        mWorkingValue1b.setTextColor(mDrivingTimeSLData.getAdTcoDayWorkDrv() != null && mDrivingTimeSLData.getAdTcoDayWorkDrv() > 600 * 60 ?  getResources().getColor(R.color.content_alarm) :  getResources().getColor(R.color.text_default) );

        mWorkingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_shift_start));
        String sShiftStart = DrivingTimeHelper.formatDateToDateWithTimestamp(mDrivingTimeSLData.getAdTcoShiftStart());
        // The formatter's null result, for example when the shift start is missing, is replaced by
        // the not-available text.
        mWorkingValue2.setText(sShiftStart == null ? getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available) : sShiftStart);
        mBreakWorkingValue2View.setVisibility(View.VISIBLE);

        mWorkingLabel3.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_shift_end));
        String sShiftEnd = DrivingTimeHelper.formatDateToDateWithTimestamp(mDrivingTimeSLData.getAdTcoShiftEnd());
        mWorkingValue3.setText(sShiftEnd == null ? getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available) : sShiftEnd);
        mBreakWorkingValue3View.setVisibility(View.VISIBLE);

        // show a warning if the box time differs from the tachograph time by at least two minutes
        if (mDrivingTimeSLData.getAdTcoBoxOffset() != null && Math.abs(mDrivingTimeSLData.getAdTcoBoxOffset().longValue()) >= 120)
        {
            // offset / 60L is whole-number division before 0.5 is added, and the cast then
            // truncates. For example, 179 becomes 2, then 2.5, then 2. And -150 becomes -2, then
            // -1.5, then -1.
            int offsetMinutes = (int) (mDrivingTimeSLData.getAdTcoBoxOffset() / 60L + 0.5);
            mWorkingOffset.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_offset_warning) + " " + offsetMinutes + " " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes));
            mWorkingOffsetView.setVisibility(View.VISIBLE);
        }
        else
        {
            mWorkingOffsetView.setVisibility(View.GONE);
        }

        mWorkingHintView.setVisibility(View.VISIBLE);
        mWorkingHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_working));

        // Marks the day button as selected: highlighted background and white text. The week button
        // gets the neutral colours; updateUI_Week swaps them.
        mValuesToday.setBackgroundColor(getResources().getColor(R.color.idem_light_blue));
        mValuesToday.setTextColor(getResources().getColor(R.color.text_white));
        mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.tertiary));
        mValuesCurrentWeek.setTextColor(getResources().getColor(R.color.icon_color));
    }

    /**
     * Updates the values in the layout. This function sets the desired values if week window is selected.
     * If no data is received, it shows n/a
     */
    private void updateUI_Week()
    {

        // The same two driving rows are reused with week and two-week labels and values. They
        // still get the red colour when the remaining time is zero or less.
        mDrivingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_driving_time_week));
        mDrivingValue1.setText(mDrivingTimeSLData.getAdTcoWeekDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoWeekDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mDrivingValue1.setTextColor(mDrivingTimeSLData.getAdTcoWeekDrvLeft() != null && mDrivingTimeSLData.getAdTcoWeekDrvLeft() <= 0 ?  getResources().getColor(R.color.content_alarm) :  getResources().getColor(R.color.text_default) );

        mDrivingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_driving_time_2_weeks));
        mDrivingValue2.setText(mDrivingTimeSLData.getAdTco2WeekDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTco2WeekDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mDrivingValue2.setTextColor(mDrivingTimeSLData.getAdTco2WeekDrvLeft() != null && mDrivingTimeSLData.getAdTco2WeekDrvLeft() <= 0 ?  getResources().getColor(R.color.content_alarm) :  getResources().getColor(R.color.text_default) );

        // Hides every day-only row and hint so that nothing from the last day render shows
        // through. updateUI_Day makes them visible again.
        mDriving1bView.setVisibility(View.GONE);
        mDriving1cView.setVisibility(View.GONE);
        mDrivingLabel2a.setVisibility(View.GONE);
        mDrivingValue2a.setVisibility(View.GONE);
        mDrivingTimeConstraint.setVisibility(View.GONE);
        mDrivingHintView.setVisibility(View.GONE);

        mBreakValue1View.setVisibility(View.GONE);
        mBreakValue2View.setVisibility(View.GONE);
        mBreakValue3View.setVisibility(View.GONE);
        // The break hint area stays visible in the week view, showing only the rest reduction text
        // while the three break value rows are hidden.
        mBreakHintView.setVisibility(View.VISIBLE);

        // Visualize the rest time reduction information.
        if(mDrivingTimeSLData.getAdTcoReduceRestLeft()!=null)
        {
            switch (mDrivingTimeSLData.getAdTcoReduceRestLeft().intValue())
            {
                case 0:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_zero_reductions_possible));
                    break;
                case 1:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_one_reduction_possible_short));
                    break;
                case 2:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_two_reductions_possible));
                    break;
                case 3:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_three_reductions_possible));
                    break;
                default:
                    mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
                    break;
            }
        }
        else
        {
            mBreakHint.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_hint_rest_no_data));
        }

        mWorkingLabel0.setVisibility(View.GONE);
        mWorkingValue0.setVisibility(View.GONE);

        mWorkingLabel0a.setVisibility(View.GONE);
        mWorkingValue0a.setVisibility(View.GONE);

        mWorkingLabel1.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_working_time_week_used));
        String sTachometerWeekWorkAddon = mDrivingTimeSLData.getAdTcoWeekWork()!= null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoWeekWork(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available);
        mWorkingValue1.setText(sTachometerWeekWorkAddon);
        // Resets the colour explicitly, because the day view may have left this reused view red.
        mWorkingValue1.setTextColor(getResources().getColor(R.color.text_default));
        mWorkingWrapper1b.setVisibility(View.GONE);

        mWorkingLabel2.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_working_time_this_week));
        mWorkingValue2.setText(mDrivingTimeSLData.getAdTcoWeekDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTcoWeekDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mBreakWorkingValue2View.setVisibility(View.GONE);

        mWorkingLabel3.setText(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_remaining_working_time_current_two_weeks));
        mWorkingValue3.setText(mDrivingTimeSLData.getAdTco2WeekDrvLeft() != null ? DrivingTimeHelper.calcDisplayDurationFromSeconds(getContext(),mDrivingTimeSLData.getAdTco2WeekDrvLeft(),false, false) : getResources().getString(com.solmetor.lib_string_res.R.string.asset_not_available));
        mBreakWorkingValue3View.setVisibility(View.GONE);

        mWorkingOffsetView.setVisibility(View.GONE);
        mWorkingHintView.setVisibility(View.GONE);

        mValuesToday.setBackgroundColor(getResources().getColor(R.color.tertiary));
        mValuesToday.setTextColor(getResources().getColor(R.color.icon_color));
        mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.idem_light_blue));
        mValuesCurrentWeek.setTextColor(getResources().getColor(R.color.text_white));
    }

    /**
     * Asks for confirmation before clearing driver data. Only the positive button acts; the
     * negative button just closes the dialog. Without a context no dialog is shown.
     */
    private void onClickLogoutButton()
    {
        if(getContext() != null)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            alertDialog.setTitle(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_driver_data));
            alertDialog.setMessage(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_question)+"\n\n"+getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_hint));

            alertDialog.setPositiveButton(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_now), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    onClearDriverDataClick();
                }
            });

            alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //do nothing
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Maps each known constraint to its text and returns an empty string for any other value. The
     * caller passes only non-null values other than UNKNOWN, since a null would make the switch
     * throw.
     */
    private String  getConstraintText(DrivingTimeSL.DrivingTimeSLConstraint drivingTimeConstraint)
    {

        switch (drivingTimeConstraint)
        {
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
            case WEEK_REST:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_week_rest);
            case SHIFT_END:
                return getResources().getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_shift_end);
            default:
                return "";
        }
    }

    private void requestRefresh()
    {
        // The placeholder stays until the next updateUI writes a new countdown.
        mNextRefresh.setText("...");

        ServiceConnectedActivity serviceActivity = (ServiceConnectedActivity) getActivity();
        if (serviceActivity != null)
        {
            // create new refresh details request
            DriverAction action = new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.DRIVING_TIME_DETAILS,
                    DrivingTimeSL.DriverActions.REFRESH_REQUEST.toString(), null, null);
            serviceActivity.sendMessage(MessageHelper.createMessage(action));
        }
    }

    private void onClearDriverDataClick()
    {
        ServiceConnectedActivity serviceActivity = (ServiceConnectedActivity) getActivity();
        if (serviceActivity != null)
        {
            // clear card data
            DriverAction action = new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.DRIVING_TIME_DETAILS,
                    DrivingTimeSL.DriverActions.CLEAR_DATA.toString(), null, null);
            serviceActivity.sendMessage(MessageHelper.createMessage(action));
        }

        // close the driving time fragment after the driver data was cleared
        try
        {
            // Pops only when the back stack has entries. Any exception, for example when the
            // fragment is no longer attached to a manager, is ignored so closing never crashes.
            FragmentManager fm = getParentFragmentManager();
            int backStackSize = fm.getBackStackEntryCount();
            if (backStackSize > 0)
                fm.popBackStack();
        }
        catch (Exception e){}
    }

    public void onEventMainThread(RefreshAssetEvent event)
    {
        // Events are ignored while the fragment is not visible, so background instances send no
        // requests.
        if (isVisible())
        {
            int refreshDelay = event.getRefreshDelay();

            // A delay of 0 sends an UPDATE request immediately, with an empty reply callback. Any
            // other value schedules the same request through Common.postDelayedUpdate with that
            // delay.
            if (refreshDelay == 0)
            {
                ServiceConnectedActivity serviceActivity = (ServiceConnectedActivity) getActivity();
                if (serviceActivity != null)
                {
                    RequestData rd = new RequestData(RequestData.Type.DRIVINGTIMES, DrivingTimeSL.DataRequests.UPDATE.toString());
                    serviceActivity.sendMessage(MessageHelper.createMessage(rd),
                            message -> {},
                            30000L);
                }
            }
            else
            {
                // delayed asset update
                RequestData rd = new RequestData(RequestData.Type.DRIVINGTIMES, DrivingTimeSL.DataRequests.UPDATE.toString());
                Common.postDelayedUpdate(getView(), rd, refreshDelay);
            }
        }
    }
}
