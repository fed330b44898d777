/*
 * Shows the temperature log of one asset, built from three child views: an interval view, a cloud
 * wrapper and a BLE wrapper. onCreate reads the fragment arguments. onCreateView wires the child
 * views, and onResume sends a TEMP_LOG request and may start a BLE device search. Each
 * TempLogEvent is passed to all three views, and a new request is scheduled until the interval
 * reports received data. The BLE search stops once the interval request reaches a BLE state, or in
 * onStop, and the latest connected device address is kept so onDestroy can disconnect it. For a
 * BOTH asset without a BT address, TEMPERATURES requests repeat until a matching asset supplies
 * one.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DevMgrDataEvent;
import eu.ralvara.app.event.TempLogEvent;
import eu.ralvara.app.event.TempLogUpdateEvent;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.widget.TempLogBleWrapper;
import eu.ralvara.app.widget.TempLogCloudWrapper;
import eu.ralvara.app.widget.TempLogIntervalView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureAsset.AssetConnectionType;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogInterval;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.util.ArrayList;

/**
 * Acts as the focus handler of both wrappers, which call requestFocus to scroll, and as the
 * results listener of the interval view; the two filtered-result callbacks are empty, so only
 * clearResults has an effect.
 */
public class TempLogFragment extends EventBusFragment implements TempLogFocusReqHandler, TempLogResultsListener {

    public final static String FRAGMENT_TAG = "tempLog";

    /**
     * The four view fields stay null until onCreateView, and stay null if the layout lacks the id,
     * so most uses check them for null first.
     */
    private NestedScrollView mScrollView = null;
    private TempLogIntervalView mTempLogIntervalView = null;
    private TempLogCloudWrapper mTempLogCloudView = null;
    private TempLogBleWrapper mTempLogBleView = null;

    /**
     * Both are handed to BleViewHelper on every visible DevMgrDataEvent to show or hide the BLE
     * error text.
     */
    private TextView ble_error_msg;
    private View ble_error_wrapper;

    /**
     * Bundle keys written by the full newInstance and read back in onCreate, so the values survive
     * fragment re-creation.
     */
    private static final String ARG_CONNAPP = "connect_app";
    private static final String ARG_ASSET_TYPE = "asset_type";
    private static final String ARG_ASSET_NAME = "asset_name";
    private static final String ARG_ASSET_ID = "asset_id";
    private static final String ARG_ASSET_INDEX = "asset_idx";
    private static final String ARG_HAS_7_12 = "has_7_12";
    private static final String ARG_ASSET_OBU_SN = "obu_sn";
    private static final String ARG_ASSET_CONN_TYPE = "conn_type";
    private static final String ARG_ASSET_BT_ADDR = "bt_addr";
    private static final String ARG_ENABLE_CLOUD = "enable_cloud";
    private static final String ARG_ENABLE_BLE = "enable_ble";

    /**
     * Filled from the arguments in onCreate; btAddress can later be replaced by updateAsset or by
     * the TemperaturesEvent handler.
     */
    private String assetType = null;
    private String assetName = null;
    private String obuSerialNumber = null;
    private String assetId = null;
    private AssetConnectionType connType = null;
    private String btAddress = null;
    /**
     * Mirrors the last start or stop command sent by toggleBleSearch, and gates device-list
     * polling and the search-state check.
     */
    private boolean btSearchActive = false;
    /**
     * Address of the device connected according to the latest TempLog; onDestroy disconnects it
     * when not empty.
     */
    private String mConnBleDeviceAdress = null;
    private boolean enableCloud = false;
    private boolean enableBle = false;
    private boolean isConnectApp = false;
    private boolean hasTemp7_12 = false;

    /**
     * Sets no arguments, so onCreate leaves every field at its default: null strings and connType,
     * and all flags false.
     */
    public static TempLogFragment newInstance() {
        return new TempLogFragment();
    }
    
