/*
 * Shows the temperature assets reported by the connected service, with switches for a compact
 * view, a zoomed view and a BLE device search, and dialogs for asset details, error codes,
 * temperature ranges, favorites and alarm groups. Incoming TemperaturesEvent data goes through
 * updateUI, which merges it into mTemperatures, decides which of the spinner, content and message
 * views show, and hands the data to TemperatureView; that view's tap callbacks lead back into the
 * onClick handlers here. Every request and driver action goes out through the hosting activity
 * cast to ServiceConnectedActivity, so the fragment has to sit in such an activity. Each
 * temperatures event schedules the next request, and device-manager events keep polling device
 * data while the BLE search is on; onStop cancels queued temperature work and stops the search.
 */
package eu.ralvara.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torlerel.android.util.ResourceUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.DevMgrDataEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.helper.AlarmGroupHelper;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.widget.TemperatureView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.BleSystemState;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class TemperaturesFragment extends EventBusFragment {

    public static final String TAG = "TemperaturesFragment";

    /**
     * Receives the tapped asset on non-tablet layouts; onClickDetailIcon calls it only when the
     * tablet flag is off, and with no listener set such a tap does nothing.
     */
    private OnDetailsClickedListener mDetailsListener;
    /**
     * Latest temperature data. updateUI replaces it when the asset set changes and otherwise
     * merges new values into it, and every click handler looks assets up in it by index, so the
     * indices passed around refer to this object's asset array.
     */
    private Temperatures mTemperatures;
    public View mContentView;
    public ContentLoadingProgressBar mProgressView;
    private TemperatureView mTemperatureView;
    private TextView mTemperaturesGenErrorView;
    private View mTemperaturesGenErrorWrapper;
    /**
     * Loaded from the compactTemperatures preference in onCreateView, changed by the compact
     * switch, and cleared in updateUI when the data carries no temperature values.
     */
    private boolean showCompactTempView = false;
    /**
     * Mirrors the zoomed switch and the zoomedTemperatures preference; it is passed to
     * TemperatureView on each redraw.
     */
    private boolean showZoomedTempView = false;
    /**
     * When true the zoomed switch is made visible; otherwise its visibility is left as inflated.
     */
    private boolean enableZoomedViewToggle = false;
    /**
     * One-shot flag set by every switch change and by signal state 2; the next redraw that has
     * assets clears it and passes false as the update flag to TemperatureView, as it does for a
     * replaced asset set.
     */
    private boolean bUpdateDataFormatChange = false;
    private Switch compactTemperatureViewSwitch;
    private Switch zoomedTemperatureViewSwitch;

    private TextView tempMonitorLabelSmartphone = null;

    private LinearLayout mContentWrapper;
    private Switch bleSearchActiveSwitch;
    /**
     * Last search state handled by toggleBleSearch; it keeps DEV_SEARCH_START and DEV_SEARCH_STOP
     * from being sent twice in a row and is handed to TemperatureView and TempLogFragment.
     */
    private boolean isBleSearchActive = false;
    /**
     * Last device-manager data from DevMgrDataEvent, used to refresh the BLE error banner.
     */
    private DevMgrData mDevMgrData = null;
    /**
     * When true, taps on a single sensor's range are ignored in the TemperatureView callbacks, and
     * ranges are set through the alarm group dialog.
     */
    private boolean alarmGroupsEnabled = false;
    private View ble_error_wrapper;
    private TextView ble_error_msg;

    /**
     * Banner for BLE live temperatures and the text view for BLE problems; both may be absent from
     * the layout, so each use checks both for null first.
     */
    LinearLayout ble_live_temps_active;
    TextView ble_live_temps_problems;

    /**
     * Lets the host receive the tapped asset on non-tablet layouts, where this fragment opens no
     * details dialog itself.
     */
    public interface OnDetailsClickedListener {
        void onDetailsClicked(TemperatureAsset asset);
    }

    public void setDetailsListener(OnDetailsClickedListener listener) {
        mDetailsListener = listener;
    }

    /**
     * Builds a fragment for a trailer; the vehicle argument is stored as null.
     */
    public static TemperaturesFragment newInstance(Trailer trailer, int numberOfCombinedVehicles) {
        return newInstance(trailer, (Vehicle)null);
    }

    /**
     * Builds a fragment for a vehicle; the trailer argument is stored as null.
     */
    public static TemperaturesFragment newInstance(Vehicle vehicle, int numberOfCombinedVehicles) {
        return newInstance((Trailer)null, vehicle);
    }

    /**
     * Stores both objects as serializable arguments under the keys "vehicle" and "trailer"; the
     * public factories always pass one of them as null.
     */
    private static TemperaturesFragment newInstance(Trailer trailer, Vehicle vehicle) {
        TemperaturesFragment fragment = new TemperaturesFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("vehicle", vehicle);
        arguments.putSerializable("trailer", trailer);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Asks for temperatures at once with an empty reply callback, so the display is driven by
     * TemperaturesEvent; then restarts the BLE search that onStop stopped if the switch is still
     * checked.
     */
    @Override
    public void onStart() {
        super.onStart();
        RequestData request = new RequestData(RequestData.Type.TEMPERATURES, "0");
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(request), message -> {}, 30000L);
        // When onCreateView has already started the search through the switch listener,
        // isBleSearchActive is true and toggleBleSearch sends nothing more here.
        if(bleSearchActiveSwitch != null && bleSearchActiveSwitch.isChecked())
            toggleBleSearch(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the device list once while the search is on; the DevMgrDataEvent handler then
        // keeps scheduling further device requests.
        if(isBleSearchActive) {
            RequestData request = new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString());
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(request), message -> {}, 30000L);
        }
    }

    @Override
    public void onStop() {
        // Drops handler work queued with the TEMPERATURES type as token, so no scheduled
        // temperature request fires while stopped; the next onStart sends a fresh one.
        if(getView() != null && getView().getHandler() != null)
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.TEMPERATURES);

        // This sends DEV_SEARCH_STOP only if a search was running. onStart starts it again while
        // the switch is still on.
        toggleBleSearch(false);

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_temperatures, container, false);

        // A null label, as in layouts without this view, skips the styling below.
        try { tempMonitorLabelSmartphone = view.findViewById(R.id.temp_monitor_page_label); }catch(Exception e){ e.printStackTrace(); }
        // Set label
        if(tempMonitorLabelSmartphone != null)
        {
            SpannableString spanString = new SpannableString("TempMonitor");
            ForegroundColorSpan firstPartColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_highlight_vehicle_data));
            ForegroundColorSpan secondPartColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_vehicle_data));
            // Characters 0 to 4 ("Temp") take the highlight color and the rest ("Monitor") the
            // normal data color.
            spanString.setSpan(firstPartColorSpan, 0, 4, 0);
            spanString.setSpan(secondPartColorSpan, 4, spanString.length(), 0);
            tempMonitorLabelSmartphone.setText(spanString);
        }


        mContentWrapper = view.findViewById(R.id.content_wrapper);
        mProgressView = view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        compactTemperatureViewSwitch = view.findViewById(R.id.compact_view);
        zoomedTemperatureViewSwitch = view.findViewById(R.id.zoomed_view);
        bleSearchActiveSwitch = view.findViewById(R.id.ble_search_active);
        ble_error_wrapper = view.findViewById(R.id.ble_error_wrapper);
        ble_error_msg = view.findViewById(R.id.ble_error_msg);
        mTemperatureView = view.findViewById(R.id.temperature_assets);
        mTemperaturesGenErrorWrapper = view.findViewById(R.id.temperatures_general_error_wrapper);
        mTemperaturesGenErrorView = view.findViewById(R.id.temperatures_general_error);

        // The driver configuration supplies the defaults used when a preference key has never been
        // written.
        ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
        // Process shared preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showCompactTempView = sharedPrefs.getBoolean("compactTemperatures", configHelper.showCompactTemperatureViewByDefault());
        showZoomedTempView = sharedPrefs.getBoolean("zoomedTemperatures", configHelper.showZoomedTemperatureViewByDefault());
        alarmGroupsEnabled = sharedPrefs.getBoolean("alarmGroups", configHelper.isAlarmGroupsEnabled());
        enableZoomedViewToggle = sharedPrefs.getBoolean("zoomedViewToggle", configHelper.enableZoomedViewToggle());
        if(enableZoomedViewToggle)
            zoomedTemperatureViewSwitch.setVisibility(View.VISIBLE);

        // These checked states are restored before the listeners are attached further down, so
        // restoring them sends no request and writes no preference.
        if(showCompactTempView)
            compactTemperatureViewSwitch.setChecked(true);

        if(showZoomedTempView)
            zoomedTemperatureViewSwitch.setChecked(true);
        // Live data info
        ble_live_temps_active = view.findViewById(R.id.ble_live_temps_active);
        ble_live_temps_problems = view.findViewById(R.id.ble_live_temps_problems);
        // Becomes true only when both live-temps views exist and the config enables them; it then
        // forces the BLE switch on and locks it below.
        boolean isBleLiveTemps = false;
        if(ble_live_temps_active != null && ble_live_temps_problems != null) {
            if (configHelper.isBleLiveTempsEnabled()) {
                ble_live_temps_active.setVisibility(View.VISIBLE);
                isBleLiveTemps = true;
            } else {
                ble_live_temps_active.setVisibility(View.GONE);
                ble_live_temps_problems.setVisibility(View.GONE);
            }
        }
        // Process ble switch
        if(bleSearchActiveSwitch != null)
        {
            // The switch shows only when the config enables the BLE data connection.
            bleSearchActiveSwitch.setVisibility(configHelper.isBleDataConnectionEnabled() ? View.VISIBLE : View.GONE);
            // Attached before the restore below, so setChecked(true) there already runs this
            // listener during onCreateView: it saves the preference, starts the search and
            // requests temperatures.
            bleSearchActiveSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                SharedPreferences.Editor prefs = sharedPrefs.edit();
                prefs.putBoolean("TempMonitorBleSearch", isChecked);
                prefs.commit();
                toggleBleSearch(isChecked);
                // The temperatures request after a toggle makes the next redraw pass the new
                // isBleSearchActive value to TemperatureView.
                RequestData request = new RequestData(RequestData.Type.TEMPERATURES, "0");
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(request), message -> {}, 30000L);
                bUpdateDataFormatChange = true;
            });
            if(configHelper.isBleDataConnectionEnabled())
            {
                // The switch turns on when the user left it on or live temps are enabled; with
                // live temps it is also disabled, so the search cannot be switched off from here.
                if (sharedPrefs.getBoolean("TempMonitorBleSearch", false) || isBleLiveTemps ) {
                    bleSearchActiveSwitch.setChecked(true);
                    if(isBleLiveTemps) bleSearchActiveSwitch.setEnabled(false);
                }
            }
        }

        // Each view switch stores its state, asks for fresh temperatures and sets the one-shot
        // flag so the next redraw passes false as the update flag with the new layout settings.
        compactTemperatureViewSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            showCompactTempView = isChecked;
            SharedPreferences.Editor prefs = sharedPrefs.edit();
            prefs.putBoolean("compactTemperatures", showCompactTempView);
            prefs.commit();
            RequestData request = new RequestData(RequestData.Type.TEMPERATURES, "0");
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(request), message -> {}, 30000L);
            bUpdateDataFormatChange = true;
        });

        if(zoomedTemperatureViewSwitch != null)
        {
            zoomedTemperatureViewSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                showZoomedTempView = isChecked;
                SharedPreferences.Editor prefs = sharedPrefs.edit();
                prefs.putBoolean("zoomedTemperatures", showZoomedTempView);
                prefs.commit();
                RequestData request = new RequestData(RequestData.Type.TEMPERATURES, "0");
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(request), message -> {}, 30000L);
                bUpdateDataFormatChange = true;
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Draws the initial state without data: with mTemperatures still null, only the progress
        // spinner shows.
        updateUI(null);
    }

    /**
     * Merges incoming data, then sets the visibility of spinner, content, error and BLE-problem
     * views and, when assets exist, passes the data to TemperatureView. Passing null redraws the
     * current data, which the expand handlers rely on after flipping an asset's flag. Returns at
     * once when the fragment has no context.
     */
    private void updateUI(Temperatures tempData) {
        Context ctx = getContext();
        if(ctx == null)
            return;

        // On tablets the action bar title is set to the page name on every call.
        boolean isTablet = ctx.getResources().getBoolean(R.bool.is_tablet);
        if(isTablet) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            ActionBar appBar = appCompatActivity.getSupportActionBar();
            if (appBar != null)
                appBar.setTitle("TempMonitor");
        }

        // bUpdated tells TemperatureView whether the existing asset set was updated in place
        // (true) or replaced (false); a first batch or a batch with a changed asset set replaces
        // mTemperatures.
        boolean bUpdated = false;
        if(mTemperatures != null && tempData != null && !mTemperatures.changeInAssetsDetected(tempData)) {
            mTemperatures.updateData(tempData);
            bUpdated = true;
        }
        if(!bUpdated && tempData != null)
            mTemperatures = tempData;

        // Top padding is reset to the normal spacer on each call; compact mode narrows it further
        // down.
        if(mContentWrapper != null)
            mContentWrapper.setPadding(0, (int) getResources().getDimension(R.dimen.fragment_top_spacer), 0, 0);

        // Hide all but the progress spinner if there's no data yet
        boolean dataOk = false;
        // Visibility order: no data or a data failure shows only the spinner; signal state 1 or 2
        // shows the content with a message and lists assets only if there are any; otherwise null
        // assets keep the spinner and a non-empty asset array shows the content. An empty,
        // non-null asset array with any other signal state matches no branch and leaves every view
        // as it was.
        if(mTemperatures == null)
        {
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
        else if(!mTemperatures.getDataFailure())
        {
            if(mTemperatures.getSignalState() == 1) {
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorWrapper.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorView.setText(ctx.getString(com.solmetor.lib_string_res.R.string.temperatures_state_nodata));
                if(mTemperatures.getAssets() != null && mTemperatures.getAssets().length > 0) {
                    dataOk = true;
                    mTemperatureView.setVisibility(View.VISIBLE);
                }
                else
                    mTemperatureView.setVisibility(View.GONE);
            }
            else if(mTemperatures.getSignalState() == 2) {
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorWrapper.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorView.setText(ctx.getString(com.solmetor.lib_string_res.R.string.lastest_data_format_error));
                // A data format error also makes the next TemperatureView call pass false as the
                // update flag.
                bUpdateDataFormatChange = true;
                if(mTemperatures.getAssets() != null && mTemperatures.getAssets().length > 0) {
                    dataOk = true;
                    mTemperatureView.setVisibility(View.VISIBLE);
                }
                else
                    mTemperatureView.setVisibility(View.GONE);
            }
            else if(mTemperatures.getAssets() == null)
            {
                mProgressView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
            }
            else if(mTemperatures.getAssets() != null && mTemperatures.getAssets().length > 0)
            {
                dataOk = true;
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorWrapper.setVisibility(View.GONE);
            }
        }
        else
        {
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }

        if(ble_live_temps_active != null && ble_live_temps_problems != null)
        {
            // The config is read again on each redraw, so the live-temps banner follows the
            // driver's current settings.
            if (new ConfigHelper(Application.getInstance().getDriver()).isBleLiveTempsEnabled()) {
                ble_live_temps_active.setVisibility(View.VISIBLE);

                BleSystemState bleSystemState = mTemperatures != null ? mTemperatures.getBleSystemState() : null;
                String bleProbMsg = null;
                int bleScanError = 0;
                // A disabled adapter gives the enable-Bluetooth text, and scan error 2 on API 31
                // or later appends the missing-permission text on a new line, so with both the
                // problem text has two lines.
                if(bleSystemState != null)
                {
                    if(!bleSystemState.isAdapterEnabled())
                        bleProbMsg = "" + ctx.getString(com.solmetor.lib_string_res.R.string.devconn_plsenablebt);

                    // A null scan error counts as 0, so no permission text is added.
                    bleScanError = bleSystemState.getBleScanError() != null ? bleSystemState.getBleScanError() : 0;
                    // Scan error 2 on Android 12+ is reported as missing permission
                    if (bleScanError == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        bleProbMsg = (bleProbMsg != null ? bleProbMsg + "\n" : "") + ctx.getString(com.solmetor.lib_string_res.R.string.devconn_missingperm);
                }
                if(bleProbMsg != null) {
                    ble_live_temps_problems.setText(bleProbMsg);
                    ble_live_temps_problems.setVisibility(View.VISIBLE);
                    // Only the permission case is tappable; otherwise any listener left by an
                    // earlier redraw is removed.
                    if(bleScanError == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ble_live_temps_problems.setOnClickListener(v -> BleViewHelper.requestPermissionsAfterInfoPopoup_A12BleScanError(getActivity()));
                    else
                        ble_live_temps_problems.setOnClickListener(null);
                }
                else
                    ble_live_temps_problems.setVisibility(View.GONE);
            }
            else {
                ble_live_temps_active.setVisibility(View.GONE);
                ble_live_temps_problems.setVisibility(View.GONE);
            }
        }

        if(dataOk)
        {
            // Without temperature values the compact layout is not used; the field itself is
            // cleared, so later redraws also pass false until the compact switch sets it again.
            if(!mTemperatures.getTemperatureDataAvailable())
                showCompactTempView = false;

            // Consumes the one-shot flag: after a switch change or a format error this call passes
            // false as the update flag even when the data was merged in place.
            if(bUpdateDataFormatChange) {
                bUpdateDataFormatChange = false;
                bUpdated = false;
            }
            if(showCompactTempView && mContentWrapper != null)
                mContentWrapper.setPadding(0, (int) getResources().getDimension(R.dimen.space_2), 0, 0);

            // The listener routes each tap back to this fragment's handlers by asset index into
            // mTemperatures; range taps are dropped when alarm groups are enabled.
            mTemperatureView.setTemperatures(mTemperatures, bUpdated, false, false, showCompactTempView, showZoomedTempView, isBleSearchActive, new TemperatureView.OnAssetClickedListener() {
                public void onExpandClicked(int assetIdx) {
                    onClickExpandIcon(assetIdx);
                }
                @Override
                public void onExpandCoolUnitDataClicked(int assetIdx) {
                    onClickExpandIconCoolUnitData(assetIdx);
                }
                public void onDetailClicked(int assetIdx) {
                    onClickDetailIcon(assetIdx);
                }
                public void onErrorsClicked(int assetIdx) {
                    onClickErrorsIcon(assetIdx);
                }
                public void onTempRangeClicked(int assetIdx, int sensorIdx) {
                    if(!alarmGroupsEnabled) /* Range source determines clickable or not */
                        onClickTempRange(assetIdx, sensorIdx);
                }
                public void onTempRangeFavsClicked(int assetIdx) {
                    onClickTempRangeFavs(assetIdx);
                }
                public void onDeactivateAllTempRangesClicked(int assetIdx) { onClickDeactivateTempRanges(assetIdx); }
                public void onTempLogClicked(int assetIdx) { onClickTempLog(assetIdx); }
                public void onAlarmGroupsClicked(int assetIdx) { onClickAlarmGroups(assetIdx); }
            });
            // In zoomed mode the same data, flags and handlers are passed to the view a second
            // time.
            if(showZoomedTempView)
                mTemperatureView.setTemperatures(mTemperatures, bUpdated, false, false, showCompactTempView, showZoomedTempView, isBleSearchActive, new TemperatureView.OnAssetClickedListener() {
                    public void onExpandClicked(int assetIdx) {
                        onClickExpandIcon(assetIdx);
                    }
                    @Override
                    public void onExpandCoolUnitDataClicked(int assetIdx) {
                        onClickExpandIconCoolUnitData(assetIdx);
                    }
                    public void onDetailClicked(int assetIdx) {
                        onClickDetailIcon(assetIdx);
                    }
                    public void onErrorsClicked(int assetIdx) {
                        onClickErrorsIcon(assetIdx);
                    }
                    public void onTempRangeClicked(int assetIdx, int sensorIdx) {
                        if(!alarmGroupsEnabled) /* Range source determines clickable or not */
                            onClickTempRange(assetIdx, sensorIdx);
                    }
                    public void onTempRangeFavsClicked(int assetIdx) {
                        onClickTempRangeFavs(assetIdx);
                    }
                    public void onDeactivateAllTempRangesClicked(int assetIdx) { onClickDeactivateTempRanges(assetIdx); }
                    public void onTempLogClicked(int assetIdx) { onClickTempLog(assetIdx); }
                    public void onAlarmGroupsClicked(int assetIdx) { onClickAlarmGroups(assetIdx); }
                });
        }
    }

    /**
     * Flips the asset's expanded flag and redraws with null so the current data is drawn again; an
     * index without an asset only redraws.
     */
    public void onClickExpandIcon(int assetIdx) {
        TemperatureAsset asset;

        if(mTemperatures != null && (asset = mTemperatures.getAsset(assetIdx)) != null)
            asset.setUiIsExpanded(!asset.getUiIsExpanded());

        updateUI(null);
    }

    /**
     * Works like onClickExpandIcon, for the flag of the cool-unit data section.
     */
    public void onClickExpandIconCoolUnitData(int assetIdx) {
        TemperatureAsset asset;

        if(mTemperatures != null && (asset = mTemperatures.getAsset(assetIdx)) != null)
            asset.setCoolUnitDataUiIsExpanded(!asset.getCoolUnitDataUiIsExpanded());

        updateUI(null);
    }

    /**
     * Builds one row of the error-code dialog. The lowercase code's prefix picks an icon family
     * and how many characters to strip before the number shown, type (the localized alarm, warning
     * or info label) picks the icon variant, and the code picks the text resources
     * temperatures_alarm_<code> and temperatures_alarm_info_<code>. Returns null when any argument
     * is null.
     */
    private View buildErrorMsgView(ViewGroup parent, String type, int statusColor, String info) {
        if(parent == null || type == null || info == null) return null;

        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_details_errormsg, parent, false);
        ImageView typeIcon = v.findViewById(R.id.type_icon);
        // Starts from the default alarm icon; API levels up to 23 load it through
        // VectorDrawableCompat, later ones through the theme-aware getDrawable.
        Drawable icon = Build.VERSION.SDK_INT > 23 ? getContext().getResources().getDrawable(R.drawable.icn_status_reefer_mitsubishi_alarm, getContext().getTheme()) :
                VectorDrawableCompat.create(getContext().getResources(), R.drawable.icn_status_reefer_mitsubishi_alarm, getContext().getTheme());
        typeIcon.setImageDrawable(icon);

        String iconBaseName = null;
        int subStrStartIdx = 1;
        // The three-letter prefix is tested before the single "t", so "trs12" strips three
        // characters and shows "12"; with no known prefix the base name stays null and one
        // character is stripped.
        if(info.startsWith("c")) {iconBaseName = "icn_status_carrier"; subStrStartIdx = 1; }
        else if(info.startsWith("trs")) {iconBaseName = "icn_status_trs"; subStrStartIdx = 3; }
        else if(info.startsWith("t")) {iconBaseName = "icn_status_thermoking"; subStrStartIdx = 1; }
        else if(info.startsWith("m")) {iconBaseName = "icn_status_reefer_mitsubishi"; subStrStartIdx = 1; }
        else if(info.startsWith("fb")) {iconBaseName = "icn_status_frioblock"; subStrStartIdx = 2; }

        String resName = null;
        if(type.equals(getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_details_label_alarm))) {
            resName = iconBaseName + "_alarm";
        }
        else if(type.equals(getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_details_label_warning))) {
            resName = iconBaseName + "_warning";
        }
        else if(type.equals(getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_details_label_info))) {
            resName = iconBaseName + "_info";
        }

        // getIdentifier returns 0 when no drawable has that name, and a null resName also gives 0;
        // then the generic info icon is tinted with the status color. A code with no known prefix
        // builds a name starting with "null".
        int iconResId = resName != null ? getResources().getIdentifier(resName, "drawable", getContext().getPackageName()) : 0;
        if(iconResId != 0) {
            icon = Build.VERSION.SDK_INT > 23 ? getContext().getResources().getDrawable(iconResId, getContext().getTheme()) :
                    VectorDrawableCompat.create(getContext().getResources(), iconResId, getContext().getTheme());
            typeIcon.setImageDrawable(icon);
        }
        else {
            typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_info_white));
            typeIcon.setColorFilter(getResources().getColor(statusColor));
        }

        TextView label = v.findViewById(R.id.type_label);
        label.setText(type);
        label.setTextColor(getResources().getColor(statusColor));

        // Process info
        String alarmCodeStr1 = null, alarmCodeStr2 = null;
        // Codes with the "c" prefix in 141 to 222 and in 232 to 249 share one text per range:
        // "c150" becomes "c141", so its texts are looked up as temperatures_alarm_c141 and the row
        // shows "141". A non-numeric tail throws NumberFormatException, which onClickErrorsIcon
        // catches and logs.
        if(info.startsWith("c")) {
            int carrierNumber = Integer.valueOf(info.substring(1)); // Extract numeral component

            if(carrierNumber >= 141  && carrierNumber <= 222) info = "c141";
            else if(carrierNumber >= 232  && carrierNumber <= 249) info = "c232";
        }
        alarmCodeStr1 = "temperatures_alarm_" + info;
        alarmCodeStr2 = "temperatures_alarm_info_" + info;

        TextView errorMsg = v.findViewById(R.id.errormsg);
        // A missing main text falls back to the unknown-alarm string; the number shown is the code
        // without its prefix, so "m7" shows "7 - " followed by the text.
        int resId = getResources().getIdentifier(alarmCodeStr1, "string", getContext().getPackageName());
        if(resId != 0)
            errorMsg.setText(info.substring(subStrStartIdx) + " - " + getContext().getString(resId));
        else
            errorMsg.setText(info.substring(subStrStartIdx) + " - " + getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_alarm_unkown));

        TextView errorMsgDetail = v.findViewById(R.id.errormsg_detail);
        resId = getResources().getIdentifier(alarmCodeStr2, "string", getContext().getPackageName());
        // A missing detail text shows "-".
        if(resId != 0)
            errorMsgDetail.setText(getContext().getString(resId));
        else
            errorMsgDetail.setText("-");


        return v;
    }

    /**
     * On tablets shows a details dialog built from the asset's optional values, each null shown as
     * "-"; on other layouts hands the asset, possibly null, to mDetailsListener.
     */
    public void onClickDetailIcon(int assetIdx) {
        TemperatureAsset asset = mTemperatures.getAsset(assetIdx);
        boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet);
        if(isTablet)
        {
            if(asset != null) {
                try {
                    View v = View.inflate(getContext(), R.layout.dialog_temperature_details, null);
                    // Signed one-decimal Celsius with half-up rounding: 3.25 becomes "+3.3 °C" and
                    // -18.0 becomes "-18.0 °C".
                    final DecimalFormat df = new DecimalFormat("+0.0 °C;-0.0 °C"); df.setRoundingMode(RoundingMode.HALF_UP);
                    TextView tv;
                    if((tv = v.findViewById(R.id.title)) != null) tv.setText(getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_details_title) + " " + asset.getDisplayName());
                    if((tv = v.findViewById(R.id.ambient_temperature)) != null) {
                        Double ambTmp = asset.getAmbientTemperature();
                        tv.setText(ambTmp != null ? df.format(ambTmp) : "-");
                    }
                    if((tv = v.findViewById(R.id.pwrmode)) != null){
                        Boolean pwrElec = asset.getPowerElectric();
                        tv.setText(pwrElec != null ? (pwrElec ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_powermode_electric) : getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_powermode_diesel)) : "-");
                    }
                    if((tv = v.findViewById(R.id.runmode)) != null){
                        Boolean rmCont = asset.getRunContinuous();
                        tv.setText(rmCont != null ? (rmCont ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_runmode_cont) : getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_runmode_startstop)) : "-");
                    }
                    if((tv = v.findViewById(R.id.hours_diesel)) != null){
                        Integer hrsDies = asset.getDurationDiesel();
                        tv.setText(hrsDies != null ? hrsDies.toString() : "-");
                    }
                    if((tv = v.findViewById(R.id.hours_total)) != null){
                        Integer hrsTotal = asset.getDurationTotal();
                        tv.setText(hrsTotal != null ? hrsTotal.toString() : "-");
                    }
                    if((tv = v.findViewById(R.id.hours_standby)) != null){
                        Integer hrsStandby = asset.getDurationStandby();
                        tv.setText(hrsStandby != null ? hrsStandby.toString() : "-");
                    }
                    // Chamber temp and mode details
                    ViewGroup chambersWrapper = v.findViewById(R.id.chambers_list);
                    Double[] supplyAirTemps = asset.getSupplyAirTemperatures();
                    Double[] returnAirTemps = asset.getReturnAirTemperatures();
                    Double[] evaporatorTemps = asset.getEvaporatorTemperatures();
                    Integer[] operatingModes = asset.getOperatingModes();
                    // Always lists three chambers, labelled "01" to "03". Chamber i reads index
                    // i-1 of each array and shows values when any of the four arrays has a
                    // non-null entry there; otherwise only its label shows in the not-available
                    // wrapper, as for chamber 3 when every array has at most two entries.
                    for(int i = 1; i <= 3; i++) {
                        View chamberView = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_details_chamber, chambersWrapper, false);

                        if((supplyAirTemps != null && supplyAirTemps.length >= i && supplyAirTemps[i-1] != null) ||
                           (returnAirTemps != null && returnAirTemps.length >= i && returnAirTemps[i-1] != null) ||
                           (evaporatorTemps != null && evaporatorTemps.length >= i && evaporatorTemps[i-1] != null) ||
                           (operatingModes != null && operatingModes.length >= i && operatingModes[i-1] != null)) {
                            if ((tv = chamberView.findViewById(R.id.chamber_label)) != null)
                                tv.setText(String.format("%02d", i));
                            if ((tv = chamberView.findViewById(R.id.chamber_return_air)) != null)
                                tv.setText(returnAirTemps != null && returnAirTemps.length >= i && returnAirTemps[i - 1] != null ? df.format(returnAirTemps[i - 1]) : "-");
                            if ((tv = chamberView.findViewById(R.id.chamber_supply_air)) != null)
                                tv.setText(supplyAirTemps != null && supplyAirTemps.length >= i && supplyAirTemps[i - 1] != null ? df.format(supplyAirTemps[i - 1]) : "-");
                            if ((tv = chamberView.findViewById(R.id.chamber_evaporator_coil)) != null)
                                tv.setText(evaporatorTemps != null && evaporatorTemps.length >= i && evaporatorTemps[i - 1] != null ? df.format(evaporatorTemps[i - 1]) : "-");
                            if ((tv = chamberView.findViewById(R.id.chamber_mode)) != null) {
                                if (operatingModes != null && operatingModes.length >= i && operatingModes[i - 1] != null) {
                                    // Modes 0 to 5 map to the named string resources; any other
                                    // value is shown as its number.
                                    int mode = operatingModes[i - 1].intValue();
                                    tv.setText(mode == 0 ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_opmode_power_off) :
                                            mode == 1 ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_opmode_cooling) :
                                                    mode == 2 ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_opmode_heating) :
                                                            mode == 3 ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_opmode_defrost) :
                                                                    mode == 4 ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_opmode_standby) :
                                                                            mode == 5 ? getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_value_opmode_pretrip) :
                                                                                    operatingModes[i - 1].toString());
                                } else
                                    tv.setText("-");
                            }
                        }
                        else {
                            if ((tv = chamberView.findViewById(R.id.chamber_label_na)) != null)
                                tv.setText(String.format("%02d", i));

                            chamberView.findViewById(R.id.chamber_na_wrapper).setVisibility(View.VISIBLE);
                            chamberView.findViewById(R.id.chamber_temps_wrapper).setVisibility(View.GONE);
                            chamberView.findViewById(R.id.chamber_mode_wrapper).setVisibility(View.GONE);
                        }

                        chambersWrapper.addView(chamberView);
                    }

                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setView(v)
                            .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                            .create();
                    dialog.show();

                    // Sets the width after show(), converting 800 dip to pixels for this activity;
                    // copying the current attributes first keeps the rest of the window settings.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = ResourceUtils.convertDIPToPixels(getActivity(), 800);
                    dialog.getWindow().setAttributes(layoutParams);
                } catch (Exception e){
                    // Any failure while building the dialog is logged and no dialog shows.
                    Trace.e(TAG, "exception trying to display temperature asset details", e);
                }
            }
        }
        else // Smartphone
        {
            if (mDetailsListener != null)
                mDetailsListener.onDetailsClicked(asset);
        }
    }

    /**
     * Lists the asset's alarm, then warning, then info messages in one dialog, or the no-data view
     * when all three lists are empty or null. Codes are lowercased here so buildErrorMsgView's
     * prefix tests and resource names see lowercase text. Any exception, a bad code number
     * included, is logged and no dialog is shown.
     */
    public void onClickErrorsIcon(int assetIdx)
    {
        try {
            TemperatureAsset asset = mTemperatures.getAsset(assetIdx);
            if(asset != null) {
                ArrayList<String> alarmMsgs = asset.getAlarmMsgs();
                ArrayList<String> warningMsgs = asset.getWarningMsgs();
                ArrayList<String> infoMsgs = asset.getInfoMsgs();
                // Null lists count as 0: two alarms, no warnings list and one info give 3.
                Integer cntMsgs = (alarmMsgs != null ? alarmMsgs.size() : 0) + (warningMsgs != null ? warningMsgs.size() : 0) + (infoMsgs != null ? infoMsgs.size() : 0);

                View dialogView = View.inflate(getContext(), R.layout.dialog_temperature_errorcodes, null);
                View content = dialogView.findViewById(R.id.content);
                View noData = dialogView.findViewById(R.id.noData);

                TextView titleView = dialogView.findViewById(R.id.title);
                if (titleView != null) {
                    // The title reads as asset type, a colon and the display name.
                    titleView.setText(asset.getAssetType() + ": " + asset.getDisplayName());
                }

                if (cntMsgs != null && cntMsgs > 0) {
                    content.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.GONE);

                    ViewGroup msgsWrapper = dialogView.findViewById(R.id.errormsgs_list);

                    if (alarmMsgs != null)
                        for (int i = 0; i < alarmMsgs.size(); i++)
                            msgsWrapper.addView(buildErrorMsgView(msgsWrapper, getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_details_label_alarm), R.color.coolunit_alarm, alarmMsgs.get(i).toLowerCase()));

                    if (warningMsgs != null)
                        for (int i = 0; i < warningMsgs.size(); i++)
                            msgsWrapper.addView(buildErrorMsgView(msgsWrapper, getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_details_label_warning), R.color.coolunit_warning, warningMsgs.get(i).toLowerCase()));

                    if (infoMsgs != null)
                        for (int i = 0; i < infoMsgs.size(); i++)
                            msgsWrapper.addView(buildErrorMsgView(msgsWrapper, getContext().getString(com.solmetor.lib_string_res.R.string.temperatures_details_label_info), R.color.coolunit_info, infoMsgs.get(i).toLowerCase()));
                } else {
                    content.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);
                }

                new AlertDialog.Builder(getContext())
                        .setView(dialogView)
                        .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                        .show();
            }
        } catch (Exception e){
            Trace.e(TAG, "exception trying to display temperature asset error codes", e);
        }
    }

    /**
     * Entry of the range dialog; toString feeds the adapter's default text1, and selectedRangeId,
     * the same for all entries, lets getView mark the current range.
     */
    public static class TempRangeListItem {
        public final TemperatureRange tempRange;
        public final String selectedRangeId;

        public TempRangeListItem(TemperatureRange tr, String selectedRangeId) {
            this.tempRange = tr;
            this.selectedRangeId = selectedRangeId;
        }

        @Override public String toString() {
            return tempRange.getName4List();
        }
    }

    /**
     * Shows the ranges one sensor can take and sends the chosen one as SET_TEMPERATURE_RANGE.
     * Entries come from the sensor's list of possible TCC alarm ranges when that list exists,
     * otherwise from the global range array in mTemperatures.
     */
    public void onClickTempRange(int idxAsset, int idxSensor) {
        TemperatureAsset asset = mTemperatures.getAsset(idxAsset);
        // Here we have to handle 2 different types of temp ranges because
        // there are 2 different sets of tempranges in the protocol
        // Values are either the legacy "all temp ranges" or "possible alarms in GUI".
        ArrayList<TemperatureRange> tccAlarmRanges = asset.getPossibleTccAlarmRanges(idxSensor);
        TemperatureRange[] tempRanges = mTemperatures.getTemperatureRanges();
        // Skip steps depending on config and available ranges
        if((mTemperatures.useTccAlarmRanges() && tccAlarmRanges == null) || (!mTemperatures.useTccAlarmRanges() && tempRanges == null)) {
            Trace.e(TAG, "onClickTempRange: tempRanges == null");
            return;
        }

        final DecimalFormat df = new DecimalFormat("+0.0 °C;-0.0 °C"); df.setRoundingMode(RoundingMode.HALF_UP);

        String idCurrentSelectedRange = null;
        // The sensor's current range id marks the selected entry; a bad sensor index or a sensor
        // without a range ends here with a log entry and no dialog.
        try {
            idCurrentSelectedRange = asset.getTemperatureSensors()[idxSensor].getTemperatureRange().getId();
        } catch (Exception ex) {
            Trace.e(TAG, "onClickTempRange: exception getting sensor specific range" + ex);
            return;
        }

        TempRangeListItem[] items = null;
        int i = 0;
        // A TCC list gets one trailing NONE entry with no id and no limits, so three possible
        // ranges give four rows; the global array is listed as it is.
        if(tccAlarmRanges != null)
        {
            items = new TempRangeListItem[tccAlarmRanges.size()+1];
            for(TemperatureRange tr : tccAlarmRanges) {
                items[i] = new TempRangeListItem(tr, idCurrentSelectedRange);
                ++i;
            }
            TemperatureRange trNone = new TemperatureRange(null);
            trNone.setName(getActivity().getResources().getString(com.solmetor.lib_string_res.R.string.temprange_none_alttext));
            trNone.setTemperatures(null, null);
            trNone.setType(TemperatureRange.RangeType.NONE);
            items[i] = new TempRangeListItem(trNone, idCurrentSelectedRange);
        }
        else {
            items = new TempRangeListItem[tempRanges.length];
            for (TemperatureRange tr : tempRanges) {
                items[i] = new TempRangeListItem(tr, idCurrentSelectedRange);
                ++i;
            }
        }

        final TempRangeListItem[] tempRangeListItems = items;
        ArrayAdapter<TempRangeListItem> adapter = new ArrayAdapter<TempRangeListItem>(getContext(), R.layout.item_temperature_range, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Let default implementation return the view with one text widget filled in.
                // Then we modify it here to fill the right content in all supplied text widgets.
                // The id argument will be the id you supply at super's constructor.
                View v = super.getView(position, convertView, parent);
                // Reads from the items array by position, matching the adapter's own data. Both
                // limit wrappers hide when the range has neither limit, as for the NONE entry;
                // otherwise a single missing limit shows "-".
                TemperatureRange tr = tempRangeListItems[position].tempRange;
                View wrapper = v.findViewById(R.id.temprange_wrapper_min);
                if(tr.getMinTemperature() == null && tr.getMaxTemperature() == null) wrapper.setVisibility(View.GONE);
                else { wrapper.setVisibility(View.VISIBLE); ((TextView) v.findViewById(R.id.temprange_min)).setText(tr.getMinTemperature() != null ? df.format(tr.getMinTemperature()) : "-"); }

                if((wrapper = v.findViewById(R.id.temprange_wrapper_max)) != null) {
                    if(tr.getMinTemperature() == null && tr.getMaxTemperature() == null) wrapper.setVisibility(View.GONE);
                    else { wrapper.setVisibility(View.VISIBLE); ((TextView) v.findViewById(R.id.temprange_max)).setText(tr.getMaxTemperature() != null ? df.format(tr.getMaxTemperature()) : "-"); }
                }

                View selMarker = v.findViewById(R.id.selectedMarker);
                // The marker is colored only when a current id exists: blue for the matching
                // range, dark grey for the rest, so reused rows are recolored.
                if(selMarker != null && !StringUtils.isEmpty(tempRangeListItems[position].selectedRangeId))
                {
                    if(tempRangeListItems[position].selectedRangeId.equals(tr.getId()))
                        selMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_blue));
                    else
                        selMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_darkgrey));
                }
                return v;
            }
        };

        View dialogView = View.inflate(getContext(), R.layout.dialog_temperature_rangeselction, null);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                .create();

        ListView lv = dialogView.findViewById(android.R.id.list);
        // Bind to our new adapter.
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TempRangeListItem tmpRngItm = (TempRangeListItem) lv.getItemAtPosition(position);
                // Sensor numbers sent to the service are one-based across heads with six per
                // reader: reader 1, sensor 2 gives 1*6 + 2 + 1 = 9.
                int sensorIdx = mTemperatures.getAsset(idxAsset).getAssetReaderIdx() * 6 + idxSensor + 1;

                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.SET_TEMPERATURE_RANGE, tmpRngItm.tempRange.getId(),
                                mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetName(), Integer.toString(sensorIdx), null, mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetId())));

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Favorites dialog with only a back button: apply stored favorites, list the sensors that have
     * favorites, or save the current ranges as favorites. Each action button is enabled and tinted
     * from what the asset reports, and only enabled buttons get a click handler.
     */
    private void onClickTempRangeFavs(int idxAsset) {
        View dialogView = View.inflate(getContext(), R.layout.dialog_temperature_allranges, null);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setNegativeButton(com.solmetor.lib_string_res.R.string.back, null)
                .setPositiveButton(null, null)
                .create();

        // Set common favs
        View btnView = dialogView.findViewById(R.id.set_favs);
        ImageView imageView = dialogView.findViewById(R.id.set_favs_icon);
        if(btnView != null) {
            if(mTemperatures.getAsset(idxAsset).hasFavoriteAlarms()) {
                btnView.setEnabled(true);
                colorImage4State(imageView, R.drawable.ic_fav_star, R.color.favs_enabled);
                // Sends SET_FAVS for the asset's id and closes the dialog.
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.SET_TEMP_RANGE_FAVS, AssetTccAlarms.FavoriteCmds.SET_FAVS.toString(), mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetId(), null)));

                        dialog.dismiss();
                    }
                });
            }
            else {
                btnView.setEnabled(false);
                colorImage4State(imageView, R.drawable.ic_fav_star, R.color.favs_disabled);
            }
        }
        // Display common favs list if available
        LinearLayout favsWrapper = dialogView.findViewById(R.id.list_of_favs_wrapper);
        ListView favsListView = dialogView.findViewById(R.id.info_favs);
        if (favsListView != null) {
            TemperatureAsset asset = mTemperatures.getAsset(idxAsset);
            String favAlmListStr[] = asset.getFavAlarmsList();
            TemperatureSensor sensors[] = asset.getTemperatureSensors();
            // The list wrapper hides when the favorites array or the sensor array is missing.
            if(!(favAlmListStr != null && sensors != null))
                favsWrapper.setVisibility(View.GONE);
            else {
                favsWrapper.setVisibility(View.VISIBLE);
                ArrayList<String> sensorsWithFavsList = new ArrayList<String>();
                if(favAlmListStr != null && favAlmListStr.length > 0) {
                    // The favorites array spans both heads: for reader 1, entry i belongs to
                    // sensor i-6, so entry 8 belongs to sensor 2; for reader 0 entry i is sensor
                    // i. Entries without a matching non-null sensor are skipped.
                    int iMinIdx = asset.getAssetReaderIdx() == 1 ? 6 : 0;  // Second head uses the entries from index 6 on
                    for(int i = iMinIdx; i < favAlmListStr.length; ++i) {
                        int sensorIdx = asset.getAssetReaderIdx() == 1 ? i - 6 : i;
                        if (favAlmListStr[i] != null && sensors.length > sensorIdx && sensors[sensorIdx] != null)
                            sensorsWithFavsList.add(favAlmListStr[i]);
                    }
                }
                favsListView.setAdapter(new ArrayAdapter(getContext(), R.layout.item_listitem_temp_favs, sensorsWithFavsList));
            }
        }
        // Save current as fav
        btnView = dialogView.findViewById(R.id.save_cur);
        imageView = dialogView.findViewById(R.id.save_cur_icon);
        if(btnView != null) {
            // Saving is offered only when the asset has possible alarm ranges; the toast shows
            // before the SAVE_CUR action is sent.
            if(mTemperatures.getAsset(idxAsset).hasPossibleAlarms()) {
                btnView.setEnabled(true);
                colorImage4State(imageView, R.drawable.ic_save_favs, R.color.favs_enabled);
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Toast.makeText(getContext(), getResources().getString(com.solmetor.lib_string_res.R.string.msg_temp_favs_saved), Toast.LENGTH_LONG).show();
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.SET_TEMP_RANGE_FAVS, AssetTccAlarms.FavoriteCmds.SAVE_CUR.toString(), mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetId(), null)));

                        dialog.dismiss();
                    }
                });
            }
            else {
                btnView.setEnabled(false);
                colorImage4State(imageView, R.drawable.ic_save_favs, R.color.favs_disabled);
            }
        }

        dialog.show();
    }

    /**
     * Tints a drawable for an enabled or disabled look. mutate() gives this drawable its own
     * state, so the color filter does not reach other drawables loaded from the same resource. A
     * null image view, a missing drawable or color id 0 leaves the image unchanged.
     */
    private void colorImage4State(ImageView imageView, int resId, int colorId) {
        Drawable drawable = getResources().getDrawable(resId);
        if(imageView != null && drawable != null && colorId != 0) {
            drawable.mutate().setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Asks for confirmation before sending CLEAR_ALL for the asset; aborting sends nothing.
     */
    public void onClickDeactivateTempRanges(int idxAsset) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setTitle(getResources().getString(com.solmetor.lib_string_res.R.string.deactivate_temp_ranges))
                .setMessage(getResources().getString(com.solmetor.lib_string_res.R.string.dialog_please_confirm))
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), getResources().getString(com.solmetor.lib_string_res.R.string.temp_ranges_deactivated_toast_text), Toast.LENGTH_LONG).show();
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.SET_TEMP_RANGE_FAVS, AssetTccAlarms.FavoriteCmds.CLEAR_ALL.toString(), mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetId(), null)));
                    }
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.dialog_abort, null)
                .create()
                .show();
    }

    /**
     * Opens TempLogFragment for the tapped asset in place of the container content, on the back
     * stack under "tempLog". Connection types LATEST_DATA and BOTH set the single-head-with-OBU
     * flag passed along.
     */
    private void onClickTempLog(int assetIdx) {
        TemperatureAsset selectedAsset = mTemperatures.getAsset(assetIdx);
        if(selectedAsset != null)
        {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                boolean isSingleHeadTrailerWithObu = selectedAsset.getConnType() == TemperatureAsset.AssetConnectionType.LATEST_DATA || selectedAsset.getConnType() == TemperatureAsset.AssetConnectionType.BOTH;

                TemperatureAsset assets[] = mTemperatures.getAssets();
                String assetId = selectedAsset.getAssetId();
                int numberOfTrailerWithSameId = 0;

                // Count the numbers of trailers with the same ID to show a warning in the bluetooth selection dialog
                if(assetId != null)
                {
                    for(TemperatureAsset asset : assets)
                    {
                        numberOfTrailerWithSameId += assetId.equals(asset.getAssetId()) ? 1 : 0;
                    }
                }
                // The tapped asset counts itself: ids A, A, B with an A tapped give 2 and true; a
                // unique or null id gives false.
                boolean hasMultipleIdenticalTrailer = numberOfTrailerWithSameId > 1 ? true : false;

                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, TempLogFragment.newInstance(selectedAsset.getAssetType(), selectedAsset.getAssetName(), selectedAsset.getAssetId(), assetIdx, hasMultipleIdenticalTrailer, selectedAsset.getObuSerialNumber(), selectedAsset.getConnType(), selectedAsset.getBtAddress(), isSingleHeadTrailerWithObu, isBleSearchActive), "tempLog")
                        .addToBackStack("tempLog")
                        .commit();
            }
        }
    }

    /**
     * Lets the user pick one alarm group spanning both heads of an asset, then sends its
     * sensor-to-range mapping as SET_ALARM_GROUP_TEMPERATURES. Without context or data it returns
     * at once; when no groups result, the dialog is built but never shown.
     */
    private void onClickAlarmGroups(int idxAsset) {
        Context ctx = getContext();
        if(ctx == null || mTemperatures == null)
            return;

        View dialogView = View.inflate(ctx, R.layout.dialog_temperature_alarm_group_selection, null);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(dialogView)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                .create();
        // Here we have to combine the TCC alarm tempranges from two heads and merge/sort them into alarm groups

        TemperatureAsset headAsset = mTemperatures.getAsset(idxAsset);
        TemperatureAsset otherHeadAsset = null;
        // For reader 0 the first other asset with the same name becomes the second head. For
        // reader 1 the roles swap, so the first head is passed as the first argument to
        // sortAlarmGroups and getSelectedAlarmGroupName in both cases.
        if(mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetReaderIdx() == 0) {
            for(int i = 0; i < mTemperatures.getAssets().length; ++i) {
                if(i != idxAsset && mTemperatures.getAsset(i).getAssetName().equals(headAsset.getAssetName()))
                {
                    otherHeadAsset = mTemperatures.getAsset(i);
                    break;
                }
            }
        }
        else if(mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetReaderIdx() == 1) {
            // Selected asset is the second head: the matching asset becomes the first head
            for(int i = 0; i < mTemperatures.getAssets().length; ++i) {
                if(i != idxAsset && mTemperatures.getAsset(i).getAssetName().equals(headAsset.getAssetName()))
                {
                    TemperatureAsset firstHeadAsset = mTemperatures.getAsset(i);
                    otherHeadAsset = headAsset;
                    headAsset = firstHeadAsset;
                }
            }
        }
        // The second head's ranges are null when no partner asset was found.
        ArrayList<ArrayList<TemperatureRange>> sortedAlarmGroups = AlarmGroupHelper.sortAlarmGroups(headAsset.getPossibleTccAlarmRanges(),
                otherHeadAsset != null ? otherHeadAsset.getPossibleTccAlarmRanges() : null, ctx);

        final DecimalFormat df = new DecimalFormat("+0.0 °C;-0.0 °C"); df.setRoundingMode(RoundingMode.HALF_UP);
        AlarmGroupItem[] items = null;
        if(sortedAlarmGroups != null && sortedAlarmGroups.size() > 0) {
            items = new AlarmGroupItem[sortedAlarmGroups.size()];
            for (int i = 0; i < sortedAlarmGroups.size(); ++i) {
                ArrayList<TemperatureRange> alarmGroup = sortedAlarmGroups.get(i);
                // Each group takes its name from its first range's name and its id from that same
                // range.
                String alarmGroupName = AlarmGroupHelper.getGroupNameFromRangeName(alarmGroup.get(0).getName());
                items[i] = new AlarmGroupItem(alarmGroup, alarmGroupName, alarmGroup.get(0).getId());
            }
        }

        final AlarmGroupItem[] alarmGroupItems = items;
        if(alarmGroupItems != null)
        {
            // Looks for the group the sensors currently use; with none found, the none text is
            // used, so the marker comparison in getView has a non-null name.
            String alarmGroupName = getSelectedAlarmGroupName(alarmGroupItems, headAsset, otherHeadAsset);
            if(alarmGroupName == null)
                alarmGroupName = ctx.getString(com.solmetor.lib_string_res.R.string.temprange_none_alttext);
            final String selectedAlarmGroupName = alarmGroupName;

            ArrayAdapter<AlarmGroupItem> adapter = new ArrayAdapter<AlarmGroupItem>(ctx, R.layout.item_temperature_alarm_groups, android.R.id.text1, alarmGroupItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Let default implementation return the view with one text widget filled in.
                    // Then we modify it here to fill the right content in all supplied text widgets.
                    // The id argument will be the id you supply at super's constructor.
                    View v = super.getView(position, convertView, parent);
                    String alarmGroupName = alarmGroupItems[position].name;
                    ArrayList<TemperatureRange> tempRanges = alarmGroupItems[position].tempRanges;
                    // A group without ranges keeps only the default text.
                    if(tempRanges == null)
                        return v;

                    TextView tv = v.findViewById(R.id.alarm_group_name);
                    TableLayout table = v.findViewById(R.id.table);
                    if(tv != null && table != null) {
                        tv.setText(alarmGroupName);
                        // Rows are cleared first because list views reuse row views; ranges of
                        // type NONE get no row, and sensor labels are one-based, so index 7 shows
                        // "Temp 8".
                        table.removeAllViews();

                        for (TemperatureRange tr : tempRanges) {
                            if (tr != null && tr.getType() != TemperatureRange.RangeType.NONE) {
                                View tblRowView = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_table_row, null);
                                TextView sensorId = tblRowView.findViewById(R.id.sensor_id);
                                TextView minTemp = tblRowView.findViewById(R.id.temprange_min);
                                TextView maxTemp = tblRowView.findViewById(R.id.temprange_max);

                                sensorId.setText("Temp " + String.valueOf(tr.getiSensorIndex0to11() + 1));
                                minTemp.setText(tr.getMinTemperature() != null ? df.format(tr.getMinTemperature()) : "-");
                                maxTemp.setText(tr.getMaxTemperature() != null ? df.format(tr.getMaxTemperature()) : "-");

                                table.addView(tblRowView);
                            }
                        }
                    }

                    View selMarker = v.findViewById(R.id.selectedMarkerGroup);
                    if(selMarker != null && alarmGroupItems[position].name != null)
                    {
                        // Blue marks the group whose name matches the current one, dark grey the
                        // others.
                        if(selectedAlarmGroupName.equals(alarmGroupItems[position].name))
                            selMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_blue));
                        else
                            selMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_darkgrey));
                    }

                    return v;
                }
            };

            ListView listView = dialogView.findViewById(android.R.id.list);
            // Bind to our new adapter.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    AlarmGroupItem alarmGroupItem = (AlarmGroupItem) listView.getItemAtPosition(position);
                    // A group whose first range is NONE sends an empty mapping. Otherwise sensor
                    // index and range id pairs are joined: sensors 0 and 3 with ids a and b give
                    // "0:a" and then "0:a;3:b".
                    boolean groupIsNone = alarmGroupItem.tempRanges.get(0).getType().equals(TemperatureRange.RangeType.NONE);
                    String strSensorIdx2RangeId = "";
                    if(!groupIsNone)
                        for(TemperatureRange tr : alarmGroupItem.tempRanges)
                        {
                            Integer iSensor4 = tr.getiSensorIndex0to11();
                            String rangeId = tr.getId();
                            strSensorIdx2RangeId = strSensorIdx2RangeId + (strSensorIdx2RangeId.length() > 0 ? ";" + iSensor4 : iSensor4) + ":" + rangeId;
                        }

                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.SET_ALARM_GROUP_TEMPERATURES, mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetId(),
                            alarmGroupItem.tempRanges.get(0).getId(), strSensorIdx2RangeId, null, mTemperatures.getAsset(Integer.valueOf(idxAsset)).getAssetId())));

                    dialog.dismiss();
                }
            });

            dialog.show();
        }


    }

    /**
     * Walks the first head's sensors, then the second head's if there is one and nothing matched
     * yet, and returns the first alarm group name equal to the group name derived from a sensor's
     * current range. The loop counter only limits this to two passes. Returns null when nothing
     * matches, when asset1 has no sensors, or after an exception has been logged.
     */
    private static String getSelectedAlarmGroupName(AlarmGroupItem[] alarmGroupItems, TemperatureAsset asset1, TemperatureAsset asset2) {
        String alarmGroupName = null;

        try {
            TemperatureSensor[] sensors = asset1.getTemperatureSensors();
            for(int idxAsset = 1; sensors != null && alarmGroupItems != null; ++idxAsset)
            {
                for(int i = 0; i < sensors.length; i++) {
                    if(sensors[i] != null && sensors[i].getTemperatureRange() != null && sensors[i].getTemperatureRange().getId() != null) {
                        String alarmGroupName4Sensor = AlarmGroupHelper.getGroupNameFromRangeName(sensors[i].getTemperatureRange().getName());
                        for (int j = 0; j < alarmGroupItems.length; ++j) {
                            if (alarmGroupItems[j].name.equals(alarmGroupName4Sensor)) {
                                alarmGroupName = alarmGroupItems[j].name;
                                break;
                            }
                        }
                    }

                    if(alarmGroupName != null)
                        break;
                }

                if(alarmGroupName != null || idxAsset > 1 || asset2 == null)
                    break;

                // Continue with the sensors of the other head
                sensors = asset2.getTemperatureSensors();
            }
        }
        catch(Exception ex) {
            Trace.e(TAG, "onClickAlarmGroups: exception getting selected alarm group" + ex);
        }

        return alarmGroupName;
    }

    /**
     * One row of the alarm group dialog: the group's ranges across sensors and its name, which is
     * the key for marking the selected group.
     */
    public static class AlarmGroupItem {
        public final ArrayList<TemperatureRange> tempRanges;
        public final String name;
        public final String selectedAlarmGroupId;

        public AlarmGroupItem(ArrayList<TemperatureRange> tr, String name, String selectedAlarmGroupId) {
            this.tempRanges = tr;
            this.name = name;
            this.selectedAlarmGroupId = selectedAlarmGroupId;
        }
    }

    /**
     * Schedules the next temperature request on the view, using the data's update interval or 30
     * without data, even while hidden; only a visible fragment redraws.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TemperaturesEvent event) {
        Temperatures data = event.getTemperatures();

        RequestData request = new RequestData(RequestData.Type.TEMPERATURES, String.format("%d", 0));
        Common.postDelayedUpdate(getView(),
                request,
                data != null ? data.getUpdateInterval() : 30);

        if(isVisible())
            updateUI(data);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RefreshAssetEvent event) {
        // Refreshes only while visible: a zero delay requests temperatures now, any other delay
        // goes through the same delayed path as the regular updates.
        if(isVisible())
        {
            int delay = event.getRefreshDelay();
            if(delay == 0) {
                RequestData request = new RequestData(RequestData.Type.TEMPERATURES, "0");
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(request), message -> {}, 30000L);
            }
            else {
                RequestData request = new RequestData(RequestData.Type.TEMPERATURES, "0");
                Common.postDelayedUpdate(getView(), request, delay);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AlertRevokedEvent event) { }

    /**
     * Sends only real state changes: START when turning on from off, then DEV_LIST_RESET, and STOP
     * when turning off from on; repeated calls with the same state send nothing. The new state is
     * stored last, so the checks above compare against the previous one.
     */
    private void toggleBleSearch(boolean bSetBleSearchState) {
        if(bSetBleSearchState)
        {
            if(!isBleSearchActive)
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_SEARCH_START.toString(), null, null)));
        }
        else{
            if(isBleSearchActive == true)
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_SEARCH_STOP.toString(), null, null)));
        }

        if(bSetBleSearchState != isBleSearchActive) {
            if(bSetBleSearchState) // Reset on toggle on
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_LIST_RESET.toString(), null, null)));

        }

        isBleSearchActive = bSetBleSearchState;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DevMgrDataEvent event) {
        // While visible, stores the data, refreshes the BLE error banner and, with the search on,
        // queues the next device-list request with 10; each such event queues the next one, and
        // onResume sends the first.
        if(isVisible()) {
            mDevMgrData = event.getDevMgrData();
            BleViewHelper.updateBleErrorMessage(getContext(), ble_error_wrapper, ble_error_msg, mDevMgrData, isBleSearchActive);
            if(isBleSearchActive){
                Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString()), 10);
            }
        }
    }
}
