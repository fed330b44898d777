/*
 * Runs the driving licence check screen: it requests the driver's check data, shows it, and sends
 * a scanned NFC tag id back for comparison. onStart requests DRIVING_LICENCE_DATA, keyed by card
 * number or name, and looks up the NFC adapter. Each DrivingLicenceCheckEvent stores the returned
 * data, redraws the view and schedules the next request. onResume enables NFC foreground dispatch
 * and onPause disables it, so tags arrive only while the screen is in front. A tag read in
 * onNewIntent becomes a hex string and is sent once check data is loaded.
 */
package eu.ralvara.app.fragment;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DrivingLicenceCheckEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.RequestData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handling driving licence checking by reading the NFC tag of the driving licence and comparing it
 * with server data.
 */

public class DrivingLicenceCheckFragment extends EventBusFragment {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn the time until the next control
     * into days.
     */
    private static final long ONEDAY = 86400000;
    // Text View to show value of the driver Id.
    private TextView mDriverId;

    // Text View that shows value of the current date.
    private TextView mDate;

    // ProgressBar that will appear when the NFC tag gets scanned
    private ProgressBar mProgressBar;

    /**
     * Panel with the driver's data; hidden while a tag is requested or being checked, and for the
     * error states.
     */
    private View mViewDriverData;
    /**
     * Panel showing the id of the last scanned tag; shown while checking and for the error states.
     */
    private View mViewNFCTagIDPreview;

    // Text View that will show the date of the next control.
    private TextView mDateNextControl;

    // Text View that will show the current control state.
    private TextView mControlState;

    // Image View showing the icon of the control state.
    private ImageView mControlStateIcon;

    // Text View for showing the last successful control of the driver
    private TextView mDateLastControl;

    // Text View containing the value of the control interval
    private TextView mControlInverval;

    // Text View for showing the value of the driving Licence tag.
    private TextView mTagID;

    private TextView mTagIDPreview;

    /**
     * Button that sends a DRIVING_LICENCE_CLEAR_DATA action; hidden in the REQUEST_TAG and
     * CHECK_DATA states.
     */
    private View btn_clear_data;

    /**
     * Latest check data from the server. It is null until the first DrivingLicenceCheckEvent
     * arrives, which keeps the view on placeholders and stops scanned tags from being sent.
     */
    private DrivingLicenceCheck mDrivingLicenceCheck;

    /**
     * Delay value handed to Common.postDelayedUpdate when the next data request is scheduled.
     */
    final int DEFAULT_REFRESH = 5;

    public static final String TAG = "NfcReader";
    /**
     * Hex digits indexed by nibble value, used by bytesToHex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Formats dates as day.month.year; the fixed US locale keeps the digits in plain ASCII.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

    private NfcAdapter nfcAdapter;

    public static DrivingLicenceCheckFragment newInstance() {
        return new DrivingLicenceCheckFragment();
    }

    /**
     * Opens the check screen in R.id.container under the tag driving_licence_check. If that
     * fragment is already visible nothing happens. Otherwise any earlier back-stack entry with
     * that name is popped inclusively first, so at most one copy stays on the back stack.
     */
    public static void show(FragmentManager fragmentManager) {
        Fragment currentFragment = fragmentManager.findFragmentByTag("driving_licence_check");
        if (currentFragment != null && currentFragment.isVisible()) {
            return;
        }
        fragmentManager.popBackStack("driving_licence_check",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, DrivingLicenceCheckFragment.newInstance(),
                        "driving_licence_check")
                .addToBackStack("driving_licence_check")
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driving_licence_check,
                container,
                false);

        mDriverId = view.findViewById(R.id.driverID);
        mDate = view.findViewById(R.id.date);
        mProgressBar = view.findViewById(R.id.progress);
        mViewDriverData = view.findViewById(R.id.view_driver_data);
        mViewNFCTagIDPreview = view.findViewById(R.id.view_nfc_tag_id_preview);
        mDateNextControl = view.findViewById(R.id.date_next_control);
        mControlState = view.findViewById(R.id.control_state);
        mControlStateIcon = view.findViewById(R.id.control_state_icon);
        View viewLastControl = view.findViewById(R.id.view_last_control);
        mDateLastControl = view.findViewById(R.id.date_last_control);
        mControlInverval = view.findViewById(R.id.control_interval);
        mTagID = view.findViewById(R.id.nfc_id);
        mTagIDPreview = view.findViewById(R.id.nfc_id_preview);
        btn_clear_data = view.findViewById(R.id.btn_clear_data);