    /**
     * BLE-only variant: no asset data, connType BLE_DATA, cloud off, BLE on, and connect-app mode,
     * so the header is hidden and BLE search and disconnect commands are skipped.
     */
    public static TempLogFragment newInstanceBleOnly() {
        return TempLogFragment.newInstance(null, null, null, 0, false, null, AssetConnectionType.BLE_DATA, null, false, true, true);
    }

    /**
     * Creates the fragment for a temperature asset outside of the connect app.
     */
    public static TempLogFragment newInstance(String assetType, String assetName, String assetId, int assetIdx, boolean has7_12, String obuSerialNumber, AssetConnectionType connType, String btAddress, boolean enableCloud, boolean enableBle) {
        // Same as the full factory with the connect-app flag forced to false.
        return newInstance(assetType, assetName, assetId, assetIdx, has7_12, obuSerialNumber, connType, btAddress, enableCloud, enableBle, false);
    }

    public static TempLogFragment newInstance(String assetType, String assetName, String assetId, int assetIdx, boolean has7_12, String obuSerialNumber, AssetConnectionType connType, String btAddress, boolean enableCloud, boolean enableBle, boolean isConnApp) {
        TempLogFragment fragment = new TempLogFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_CONNAPP, isConnApp);
        args.putString(ARG_ASSET_TYPE, assetType);
        args.putString(ARG_ASSET_NAME, assetName);
        args.putString(ARG_ASSET_ID, assetId);
        args.putInt(ARG_ASSET_INDEX, assetIdx);
        args.putBoolean(ARG_HAS_7_12, has7_12);
        args.putString(ARG_ASSET_OBU_SN, obuSerialNumber);
        // The enum is stored as Serializable and cast back in onCreate.
        args.putSerializable(ARG_ASSET_CONN_TYPE, connType);
        args.putString(ARG_ASSET_BT_ADDR, btAddress);
        args.putBoolean(ARG_ENABLE_CLOUD, enableCloud);
        args.putBoolean(ARG_ENABLE_BLE, enableBle);
        fragment.setArguments(args);

