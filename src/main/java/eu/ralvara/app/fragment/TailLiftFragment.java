/*
 * Shows the tail lift status for the current driver and lets the driver lock or unlock the lift.
 * onStart asks the connected service for lift data. Each LiftDataEvent is stored in mTailLift and
 * drawn by updateUI when the fragment is visible. The interval updateUI returns then schedules the
 * next LIFT_DATA request through Common.postDelayedUpdate. A tap on the lock control runs
 * lockTailLiftToggle, which sends a lock or unlock DriverAction and stamps
 * mLastTimeLockedStateChanged; updateUI reads that stamp to grey out and detach the control for
 * three seconds while polling faster. The host activity must be a ServiceConnectedActivity, since
 * several methods cast to it.
 */
package eu.ralvara.app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.gridlayout.widget.GridLayout;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.LiftDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.LiftData;
import eu.ralvara.common.model.RequestData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TailLiftFragment extends EventBusFragment {

    private GridLayout mGridLayout = null;
    /**
     * View references are looked up once in onCreateView and stay null before it runs, so updateUI
     * must not be called earlier.
     */
    public ContentLoadingProgressBar mProgressView = null;
    public View mContentView = null;
    public ImageView mLockTailLiftImage = null;
    public TextView mLockTailLiftLabel = null;
    public View mLockTailLiftWrapper = null;
    public TextView mAssetName = null;
    public TextView mTimestampView = null;
    public View mTimestampWrapper = null;
    public TextView mTailLiftGenErrorView = null;
    public TextView mLiftManufacturer = null;
    public TextView mLiftPosition = null;
    public TextView mLiftControl = null;
    public TextView mLiftClass = null;
    public TextView mLiftService = null;
    public ImageView mLiftServiceImage = null;
    public TextView mLiftOperatingHours = null;
    public TextView mLiftOperatingCycles = null;
    public TextView mLiftHardware = null;
    public TextView mLiftSoftware = null;
    public TextView mLiftSerialNumber = null;
    public TextView mLiftTime = null;

    /**
     * Age in milliseconds beyond which the data timestamp is drawn in the alarm color: 1000*60*5 =
     * 300000, five minutes.
     */
    final int TIMESTAMP_OLD_WARNING_THRESHOLD = 1000 * 60 * 5;
    /**
     * Milliseconds after a lock or unlock request during which the lock control stays grey and
     * ignores taps: 1000*3 = 3000.
     */
    final int DISABLE_LOCK_TOGGLE_DELAY_MS = 1000 * 3;
    /**
     * Refresh intervals returned by updateUI, in the same unit as LiftData.getUpdateInterval.
     * FAST_REFRESH applies while the lock control is disabled, and DEFAULT_REFRESH applies while
     * no data has arrived.
     */
    final int FAST_REFRESH = 3;
    final int DEFAULT_REFRESH = 10;

    /**
     * Latest lift data from onEventMainThread. Null means nothing has been received yet, and
     * updateUI shows that as the progress view.
     */
    private LiftData mTailLift = null;
    /**
     * Set when a lock or unlock request is made and never cleared. updateUI compares it with the
     * current time to decide whether the three-second lockout is still running.
     */
    private Date mLastTimeLockedStateChanged = null;

    public static TailLiftFragment newInstance() {
        return new TailLiftFragment();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tail_lift, container, false);
        TextView titleBar = null;

        // The lookup is wrapped and null-checked, so a layout without the title label still
        // inflates and only skips the title styling.
        try {
            titleBar = rootView.findViewById(R.id.tail_lift_data_page_label);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (titleBar != null) {
            titleBar.setTextColor(getResources().getColor(R.color.primary_light));
            titleBar.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_title));
        }
        mGridLayout = rootView.findViewById(R.id.outer_grid);
        mProgressView = rootView.findViewById(R.id.progress);
        mContentView = rootView.findViewById(R.id.content);
        mAssetName = rootView.findViewById(R.id.tail_lift_asset_name);
        mTimestampView = rootView.findViewById(R.id.timestamp);
        mTimestampWrapper = rootView.findViewById(R.id.timestamp_wrapper);
        mTailLiftGenErrorView = rootView.findViewById(R.id.tail_lift_general_error);
        mLockTailLiftWrapper = rootView.findViewById(R.id.lock_tail_lift_wrapper);
        mLockTailLiftImage = rootView.findViewById(R.id.lock_tail_lift);
        mLockTailLiftLabel = rootView.findViewById(R.id.lock_tail_lift_label);
        mLiftManufacturer = rootView.findViewById(R.id.tail_lift_manufacturer);
        mLiftPosition = rootView.findViewById(R.id.tail_lift_position);
        mLiftControl = rootView.findViewById(R.id.tail_lift_control);
        mLiftClass = rootView.findViewById(R.id.tail_lift_class);
        mLiftServiceImage = rootView.findViewById(R.id.highlight_tail_lift_service);
        mLiftService = rootView.findViewById(R.id.text_tail_lift_service);
        mLiftOperatingHours = rootView.findViewById(R.id.tail_lift_operating_hours);
        mLiftOperatingCycles = rootView.findViewById(R.id.tail_lift_operating_cycles);
        mLiftHardware = rootView.findViewById(R.id.tail_lift_hardware_version);
        mLiftSoftware = rootView.findViewById(R.id.tail_lift_software_version);
        mLiftSerialNumber = rootView.findViewById(R.id.tail_lift_serial_number);
        mLiftTime = rootView.findViewById(R.id.tail_lift_time);

        // Clearing the data before the first updateUI makes a new view start on the progress
        // indicator instead of showing data from an earlier view.
        mTailLift = null;
        updateUI();

        return rootView;
    }
    /**
     * Does nothing until data exists. The stamp is taken before the branch, so an unknown lock
     * state still starts the lockout even though no message is sent. The icon switches at once to
     * the grey variant of the current state, and the label keeps the text it already had. The new
     * state appears only after fresh lift data arrives and updateUI runs again.
     */
    private void lockTailLiftToggle() {
        if(mTailLift != null) {
            Boolean currentState = mTailLift.isControlLocked();
            mLastTimeLockedStateChanged = new Date();
            // A null state matches neither branch, so no command goes out.
            if (currentState == Boolean.TRUE) {
                // unlock
                mLockTailLiftImage.setImageResource(R.drawable.ic_lock_tail_lift_grey);
                mLockTailLiftLabel.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_unlock));
                // The command string "unlock" travels with the logged-in driver id and the
                // driver's unique id. The message is sent through the host activity's one-argument
                // sendMessage, with no reply handler.
                Message unlockMessage = MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.LIFT_DATA_LOCK_UNLOCK, Application.getInstance().getDriver().getUniqueId(), "unlock", null));
                ((ServiceConnectedActivity) getActivity()).sendMessage(unlockMessage);
            } else if (currentState == Boolean.FALSE) {
                // lock
                mLockTailLiftImage.setImageResource(R.drawable.ic_unlock_tail_lift_grey);
                mLockTailLiftLabel.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_lock));
                Message lockMessage = MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.LIFT_DATA_LOCK_UNLOCK, Application.getInstance().getDriver().getUniqueId(), "lock", null));
                ((ServiceConnectedActivity) getActivity()).sendMessage(lockMessage);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Renders again once the view is attached. This keeps the progress view showing unless
        // data has already arrived.
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests fresh lift data each time the fragment starts. The empty callback and the 30000
        // ms timeout mean the reply is not handled here; data reaches the screen only through
        // onEventMainThread.
        Message latestDataRequest = MessageHelper.createMessage(new RequestData(RequestData.Type.LIFT_DATA, Application.getInstance().getDriver().getUniqueId()));
        ((ServiceConnectedActivity) getActivity()).sendMessage(latestDataRequest, msg -> {}, 1000 * 30);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the action bar title and hides the drawer indicator each time the fragment resumes,
        // because another screen may have changed them.
        Common.updateActionbarTitle(getActivity(), getString(com.solmetor.lib_string_res.R.string.tail_lift_title));
        ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    /**
     * Draws mTailLift into the views and returns the refresh interval for the next poll. The
     * interval is DEFAULT_REFRESH with no data, the data's own update interval otherwise, or
     * FAST_REFRESH during the lock lockout. Exactly one of three areas ends up visible: the
     * progress view with no data, the general error view when getDataFailure is true, or the
     * content view otherwise.
     */
    @SuppressLint("SimpleDateFormat")
    public int updateUI() {
        // Formatters are built on each call with a fixed German locale, so no instance is shared
        // and the output does not depend on the device locale.
        SimpleDateFormat fDate = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
        SimpleDateFormat fDateShort = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        int data_update_rate_secs = DEFAULT_REFRESH;

        if (mTailLift != null) {
            data_update_rate_secs = mTailLift.getUpdateInterval();
            mProgressView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            mTailLiftGenErrorView.setVisibility(View.GONE);
            // A data failure hides both progress and content and skips every field below, so the
            // hidden content keeps the texts from the last good render.
            if(mTailLift.getDataFailure()){
                // general error
                mTailLiftGenErrorView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.GONE);
            }
            else {
                mTailLiftGenErrorView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);

                Boolean currentState = mTailLift.isControlLocked();
                boolean isDisabled = false;
                Boolean isLockedState = currentState;
                // disable lock toggle for a short time after a state change
                if(mLastTimeLockedStateChanged != null && (mLastTimeLockedStateChanged == null || ((new Date().getTime() - mLastTimeLockedStateChanged.getTime()) < DISABLE_LOCK_TOGGLE_DELAY_MS))){
                    mLockTailLiftWrapper.setOnClickListener(null);
                    data_update_rate_secs = FAST_REFRESH;
                    isDisabled = true;
                }
                else {
                    mLockTailLiftWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lockTailLiftToggle();
                        }
                    });
                }
                // A null state matches neither constant and falls to the unknown branch, which
                // always shows the grey lock icon whether or not the lockout is active.
                if (isLockedState == Boolean.TRUE) {
                    // locked
                    mLockTailLiftImage.setImageResource(isDisabled ? R.drawable.ic_lock_tail_lift_grey : R.drawable.ic_lock_tail_lift);
                    mLockTailLiftLabel.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_unlock));
                    // This text may be replaced further down when the lift reports its own control
                    // state.
                    mLiftControl.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_locked));
                } else if (isLockedState == Boolean.FALSE) {
                    // unlocked
                    mLockTailLiftImage.setImageResource(isDisabled ? R.drawable.ic_unlock_tail_lift_grey : R.drawable.ic_unlock_tail_lift);
                    mLockTailLiftLabel.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_lock));
                    mLiftControl.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_unlocked));
                } else {
                    // unknown state
                    mLockTailLiftImage.setImageResource(R.drawable.ic_lock_tail_lift_grey);
                    mLockTailLiftLabel.setText(getResources().getString(com.solmetor.lib_string_res.R.string.unknown));
                    mLiftControl.setText("---");
                }
                // time stamp
                if (mTailLift.getTimestamp() != null) {
                    // Example: data stamped six minutes ago gives 360000 > 300000, so the
                    // timestamp turns the alarm color, while data exactly five minutes old keeps
                    // the default color.
                    if ((new Date().getTime() - mTailLift.getTimestamp().getTime()) > TIMESTAMP_OLD_WARNING_THRESHOLD)
                        mTimestampView.setTextColor(getResources().getColor(R.color.content_alarm));
                    else
                        mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                    mTimestampView.setText(fDate.format(mTailLift.getTimestamp()));
                } else {
                    mTimestampView.setText("---");
                }
                // manufacturer
                if ((mTailLift.getVendorName() != null) && !mTailLift.getVendorName().equals("") && !mTailLift.getVendorName().equals("-1")) {
                    String liftVendor = getTailLiftManufacturer(mTailLift.getVendorName());
                    mLiftManufacturer.setText(liftVendor);
                } else {
                    mLiftManufacturer.setText("---");
                }
                // position
                if ((mTailLift.getPosition_state() != null) && !mTailLift.getPosition_state().equals("") && !mTailLift.getPosition_state().equals("-1")) {
                    String liftPosition = getTailLiftPosition(mTailLift.getPosition_state());
                    mLiftPosition.setText(liftPosition);
                } else {
                    mLiftPosition.setText("---");
                }
                // control
                if ((mTailLift.getControl_state() != null) && !mTailLift.getControl_state().equals("") && !mTailLift.getControl_state().equals("-1")) {
                    String liftControl = getTailLiftControl(mTailLift.getControl_state());
                    mLiftControl.setText(liftControl);
                } else if (isLockedState == null) {
                    mLiftControl.setText("---");
                }
                // lift class
                if ((mTailLift.getLift_type() != null) && !mTailLift.getLift_type().equals("") && !mTailLift.getLift_type().equals("-1")) {
                    String liftClass = getTailLiftClass(mTailLift.getLift_type());
                    mLiftClass.setText(liftClass);
                } else {
                    mLiftClass.setText("---");
                }

                // lift service
                if (mTailLift.getTimestampMaintenance() != null) {
                    checkTimeToNextService(mTailLift.getTimestampMaintenance());
                    mLiftService.setText(fDateShort.format(mTailLift.getTimestampMaintenance()));
                } else {
                    mLiftService.setText("---");
                    mLiftServiceImage.setVisibility(View.GONE);
                    mLiftService.setPadding(0, 0, 0, 0);
                }

                // lift operating hours
                if (mTailLift.getOperatingHours() != null) {
                    // Counts are shown through toString, with no units or digit grouping.
                    mLiftOperatingHours.setText(mTailLift.getOperatingHours().toString());
                } else {
                    mLiftOperatingHours.setText("---");
                }

                // lift operating cycles
                if (mTailLift.getOperatingCycles() != null) {
                    mLiftOperatingCycles.setText(mTailLift.getOperatingCycles().toString());
                } else {
                    mLiftOperatingCycles.setText("---");
                }

                // lift hardware version
                if ((mTailLift.getHwVersion() != null) && !mTailLift.getHwVersion().equals("")) {
                    mLiftHardware.setText(mTailLift.getHwVersion());
                } else {
                    mLiftHardware.setText("---");
                }

                // lift software version
                if ((mTailLift.getSwVersion() != null) && !mTailLift.getSwVersion().equals("")) {
                    mLiftSoftware.setText(mTailLift.getSwVersion());
                } else {
                    mLiftSoftware.setText("---");
                }

                // lift serial nr
                if ((mTailLift.getSerialNr() != null) && !mTailLift.getSerialNr().equals("")) {
                    mLiftSerialNumber.setText(mTailLift.getSerialNr());
                } else {
                    mLiftSerialNumber.setText("---");
                }

                // lift timestamp data collected
                if (mTailLift.getTimestampDataCollected() != null) {
                    mLiftTime.setText(fDate.format(mTailLift.getTimestampDataCollected()));
                } else {
                    mLiftTime.setText("---");
                }

                // Stripes the label and data rows. Grid children are taken in pairs, with the even
                // index as the label and the next index as the data, and the pairs are colored A
                // and B in turn starting with A. Hidden rows are skipped without flipping the
                // shade, so visible rows still alternate. For example, rows 1 and 2 visible, row 3
                // hidden and row 4 visible give A, B, skipped, A. An odd child count stops at the
                // unpaired last child.
                boolean shaded = true;

                for(int i = 0; i < mGridLayout.getChildCount(); i+=2){
                    View label = mGridLayout.getChildAt(i);
                    View data = mGridLayout.getChildAt(i+1);

                    if (label == null || data == null) {
                        break;
                    }
                    if (label.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    if(shaded) {
                        label.setBackgroundColor(getResources().getColor(R.color.ebs_bg_A));
                        data.setBackgroundColor(getResources().getColor(R.color.ebs_bg_A));
                    } else {
                        label.setBackgroundColor(getResources().getColor(R.color.ebs_bg_B));
                        data.setBackgroundColor(getResources().getColor(R.color.ebs_bg_B));
                    }
                    shaded = !shaded;
                }
            }
        } else {
            // No data yet, so only the progress indicator shows and the interval stays
            // DEFAULT_REFRESH.
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            mTailLiftGenErrorView.setVisibility(View.GONE);
        }

        return data_update_rate_secs;
    }
    /**
     * Days to service are the millisecond difference divided by 86400000 and truncated toward
     * zero, plus one. For example, 5.5 days ahead gives 5+1 = 6, which is red (under 10). 15 days
     * ahead gives 16, which is amber (under 30). 40 days ahead gives 41, which hides the marker. 2
     * days past gives -2+1 = -1, which is still red. The red and amber cases leave the padding
     * untouched; only the hidden case zeroes it.
     */
    private void checkTimeToNextService(Date timestamp){

        // check service overdue
        Calendar serviceDate = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        serviceDate.setTime(timestamp);
        int timeToService = (int) ((serviceDate.getTimeInMillis() - currentDate.getTimeInMillis()) / (1000 * 60 * 60 * 24) + 1);

        if(timeToService < 10){
            mLiftServiceImage.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_red));
            mLiftServiceImage.setVisibility(View.VISIBLE);
        } else if (timeToService < 30){
            mLiftServiceImage.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_amber));
            mLiftServiceImage.setVisibility(View.VISIBLE);
        } else if (timeToService >= 30){
            mLiftServiceImage.setVisibility(View.GONE);
            mLiftService.setPadding(0,0,0,0);
        }
    }
    /**
     * Stores the new data even when the fragment is not visible, so the next render uses it. The
     * interval comes from the data, or from updateUI when visible, which may shorten it to
     * FAST_REFRESH. That interval schedules the next LIFT_DATA request for the current driver, so
     * polling continues for as long as events keep coming.
     */
    public void onEventMainThread(LiftDataEvent liftEvent) {
        mTailLift = liftEvent.getLiftData();
        int data_update_rate_secs = DEFAULT_REFRESH;
        if(mTailLift != null){
            data_update_rate_secs = mTailLift.getUpdateInterval();
        }
        if(isVisible()){
            data_update_rate_secs = updateUI();
        }
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.LIFT_DATA, Application.getInstance().getDriver().getUniqueId()), data_update_rate_secs);
    }

    /**
     * Maps a vendor code to a display name. Only the single listed code has a name; any other code
     * yields the unknown text with the raw code in parentheses and a trailing space. A null
     * argument would throw in the switch, which the caller prevents by filtering first.
     */
    public String getTailLiftManufacturer(String manufacturer){
        String liftVendor = "";
        switch (manufacturer) {
            case "947":
                liftVendor = getResources().getString(com.solmetor.lib_string_res.R.string.tail_lift_manufacturer_baer);
                break;
            default:
                liftVendor += getResources().getString(com.solmetor.lib_string_res.R.string.unknown) + " (" + manufacturer + ") ";
        }
        return liftVendor;
    }
    /**
     * Codes "1" to "9" map to position texts. Any other code gives the unknown text with the code,
     * so "12" becomes the unknown text followed by " (12) ".
     */
    public String getTailLiftPosition(String position){
        String liftPosition = "";
        switch (position) {
            case "1" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_driving);
                break;
            case "2" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_working);
                break;
            case "3" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_closed);
                break;
            case "4" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_open);
                break;
            case "5" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_floorbed_height);
                break;
            case "6" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_ground);
                break;
            case "7" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_between_height_and_ground);
                break;
            case "8" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_stowed);
                break;
            case "9" :
                liftPosition = getResources().getString(com.solmetor.lib_string_res.R.string.tail_position_not_stowed);
                break;
            default:
                liftPosition +=  getResources().getString(com.solmetor.lib_string_res.R.string.unknown) + " (" + position + ") ";
        }
        return liftPosition;
    }
    /**
     * "0" maps to locked and "1" to unlocked. Any other code shows as unknown with the raw code,
     * and in updateUI the result overrides the lock-state text.
     */
    public String getTailLiftControl(String control){
        String liftControl = "";
        switch (control) {
            case "0":
                liftControl = getResources().getString(com.solmetor.lib_string_res.R.string.tail_control_locked);
                break;
            case "1":
                liftControl = getResources().getString(com.solmetor.lib_string_res.R.string.tail_control_unlocked);
                break;
            default:
                liftControl += getResources().getString(com.solmetor.lib_string_res.R.string.unknown)  + " (" + control + ") ";
        }
        return liftControl;
    }
    /**
     * Codes "1" to "7" map to lift class names. Any other code shows as the unknown text followed
     * by the raw code in parentheses.
     */
    public String getTailLiftClass(String class_type){
        String liftClass = "";
        switch (class_type){
            case "1" :
                liftClass = getResources().getString(com.solmetor.lib_string_res.R.string.tail_class_parallelarmlift);
                break;
            case "2" :
                liftClass = getResources().getString(com.solmetor.lib_string_res.R.string.tail_class_railgatelift);
                break;
            case "3" :
                liftClass = getResources().getString(com.solmetor.lib_string_res.R.string.tail_class_columnlift);
                break;
            case "4" :
                liftClass = getResources().getString(com.solmetor.lib_string_res.R.string.tail_class_cantileverlift);
                break;
            case "5" :
                liftClass = getResources().getString(com.solmetor.lib_string_res.R.string.tail_class_tuckunderlift);
                break;
            case "6" :
                liftClass = getResources().getString(com.solmetor.lib_string_res.R.string.tail_class_single_sliderlift);
                break;
            case "7" :
                liftClass = getResources().getString(com.solmetor.lib_string_res.R.string.tail_class_double_sliderlift);
                break;
            default:
                liftClass += getResources().getString(com.solmetor.lib_string_res.R.string.unknown) + " (" + class_type + ") ";
        }
        return liftClass;
    }
}