        // The driver may be absent, in which case the flavor is null and isFsk is false.
        String appFlavor = Application.getInstance().getDriver() != null
                ? Application.getInstance().getDriver().getAppFlavor() : null;
        boolean isFsk = "fsk".equalsIgnoreCase(appFlavor);

        // The last-control row is hidden for the fsk flavor and shown for every other flavor.
        if (viewLastControl != null) {
            viewLastControl.setVisibility(isFsk ? View.GONE : View.VISIBLE);
        }
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        if (btn_clear_data != null && activity != null) {
            // Sends a clear-data action with an empty reply handler, so the reply itself is
            // ignored here.
            btn_clear_data.setOnClickListener(v -> {
                activity.sendMessage(MessageHelper.createMessage(
                        new DriverAction(null, DriverAction.Type.DRIVING_LICENCE_CLEAR_DATA,
                                null, null, null)), message -> {
                }, 30000L);
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws placeholders, or any data already held, as soon as the views exist.
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The driver is identified by card number when set, else by name, else null.
        String driverIdent = null;
        if (Application.getInstance().getDriver() != null) {
            if (Application.getInstance().getDriver().getDriverCardNumber() != null) {
                driverIdent = Application.getInstance().getDriver().getDriverCardNumber();
            } else if (Application.getInstance().getDriver().getName() != null) {
                driverIdent = Application.getInstance().getDriver().getName();
            }
        }
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        // No request is sent without a driver or while the fragment is detached from an activity.
        if (Application.getInstance().getDriver() != null && activity != null) {
            activity.sendMessage(MessageHelper.createMessage(
                    new RequestData(RequestData.Type.DRIVING_LICENCE_DATA, driverIdent)),
                    message -> {
                    }, 30000L);
        }
        // Null on devices without NFC; setTextAndColorControlState then reports that no NFC device
        // exists.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceConnectedActivity serviceConnectedActivity =
                (ServiceConnectedActivity) getActivity();
        if (serviceConnectedActivity != null) {
            Log.d(TAG, "onResume");
            Common.updateActionbarTitle(serviceConnectedActivity,
                    getResources().getString(com.solmetor.lib_string_res.R.string.title_driving_licence_check));
            serviceConnectedActivity.setDrawerIndicatorEnabled(false);
            // Filters for the three NFC discovery actions passed to foreground dispatch.
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter[] intentFiltersArray = new IntentFilter[3];
            intentFiltersArray[0] = tech;
            intentFiltersArray[1] = tag;
            intentFiltersArray[2] = ndef;
            // Targets the current activity class with SINGLE_TOP, so a scanned tag reaches the
            // running activity as a new intent instead of starting another instance.
            Intent intent = new Intent(getActivity(), getActivity().getClass()).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The dispatch intent must stay mutable so the tag extras can be filled in
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getActivity(), 0, intent, flags);
            // Dispatch is only enabled when an adapter exists.
            if (nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(getActivity(),
                        pendingIntent,
                        intentFiltersArray,
                        null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Disable foreground nfc detection
        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the resumed state,
            // which is why it is paired with the enable call in onResume.
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }

    /**
     * Handles each server reply: it stores the check data and redraws the view. It then posts
     * another DRIVING_LICENCE_DATA request after DEFAULT_REFRESH, using the same
     * card-number-then-name identity as onStart, so every reply schedules the next poll.
     */
    public void onEventMainThread(DrivingLicenceCheckEvent drivingLicenceCheckEvent) {
        mDrivingLicenceCheck = drivingLicenceCheckEvent.getDrivingLicenceData();
        updateUI();
        String driverIdent = null;
        if (Application.getInstance().getDriver().getDriverCardNumber() != null) {
            driverIdent = Application.getInstance().getDriver().getDriverCardNumber();
        } else if (Application.getInstance().getDriver().getName() != null) {
            driverIdent = Application.getInstance().getDriver().getName();
        }
        Common.postDelayedUpdate(getView(),
                new RequestData(RequestData.Type.DRIVING_LICENCE_DATA, driverIdent),
                DEFAULT_REFRESH);
    }

    /**
     * Called from onViewCreated and on every check event. With data present it fills in today's
     * date, last control, interval, driver name, state and next control. Without data every text
     * field shows ---. The tag preview text is not touched here.
     */
    private void updateUI() {
        if (mDrivingLicenceCheck != null) {
            Date today = new Date();
            mDate.setText(sdf.format(today));
            // A missing last control or a missing interval is shown as ---.
            if (mDrivingLicenceCheck.getLastControl() != null) {
                mDateLastControl.setText(sdf.format(mDrivingLicenceCheck.getLastControl()));
            } else {
                mDateLastControl.setText("---");
            }
            if (mDrivingLicenceCheck.getControlInterval() != null) {
                mControlInverval.setText(mDrivingLicenceCheck.getControlInterval() + " "
                        + getResources().getString(com.solmetor.lib_string_res.R.string.dlc_days));
            } else {
                mControlInverval.setText("---");
            }
            setTextAndColorDriverName();
            setTextAndColorControlState();
            setTextAndColorNextCheck(today);
            mTagID.setText(mDrivingLicenceCheck.getDrivingLicenceTag());
        } else {
            mDriverId.setText("---");
            mDate.setText("---");
            mDateNextControl.setText("---");
            mControlState.setText("---");
            mDateLastControl.setText("---");
            mControlInverval.setText("---");
            mTagID.setText("---");
        }
    }

    /**
     * Uses the full name from the check data; a null or empty name blanks the field and keeps the
     * current text colour.
     */
    private void setTextAndColorDriverName() {
        String driverName;
        if (mDrivingLicenceCheck != null && !StringUtils.isEmpty(
                mDrivingLicenceCheck.getDriverFullName())) {
            driverName = mDrivingLicenceCheck.getDriverFullName();
        } else {
            driverName = null;
        }

        if (driverName != null) {
            mDriverId.setText(driverName);
            mDriverId.setTextColor(getResources().getColor(R.color.text_default));
        } else {
            mDriverId.setText("");
        }
    }

    /**
     * First resets the panels to their default visibility. It then picks text, icon and visibility
     * from NFC availability first and the control state second, so a missing or disabled adapter
     * overrides any server state. The chosen colour is applied both to the state text and as a
     * tint on the icon.
     */
    private void setTextAndColorControlState() {
        int greenOrBlueColor = getResources().getColor(R.color.text_default);
        mProgressBar.setVisibility(View.GONE);
        mViewNFCTagIDPreview.setVisibility(View.GONE);
        mControlStateIcon.setVisibility(View.VISIBLE);
        mViewDriverData.setVisibility(View.VISIBLE);
        btn_clear_data.setVisibility(View.VISIBLE);
        if (nfcAdapter == null) {
            mControlState.setText(getResources().getString(com.solmetor.lib_string_res.R.string.dlc_no_nfc_device));
            greenOrBlueColor = getResources().getColor(R.color.text_alert);
        } else if (!nfcAdapter.isEnabled()) {
            mControlState.setText(getResources().getString(com.solmetor.lib_string_res.R.string.dlc_nfc_deactivated));
            greenOrBlueColor = getResources().getColor(R.color.text_alert);
        } else {
            // ERROR_NO_DRIVER_TAG_ON_SERVER and ERROR_WRONG_TAG share one message;
            // CONTROL_SUCCESSFUL keeps the driver panel visible.
            switch (mDrivingLicenceCheck.getControlState()) {
                case REQUEST_TAG:
                    mControlStateIcon.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),
                                    R.drawable.ic_driving_licence_check_without_background,
                                    null));
                    mViewDriverData.setVisibility(View.GONE);
                    mViewNFCTagIDPreview.setVisibility(View.GONE);
                    btn_clear_data.setVisibility(View.GONE);
                    mControlState.setText(getResources().getString(com.solmetor.lib_string_res.R.string.dlc_show_nfc_tag));
                    greenOrBlueColor = getResources().getColor(R.color.content_blue);
                    break;
                case CHECK_DATA:
                    // While checking, the progress bar replaces the icon and the scanned tag id is
                    // shown.
                    mControlStateIcon.setVisibility(View.GONE);
                    mViewDriverData.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mViewNFCTagIDPreview.setVisibility(View.VISIBLE);
                    btn_clear_data.setVisibility(View.GONE);
                    mControlState.setText(getResources().getString(com.solmetor.lib_string_res.R.string.dlc_check_data));
                    greenOrBlueColor = getResources().getColor(R.color.content_blue);
                    break;
                case CONTROL_SUCCESSFUL:
                    mControlStateIcon.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_ok,
                                    null));
                    mControlState.setText(
                            getResources().getString(com.solmetor.lib_string_res.R.string.dlc_control_successful));
                    greenOrBlueColor = getResources().getColor(R.color.content_ok);
                    mViewNFCTagIDPreview.setVisibility(View.GONE);
                    break;
                case ERROR_LICENCE_EXPIRED:
                    mControlStateIcon.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_error,
                                    null));
                    mViewDriverData.setVisibility(View.GONE);
                    mViewNFCTagIDPreview.setVisibility(View.VISIBLE);
                    mControlState.setText(
                            getResources().getString(com.solmetor.lib_string_res.R.string.dlc_control_failed_dc_old));
                    greenOrBlueColor = getResources().getColor(R.color.text_alert);
                    break;
                case ERROR_NO_DRIVER_TAG_ON_SERVER:
                case ERROR_WRONG_TAG:
                    mControlStateIcon.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_error,
                                    null));
                    mViewDriverData.setVisibility(View.GONE);
                    mViewNFCTagIDPreview.setVisibility(View.VISIBLE);
                    mControlState.setText(
                            getResources().getString(com.solmetor.lib_string_res.R.string.dlc_no_tag_on_server));
                    greenOrBlueColor = getResources().getColor(R.color.text_alert);
                    break;
                case UNKNOWN:
                    mControlStateIcon.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_error,
                                    null));
                    mViewDriverData.setVisibility(View.GONE);
                    mViewNFCTagIDPreview.setVisibility(View.VISIBLE);
                    mControlState.setText(getResources().getString(com.solmetor.lib_string_res.R.string.unknown));
                    greenOrBlueColor = getResources().getColor(R.color.text_alert);
                    break;
                default:
                    break;
            }
        }
        mControlState.setTextColor(greenOrBlueColor);
        mControlStateIcon.setColorFilter(greenOrBlueColor);
    }

    /**
     * Colours the next-control date by the days remaining, rounded up. Example: 36 hours ahead
     * gives 1.5, ceil 2, warning colour. 12 hours overdue gives -0.5, ceil -0.0, cast 0, alert
     * colour. Exactly 5 days ahead gives 5, default colour.
     */
    private void setTextAndColorNextCheck(Date today) {
        if (mDrivingLicenceCheck.getNextControl() != null) {
            int differenceInDays = (int) Math.ceil(
                    (mDrivingLicenceCheck.getNextControl().getTime() - today.getTime())
                            / (double) ONEDAY);
            if (differenceInDays <= 0) {
                // Set the color from the Date of the next check:
                // alert color, if it got deadline today or in the past!
                mDateNextControl.setTextColor(getResources().getColor(R.color.text_alert));
            } else {
                // Only 1 to 4 days remaining fall in the warning range.
                if (differenceInDays < 5) {
                    // warning color, if it got deadline within the next 5 days.
                    mDateNextControl.setTextColor(
                            getResources().getColor(R.color.content_warning));
                } else {
                    // default color, if countdown has not yet started.
                    mDateNextControl.setTextColor(getResources().getColor(R.color.text_default));
                }
            }
            mDateNextControl.setText(sdf.format(mDrivingLicenceCheck.getNextControl()));
        } else {
            mDateNextControl.setTextColor(getResources().getColor(R.color.text_default));
            mDateNextControl.setText("---");
        }
    }

    /**
     * We should always find a NFC card if a new intent comes in, because of the filtering in the
     * onResume()
     */
    public void onNewIntent(Intent intent) {
        // Reads the Tag from the intent's EXTRA_TAG. If none is present, tagId stays null, and
        // that null is still passed on and written into the preview.
        String tagId = null;
        Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (mytag != null) {
            byte[] tagIdBytes = mytag.getId();
            tagId = bytesToHex(tagIdBytes);
        }
        sendDrivingLicenceData(tagId);
        mTagIDPreview.setText(tagId);
    }

    /**
     * Only sends when check data is loaded and an activity is attached. The tag id travels as
     * value1 of a DRIVING_LICENCE_CHECK_TAG action. The local state is set to CHECK_DATA, so the
     * next redraw shows the progress view until newer data replaces mDrivingLicenceCheck.
     */
    private void sendDrivingLicenceData(String tag) {
        DriverAction drivingLicenceCheckAction = new DriverAction();
        drivingLicenceCheckAction.setType(DriverAction.Type.DRIVING_LICENCE_CHECK_TAG);
        ServiceConnectedActivity activityConnectedActivity =
                (ServiceConnectedActivity) getActivity();
        if (mDrivingLicenceCheck != null && activityConnectedActivity != null) {
            drivingLicenceCheckAction.setValue1(tag);
            activityConnectedActivity.sendMessage(
                    MessageHelper.createMessage(drivingLicenceCheckAction)
            );
            mDrivingLicenceCheck.setControlState(DrivingLicenceCheck.State.CHECK_DATA);
        }
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. The & 0xFF removes sign
     * extension, so byte -1 becomes 255 and yields FF. For example, bytes {0x0A, 0xFF} give 0AFF,
     * and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