        return fragment;
    }

    /*
     * Fragment lifecycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as from the no-argument newInstance, all fields keep their defaults.
        if (getArguments() != null) {
            isConnectApp = getArguments().getBoolean(ARG_CONNAPP);
            assetType = getArguments().getString(ARG_ASSET_TYPE);
            assetName = getArguments().getString(ARG_ASSET_NAME);
            assetId = getArguments().getString(ARG_ASSET_ID);
            hasTemp7_12 = getArguments().getBoolean(ARG_HAS_7_12);
            obuSerialNumber = getArguments().getString(ARG_ASSET_OBU_SN);
            connType = (AssetConnectionType)getArguments().getSerializable(ARG_ASSET_CONN_TYPE);
            btAddress = getArguments().getString(ARG_ASSET_BT_ADDR);
            enableCloud = getArguments().getBoolean(ARG_ENABLE_CLOUD);
            enableBle = getArguments().getBoolean(ARG_ENABLE_BLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_templog, container, false);
        mScrollView = root.findViewById(R.id.scrollView);

        LinearLayout headerWrapper = root.findViewById(R.id.header_wrapper);
        if (headerWrapper != null) {
            // In connect-app mode the whole header is hidden and the icon and name are left
            // untouched.
            if (isConnectApp) {
                headerWrapper.setVisibility(View.GONE);
            } else {
                headerWrapper.setVisibility(View.VISIBLE);

                ImageView tempAssetTypeView = root.findViewById(R.id.header_tempasset_type);
                if (tempAssetTypeView != null) {
                    int resImg;
                    // Icon choice: "Truck" gives the truck icon, "BLE_DEV" the Bluetooth icon, and
                    // anything else, including null, the trailer icon.
                    if ("Truck".equals(assetType)) {
                        resImg = R.drawable.ic_truck_asset;
                    } else if ("BLE_DEV".equals(assetType)) {
                        resImg = R.drawable.ic_bluetooth;
                    } else {
                        resImg = R.drawable.ic_trailer_asset;
                    }
                    tempAssetTypeView.setImageResource(resImg);
                }

                TextView tempAssetNameView = root.findViewById(R.id.header_tempasset_name);
                if (tempAssetNameView != null) {
                    // A null name is shown as empty text rather than passed to setText.
                    tempAssetNameView.setText(assetName != null ? assetName : "");
                }
            }
        }

        mTempLogIntervalView = root.findViewById(R.id.temp_log_interval_view);
        if (mTempLogIntervalView != null) {
            mTempLogIntervalView.setVisibility(View.VISIBLE);
            // The interval view receives the connection settings; registering this fragment makes
            // it the target of clearResults and the filtered-result callbacks.
            mTempLogIntervalView.initAsset(assetId, btAddress, connType, enableCloud, enableBle, isConnectApp);
            mTempLogIntervalView.setTempLogResultsListener(this);
        }

        mTempLogBleView = root.findViewById(R.id.temp_log_ble_wrapper);
        if (mTempLogBleView != null) {
            // Both wrappers start GONE and this class never shows them; requestFocus chooses
            // between them by whether the cloud wrapper is visible.
            mTempLogBleView.setVisibility(View.GONE);
            mTempLogBleView.setFocusReqHandler(this);
        }

        ble_error_wrapper = root.findViewById(R.id.ble_error_wrapper);
        ble_error_msg = root.findViewById(R.id.ble_error_msg);

        mTempLogCloudView = root.findViewById(R.id.temp_log_cloud_wrapper);
        if (mTempLogCloudView != null) {
            mTempLogCloudView.setVisibility(View.GONE);
            mTempLogCloudView.setFocusReqHandler(this);
            // The cloud wrapper alone receives the has_7_12 flag, the asset name and the OBU
            // serial number.
            mTempLogCloudView.initAsset(assetId, hasTemp7_12, assetName, obuSerialNumber);
        }
        
        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Passing null resets the interval view before fresh data arrives from the request below.
        invalidateTempLogIntervalView();
        Common.updateActionbarTitle(getActivity(), getString(com.solmetor.lib_string_res.R.string.cfc_temp_log_short), true);

        ServiceConnectedActivity serviceConnectedActivity = (ServiceConnectedActivity) getActivity();
        if (serviceConnectedActivity != null) {
            serviceConnectedActivity.setDrawerIndicatorEnabled(false);
            // Asks for the temperature log of this asset, with an empty callback and the value
            // 30000.
            serviceConnectedActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TEMP_LOG, assetId)), message -> {
            }, 30000);
        }

        // Only schedules a TEMPERATURES request for a BOTH asset whose BT address is still
        // unknown.
        requestTempAssetUpdate();

        // In connect-app mode toggleBleSearch does nothing, so btSearchActive stays false and no
        // device list is requested.
        toggleBleSearch(enableBle);
        // Requests the device list once after the search starts; the DevMgrDataEvent handler then
        // re-requests it every 10 while the search stays active.
        if (btSearchActive) {
            if (serviceConnectedActivity != null) {
                serviceConnectedActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString())), message -> {
                }, 30000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The search is stopped only outside the connect app and only when the config has the BLE
        // data connection enabled; otherwise btSearchActive keeps its value.
        if (!isConnectApp) {
            // if BLE was enabled in settings and has been searching -> stop it now.
            ConfigHelper cfg = new ConfigHelper(Application.getInstance().getDriver());

            if (cfg.isBleDataConnectionEnabled()) {
                toggleBleSearch(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs before the reset message, so the device is disconnected while mConnBleDeviceAdress
        // still holds the last known address.
        if (!isConnectApp) {
            // disconnect device, if a device is already connected.
            disconnectBleDevice();
        }

        ServiceConnectedActivity serviceConnectedActivity = (ServiceConnectedActivity) getActivity();
        if (serviceConnectedActivity != null) {
            // A TEMPLOG_RESET_REQ is sent on every destroy, in both app modes.
            serviceConnectedActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.REQUEST_TEMP_LOG, TempLog.Cmd.TEMPLOG_RESET_REQ.toString(), null, null)));
        }

        // Both wrappers drop their data, as in clearResults.
        if (mTempLogCloudView != null) {
            mTempLogCloudView.clearData();
        }

        if (mTempLogBleView != null) {
            mTempLogBleView.clearData();
        }
        super.onDestroy();
    }

    /**
     * Sets the flag before sending, so btSearchActive reflects the requested state even when there
     * is no activity to send through; does nothing in connect-app mode.
     */
    private void toggleBleSearch(boolean active) {
        if (!isConnectApp) {
            if (active) {
                btSearchActive = true;
                ServiceConnectedActivity serviceConnectedActivity = (ServiceConnectedActivity) getActivity();
                if (serviceConnectedActivity != null) {
                    serviceConnectedActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_SEARCH_START.toString(), null, null)));
                }
            } else {
                btSearchActive = false;
                ServiceConnectedActivity serviceConnectedActivity = (ServiceConnectedActivity) getActivity();
                if (serviceConnectedActivity != null) {
                    serviceConnectedActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_SEARCH_STOP.toString(), null, null)));
                }
            }
        }
    }

    /**
     * Does nothing when no address is known; otherwise sends DEV_DISCONNECT with the address as
     * command parameter.
     */
    private void disconnectBleDevice() {
        if (!StringUtils.isEmpty(mConnBleDeviceAdress)) {
            ServiceConnectedActivity serviceConnectedActivity = (ServiceConnectedActivity) getActivity();
            if (serviceConnectedActivity != null) {
                // send BLE device mac-address
                serviceConnectedActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_DISCONNECT.toString(), mConnBleDeviceAdress, null)));
            }
        }
    }

    /**
     * A null update clears the interval view; onResume calls this before requesting new data.
     */
    public void invalidateTempLogIntervalView() {
        if (mTempLogIntervalView != null) {
            mTempLogIntervalView.updateData(null);
        }
    }

    /*
     * Event reactions
     */
    public void onEventMainThread(TempLogUpdateEvent event) {
        // Update notifications trigger a new TEMP_LOG request only while the fragment is visible.
        if (isVisible()) {
            ServiceConnectedActivity serviceConnectedActivity = (ServiceConnectedActivity) getActivity();
            if (serviceConnectedActivity != null) {
                serviceConnectedActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TEMP_LOG, assetId)), message -> {
                }, 30000);
            }
        }
    }

    /**
     * View updates happen only while visible, but the rescheduling below runs even when the
     * fragment is not visible.
     */
    public void onEventMainThread(TempLogEvent event) {
        TempLog tempLog = event.getTempLog();
        if (isVisible()) {
            /*
             * In the connect app the BLE address is taken from the connected device of the temp log.
             */
            updateAsset(tempLog);
            /*
             * Stop the BLE search as soon as the request has reached a BLE state.
             */
            checkBleSearchState(tempLog);
            // Runs after updateAsset, so the interval view is re-initialised with the new address
            // before updateTempIntervalView pushes the interval data.
            updateBleDev(tempLog);
            updateTempIntervalView(tempLog);
            updateTempLogCloudView(tempLog);
            updateTempLogBleView(tempLog);
        }
        /*
         * Schedule the next update only while the interval has not received its data yet.
         */
        if (tempLog == null || tempLog.getInterval() == null || !tempLog.getInterval().hasReceivedData()) {
            // The delay is the log's update interval, or 5 when the log or its value is null; for
            // example, a log with update interval 15 and no received interval data schedules the
            // next request after 15, and once hasReceivedData is true this handler stops
            // scheduling.
            Common.postDelayedUpdate(
                    getView(),
                    new RequestData(RequestData.Type.TEMP_LOG, assetId),
                    tempLog != null && tempLog.getUpdateInterval() != null ? tempLog.getUpdateInterval() : 5);
        }
    }

    /*
     * Event reactions
     */
    public void onEventMainThread(DevMgrDataEvent event) {
        // Ignored while not visible, which also stops the device-list polling chain.
        if (isVisible()) {
            // display error message
            BleViewHelper.updateBleErrorMessage(getContext(), ble_error_wrapper, ble_error_msg, event.getDevMgrData(), btSearchActive);
            // Keeps polling the device list every 10 until the search is stopped by
            // checkBleSearchState or onStop.
            if (btSearchActive) {
                Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString()), 10);
            }
        }
    }

    /**
     * Called every time the temp log data refreshes. When the interval request has reached one of the
     * BLE states -> manually stop the search, to NOT drain the battery.
     */
    private void checkBleSearchState(TempLog tempLog) {
        // Acts only outside the connect app, with a non-null interval and an active search;
        // request states other than the five BLE states listed leave the search running.
        if (!isConnectApp) {
            if (tempLog != null && tempLog.getInterval() != null && btSearchActive) {
                if (tempLog.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_REQUESTED ||
                        tempLog.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_USER_INT ||
                        tempLog.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_SUCCESS ||
                        tempLog.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_TIMEOUT ||
                        tempLog.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_ERROR)
                    toggleBleSearch(false);
            }
        }
    }

    /**
     * Keeps the address of the connected device so that it can be disconnected later.
     */
    private void updateBleDev(TempLog tempLog) {
        // A null log keeps the previous address; a log without BLE data or connected device sets
        // it to null, so onDestroy will not disconnect.
        if (tempLog != null) {
            mConnBleDeviceAdress = tempLog.getBleData() != null && tempLog.getBleData().getConnectedDevice() != null ? tempLog.getBleData().getConnectedDevice().getAddress() : null;
        }
    }

    /**
     * Passes only the interval part of the log to the interval view, or null for a null log.
     */
    public void updateTempIntervalView(TempLog tempLog) {
        if (mTempLogIntervalView != null) {
            mTempLogIntervalView.updateData(tempLog != null ? tempLog.getInterval() : null);
        }
    }

    /**
     * The cloud and BLE wrappers always receive the whole log, including null.
     */
    public void updateTempLogCloudView(TempLog tempLog) {
        if (mTempLogCloudView != null) {
            mTempLogCloudView.updateData(tempLog);
        }
    }

    public void updateTempLogBleView(TempLog tempLog) {
        if (mTempLogBleView != null) {
            mTempLogBleView.updateData(tempLog);
        }
    }

    /*
     * Events
     */

    /**
     * Obtain descr location and move (SCROLL!) the scroll view to this
     */
    @Override
    public void requestFocus(TempLogViews which, int additionalOffset) {
        // A null target scrolls nothing; INTERVAL scrolls to the top of the interval view, and
        // every other target to the visible wrapper's top plus that wrapper's offset.
        int scrollY = 0;

        if (which != null) {
            switch (which) {
                case INTERVAL:
                    scrollY = mTempLogIntervalView.getTop();
                    break;
                default:
                    // If either wrapper is null, scrollY stays 0 and the view scrolls to the top;
                    // for example, with the cloud wrapper visible at top 400 and an offset of 120,
                    // the scroll goes to 520.
                    if (mTempLogCloudView != null && mTempLogBleView != null)
                        if (mTempLogCloudView.getVisibility() == View.VISIBLE)
                            scrollY = mTempLogCloudView.getTop() + mTempLogCloudView.getScrollOffset(which, additionalOffset);
                        else
                            scrollY = mTempLogBleView.getTop() + mTempLogBleView.getScrollOffset(which, additionalOffset);
                    break;
            }
            if (mScrollView != null) {
                final int finalScrollY = scrollY; // required for nested structure
                // Posting defers the scroll until the scroll view handles its message queue, after
                // the current call has returned.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, finalScrollY);
                    }
                });
            }
        }
    }

    @Override
    public int getScrollOffset(TempLogViews which, int additionalOffset) {
        // The fragment adds no offset of its own; the wrappers supply offsets in requestFocus.
        return 0;
    }

    @Override
    public void clearResults() {
        // Called by the interval view through the listener interface; it empties both wrappers the
        // same way onDestroy does.
        if (mTempLogCloudView != null) {
            mTempLogCloudView.clearData();
        }

        if (mTempLogBleView != null) {
            mTempLogBleView.clearData();
        }
    }

    /**
     * The filtered BLE and cloud results are not used by this fragment.
     */
    @Override
    public void OnUpdateFilteredResults(long resultId, boolean[] tempSelected, ArrayList<TempLogEntry> filteredResults, ArrayList<TempLogConfig> disabledIntervals, FleetDev tempLogDevice, String minMaxText, Long minDate, Long maxDate) {

    }

    @Override
    public void OnUpdateFilteredResultsCloud(TemperatureLog filteredResults, Integer dot7_12, TemperatureLogFilter filter, TemperatureLog secondResults) {

    }

    /**
     * In the connect app, takes the BLE address of the connected device from the temp log
     * and reinitialises the interval view with it.
     */
    private void updateAsset(TempLog log) {
        // Only in connect-app mode with BLE data present; a missing connected device sets
        // btAddress to null and re-initialises the interval view with it, on every visible
        // TempLogEvent.
        if (isConnectApp && log != null && log.getBleData() != null) {
            FleetDev connected = log.getBleData().getConnectedDevice();
            btAddress = connected != null ? connected.getAddress() : null;
            if (mTempLogIntervalView != null)
                mTempLogIntervalView.initAsset(
                        assetId,
                        btAddress,
                        connType,
                        enableCloud,
                        enableBle,
                        isConnectApp);
        }
    }


    /*
     * Combined temperature source: the BT address is looked up from the temperatures
     */
    private void requestTempAssetUpdate() {
        /*
         * Request temperatures if needed
         */
        if (!isConnectApp && connType == AssetConnectionType.BOTH && btAddress == null && assetName != null) {
            // Sent with the parameter "0" after a delay of 5, only outside the connect app for a
            // BOTH asset with a known name and no BT address yet.
            RequestData req = new RequestData(RequestData.Type.TEMPERATURES, "0");
            Common.postDelayedUpdate(getView(), req, 5);
        }
    }

    /**
     * Runs whether or not the fragment is visible, and does not check the connect-app flag, which
     * only the request side checks.
     */
    public void onEventMainThread(TemperaturesEvent event) {
        if (connType == AssetConnectionType.BOTH && btAddress == null && assetName != null) {
            Temperatures temps = event.getTemperatures();
            if (temps != null && temps.getAssets() != null && temps.getAssets().length > 0) {
                for (TemperatureAsset a : temps.getAssets()) {
                    // The first asset whose name equals assetName and whose type is also BOTH
                    // supplies the address; if that address is null, btAddress stays null and
                    // polling continues.
                    if (assetName.equals(a.getAssetName()) && a.getConnType() == AssetConnectionType.BOTH) {
                        btAddress = a.getBtAddress();
                        if (mTempLogIntervalView != null)
                            mTempLogIntervalView.initAsset(
                                    assetId,
                                    btAddress,
                                    connType,
                                    enableCloud,
                                    enableBle,
                                    isConnectApp);
                        break;
                    }
                }
            }
        }
        // Schedules another TEMPERATURES request while the address is still missing, so the
        // request and this handler loop until a match sets btAddress.
        requestTempAssetUpdate();
    }
}
