/*
 * Keeps a Bluetooth Low Energy link to fleet on-board units. It scans advertisements, records
 * recently seen supported devices, and drives a tick-based GATT state machine that connects,
 * discovers services, raises connection priority and MTU, and tears the link down on request. All
 * progress comes from onTimer for timer 1: it retries setupBTLE until initialized, runs
 * runBleScanStateCheck on every tenth tick, then calls runBleConnection and runSignalStoreTimer.
 * Public requests such as connectDevice, disconnectDevice and enableBleSearch only set addresses,
 * timestamps and flags that later ticks act on. GATT callbacks update the same flags and call
 * switchBleAccess, which hands the link to either the Wi-Fi config handler or the signal and
 * temp-log service; that handler gets results through mCurrentResponseReceiver.
 */
package com.zendazo.lib_devmgr.btdevconn;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtSignalStore;
import com.zendazo.interfaces.IBtTempLogStore;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.lib_activation.ActivationApiFactory;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.BleLiveTempAsset;
import eu.ralvara.common.model.BleRequirement;
import eu.ralvara.common.model.BleSystemState;
import eu.ralvara.common.model.BtDevConnData;
import eu.ralvara.common.model.BtDevConnDiag;
import eu.ralvara.common.model.DevConnType;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLogBLE;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One object serves as connection, signal store, temp-log store and Wi-Fi config target, so
 * getSignalStore and getTempLogStore return this and the helpers are built with this. The
 * synchronized methods here lock this component, while the synchronized methods inside the
 * anonymous GATT callback lock the callback object, so the two groups do not exclude each other.
 */
public class CompFleetDevBtConnection extends Component implements IDevBtConnection, IBtSignalStore, IBtTempLogStore, IBtObuWifiConfig {

    private static final String TAG = "CompFleetDevBtConnection";
    private static final String SEARCHTAG = "CompFleetDevBtConnection BLE_SEARCH";
    /**
     * While scanning is required and a supported device has been seen, a gap of more than 15 000
     * ms since mLastScanResultTime makes runBleScanStateCheck stop the scan and start it again.
     */
    private static final long RESET_BLE_SCAN_CALLBACK_DELAY_MS = 15* 1000L;
    /**
     * For a scan that has not yet reported any supported device, more than 30 000 ms after
     * mLastScanStartTime triggers the same stop and restart.
     */
    private static final long RESET_BLE_SCAN_CALLBACK_NO_HITS_DELAY_MS = 30* 1000L;
    /**
     * Descriptor that setupBleNotifications writes with ENABLE_NOTIFICATION_VALUE;
     * onDescriptorWrite reports a result to the receiver only for this UUID.
     */
    private static final UUID BLE_DESCRIPTOR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * When mZeroServices reaches 3, the next connection loss closes mGatt and clears myDevice, and
     * a pending Wi-Fi-first disconnect drops the link instead of discovering again.
     */
    private static final int ZERO_SERVICES_FOUND_LIMIT = 3;
    /**
     * Window of 20 000 ms from mTimestampSwitchRequested within which runBleConnection keeps
     * pursuing a device switch, a queued disconnect, a reconnect or the Wi-Fi-disable step before
     * disconnecting.
     */
    private static final long MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH = 20*1000L;
    /**
     * A name-only connect request keeps scanning required for 120 000 ms after
     * delayedConnectDevice; an older request no longer counts in runBleScanStateCheck.
     */
    private static final long KEEP_SEARCHING_FOR_DELAYED_DEVICE_LIMIT = 120*1000;
    /**
     * getFoundDevices reports only devices whose last advertisement is younger than 20 000 ms.
     */
    private static final long FOUND_DEVICE_TIMEOUT_MS = 20*1000;
    /**
     * Value passed to requestMtu whenever isMtuConfigRequired holds.
     */
    private static final int CONFIGURE_MTU_VALUE = 400;

    /**
     * mGattIssue is compared with '>', so the fourth consecutive failed write, read or
     * notification setup closes mGatt; with mGatt null, runBleConnection opens a new GATT
     * connection on a later tick.
     */
    private static final int MAX_GATT_ISSUE_BEFORE_RECONN = 3;

    /**
     * Feature switches fixed at construction; onLoad builds the Wi-Fi state and handler, the
     * signal service with its connectivity receiver, and the live temperature list only when the
     * matching switch is set, so those fields stay null otherwise.
     */
    private boolean mFeatureEnableWifiToggle = false;
    private boolean mFeatureAutoSetWifiToggle = false;
    private boolean mFeatureEnableSignalQueue = false;
    private boolean mFeatureBleLiveTemperatures = false;
    private Context mContext;
    private ActivationApiFactory.ActivationEnvironment mActEnv2Use = null;
    /**
     * Candidate feature sets in order of preference for selectPreferredBleFeatureSet; when null,
     * any non-empty service list counts as discovered and no set is selected.
     */
    private BleFeatureSet[] mBleFeatureSetsSupported = null;
    private OBU.OBUType[] mObuTypesSupported;

    /**
     * Chosen in onServicesDiscovered and cleared whenever services must be discovered again; it
     * decides the reported connection type, whether MTU setup is needed, and which handler
     * switchBleAccess activates.
     */
    private BleFeatureSet.BleFeatureSetId mSelectedFeatureSetId = null;

    private BtDevConnService mBtDevConnService;
    /**
     * Replaced as a whole by updateBleSystemState; getConnectedDevice and the system-state getter
     * read whichever instance is current.
     */
    private BleSystemState mBleSystemState = new BleSystemState(null,false,false,null);

    /**
     * Set once setupBTLE has a scanner and both callbacks; until then onTimer retries setup on
     * each tick and no scan is started.
     */
    private boolean mInitialized = false;
    /**
     * Counts timer-1 ticks; the scan-state check runs when the count is a multiple of 10, that is
     * on ticks 0, 10, 20 and so on.
     */
    private int timerCounterScanState = 0;
    private boolean mScanning = false;
    private boolean mBleSearchEnable = false; //by default BLE scan disabled!
    /**
     * One entry per advertised address, added by updateFoundDeviceList and dropped only when the
     * whole list is replaced; age filtering happens in getFoundDevices, and runBleConnection takes
     * the BluetoothDevice to connect from here.
     */
    private ArrayList<BtFleetDev> mFoundDevices = new ArrayList<>();
    private BtSignalStoreImpl mSignalStoreImpl;
    /**
     * Device being connected or connected; set by connectDeviceInternal and set to null by the
     * teardown branches of runBleConnection. Callers of getConnectedDevice receive a copy.
     */
    private FleetDev mConnectedDevice = null;
    /**
     * Address to connect; runBleConnection picks it up once a matching entry is in mFoundDevices.
     * resetBleStatemachine leaves it set, so after a teardown the same address is chosen again
     * until connectDevice for the current device or disconnectDevice clears it.
     */
    private String mRequestedAddress;
    /**
     * Time of the last switch or disconnect request in ms; 0 means none, which for the Wi-Fi-first
     * disconnect means no time limit applies.
     */
    private long mTimestampSwitchRequested =0;

    /**
     * Temp-log state recreated by initSignalStore4ObuType on each connection with the signal queue
     * enabled; the temp-log methods return copies and do nothing while it is null.
     */
    private TempLogBLE mTempLog;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private ScanCallback mLeScanCallback = null;
    private BluetoothGattCallback mGattCallback = null;
    /**
     * Time of the last scan result from a supported device; 0 before the first one and after a
     * watchdog reset.
     */
    private long mLastScanResultTime = 0;
    /**
     * Time scanLeDevice(true) last started a scan; the no-hits watchdog measures from it and sets
     * it back to 0 when it restarts the scan.
     */
    private long mLastScanStartTime = 0;
    /**
     * Latest onScanFailed code, cleared by any later scan result; passed into each new
     * BleSystemState.
     */
    private Integer mBleScanError = null;

    /**
     * Remote device chosen for connection; while null, runBleConnection only tries to select a
     * device and returns.
     */
    private BluetoothDevice myDevice = null;
    private BluetoothGatt mGatt = null;
    private int mGattIssue = 0; //count of failed gatt requests

    /**
     * Always false, so connectGatt asks for a direct connection rather than a background one.
     */
    private final boolean mGattAutoConnect = false;

    /**
     * Set before runBleConnection issues discovery or an MTU request and cleared by the GATT
     * callbacks; while set, runBleConnection only counts mRequestTimeout and the read, write and
     * notification requests refuse to act.
     */
    private boolean mRequestRunning =false;
    /**
     * True between a STATE_CONNECTED callback and the next connection loss, error status or
     * state-machine reset.
     */
    private boolean mConnected = false;
    private boolean mServicesDiscovered =false;
    private boolean mConnPriorityRequested = false;
    private boolean mMtuConfigured =false;
    /**
     * -1 before the first connectBle; 0 or -1 lets runBleConnection call connectGatt at once while
     * mGatt is null, and positive values are ticks to wait, counted down only while mGatt is null.
     * The connection-loss handlers close mGatt and clear myDevice only when it is 0, then set it
     * to 5.
     */
    private int mGattConnectionReqCountdown = -1;
    /**
     * Set by disconnect and switch requests and by the request timeout; runBleConnection turns it
     * into a teardown.
     */
    private boolean mDisconnectRequested = false;
    /**
     * Asks runBleConnection to connect the current device again; while disconnected it expires 20
     * 000 ms after mTimestampSwitchRequested.
     */
    private boolean mReconnectRequested =false;
    /**
     * -1 while no request runs; otherwise ticks left before a running request is treated as
     * failed.
     */
    private int mRequestTimeout = -1;
    /**
     * When true, a requested disconnect first drives the OBU Wi-Fi to disabled, within the 20 s
     * window, before the GATT link is dropped.
     */
    private boolean mDisableWifiDisconnect = false;

    /**
     * Target and detected Wi-Fi state of the OBU; replaced by a new instance whenever
     * connectDevice starts a connection with no current device and the Wi-Fi feature is on.
     */
    BtObuWifiState mObuWifiState = null;
    private BtWifiConfigHandler mWifiConfigHandler;

    /**
     * Only receiver of read, write, change and descriptor results; switchBleAccess sets it to the
     * Wi-Fi handler, the signal service or null, and while null those results are only logged.
     */
    private BtClient mCurrentResponseReceiver = null;

    /**
     * Live temperature entries, one per Bluetooth address; null unless the live temperature
     * feature is on.
     */
    private ArrayList<BleLiveTempAsset> mBleLiveTemps = null;

    /**
     * Optional in-memory log; every append checks for null first, so nothing is recorded while it
     * is null.
     */
    private ArrayList<String> mLogEntries = null;

    private BroadcastReceiver connectivityReceiver = null;

    private Boolean mDelayedConnectTargetWifiState = null;
    /**
     * Device name to connect as soon as a scan result with that name arrives, used for requests
     * without an address; mDelayedDeviceStarted bounds how long scanning stays required for it.
     */
    private String mDelayedDeviceName2Connect = null;
    private long mDelayedDeviceStarted = 0;

    /**
     * Failed discoveries that returned zero services once mDiscoveryReconnDelay is used up; a
     * failed discovery that did list services resets it, and the connection-loss handler resets it
     * when it acts on the limit.
     */
    private int mZeroServices = 0;

    //delay (in timer ticks) before discoverServices
    private int mDiscoveryDelay = 5;
    /**
     * Empty or failed discovery results tolerated after each connection before mZeroServices
     * starts counting; reset to 5 on every STATE_CONNECTED.
     */
    private int mDiscoveryReconnDelay = 5;
    /**
     * Ticks to wait before requestMtu; after each request it becomes 1 for GW_PRO and 0 for other
     * types.
     */
    private int mConfigureMtuDelay = 1;

    /**
     * Consecutive connection-state callbacks with status 133; any GATT_SUCCESS state change and
     * resetBleStatemachine set it back to 0.
     */
    private int mConnError133Coutner =0;
    /**
     * Compared with '>', so the forced full reset in runBleConnection needs at least four
     * consecutive status-133 callbacks.
     */
    private static final int CONN_ERROR_133_LIMIT = 3;
    /**
     * Stores configuration only; the adapter, scanner and callbacks are created later on timer
     * ticks. A null OBU type list becomes GW_PRO and GW_BASIC, the types whose advertisements
     * isSupportedDeviceName accepts.
     */
    public CompFleetDevBtConnection(final String name, Context context, boolean enableWifiToggle, boolean autoSetWifiToggle, boolean enableSignalQueue, BleFeatureSet[] bleFeatureSetsSupported, ActivationApiFactory.ActivationEnvironment actEnv2Use, OBU.OBUType[] obuTypesSupported, boolean featureBleLiveTemperatures)
    {
        super(name);
        mContext = context;
        mFeatureEnableWifiToggle = enableWifiToggle;
        mFeatureAutoSetWifiToggle = autoSetWifiToggle;
        mFeatureEnableSignalQueue = enableSignalQueue;
        mBleFeatureSetsSupported = bleFeatureSetsSupported;
        mActEnv2Use = actEnv2Use;
        mObuTypesSupported = obuTypesSupported !=null? obuTypesSupported : new OBU.OBUType[]{ OBU.OBUType.GW_PRO, OBU.OBUType.GW_BASIC};
        mFeatureBleLiveTemperatures = featureBleLiveTemperatures;
    }

    @Override
    public IBtDevConn getBtDevConn()
    {
        // Null until onLoad has run with the signal queue enabled.
        return mBtDevConnService;
    }


    @Override
    public void onLoad()
    {
        // The state is refreshed before the version check; when the check fails, none of the
        // helpers below is created and onTimer returns early on every tick.
        updateBleSystemState();
        if ( !mBleSystemState.isAndroidVersionSupported() )
            return;

        if ( mFeatureEnableSignalQueue )
        {
            // Signal store, service and connectivity receiver exist only with the signal queue
            // enabled; the service gets this component for three of its constructor arguments and
            // is started right away.
            mSignalStoreImpl = new BtSignalStoreImpl();
            mBtDevConnService = new BtDevConnService(this, this,this, mActEnv2Use, mContext);
            mBtDevConnService.start();

            // Reports network reachability to the service on each connectivity broadcast;
            // onShutdown unregisters it inside the service check, the same condition under which
            // it is registered here.
            connectivityReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                    {
                        updateConnectivity();
                    }
                }
            };
            mContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if ( mFeatureEnableWifiToggle )
        {
            // A fresh Wi-Fi state and the handler that applies it; connectDevice and
            // connectDeviceInternal reset or replace the state later.
            mObuWifiState = new BtObuWifiState();
            mObuWifiState.resetData();
            mWifiConfigHandler = new BtWifiConfigHandler(this,this);
            mWifiConfigHandler.start();
        }

        // onScanResult feeds this list only when the same live temperature flag is set.
        if ( mFeatureBleLiveTemperatures )
            mBleLiveTemps = new ArrayList<>();

    }

    @Override
    public void onShutdown()
    {
        // Scanning stops first, then the service and its receiver, the Wi-Fi handler and finally
        // the GATT connection; errors from disconnect or close are swallowed so the references
        // below are cleared regardless.
        scanLeDevice(false);
        if ( mBtDevConnService !=null )
        {
            mBtDevConnService.shutdown();
            if ( connectivityReceiver != null )
                mContext.unregisterReceiver(connectivityReceiver);
        }
        if ( mWifiConfigHandler !=null )
            mWifiConfigHandler.shutdown();
        if ( mGatt != null )
        {
            try {
                mGatt.disconnect();
                mGatt.close();
            }
            catch (Exception e)
            {
            }
            mGatt = null;
        }
        myDevice = null;
        mGattCallback = null;
        mLeScanCallback = null;
        mBluetoothLeScanner = null;
    }

    private void updateConnectivity()
    {
        // Treats a network that is still connecting as connected; with no active network the
        // service is told false. Does nothing before the service exists.
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( connMgr != null && mBtDevConnService != null )
        {
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            boolean isConnected = (activeInfo != null && activeInfo.isConnectedOrConnecting());
            mBtDevConnService.updateConnectivity(isConnected);
        }
    }

    @Override
    public void onTimer(int timer)
    {
        // Only timer 1 drives the component; any exception from a tick is caught and logged here
        // instead of reaching the component framework.
        try
        {
            if (!mBleSystemState.isAndroidVersionSupported())
                return;

            if (timer == 1)
            {
                // Setup is retried on every tick, for example while a permission is missing or the
                // adapter is off, and the state is refreshed each time so the reason is visible.
                if (!mInitialized)
                {
                    setupBTLE();
                    updateBleSystemState();
                }

                if (timerCounterScanState % 10 == 0) //periodically check if we need to "scan" to find lost BLE devices
                {
                    // Refreshing after the check records adapter changes and scan errors the check
                    // may have run into.
                    runBleScanStateCheck();
                    updateBleSystemState();
                }
                timerCounterScanState++;

                // The connection step runs before signal queuing, so a teardown done on this tick
                // already stops runSignalStoreTimer from queuing signals.
                runBleConnection();
                runSignalStoreTimer();
            }
        }
        catch (Exception e )
        {
            Trace.e(TAG, "Unexpected exception in onTimer", e);
        }
    }

    @Override
    public boolean isInitilized()
    {
        return mInitialized;
    }

    @Override
    public BtDevConnData getBtDevConnData()
    {
        // Snapshot for the UI; found and connected devices are copies built by their getters.
        BtDevConnData data = new BtDevConnData();
        data.mBleSystemState = getBleSystemState();
        data.mFoundDevices = getFoundDevices();
        data.mConnectedDevice = getConnectedDevice();
        data.mSearchEnabled = isBleSearchEnabled();
        return data;
    }

    @Override
    public synchronized BleSystemState getBleSystemState() {
        return mBleSystemState;
    }

    /**
     * Below Android 12 (API level S) only fine location is needed; from S on both
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN are required. setupBTLE and scanLeDevice return without
     * acting while this is false.
     */
    private boolean allPermissionsGranted() {
        return (
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                ) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT)
                                        == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)
                                        == PackageManager.PERMISSION_GRANTED
                )
        );
    }

    /**
     * Rebuilds the whole state from the permission checks, whether an adapter exists and is
     * enabled, and the last scan error; the permission split matches allPermissionsGranted.
     */
    public synchronized void updateBleSystemState()
    {
        String[] permissionsMissing = null;
        ArrayList<String> missing = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ) //ACCESS_FINE_LOCATION
        {
            if ( ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) //Android < 12
            {
                missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        else //>= Android 12
        {
            if ( ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED )
            {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if ( ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED )
            {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }

        // Stays null when nothing is missing. setupBTLE and scanLeDevice refresh the state only
        // when this stored value is null, so once the missing permissions are recorded they stop
        // rebuilding it on each call.
        if ( missing.size() > 0 )
            permissionsMissing = missing.toArray(new String[missing.size()]);
        mBleSystemState = new BleSystemState(permissionsMissing,(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()), true, mBleScanError);
    }

    /**
     * Decides on every tenth tick whether scanning should run, restarts a scan that has gone
     * quiet, and starts or stops the scanner accordingly.
     */
    private void runBleScanStateCheck()
    {
        Trace.i(TAG, "mScanning:"+mScanning);

        boolean bRequired = false;
        long currTimeStamp = new Date().getTime();

        // Example: a name-only request made 130 000 ms ago no longer keeps scanning required,
        // while one made 60 000 ms ago does; a requested address keeps it required only until a
        // device has been chosen.
        if ( mFeatureBleLiveTemperatures || mBleSearchEnable || (mRequestedAddress != null && myDevice == null) || (mDelayedDeviceName2Connect != null && currTimeStamp - mDelayedDeviceStarted < KEEP_SEARCHING_FOR_DELAYED_DEVICE_LIMIT) )
            bRequired = true;

        //restart the scan callback if the scanner stopped delivering results while we are scanning
        if ( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && bRequired && mInitialized && mScanning )
        {
            // Because mScanning becomes false while bRequired and mInitialized still hold, the
            // start branch further down calls scanLeDevice(true) in this same pass.
            if ( mLastScanResultTime > 0 && (currTimeStamp - mLastScanResultTime > RESET_BLE_SCAN_CALLBACK_DELAY_MS) )
            {
                mLastScanResultTime = 0;
                Trace.i(TAG, "BLE scan should be active but last scan result is older than RESET_BLE_SCAN_CALLBACK_DELAY_MS => reset scan callback");

                if ( mBluetoothLeScanner != null )
                    mBluetoothLeScanner.stopScan(mLeScanCallback);
                mScanning = false; //start should be activated in next run
            }
            else if ( mLastScanStartTime > 0 && mLastScanResultTime ==0 && (currTimeStamp - mLastScanStartTime > RESET_BLE_SCAN_CALLBACK_NO_HITS_DELAY_MS) )
            {
                // mLastScanResultTime stays 0 until a supported device is seen, so this branch
                // covers scans that have never reported one; the start branch below again restarts
                // the scan in this same pass.
                Trace.i(TAG, "BLE scan should be active but we have not scanned any valid devices in RESET_BLE_SCAN_CALLBACK_NO_HITS_DELAY_MS => reset scan callback");

                if ( mBluetoothLeScanner != null )
                    mBluetoothLeScanner.stopScan(mLeScanCallback);

                mLastScanStartTime = 0;
                mScanning = false; //start should be activated in next run
            }
        }

        if ( mScanning && ((mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) || !bRequired) ) // bluetooth off OR user stopped scan OR device found via "manual scan"
        {
            Trace.i(TAG, "BT Adapter is disabled OR user stopped scan OR device was found => stop scanning");
            // scanLeDevice(false) calls stopScan only when mScanning is set; the state is
            // refreshed only if it still reports the adapter as on, so an adapter switched off
            // becomes visible.
            scanLeDevice(false);
            if ( mBleSystemState.isAdapterEnabled() )
                updateBleSystemState();
        }
        else if (!mScanning && mInitialized && bRequired ) // we should start scanning
        {
            Trace.i(TAG, "BT Adapter is enabled and scan should run => start scanning");
            // The state is refreshed only if it still reports the adapter as off, so a re-enabled
            // adapter becomes visible.
            scanLeDevice(true);
            if ( !mBleSystemState.isAdapterEnabled() )
                updateBleSystemState();
        }
    }

    /**
     * MTU setup is needed only with the signal queue on and the full-communication or legacy
     * temp-log feature set selected; after onMtuChanged succeeds it stays false until a connection
     * loss, a rediscovery or a GATT_INVALID_OFFSET write clears mMtuConfigured.
     */
    public boolean isMtuConfigRequired()
    {
        return !mMtuConfigured && mFeatureEnableSignalQueue && (mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.SERVICE_APP_FULL_BLE_COMMUNICATION || mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.CONNECT_APP_TEMPLOG_LEGACY  );
    }

    @Override
    public void enableBleSearch(boolean enable){
        // Resetting the tick counter makes the next tick run the scan-state check, so the change
        // takes effect without waiting up to ten ticks.
        mBleSearchEnable = enable;
        timerCounterScanState = 0;
    }

    @Override
    public boolean isBleSearchEnabled() {return mBleSearchEnable;}

    @Override
    public synchronized void resetFoundDevices()
    {
        Trace.d(TAG,"resetFoundDevices");
        mFoundDevices= new ArrayList<>();
    }

    @Override
    public ArrayList<FleetDev> getFoundDevices(){
        // Returns copies of entries updated within the last 20 000 ms; an entry updated 19 999 ms
        // ago is included and one updated 20 000 ms ago is not. Entries are hidden here, never
        // removed.
        long currTimeStamp = new Date().getTime();
        ArrayList<FleetDev> devs2Ret = new ArrayList<>();
        if ( mFoundDevices != null && mFoundDevices.size() >0  )
        {
            for (BtFleetDev d : mFoundDevices) {
                if ( d != null )
                {
                    if ( currTimeStamp - d.getUpdatedTS() < FOUND_DEVICE_TIMEOUT_MS ) //from last 20 seconds
                    {
                        devs2Ret.add(d.getCopy());
                    }
                }
            }
        }
        return devs2Ret;
    }

    @Override
    public FleetDev getConnectedDevice() {
        // Builds a copy of the current device and fills in values derived from this component:
        // connected only when the system state is ready and mConnected holds, plus connection
        // type, feature set and Wi-Fi flags.
        FleetDev curDev = null;
        if (mConnectedDevice != null)
            curDev = mConnectedDevice.getCopy();

        if ( curDev != null )
        {
            curDev.setConnectedState( mBleSystemState !=null && mBleSystemState.isReady() && mConnected);

            // A GW_PRO that lacked every configured feature set in discovery needs the Wi-Fi path,
            // provided the Wi-Fi toggle feature is on.
            boolean wifiToggleRequired = false;
            if ( curDev.getObuType() == OBU.OBUType.GW_PRO )
            {
                if ( curDev.isMissingBleFeaturesDetected() == Boolean.TRUE && mFeatureEnableWifiToggle )
                    wifiToggleRequired = true;
            }

            // The selected feature set decides the type; without one, the Wi-Fi fallback applies.
            // Example: a GW_PRO with missing features and no set selected reports
            // DEV_CONN_TYPE_WIFI with SERVICE_APP_LEGACY_ENABLE_WIFI_ONLY and Wi-Fi required; with
            // no set and no fallback, type and set both stay null.
            DevConnType devConnType = null;
            if ( mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.SERVICE_APP_LEGACY_ENABLE_WIFI_ONLY )
                devConnType = DevConnType.DEV_CONN_TYPE_WIFI;
            else if ( mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.SERVICE_APP_FULL_BLE_COMMUNICATION )
                devConnType = DevConnType.DEV_CONN_TYPE_BLE;
            else if ( mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.CONNECT_APP_TEMPLOG_LEGACY )
                devConnType = DevConnType.DEV_CONN_TYPE_BLE;
            else if ( wifiToggleRequired )
                devConnType = DevConnType.DEV_CONN_TYPE_WIFI;

            BleFeatureSet.BleFeatureSetId selSetId = mSelectedFeatureSetId;
            if ( mSelectedFeatureSetId != null )
                selSetId = mSelectedFeatureSetId;
            else if ( wifiToggleRequired )
                selSetId = BleFeatureSet.BleFeatureSetId.SERVICE_APP_LEGACY_ENABLE_WIFI_ONLY;

            curDev.setBleConnInfo(devConnType,selSetId );

            if ( wifiToggleRequired )
                curDev.setWifiRequired(Boolean.TRUE);

            // The Wi-Fi enabled flag comes from the OBU Wi-Fi state when the feature created one.
            BtObuWifiState wifiState = getObuWifiState();
            if ( wifiState != null )
            {
                curDev.setWifiEnabled(wifiState.isWifiEnabled());
            }

        }
        return curDev;
    }


    @Override
    public synchronized FleetDev connectDevice(FleetDev fleetDev){

        // A device with an address connects directly; one without is connected by name from a
        // later scan result, and null is returned.
        if ( fleetDev != null )
        {
            Trace.d(TAG, "connectDevice n:" + fleetDev.getDeviceName() + " a:" + fleetDev.getAddress());

            if (!StringUtils.isEmpty(fleetDev.getAddress())) {
                return connectDevice(fleetDev.getAddress());
            } else {
                //delayed connection handling!
                delayedConnectDevice(fleetDev.getDeviceName());
            }
        }

        return null;
    }

    /**
     * Records the name and start time and, if a device is connected, asks runBleConnection to drop
     * it, using the same time as switch timestamp so the 20 s window applies. The scan callback
     * connects once the name is advertised.
     */
    public synchronized void delayedConnectDevice(String deviceName){
        mDelayedDeviceName2Connect = deviceName;
        mDelayedDeviceStarted = new Date().getTime(); //set start TS for handling "device was not found"

        if (mConnectedDevice != null)
        {
            mDisconnectRequested = true;
            mTimestampSwitchRequested = mDelayedDeviceStarted;
        }
    }

    private synchronized boolean isDelayedConnectDevice(String deviceName)
    {
        if ( mDelayedDeviceName2Connect != null && mDelayedDeviceName2Connect.equals(deviceName) )
            return true;
        return false;
    }

    /**
     * Clears all three delayed-connect fields.
     */
    private synchronized void clearDelayedConnectDevice()
    {
        mDelayedConnectTargetWifiState = null;
        mDelayedDeviceName2Connect = null;
        mDelayedDeviceStarted = 0;
    }

    @Override
    public synchronized FleetDev connectDevice(String deviceAddress) {

        // Three cases: a different device while one is current schedules a switch, the same device
        // requests a reconnect only when disconnected, and no current device starts a fresh
        // connection. An empty address does nothing and returns null.
        Trace.d(TAG, "connectDevice "+deviceAddress);

        FleetDev fleetDev ;
        if (!StringUtils.isEmpty(deviceAddress)) {
            mDisableWifiDisconnect = false;
            mDisconnectRequested = false;
            if ( mConnectedDevice != null )
            {
                // The PIN is cleared and, when the current device needed Wi-Fi, its Wi-Fi target
                // is set to disabled; runBleConnection tears the old link down and then connects
                // the requested address within the 20 s window.
                if ( !deviceAddress.equals(mConnectedDevice.getAddress())) //case handover device B without unpin A (requires automatic unpin of A!)
                {
                    mDisconnectRequested = true;
                    clearBleDataPin();
                    if ( mConnectedDevice.isWifiRequired() == Boolean.TRUE )
                        updateTargetWifiState(false);
                    mRequestedAddress = deviceAddress;
                    mTimestampSwitchRequested = new Date().getTime();
                }
                else //same device requested again -> reconnect if not connected
                {
                    // Clearing mRequestedAddress stops runBleConnection from treating this as a
                    // switch.
                    mRequestedAddress = null;
                    mDisconnectRequested = false;
                    if ( !mConnected )
                        mReconnectRequested = true;
                }
            }
            else //connect when no prev conn
            {
                // PIN cleared and address recorded; connectBle sets the countdown so the first
                // connectGatt runs without waiting.
                clearBleDataPin();
                mRequestedAddress = deviceAddress;

                if ( mFeatureEnableWifiToggle )
                    mObuWifiState = new BtObuWifiState(); //reset wifi whenever we connect a device

                connectBle();
            }
            // Any explicit address request replaces a pending name-only request.
            clearDelayedConnectDevice(); //clear delayed connect in any case!
            // Returns the device held before this call: null on a first connection, the old device
            // on a switch; the new device only appears after runBleConnection selects it.
            fleetDev = mConnectedDevice;
        } else {
            fleetDev = null;
        }

        return fleetDev;
    }

    /**
     * TRUE asks the Wi-Fi state to enable without forcing the password, FALSE to disable, and null
     * changes nothing.
     */
    private synchronized void updateTargetWifiState(Boolean enable)
    {
        if ( enable != null && mObuWifiState != null )
        {
            if ( enable == Boolean.TRUE )
                mObuWifiState.enableWifi(false);
            else
                mObuWifiState.disableWifi();
        }
    }

    @Override
    public synchronized FleetDev disconnectDevice(String deviceAddress) {

        // An empty address or the current device's address disconnects it; any other address only
        // cancels a pending request, PIN and name-only connect. Returns the device being
        // disconnected or null.
        Trace.d(TAG, "disconnectDevice "+deviceAddress);

        FleetDev fleetDev ;

        if (mConnectedDevice != null && (StringUtils.isEmpty(deviceAddress) || deviceAddress.equals(mConnectedDevice.getAddress()))) {
            // When the OBU Wi-Fi is on and not yet detected as disabled, Wi-Fi is disabled first
            // and mDisableWifiDisconnect keeps the link until runBleConnection sees it disabled or
            // the 20 s window ends.
            if ( mConnectedDevice.isWifiEnabled() == Boolean.TRUE )
            {
                if ( mObuWifiState != null && mObuWifiState.getDetectedState() != BtObuWifiState.wifiState.DISABLED )
                {
                    mObuWifiState.disableWifi();
                    mDisableWifiDisconnect = true;
                }
            }
            else
            {
                mDisableWifiDisconnect = false;
            }

            // Clearing the reconnect flag and requested address makes the teardown final instead
            // of reconnecting.
            mDisconnectRequested = true;
            mTimestampSwitchRequested = new Date().getTime();
            mReconnectRequested = false;
            mRequestedAddress = null;

            fleetDev = mConnectedDevice;
        }
        else //if we disconnect a requested address in any case clear it here!
        {
            if ( !StringUtils.isEmpty(mRequestedAddress) )
            {
                mDisableWifiDisconnect = false;
                mRequestedAddress = null;
            }
            clearBleDataPin(); //allow re-pin in any case -> otherwise the requested address is stuck forever
            clearDelayedConnectDevice();
            fleetDev = null;
        }

        return fleetDev;
    }

    /**
     * Merges one advertisement into mFoundDevices: parses asset, licence plate or serial from the
     * advertised text, derives a serial from the device name if needed, then creates or updates
     * the entry for the address. Returns null when name or address is empty.
     */
    private synchronized BtFleetDev updateFoundDeviceList(String deviceName, String deviceAddress, String strAssetOrLic, int rssi, BluetoothDevice dev){
        BtFleetDev foundDev;

        if ( !StringUtils.isEmpty(deviceName) && !StringUtils.isEmpty(deviceAddress) )
        {
            Trace.d(TAG, "updateFoundDevices -> devicename: "+deviceName);

            foundDev = null;
            String newLic = null;
            String newAsset = null;
            String newSerial = null;
            // The first letter selects the field and the rest is its value: "A123" sets asset
            // "123", "L123" the licence plate, "S123" the serial, and any other letter none.
            if ( !StringUtils.isEmpty(strAssetOrLic) )
            {
                if ( strAssetOrLic.startsWith("A") )
                    newAsset = strAssetOrLic.substring(1);
                if ( strAssetOrLic.startsWith("L") )
                    newLic = strAssetOrLic.substring(1);
                if ( strAssetOrLic.startsWith("S") )
                    newSerial = strAssetOrLic.substring(1);
            }
            OBU.OBUType newObuType = getObuTypeFromDeviceName(deviceName);

            // A serial from the advertisement wins; otherwise the part of the name after the
            // GW_PRO or GW_BASIC prefix is used, so a prefix followed by "1234" gives "1234", and
            // a name equal to the prefix yields none.
            if ( newSerial != null && newSerial.length() != 0 )
                Trace.d(TAG, "updateFoundDevices -> already parsed serialno: <"+newSerial+">");
            else if ( newObuType == OBU.OBUType.GW_PRO && deviceName.length() - OBU.SSID_PREFIX_GWPRO.length() > 0 )
            {
                newSerial = deviceName.substring(OBU.SSID_PREFIX_GWPRO.length());
                Trace.d(TAG, "updateFoundDevices -> parsed GW_PRO serialno: "+newSerial);
            }
            else if ( newObuType == OBU.OBUType.GW_BASIC && deviceName.length() - OBU.SSID_PREFIX_GWBASIC.length() > 0 )
            {
                newSerial = deviceName.substring(OBU.SSID_PREFIX_GWBASIC.length());
                Trace.d(TAG, "updateFoundDevices -> parsed GW_BASIC serialno: "+newSerial);
            }
            else
                Trace.d(TAG, "updateFoundDevices -> failed to parse serialno - devname: "+deviceName);



            // Lookup by address; the list holds at most one entry per address because entries are
            // added only when none matched.
            if ( mFoundDevices != null && mFoundDevices.size() >0 )
            {
                for ( BtFleetDev d: mFoundDevices)
                {
                    if ( d.getAddress().equals(deviceAddress) )
                    {
                        foundDev = d;
                    }

                }
            }

            // The new entry keeps the BluetoothDevice from this result, which runBleConnection
            // later connects.
            if ( foundDev == null )
            {
                if ( this.mFoundDevices == null )
                    this.mFoundDevices = new ArrayList<>();
                foundDev = new BtFleetDev(deviceName, deviceAddress, null, newAsset,newLic, newSerial, newObuType, dev);
                this.mFoundDevices.add(foundDev);
            }

            if ( foundDev != null )
            {
                // Every hit refreshes the timestamp that getFoundDevices ages out; asset and
                // licence plate are overwritten only when the advertisement carried them.
                foundDev.setBleFound(true);
                foundDev.setBleRssi(rssi);
                long now = new Date().getTime();
                foundDev.setUpdatedTS(now);
                foundDev.setDeviceName(deviceName);
                if ( newAsset != null )
                    foundDev.setAssetName(newAsset);
                if ( newLic != null )
                    foundDev.setLicplate(newLic);
                // A serial replaces the stored one only if longer: a 10-character serial from the
                // advertisement replaces a 6-character one from the name, but not the other way
                // round.
                if (newSerial != null && (foundDev.getSerialno()==null || newSerial.length()>foundDev.getSerialno().length()) )
                {
                    foundDev.setSerialno(newSerial);
                }

                foundDev.setBleRssi(rssi);
            }
        }
        else
        {
            foundDev = null;
        }

        return foundDev;
    }

    /**
     * Disconnects the current device or cancels a pending request, then clears found devices, the
     * log if present, and any reconnect intent.
     */
    @Override
    public synchronized void resetBtConn()
    {
        disconnectDevice(null);

        if ( mLogEntries != null )
            mLogEntries = new ArrayList<>();

        mFoundDevices = new ArrayList<>();
        mReconnectRequested = false;
    }

    /**
     * Puts the signal store back into its initial list, adds the imei signal with interval 30 *
     * 1000 for GW_PRO, and creates an empty temp log from mConnectedDevice as it is at this
     * moment. setObuType must be called before, since the GW_PRO check reads getCurObuType.
     */
    private void initSignalStore4ObuType() {
        if ( mFeatureEnableSignalQueue )
        {
            if ( mSignalStoreImpl !=null )
            {
                mSignalStoreImpl.resetSignalList();//we need this to be set to initial state!

                if ( mSignalStoreImpl.getCurObuType() == OBU.OBUType.GW_PRO )
                {
                    mSignalStoreImpl.addSignal("imei", 30 * 1000);
                }
            }
            if (mConnectedDevice != null) {
                mTempLog = new TempLogBLE(TempLogBLE.TempLogState.NONE, mConnectedDevice.getBestId4Ui(), mConnectedDevice.getObuType());
            } else {
                mTempLog = new TempLogBLE(TempLogBLE.TempLogState.NONE, null, null);
            }
        }
    }


    /**
     * Needs the permissions and an enabled adapter; adapter, scanner and callbacks are kept once
     * obtained, and mInitialized is set only when a scanner exists, so onTimer retries each tick
     * until then.
     */
    private synchronized void setupBTLE() {
        if ( !allPermissionsGranted() )  {
            if ( mBleSystemState.getMissingPermissions() == null )
                updateBleSystemState();
            return;
        }
        if ( mBluetoothAdapter == null )
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if ( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() )
        {
            if ( mBluetoothLeScanner == null )
            {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            if ( mBluetoothLeScanner != null )
            {
                setupBleCallback();
                setupGattCallback();

                mInitialized = true;
                if (mLogEntries != null)
                    mLogEntries.add("Initialized btAdapter and callbacks");
            }
        }
    }

    //**************************** ble related functions ************************

    public void scanLeDevice(final boolean enable){

        // Starting always calls startScan and records the start time; stopping calls stopScan only
        // when mScanning is set. Without permissions nothing happens, and exceptions are logged
        // instead of thrown, leaving mScanning unchanged when startScan throws.
        if ( !allPermissionsGranted() )  {
            if ( mBleSystemState.getMissingPermissions() == null )
                updateBleSystemState();
            return;
        }
        try {
            if (enable) //Start Scanning
            {
                // Low-latency mode with an empty filter list; the name check in onScanResult
                // selects the devices.
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                ArrayList<ScanFilter> filters = new ArrayList<>(); //no filter - supported devices are selected by name in the callback
                Trace.i(TAG, "Scanning-start");
                if (mLogEntries != null)
                    mLogEntries.add("Scanning-start");

                mBluetoothLeScanner.startScan(filters, scanSettings, mLeScanCallback);
                mLastScanStartTime = new Date().getTime();
                mScanning = true;
            }
            else //Stop Scanning
            {
                Trace.i(TAG, "Scanning-stop");
                if (mLogEntries != null)
                    mLogEntries.add("Scanning-stop");
                if (mScanning) {
                    mScanning = false;
                    mBluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }
        }
        catch (Exception e)
        {
            Trace.i(TAG, "exception in scanLeDevice: ", e);
        }
    }

    /**
     * Creates the scan callback once; the same object is passed to every startScan and stopScan
     * call.
     */
    private void setupBleCallback(){
        if ( mLeScanCallback == null )
        {
            if ( mBtDevConnService != null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
            {
                mBtDevConnService.writeBytes2Logfile("setupBleCallback->new scan", null);
            }

            mLeScanCallback = new ScanCallback()
            {
                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    // Any result clears a previous scan error, even one from an unsupported
                    // device.
                    mBleScanError = null;

                    String deviceName = result.getScanRecord().getDeviceName();
                    byte[] advData = result.getScanRecord().getBytes();
                    // Only names of supported OBU types reach the parsing below, and only they
                    // refresh mLastScanResultTime, so the watchdogs count supported devices only.
                    if ( isSupportedDeviceName( deviceName ) )
                    {
                        mLastScanResultTime = new Date().getTime();

                            // The manufacturer data yields either asset, licence or serial text
                            // or, when no such text is found, a temperature record for the live
                            // temperature list.
                            byte[] bleData = getIdemDataBytes(advData);
                            String strAssetOrLic = parseAssetOrLicFromIdemDataBytes(bleData);
                            String devAddress = result.getDevice().getAddress();
                            if ( mFeatureBleLiveTemperatures )
                            {
                                if ( strAssetOrLic == null )
                                {
                                    BleLiveTempAsset data = parseBleLiveTempAssetFromIdemDataBytes(bleData, devAddress, deviceName);
                                    if ( data != null )
                                        updateBleTempAssetsData(devAddress, data);
                                }
                                else
                                {
                                    updateBleTempAssetsNames(devAddress, strAssetOrLic);
                                }
                            }

                            // The found list is updated for every supported result, whatever its
                            // payload.
                            updateFoundDeviceList(deviceName, devAddress, strAssetOrLic, result.getRssi(), result.getDevice());

                            // A name match for a pending name-only request connects at the address
                            // just seen; connectDevice already clears the request, and the call
                            // below clears it again.
                            if (isDelayedConnectDevice(deviceName))  {
                                connectDevice(devAddress);
                                clearDelayedConnectDevice();
                            }

                            Trace.i(SEARCHTAG, "-GW_OBU- name:" + deviceName + "strAssetOrLic: \"" + strAssetOrLic + "\"");
                            if (mLogEntries != null)
                                mLogEntries.add("read DeviceInfo: " + strAssetOrLic);


                            //Read and print scan info of the device
                            Trace.i(SEARCHTAG, "scan: " + deviceName + " rssi: " + result.getRssi() + " advFlags: " + result.getScanRecord().getAdvertiseFlags() + " txpowerlevel: " + result.getScanRecord().getTxPowerLevel());
                            if (mLogEntries != null)
                                mLogEntries.add("scan: " + deviceName + " rssi: " + result.getRssi() + " advFlags: " + result.getScanRecord().getAdvertiseFlags() + " txpowerlevel: " + result.getScanRecord().getTxPowerLevel());
                    }

                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                    Trace.i(TAG, "BLE-error: "+errorCode);
                    if (mLogEntries != null)
                        mLogEntries.add("BLE-error: "+errorCode);

                    //stop scanning in any case on a scan error
                    scanLeDevice(false);
                    mBleScanError = errorCode;
                    if ( mBleScanError != null )
                        updateBleSystemState();
                }
            };
        }
    }

    /**
     * Walks the advertisement's length-prefixed fields up to the first manufacturer-specific field
     * (type 0xff) and returns its payload when that payload starts with 'T', 'A', 'L' or 'S'; the
     * returned bytes begin with that letter. Returns null otherwise.
     */
    private byte[]  getIdemDataBytes(byte[] advData) {
        byte[] resData = null;
        int mFieldSize;
        byte mMagicID;
        byte mBLEData = 0;

        if (advData != null) {
            // The first field is skipped entirely: index 0 holds its length, so advData[0] + 1 is
            // the length byte of the second field; advData[0] = 2 gives i = 3.
            int i = advData[0] + 1;

            while ((mBLEData != (byte) 0xff) && (i < advData.length)) { // 0xFF MANUFACTURE SPECIFIC DATA
                // Each field is a length byte followed by that many bytes, the first being the
                // type; a zero length has no type byte and moves on by one.
                mFieldSize = advData[i];
                if (mFieldSize > 0)
                    mBLEData = advData[i + 1];
                else
                    mBLEData = 0x00;
                if (mBLEData == (byte) 0xff) {
                    // Index i holds the length, i + 1 the type, and the two bytes after that are
                    // skipped, so the payload starts at i + 4.
                    int dataStart = i + 4;
                    try {
                        mMagicID = advData[dataStart];

                        // The loop ends after this first manufacturer-specific field even when its
                        // first byte is none of these letters or the copy throws, and null is
                        // returned.
                        if ((mMagicID == 'T')
                                || (mMagicID == 'A')
                                || (mMagicID == 'L')
                                || (mMagicID == 'S')) {

                            // The length counts the type byte and the two skipped bytes, leaving
                            // mFieldSize - 3 payload bytes; a length of 10 copies 7 bytes starting
                            // at the letter.
                            resData = new byte[mFieldSize - 3];
                            System.arraycopy(advData, dataStart, resData, 0, resData.length);
                            return resData;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Moves past the length byte and the field's content.
                    mFieldSize += 1;
                    i += mFieldSize;
                }

            }
        }

        return null;
    }

    /**
     * Returns the whole payload, prefix letter included, as ISO-8859-1 text when it has at least
     * two bytes and starts with 'A', 'L' or 'S'; updateFoundDeviceList strips the letter. 'T'
     * payloads give null, which routes them to temperature parsing.
     */
    private String parseAssetOrLicFromIdemDataBytes(byte[] bleDataBytes)
    {
        if ( bleDataBytes != null && bleDataBytes.length >=2 )
        {
            if ( bleDataBytes[0] == (byte) 'A' || bleDataBytes[0] == (byte) 'L' || bleDataBytes[0] == (byte) 'S')
            {
                return new String(bleDataBytes, 0,bleDataBytes.length, StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /**
     * Needs at least 21 bytes starting with 'T': bytes 1 to 16 hold eight temperatures and bytes
     * 17 to 20 four humidity values. The serial is taken from the device name.
     */
    private BleLiveTempAsset parseBleLiveTempAssetFromIdemDataBytes(byte[] bleDataBytes, String devAddress, String deviceName)
    {
        if ( bleDataBytes != null && bleDataBytes.length >= 21 ) //Temperature
        {
            if ( bleDataBytes[0] == (byte) 'T' && devAddress != null && deviceName != null )
            {
                BleLiveTempAsset asset = new BleLiveTempAsset(deviceName,devAddress, getObuSerialNoFromDeviceName(deviceName));
                Double[] temps = new Double[8];
                for (int i = 0; i < 8; i++) {
                    //little endian 16 bit raw value, 0xFFFF = not available
                    int rawTemp = ((bleDataBytes[1 + i * 2] & 0xFF) | (((bleDataBytes[1 + i * 2 + 1] & 0xFF)) << 8));
                    // Example: bytes 0x52 0x03 give raw 0x0352 = 850 and (850 - 600) / 10 = 25.0;
                    // raw 0 gives -60.0.
                    if ( rawTemp != 0xFFFF )
                        temps[i] = (rawTemp - 600) / 10d;
                    else
                        temps[i] = null;
                }

                Integer[] humidity = new Integer[4];
                for (int i = 0; i < 4; i++) {
                    // One unsigned byte per value with 0xFF marking none; 0x37 gives 55.
                    int rawHumidity = bleDataBytes[17 + i] & 0xFF;
                    if ( rawHumidity != 0xFF )
                        humidity[i] = rawHumidity;
                    else
                        humidity[i] = null;
                }

                asset.setData(new Date().getTime(), temps, humidity);
                return asset;
            }
        }
        return null;
    }

    /**
     * Updates the entry for the address in place, or appends the parsed entry when none exists;
     * callers reach this only with the live temperature feature on, which is when the list is
     * created.
     */
    private synchronized void updateBleTempAssetsData(String address, BleLiveTempAsset data)
    {
        if ( address != null && data != null )
        {
            for (BleLiveTempAsset d : this.mBleLiveTemps)
            {
                if (d.getBtAddress().equals(address))
                {
                    d.setData(data.getTimestampData(), data.getTemperatures(), data.getHumidity());
                    return;
                }
            }
            this.mBleLiveTemps.add(data);
        }
    }

    /**
     * Passes the asset or licence text to every entry with this address; an address without a
     * temperature entry is ignored.
     */
    private synchronized void updateBleTempAssetsNames( String address, String assetLicInfo)
    {
        for (BleLiveTempAsset d : this.mBleLiveTemps)
        {
            if (d.getBtAddress().equals(address))
            {
                d.updateNameData(assetLicInfo);
            }
        }
    }

    /**
     * Returns copies so the caller does not see later scan updates; null when the feature is off.
     */
    @Override
    public synchronized ArrayList<BleLiveTempAsset> getBleLiveAssets()
    {
        ArrayList<BleLiveTempAsset> liveData = null;
        if (this.mBleLiveTemps != null)
        {
            liveData = new ArrayList<>();
            for ( BleLiveTempAsset b : this.mBleLiveTemps )
            {
                BleLiveTempAsset asset = b.getCopy();
                liveData.add(asset);
            }
        }

        return liveData;
    }

    /**
     * Supported means the name maps to an OBU type listed in mObuTypesSupported.
     */
    private boolean isSupportedDeviceName(String advName) {
        OBU.OBUType type = getObuTypeFromDeviceName(advName);
        if ( type != null )
        {
            OBU.OBUType[] obuSupported = mObuTypesSupported;
            if ( obuSupported != null && obuSupported.length > 0)
            {
                for ( OBU.OBUType sup : obuSupported )
                {
                    if ( type == sup )
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * The upper-cased name is compared with the prefixes, the GW_PRO prefix first; an empty or
     * unmatched name gives null.
     */
    private OBU.OBUType getObuTypeFromDeviceName(String deviceName)
    {
        if ( !StringUtils.isEmpty(deviceName) )
        {
            if (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO))
                return OBU.OBUType.GW_PRO;
            else if (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC))
                return OBU.OBUType.GW_BASIC;
        }
        return null;
    }

    /**
     * Same prefix test as getObuTypeFromDeviceName, returning the rest of the name: a prefix
     * followed by "1234" gives "1234", a bare prefix an empty string.
     */
    private String getObuSerialNoFromDeviceName(String deviceName)
    {
        if ( !StringUtils.isEmpty(deviceName) )
        {
            if (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO))
                return deviceName.substring(OBU.SSID_PREFIX_GWPRO.length());
            else if (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC))
                return deviceName.substring(OBU.SSID_PREFIX_GWBASIC.length());
        }
        return null;
    }

    /**
     * Turns the initial -1 countdown into 0 so the first connectGatt runs without waiting, and
     * marks a reconnect so runBleConnection keeps pursuing this device.
     */
    private synchronized void connectBle()
    {
        if ( mGattConnectionReqCountdown == -1 )
            mGattConnectionReqCountdown = 0;

        mReconnectRequested = true;
    }

    /**
     * Clears data shown for the old connection: signal values, the temp-log connection, the
     * service's data and the Wi-Fi state.
     */
    private synchronized void resetUiConnInfo()
    {
        if ( mSignalStoreImpl !=null )
            mSignalStoreImpl.clearData();

        if ( mTempLog != null )
            mTempLog.resetConnection();

        if ( mBtDevConnService != null )
            mBtDevConnService.clearData();

        if ( mObuWifiState != null )
            mObuWifiState.resetData();
    }

    /**
     * Returns the connection flags to their idle values; mGatt is set to null here without close
     * being called. mGattConnectionReqCountdown, mConnPriorityRequested, mZeroServices and the
     * delay counters keep their values.
     */
    private synchronized void resetBleStatemachine()
    {
        myDevice = null;
        mGatt = null;
        mRequestRunning = false;
        mConnected = false;
        mServicesDiscovered = false;
        mSelectedFeatureSetId = null;
        mMtuConfigured = false;
        mDisconnectRequested = false;
        mReconnectRequested = false;
        mRequestTimeout = -1;
        mConnError133Coutner = 0;
    }


    //**************************** connected device (GATT) functions ************************

    private synchronized void connectDeviceInternal(BluetoothDevice btDevice, BtFleetDev fleetDev){
        // Makes a scanned device the current one: resets the signal store and temp log for its OBU
        // type, resets the Wi-Fi state and, with auto-set, targets Wi-Fi enabled, then stores both
        // device objects; myDevice being set ends the selection phase of runBleConnection.
        if (btDevice !=null && fleetDev != null)
        {

            Trace.d(TAG, "connectDeviceInternal name:" + fleetDev.getDeviceName());
            if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
            {
                mBtDevConnService.writeBytes2Logfile("connectDeviceInternal name:" + fleetDev.getDeviceName(), null);
            }

            OBU.OBUType type = fleetDev !=null ? fleetDev.getObuType() : null;

            if ( mFeatureEnableSignalQueue )
            {
                Trace.d(TAG, "connectDeviceInternal reset mReadSignalsQueue and init mSignalStoreImpl");
                if ( mBtDevConnService !=null )
                    mBtDevConnService.clearData();
                // setObuType must come before initSignalStore4ObuType, which reads it to decide
                // whether to add the imei signal.
                mSignalStoreImpl.setObuType(type);
                initSignalStore4ObuType();
            }

            if ( mFeatureEnableWifiToggle && mObuWifiState != null)
            {
                mObuWifiState.resetData();
                if ( mFeatureAutoSetWifiToggle )
                    mObuWifiState.enableWifi(false);
            }

            mConnectedDevice = fleetDev;
            myDevice = btDevice;
        }
    }


    /**
     * Advances the connection one step per tick. With no chosen device it selects one and returns;
     * with a device but no GATT it waits out the countdown and connects; with an idle GATT it
     * handles disconnects or performs the next setup step; with a request running it counts the
     * timeout.
     */
    private synchronized void runBleConnection()
    {
        String addr2Conn = null;
        if (myDevice == null)
        {
            //*** Connected Device Logic - switch to user selected device ***
            long currTimeStamp = new Date().getTime();
            // A requested address wins when there is no current device, no reconnect is pending,
            // or the last switch request is under 20 000 ms old.
            if ( !StringUtils.isEmpty(mRequestedAddress) && (mConnectedDevice == null || !mReconnectRequested || (mTimestampSwitchRequested >0 && currTimeStamp - mTimestampSwitchRequested < MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH)))
            {
                addr2Conn = mRequestedAddress;
            }
            else if ( mConnectedDevice !=null &&  mDisconnectRequested && (mTimestampSwitchRequested >0 && currTimeStamp - mTimestampSwitchRequested < MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH))
            {
                // Disconnect requested while no device is chosen: the state machine and UI data
                // are reset and the current device dropped.
                Trace.d(TAG, "disconnect -> mConnectedDevice + mDisconnectRequested + enough time has passed since the request");
                resetBleStatemachine();
                resetUiConnInfo();
                mConnectedDevice = null; //make inactive
                addr2Conn = null;
            }
            else if ( mConnectedDevice !=null && !StringUtils.isEmpty(mConnectedDevice.getAddress()) && mReconnectRequested )
            {
                // Otherwise a pending reconnect targets the current device's address.
                addr2Conn = mConnectedDevice.getAddress();
            }

            // If the address is not in mFoundDevices yet, myDevice stays null and the next tick
            // tries again; scanning stays required meanwhile for a requested address.
            if (addr2Conn != null) {
                if (mFoundDevices != null && mFoundDevices.size() > 0) {
                    for (BtFleetDev d : mFoundDevices) {
                        if (addr2Conn.equals(d.getAddress())) // matching address
                        {
                            connectDeviceInternal(d.getBtDevice(), d);
                        }
                    }
                }
            }

            // Diagnostics only; the GATT connection starts on a later tick.
            if ( myDevice != null )
            {

                BluetoothClass deviceClass = myDevice.getBluetoothClass();
                int deviceBondState = myDevice.getBondState();
                int deviceType = myDevice.getType();

                Trace.i(SEARCHTAG, "-GW_OBU- address: " + myDevice.getAddress());
                Trace.i(SEARCHTAG, "-GW_OBU- class: " + ((deviceClass != null) ? deviceClass.toString() : "n/a"));
                Trace.i(SEARCHTAG, "-GW_OBU- bondstate: " + deviceBondState);
                Trace.i(SEARCHTAG, "-GW_OBU- type: " + deviceType);

                if (mLogEntries != null) {
                    mLogEntries.add("-GW_OBU- address: " + myDevice.getAddress());
                    mLogEntries.add("-GW_OBU- class: " + ((deviceClass != null) ? deviceClass.toString() : "n/a"));
                    mLogEntries.add("-GW_OBU- bondstate: " + deviceBondState);
                    mLogEntries.add("-GW_OBU- type: " + deviceType);
                }
            }
            return;
        }

        //*** END Connected Device Logic ***

        if ( mConnectedDevice == null )
            return;

        // Countdown example: after a connection loss sets it to 5, the next five ticks with mGatt
        // null only decrement it and the sixth calls connectGatt.
        if (mGatt == null) {
            if ( mGattConnectionReqCountdown >0 )
            {
                Trace.i(TAG, " mGatt waiting...");
                mGattConnectionReqCountdown--;
            }
            else {
                //connect with TRANSPORT_LE where available (android >= 6.0)
                if (Build.VERSION.SDK_INT >= 23) {
                    Trace.i(TAG, "device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")");
                    if (mLogEntries != null)
                        mLogEntries.add("device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")");

                    if ( mBtDevConnService != null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile("device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")", null);
                    }

                    // TRANSPORT_LE is requested on API 23 and later; older versions use the
                    // overload without a transport.
                    mGatt = myDevice.connectGatt(mContext, mGattAutoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    Trace.i(TAG, "device: " + mConnectedDevice.getAddress() + " -> connectGatt (auto:" + mGattAutoConnect + ")");
                    if (mLogEntries != null)
                        mLogEntries.add("device: " + mConnectedDevice.getAddress() + " -> connectGatt (auto:" + mGattAutoConnect + ")");

                    if ( mBtDevConnService != null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile("device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")", null);
                    }
                    mGatt = myDevice.connectGatt(mContext, mGattAutoConnect, mGattCallback);
                }
                mGatt.connect();
            }
        }
        else if ( !mRequestRunning )
        {
            // The timeout is re-armed as soon as no request is running.
            mRequestTimeout = -1;
            // Disconnect of a live link, either directly or after disabling the OBU Wi-Fi first.
            if (mConnected && mDisconnectRequested)
            {
                Trace.i(TAG, " mConnected + mDisconnectRequested");
                long currTimeStamp = new Date().getTime();

                // The Wi-Fi-first path applies only while the 20 000 ms window is open, or without
                // limit when no switch time was recorded; afterwards the plain disconnect below
                // runs.
                if (mDisableWifiDisconnect && mFeatureEnableWifiToggle
                        && (mTimestampSwitchRequested == 0 || currTimeStamp - mTimestampSwitchRequested < MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH)
                        )
                {
                    Trace.i(TAG, " mDisableWifiDisconnect");
                    if (!mServicesDiscovered)
                    {
                        mRequestRunning = true;
                        // Disabling Wi-Fi needs discovered services; after
                        // ZERO_SERVICES_FOUND_LIMIT empty discoveries the link is dropped with
                        // disconnect instead.
                        if ( mZeroServices >= ZERO_SERVICES_FOUND_LIMIT )
                        {
                            mGatt.disconnect();
                            Trace.i(TAG,"ZERO_SERVICES_FOUND_LIMIT -> disconnect gatts");
                            if (mLogEntries != null)
                                mLogEntries.add("ZERO_SERVICES_FOUND_LIMIT -> disconnect gatts");

                            if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                            {
                                mBtDevConnService.writeBytes2Logfile("ZERO_SERVICES_FOUND_LIMIT -> disconnect gatts", null);
                            }
                        }
                        else
                        {
                            boolean result = mGatt.discoverServices();
                            Trace.i(TAG, "discoverServices: " + result);
                            if (mLogEntries != null)
                                mLogEntries.add("discoverServices: " + result);

                            if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                            {
                                mBtDevConnService.writeBytes2Logfile("discoverServices: " + result, null);
                            }
                        }
                    }
                    else if ( connectedObuSupportsWifiToggle() ) //requires mFeatureEnableWifiToggle to be set!
                    {
                        // Wi-Fi is disabled through the handler and the method returns, keeping
                        // the link, until the detected state is DISABLED; that clears the flag, so
                        // a later tick takes the plain disconnect.
                        if (mObuWifiState !=null )
                        {
                            if ( mObuWifiState.getTargetState() != BtObuWifiState.wifiState.DISABLED )
                            {
                                mObuWifiState.disableWifi();
                                if (mWifiConfigHandler != null)
                                    mWifiConfigHandler.changeRequestedByUser();
                            }

                            if (mObuWifiState.getDetectedState() == BtObuWifiState.wifiState.DISABLED) //disable bt access when wifi is disabled
                            {
                                mDisableWifiDisconnect = false;
                                switchBleAccess(false);
                            }

                            return;
                        }
                        else
                        {
                            // Without a Wi-Fi state there is nothing to disable, so a later tick
                            // disconnects directly.
                            mDisableWifiDisconnect = false;
                        }

                    }
                    else
                    {
                        // An OBU not in Wi-Fi toggle mode cannot disable Wi-Fi, so a later tick
                        // disconnects directly.
                        mDisableWifiDisconnect = false;
                    }
                }
                else
                {
                    // Disconnects and closes the GATT, then resets everything and drops the
                    // current device; a still-set mRequestedAddress makes the selection phase pick
                    // a device again.
                    Trace.i(TAG, " -> disconnect");
                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile(" -> disconnect: ", null);
                    }
                    mRequestRunning = true;
                    mGatt.disconnect();
                    mGatt.close();

                    //reset complete state machine
                    resetBleStatemachine();

                    resetUiConnInfo();
                    mConnectedDevice = null; //make inactive
                }
            }
            else if ( !mConnected && mDisconnectRequested )
            {
                Trace.i(TAG, " mConnected:false + mDisconnectRequested");
                long currTimeStamp = new Date().getTime();
                // A reconnect intent expires once more than 20 000 ms have passed since the switch
                // request.
                if ( mReconnectRequested && mTimestampSwitchRequested >0 && currTimeStamp - mTimestampSwitchRequested > MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH )
                    mReconnectRequested = false;

                // After four or more consecutive status-133 callbacks the connection objects are
                // rebuilt, and mReconnectRequested is set again after the reset.
                if ( mConnError133Coutner > CONN_ERROR_133_LIMIT && mReconnectRequested ) // device specific issue occurred -> recreate gatt
                {
                    Trace.i(TAG, "mDisconnectRequested -> FullReset"+" mReconnectRequested:"+mReconnectRequested+" mConnError133Coutner:"+mConnError133Coutner);

                    //reset complete state machine
                    resetBleStatemachine();

                    resetUiConnInfo();
                    mConnectedDevice = null; //make inactive
                    mReconnectRequested = true;
                }
                else if ( !mReconnectRequested ) //run complete cleanup when no reconnect is necessary
                {
                    // Without reconnect intent the link is given up completely. With reconnect
                    // intent and fewer status-133 errors nothing is done on this tick.
                    Trace.i(TAG, "mDisconnectRequested -> FullReset"+" mReconnectRequested:"+mReconnectRequested);

                    //reset complete state machine
                    resetBleStatemachine();

                    resetUiConnInfo();
                    mConnectedDevice = null; //make inactive
                }
            }
            else if ( mConnected )
            {
                // Setup order on a live link: services, then connection priority, then MTU when
                // required; each tick performs at most one step.
                if ( !mServicesDiscovered )
                {
                    // Example: a GW_PRO connects with delay 5, so ticks 1 to 5 only decrement and
                    // tick 6 starts discovery; other types start discovery on the first tick.
                    if ( mDiscoveryDelay > 0 )
                    {
                        Trace.i(TAG, "discoverServices->delay: " + mDiscoveryDelay);
                        if (mLogEntries != null)
                            mLogEntries.add("discoverServices->delay: " + mDiscoveryDelay);

                        mDiscoveryDelay--;
                    }
                    else
                    {
                        // Priority and MTU are requested again after every discovery, since
                        // discovery also re-runs after failed characteristic lookups and
                        // connection losses.
                        mConnPriorityRequested = false; //reset conn priority as well
                        mMtuConfigured = false; //reset mMtuConfigured with discovery services

                        // Sets the wait before the next discovery attempt.
                        mDiscoveryDelay = mConnectedDevice !=null && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO ? 5 : 0;
                        mRequestRunning = true;
                        boolean result = mGatt.discoverServices();
                        Trace.i(TAG, "discoverServices: " + result);
                        if (mLogEntries != null)
                            mLogEntries.add("discoverServices: " + result);

                        if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                        {
                            mBtDevConnService.writeBytes2Logfile("discoverServices: " + result, null);
                        }
                    }
                }
                else if ( !mConnPriorityRequested )
                {
                    Trace.i(TAG, "requestConnectionPriority->request");
                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile("requestConnectionPriority->request", null);
                    }
                    // The request's return value is stored, so a refused request is retried on the
                    // next tick; no callback is awaited and mRequestRunning stays clear.
                    mConnPriorityRequested = mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                else if ( isMtuConfigRequired() )
                {
                    // Completion comes through onMtuChanged, which also activates the handler.
                    if ( mConfigureMtuDelay > 0 )
                    {
                        Trace.i(TAG, "requestMtu->delay: " + mConfigureMtuDelay);
                        if (mLogEntries != null)
                            mLogEntries.add("requestMtu->delay: " + mConfigureMtuDelay);

                        mConfigureMtuDelay--;
                    }
                    else
                    {
                        // Sets the wait before another MTU attempt, used if onMtuChanged reports
                        // failure.
                        mConfigureMtuDelay = mConnectedDevice !=null && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO ? 1 : 0;
                        mRequestRunning = true;
                        boolean result = mGatt.requestMtu(CONFIGURE_MTU_VALUE);
                        Trace.i(TAG, "requestMtu: " + result);
                        if (mLogEntries != null)
                            mLogEntries.add("requestMtu: " + result);

                        if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                        {
                            mBtDevConnService.writeBytes2Logfile("requestMtu: " + result, null);
                        }
                    }
                }
            }
        }
        else //handle disconnects on failed bt commands
        {
            // Example: the first busy tick sets 60, the next 60 ticks count down to 0, and the
            // 62nd requests a disconnect and clears mRequestRunning so the idle branch performs
            // it.
            if ( mRequestTimeout == -1 )
                mRequestTimeout = 60;
            else if ( mRequestTimeout > 0 )
                mRequestTimeout--;
            else
            {
                Trace.d(TAG, "mDisconnectRequested due to timeout <------------------------------------------------------");
                mDisconnectRequested = true; //we express this as disconnected intention!
                mRequestRunning = false;
            }
        }
    }

    /**
     * Starts a characteristic write if the link is connected, discovered and idle; returns true
     * only when setting the value and starting the write both succeed. The outcome arrives in
     * onCharacteristicWrite, which forwards it to mCurrentResponseReceiver.
     */
    @Override
    public boolean requestWriteBtCha(UUID parserUUID, UUID chaUUID, byte[] writeCmd)
    {
        // The counter is increased and the configured delay applied before the state checks, so
        // refused calls are counted too; an interrupted sleep is rethrown unchecked.
        mBtDevConnService.iCntWrite++;
        if ( BtDevConnService.BLE_DELAY_UPDATE_BEFORE_WRITE_MS > 0 )
        {
            try { Thread.sleep(BtDevConnService.BLE_DELAY_UPDATE_BEFORE_WRITE_MS); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }

        String retValInfo = "";
        boolean setCha = false;
        if ((myDevice != null) && (mGatt != null) && mConnected && mServicesDiscovered && !mRequestRunning)
        {
            try {
                BluetoothGattService servicePara = mGatt.getService(parserUUID);

                if (servicePara != null)
                {
                    BluetoothGattCharacteristic chaPara = servicePara.getCharacteristic(chaUUID);

                    if (chaPara != null)
                    {
                        // A characteristic without PROPERTY_WRITE is only logged and false
                        // returned.
                        if (((chaPara.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE))
                        {
                            setCha = chaPara.setValue(writeCmd);
                            boolean setChaParaSuccess = mGatt.writeCharacteristic(chaPara);
                            // Only a write whose value was set but whose start was refused counts
                            // as a GATT issue; a started write resets the counter.
                            if ( setCha && !setChaParaSuccess )
                            {
                                if ( (++mGattIssue) > MAX_GATT_ISSUE_BEFORE_RECONN )
                                {
                                    Trace.i(TAG, "requestWriteBtCha: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");
                                    mGatt.close();
                                    mGatt = null;
                                }
                            }
                            else if ( setChaParaSuccess )
                                mGattIssue = 0;

                            setCha = setCha & setChaParaSuccess;
                            retValInfo = String.valueOf(setCha) + " " + chaPara.getUuid().toString();


                            Trace.i(TAG, "requestWriteBtCha: " + retValInfo);
                            if (mLogEntries != null)
                                mLogEntries.add("requestWriteBtCha: " + retValInfo);
                        }
                        else
                        {
                            retValInfo = "failed PROPERTY_WRITE cha: " + chaPara.toString();
                            Trace.i(TAG, "requestWriteBtCha: " +retValInfo);
                            if (mLogEntries != null)
                                mLogEntries.add("requestWriteBtCha: " + retValInfo);
                        }

                    }
                    else
                    {
                        //force a service discovery in this case
                        retValInfo = "failed2find cha: " + chaUUID.toString();
                        Trace.i(TAG, "requestWriteBtCha: " +retValInfo);

                        if (mLogEntries != null)
                            mLogEntries.add("requestWriteBtCha: "+retValInfo);

                        // A missing characteristic or service marks services as undiscovered and
                        // deactivates the handlers, so runBleConnection rediscovers on its next
                        // idle tick.
                        mServicesDiscovered = false; //force service discovery in next run
                        mSelectedFeatureSetId = null;

                        if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                        {
                            mBtDevConnService.writeBytes2Logfile("requestWriteBtCha: failed2find cha:" + chaUUID.toString(), null);
                        }
                        switchBleAccess(false);
                    }
                }
                else
                {
                    retValInfo = "failed2find service: " + parserUUID.toString();
                    Trace.i(TAG, "requestWriteBtCha: " +retValInfo);
                    if (mLogEntries != null)
                        mLogEntries.add("requestWriteBtCha: "+retValInfo);

                    mServicesDiscovered = false; //force service discovery in next run
                    mSelectedFeatureSetId = null;

                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile("requestWriteBtCha: failed2find service:" + parserUUID.toString(), null);
                    }
                    switchBleAccess(false);
                }
            }
            catch (Exception e )
            {
                // Any exception closes and drops mGatt, which makes runBleConnection connect
                // again.
                Trace.e(TAG, "requestWriteBtCha: exception", e);
                mGatt.close();
                mGatt = null;
            }
        }

        return setCha;
    }

    /**
     * Same checks and error handling as requestWriteBtCha but for PROPERTY_READ; the value arrives
     * in onCharacteristicRead.
     */
    @Override
    public boolean requestReadBtCha(UUID parserUUID, UUID chaUUID)
    {
        mBtDevConnService.iCntRead++;
        if ( BtDevConnService.BLE_DELAY_UPDATE_BEFORE_READ_MS > 0 )
        {
            try { Thread.sleep(BtDevConnService.BLE_DELAY_UPDATE_BEFORE_READ_MS); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        String retValInfo = "";
        boolean setCha = false;
        if ((myDevice != null) && (mGatt != null) && mConnected && mServicesDiscovered && !mRequestRunning)
        {
            try {
                BluetoothGattService servicePara = mGatt.getService(parserUUID);
                if (servicePara != null)
                {
                    BluetoothGattCharacteristic chaPara = servicePara.getCharacteristic(chaUUID);
                    if (chaPara != null)
                    {
                        if (((chaPara.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ))
                        {
                            setCha = mGatt.readCharacteristic(chaPara);
                            // Every refused read counts as a GATT issue, and a started one resets
                            // the counter.
                            if ( !setCha )
                            {
                                if ( (++mGattIssue) > MAX_GATT_ISSUE_BEFORE_RECONN )
                                {
                                    Trace.i(TAG, "requestReadBtCha: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");
                                    mGatt.close();
                                    mGatt = null;
                                }
                            }
                            else
                                mGattIssue = 0;

                            retValInfo = String.valueOf(setCha) + " " + chaPara.getUuid().toString();
                            Trace.i(TAG, "requestReadBtCha: " + retValInfo);
                            if (mLogEntries != null)
                                mLogEntries.add("requestReadBtCha: " + retValInfo);
                        }
                        else
                        {
                            retValInfo = "failed PROPERTY_READ cha: " + chaPara.toString();
                            Trace.i(TAG, "requestReadBtCha: " +retValInfo);
                            if (mLogEntries != null)
                                mLogEntries.add("requestReadBtCha: " + retValInfo);
                        }
                    }
                    else
                    {
                        retValInfo = "failed2find cha: " + chaUUID.toString();
                        Trace.i(TAG, "requestReadBtCha: " +retValInfo);
                        if (mLogEntries != null)
                            mLogEntries.add("requestReadBtCha: "+retValInfo);

                        mServicesDiscovered = false; //force service discovery in next run
                        mSelectedFeatureSetId = null;

                        if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                        {
                            mBtDevConnService.writeBytes2Logfile("requestReadBtCha: failed2find cha:" + chaUUID.toString(), null);
                        }
                        switchBleAccess(false);
                    }
                }
                else
                {
                    retValInfo = "failed2find service: " + parserUUID.toString();
                    Trace.i(TAG, "requestReadBtCha: " +retValInfo);
                    if (mLogEntries != null)
                        mLogEntries.add("requestReadBtCha: "+retValInfo);
                    mServicesDiscovered = false; //force service discovery in next run
                    mSelectedFeatureSetId = null;

                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile("requestReadBtCha: service cha:" + parserUUID.toString(), null);
                    }
                    switchBleAccess(false);
                }
            }
            catch (Exception e )
            {
                Trace.e(TAG, "requestReadBtCha: exception ", e);
                mGatt.close();
                mGatt = null;
            }
        }

        return setCha;
    }

    /**
     * Passes a code to the current device; ignored when no device is current.
     */
    @Override
    public synchronized void updateBleErrorCode(byte errorCode)
    {
        if ( mConnectedDevice != null )
        {
            mConnectedDevice.updateBleErrorCode(errorCode);
            Trace.d(TAG, "updateBleErrorCodee: "+mConnectedDevice.getBleErrorCode().toString());
        }
    }

    /**
     * Creates the GATT callback once; it updates the connection flags shared with runBleConnection
     * and forwards data results to mCurrentResponseReceiver.
     */
    private void setupGattCallback(){
        if ( mGattCallback == null )
        {
            mGattCallback = new BluetoothGattCallback() {

                @Override
                public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                }

                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyRead(gatt, txPhy, rxPhy, status);
                }


                // A success status with STATE_CONNECTED starts setup; any other success state or
                // an error status clears the connection flags, deactivates the handlers and leaves
                // recovery to runBleConnection.
                @Override
                public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    super.onConnectionStateChange(gatt, status, newState);

                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        mConnError133Coutner =0;
                        Trace.d(TAG, "onConnectionStateChange GATT_SUCCESS newState: "+ newState);
                        if (mLogEntries != null)
                            mLogEntries.add("onConnectionStateChange GATT_SUCCESS newState: "+ newState);

                        if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                        {
                            mBtDevConnService.writeBytes2Logfile("onConnectionStateChange GATT_SUCCESS newState: "+ newState, null);
                        }

                        if (newState == BluetoothProfile.STATE_CONNECTED)
                        {
                            if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                            {
                                mBtDevConnService.writeBytes2Logfile("ConnChange:STATE_CONNECTED", null);
                            }

                            mBtDevConnService.iCntConnected++;

                            Trace.d(TAG, "onConnectionStateChange GATT_SUCCESS STATE_CONNECTED");
                            if (mLogEntries != null)
                                mLogEntries.add("onConnectionStateChange GATT_SUCCESS STATE_CONNECTED");

                            //reset stuff here with connection!
                            mDiscoveryDelay = mConnectedDevice !=null && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO ? 5 : 0;
                            // Each new connection restarts the discovery delay and the
                            // empty-result tolerance.
                            mDiscoveryReconnDelay = 5;
                            mConnected = true;

                            // A link that reconnects with services still marked discovered and no
                            // MTU step pending is handed to the handler at once.
                            if ( mServicesDiscovered && !isMtuConfigRequired() )
                            {
                                switchBleAccess(true);
                            }
                        }
                        else
                        {
                            if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                            {
                                mBtDevConnService.writeBytes2Logfile("ConnChange:newState:"+newState, null);
                            }

                            Trace.d(TAG, "onConnectionStateChange GATT_SUCCESS Conn LOST mGattConnectionReqCountdown:"+mGattConnectionReqCountdown);
                            mConnected = false;
                            mServicesDiscovered = false;
                            mSelectedFeatureSetId = null;
                            mMtuConfigured =false; //reset mMtuConfigured with losing conn
                            mConnPriorityRequested = false;

                            // Only when no wait is pending: the GATT is closed and myDevice
                            // cleared so runBleConnection selects the device again from the scan
                            // list and then waits five ticks before connectGatt.
                            if ( mGattConnectionReqCountdown == 0 )
                            {
                                mGattConnectionReqCountdown = 5;
                                if ( mGatt != null )
                                {
                                    mGatt.close(); //force re-search before connect
                                    mGatt = null;
                                }
                                myDevice = null;
                            }
                            // Cleared so runBleConnection does not wait for the request timeout
                            // after a lost link.
                            mRequestRunning = false;

                            switchBleAccess(false);

                            //regenerate the connection path after repeatedly finding zero services
                            if ( mZeroServices >= ZERO_SERVICES_FOUND_LIMIT )
                            {
                                // Closes and clears as above, and the zero-services count starts
                                // over.
                                Trace.d(TAG, "ZERO SERVICES FOUND => reset myDevice");
                                mZeroServices = 0;
                                if ( mGatt != null )
                                {
                                    mGatt.close();
                                    mGatt = null;
                                }
                                myDevice = null;
                            }
                        }
                    }
                    else
                    {
                        if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                        {
                            mBtDevConnService.writeBytes2Logfile("ConnChange:status:"+status+" newState:"+newState, null);
                        }

                        Trace.d(TAG, "onConnectionStateChange status: "+ status +" newState: "+ newState);
                        if (mLogEntries != null)
                            mLogEntries.add("onConnectionStateChange status: "+ status +" newState: "+ newState);
                        // Same cleanup for error statuses.
                        mConnected = false;
                        mServicesDiscovered = false;
                        mSelectedFeatureSetId = null;
                        mMtuConfigured =false;
                        mConnPriorityRequested = false;

                        if ( mGattConnectionReqCountdown == 0 )
                        {
                            mGattConnectionReqCountdown = 5;
                            mGatt.close(); //force re-search before next connect
                            mGatt = null;
                            myDevice = null;
                        }
                        mRequestRunning = false;
                        switchBleAccess(false);

                        // Consecutive 133 statuses are counted for the full reset in
                        // runBleConnection; a success status resets the count.
                        if ( status == 133 )
                        {
                            mConnError133Coutner++;
                            mBtDevConnService.iCnt133++;
                            Trace.i(TAG, "onConnectionStateChange: mConnError133Coutner:"+mConnError133Coutner );
                        }

                    }
                }

                // Chooses the feature set from the discovered services, derives the Wi-Fi flags of
                // the current device, and activates a handler when no MTU step is pending; an
                // empty or failed discovery leaves services undiscovered so runBleConnection tries
                // again.
                @Override
                public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);

                    Trace.d(TAG, "onServicesDiscovered status: "+ status);
                    if (mLogEntries != null)
                        mLogEntries.add("onServicesDiscovered status: "+ status);

                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile("onServicesDiscovered:status:"+status, null);
                    }

                    List<BluetoothGattService> services = null;
                    int foundServices = 0;

                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        services = gatt.getServices();
                        if (services != null)
                        {
                            foundServices = services.size();
                            Trace.d(TAG, "onServicesDiscovered foundServices:" + services.size());
                            if (mLogEntries != null)
                                mLogEntries.add("onServicesDiscovered foundServices:" + services.size());
                        }
                    }
                    else
                    {
                        Trace.d(TAG, "onServicesDiscovered failed");
                        if (mLogEntries != null)
                            mLogEntries.add("onServicesDiscovered failed");
                    }

                    if (services != null && services.size() > 0)
                    {
                        if ( mBleFeatureSetsSupported != null )
                        {
                            // Example: with feature sets configured and a device exposing none of
                            // them, no set is selected, missing features becomes TRUE, a GW_PRO
                            // also gets Wi-Fi required TRUE, and services stay undiscovered.
                            mSelectedFeatureSetId = selectPreferredBleFeatureSet(mBleFeatureSetsSupported, services);

                            // Wi-Fi is required for the legacy Wi-Fi-only set when the Wi-Fi
                            // feature is on, and not required for any other result before the
                            // fallback below.
                            if (mFeatureEnableWifiToggle && mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.SERVICE_APP_LEGACY_ENABLE_WIFI_ONLY )
                            {
                                mConnectedDevice.setWifiRequired(Boolean.TRUE);
                            }
                            else
                            {
                                mConnectedDevice.setWifiRequired(Boolean.FALSE);
                            }


                            boolean foundFeatureSet = mSelectedFeatureSetId != null;

                            if (!foundFeatureSet )
                            {
                                mConnectedDevice.setMissingBleFeaturesDetected(Boolean.TRUE);
                                if ( mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO )
                                {
                                    mConnectedDevice.setWifiRequired(Boolean.TRUE);
                                }
                            }
                            else
                                mConnectedDevice.setMissingBleFeaturesDetected(Boolean.FALSE);
                            mServicesDiscovered = foundFeatureSet;

                        }
                        else // if no featuresets are required any connected characteristics are good enough
                        {
                            // Without configured feature sets Wi-Fi required is null, so both
                            // updateTargetWifiState calls leave the target untouched.
                            mServicesDiscovered = true;
                            mSelectedFeatureSetId = null;
                            mConnectedDevice.setMissingBleFeaturesDetected(Boolean.FALSE);
                            mConnectedDevice.setWifiRequired(null);
                            updateTargetWifiState(mConnectedDevice.isWifiRequired());
                        }

                        // Pushes the Wi-Fi requirement into the target state: TRUE targets
                        // enabled, FALSE disabled.
                        updateTargetWifiState(mConnectedDevice.isWifiRequired());

                        for (BluetoothGattService service : services)
                        {
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            int foundCharacteristics = characteristics != null ? characteristics.size() : 0;
                            Trace.d(TAG, "found Service: " + service.getUuid().toString() + " numCharacteristics: " + foundCharacteristics);
                            if (mLogEntries != null)
                                mLogEntries.add("found Service: " + service.getUuid().toString() + " numCharacteristics: " + foundCharacteristics);
                        }


                        // With MTU setup pending, onMtuChanged activates the handler instead.
                        if ( mServicesDiscovered && !isMtuConfigRequired() )
                        {
                            //configure device
                            switchBleAccess(true);
                        }

                    }
                    else
                    {
                        Trace.d(TAG, "no services found -> try to reconnect");
                        // Missing features is TRUE for a successful but empty discovery and null
                        // when discovery itself failed.
                        mConnectedDevice.setMissingBleFeaturesDetected(status == BluetoothGatt.GATT_SUCCESS ? Boolean.TRUE : null);
                        mServicesDiscovered = false;
                        mSelectedFeatureSetId = null;

                        // Example: after a connection the first five empty results only decrement
                        // the delay; the sixth, seventh and eighth with zero services bring
                        // mZeroServices to 3.
                        if ( mDiscoveryReconnDelay > 0 )
                        {
                            mDiscoveryReconnDelay--;
                        }
                        else {
                            if (foundServices == 0 ) {
                                mZeroServices++;
                                Trace.d(TAG, "ZERO SERVICES FOUND -> cnt:" + mZeroServices);
                            } else {
                                mZeroServices = 0;
                            }

                            // Handlers are deactivated; a zero countdown becomes 2, and while it
                            // is non-zero the connection-loss handlers keep mGatt and myDevice
                            // instead of closing them.
                            switchBleAccess(false);
                            if ( mGattConnectionReqCountdown == 0 )
                            {
                                mGattConnectionReqCountdown = 2;
                            }
                        }
                    }
                    // Cleared in every case, so runBleConnection issues the next discovery after
                    // its delay.
                    mRequestRunning = false;
                }

                // Forwards the read result and value to the current receiver; on failure the
                // characteristic's current value, possibly partial, is forwarded with success
                // false.
                @Override
                public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                    super.onCharacteristicRead(gatt, characteristic, status);
                    Trace.d(TAG, "onCharacteristicRead status: "+status);
                    if (mLogEntries != null)
                        mLogEntries.add("onCharacteristicRead status: "+status);

                    boolean readSuccess = false;
                    byte[] appValue = null;


                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        if ( status == BluetoothGatt.GATT_SUCCESS )
                        {
                            String uuidstr = characteristic.getUuid().toString();
                            byte[] value =  characteristic.getValue();

                            mBtDevConnService.writeBytes2Logfile("onRead:status"+status + "uuid:"+ uuidstr, value);
                        }
                        else
                        {
                            if ( status == 133 )
                                mBtDevConnService.iCnt133++;

                            mBtDevConnService.writeBytes2Logfile("onRead:status"+status, null);
                        }
                    }


                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {

                        readSuccess = true;
                        appValue = characteristic.getValue();

                    }
                    else
                    {
                        Trace.d(TAG, "onCharacteristicRead failed");
                        if (mLogEntries != null)
                            mLogEntries.add("onCharacteristicRead failed");

                        byte [] val = characteristic.getValue();
                        appValue = val;
                        int partLen = -1;
                        String valData = "";
                        if ( val != null )
                        {
                            partLen = val.length;
                            for (byte aVal : val) valData += String.format("%02X ", aVal);
                        }
                        Trace.d(TAG, "onCharacteristicRead failed partLen:"+partLen+" data:"+valData);


                    }

                    if ( mCurrentResponseReceiver != null )
                    {
                        mCurrentResponseReceiver.OnReadResult(characteristic.getUuid(), readSuccess, appValue);
                    }


                    // Clearing the flag lets runBleConnection and the next request proceed.
                    mRequestRunning = false;
                }


                // Works like onCharacteristicRead for writes; unlike the read callback, this
                // method is not synchronized.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {

                    super.onCharacteristicWrite(gatt,characteristic,status);
                    Trace.d(TAG, "onCharacteristicWrite status: "+status);
                    if (mLogEntries != null)
                        mLogEntries.add("onCharacteristicWrite status: "+status);

                    boolean writeSuccess = false;
                    byte[] appValue = null;

                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        if ( status == BluetoothGatt.GATT_SUCCESS )
                        {
                            String uuidstr = characteristic.getUuid().toString();
                            byte[] value =  characteristic.getValue();

                            mBtDevConnService.writeBytes2Logfile("onWrite:status"+status + "uuid:"+ uuidstr, value);
                        }
                        else
                        {
                            if ( status == 133 )
                                mBtDevConnService.iCnt133++;

                            mBtDevConnService.writeBytes2Logfile("onWrite:status"+status, null);
                        }
                    }


                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        writeSuccess = true;
                        appValue = characteristic.getValue();
                    }
                    else
                    {
                        Trace.d(TAG, "onCharacteristicWrite failed");
                        if (mLogEntries != null)
                            mLogEntries.add("onCharacteristicWrite failed");

                        // An invalid-offset error marks the MTU as unconfigured and deactivates
                        // the handlers; runBleConnection then requests the MTU again and
                        // onMtuChanged reactivates the handler.
                        if ( status == BluetoothGatt.GATT_INVALID_OFFSET )
                        {
                            mMtuConfigured = false;
                            switchBleAccess(false);
                            Trace.d(TAG, "onCharacteristicWrite failed status = GATT_INVALID_OFFSET -> mMtuConfigured=false");
                            if (mLogEntries != null)
                                mLogEntries.add("onCharacteristicWrite failed status = GATT_INVALID_OFFSET -> mMtuConfigured=false");
                        }


                    }

                    if ( mCurrentResponseReceiver != null )
                    {
                        mCurrentResponseReceiver.OnWriteResult(characteristic.getUuid(), writeSuccess, appValue);
                    }


                    mRequestRunning = false;
                }

                // Forwards notification data to the receiver and clears the running flag.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
                    super.onCharacteristicChanged(gatt, characteristic);

                    String uuidstr = characteristic.getUuid().toString();
                    Trace.d(TAG, "onCharacteristicChanged cha: "+uuidstr );
                    if (mLogEntries != null)
                        mLogEntries.add("onCharacteristicChanged cha: "+uuidstr);

                    if ( mCurrentResponseReceiver != null )
                    {
                        mCurrentResponseReceiver.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
                    }

                    mRequestRunning = false;
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
                {
                    super.onDescriptorRead(gatt, descriptor, status);
                }

                // Only writes to the client-config descriptor are reported, as
                // notification-enabled results for its characteristic; every descriptor write
                // clears the running flag.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
                {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    Trace.d(TAG, "onDescriptorWrite status: "+status);
                    if (mLogEntries != null)
                        mLogEntries.add("onDescriptorWrite status: "+status);

                    boolean writeSuccess = false;

                    if ( status == BluetoothGatt.GATT_SUCCESS )
                    {
                        writeSuccess = true;
                    }
                    else
                    {
                        Trace.d(TAG, "onDescriptorWrite failed");
                        if (mLogEntries != null)
                            mLogEntries.add("onDescriptorWrite failed");
                    }

                    if ( mCurrentResponseReceiver != null )
                    {
                        if (descriptor.getUuid().compareTo(BLE_DESCRIPTOR_CLIENT_CONFIG) == 0 )
                            mCurrentResponseReceiver.OnNotificationEnabledResult(descriptor.getCharacteristic().getUuid(), writeSuccess);
                    }


                    mRequestRunning = false;
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    super.onReliableWriteCompleted(gatt, status);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                }



                // On success the MTU is marked configured and, if services are discovered, the
                // handler is activated; this is the activation path whenever isMtuConfigRequired
                // held after discovery. A failure leaves it unconfigured so runBleConnection
                // retries after mConfigureMtuDelay.
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
                {
                    super.onMtuChanged(gatt, mtu, status);

                    if ( mBtDevConnService !=null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
                    {
                        mBtDevConnService.writeBytes2Logfile("onMtuChanged:status"+status+" mtu:"+mtu, null);
                    }


                    Trace.d(TAG, "onMtuChanged status: "+ status);
                    if (mLogEntries != null)
                        mLogEntries.add("onMtuChanged status: " + status);

                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        Trace.d(TAG, "MtuChange success mtu:"+mtu);
                        if (mLogEntries != null)
                            mLogEntries.add("MtuChange success");

                        mMtuConfigured = true;
                        if ( mServicesDiscovered )
                        {
                            //configure device
                            switchBleAccess(true);
                        }

                    }
                    else
                    {
                        mMtuConfigured =false;
                        Trace.d(TAG, "MtuChange failed");
                        if (mLogEntries != null)
                            mLogEntries.add("MtuChange failed");
                    }

                    mRequestRunning = false;

                }

            };
        }
    }


    /**
     * Returns the first valid feature set, in array order, whose every requirement is met: the
     * required service is present and each required characteristic exists in it. The parameter
     * characteristics holds the discovered services. A matched service whose characteristic list
     * is null or empty passes without its characteristics being checked. Null or empty inputs give
     * null.
     */
    private static BleFeatureSet.BleFeatureSetId selectPreferredBleFeatureSet(BleFeatureSet[] bleFeatureSets, List<BluetoothGattService> characteristics)
    {
        if ( bleFeatureSets != null && bleFeatureSets.length > 0 )
        {
            if ( characteristics == null || characteristics.size() == 0 )
                return null;

            // Example: sets P then Q, where P needs characteristics a and b in service X and the
            // device's X has only a; P fails on b and Q is tried next.
            for ( BleFeatureSet feat : bleFeatureSets )
            {
                if ( feat.isValidSet() )
                {
                    boolean matchFound = true;
                    BleRequirement[] reqs = feat.getRequirements();
                    //inner for - requirements
                    for ( BleRequirement req : reqs )
                    {
                        //inner inner for - services
                        BluetoothGattService selectedService = null;
                        for ( BluetoothGattService serv : characteristics )
                        {
                            if ( req.getService().compareTo(serv.getUuid()) == 0 ) //service available!
                            {
                                selectedService = serv;
                                break; //break the inner inner for as soon as a service is found
                            }
                        }
                        if ( selectedService != null )
                        {
                            List<BluetoothGattCharacteristic> serviceChars = selectedService.getCharacteristics();
                            if ( serviceChars != null && serviceChars.size() > 0 )
                            {
                                UUID[] uuids = req.getCharacteristics();
                                for ( UUID service : uuids )
                                {
                                    boolean characteristicFound = false;
                                    //inner inner inner for - characteristics
                                    for ( BluetoothGattCharacteristic cha : serviceChars )
                                    {
                                        if ( service.compareTo(cha.getUuid()) == 0 ) //this char available!
                                        {
                                            characteristicFound = true;
                                            break;
                                        }
                                    }

                                    if ( !characteristicFound )
                                    {
                                        matchFound = false;
                                        break; //break as soon as a characteristic is NOT found
                                    }
                                }
                            }

                            if ( !matchFound )
                                break;
                        }
                        else
                        {
                            // A missing service fails the set.
                            matchFound = false;
                        }
                    }

                    if ( matchFound )
                    {
                        return feat.getFeatureSetId();
                    }


                }
            }
        }
        return null;
    }

    //**************************** comp - signalstore functions ************************

    @Override
    public IBtSignalStore getSignalStore() {
        // The component acts as its own signal store; the signal methods below delegate to
        // mSignalStoreImpl and return null or do nothing while the signal queue is off.
        return this;
    }


    @Override
    public synchronized BtSignal addSignal(String signalName, long maxRequestInterval) {
        if ( mSignalStoreImpl !=null )
            return mSignalStoreImpl.addSignal(signalName,maxRequestInterval);
        return null;
    }

    @Override
    public synchronized BtSignal getSignal(String signalName) {
        if ( mSignalStoreImpl !=null )
            return mSignalStoreImpl.getSignal(signalName);
        return null;
    }

    @Override
    public synchronized void updateSignalData(String signalName, BtSignal.SignalState state, String value, long lastRequestTS, byte data_com_type) {
        if ( mSignalStoreImpl !=null )
            mSignalStoreImpl.updateSignalData(signalName,state,value,lastRequestTS,data_com_type);
    }

    /**
     * Same as the name-based overload but addressed by group and signal id, and the update is
     * logged.
     */
    @Override
    public synchronized void updateSignalData(BtSignalIds id, BtSignal.SignalState state, String value, long lastRequestTS, byte data_com_type) {

        if ( mSignalStoreImpl !=null )
        {
            mSignalStoreImpl.updateSignalData(id,state,value,lastRequestTS,data_com_type);

            Trace.i(TAG, "updateSignalData: g"+id.groupId+"_s"+id.signalId+" value: "+value+ " status: "+state.toString());
            if (mLogEntries != null)
                mLogEntries.add("updateSignalData: g"+id.groupId+"_s"+id.signalId+" value: "+value+ " status: "+state.toString());

        }
    }

    @Override
    public synchronized void clearData() {
        if ( mSignalStoreImpl !=null )
            mSignalStoreImpl.clearData();
    }

    @Override
    public synchronized ArrayList<BtSignalIds> getSignals2Read()
    {
        if ( mSignalStoreImpl !=null )
            return mSignalStoreImpl.getSignals2Read();
        return null;
    }

    /**
     * On each tick with a signal-capable connection and an active service, every signal the store
     * reports as due is queued on the service.
     */
    private void runSignalStoreTimer()
    {
        //get signals to read
        if (mConnected && mFeatureEnableSignalQueue && connectedObuSupportsSignals() )
        {
            if (mBtDevConnService != null && mBtDevConnService.isActive())
            {
                ArrayList<BtSignalIds> signals2Read = getSignals2Read();

                if (signals2Read != null && signals2Read.size() > 0)
                {
                    for (BtSignalIds sid : signals2Read) {
                        mBtDevConnService.addSignal2Queue(sid);
                    }
                }
            }
        }
    }

    //**************************** comp - templog functions ************************
    @Override
    public IBtTempLogStore getTempLogStore() {
        return this;
    }

    /**
     * Returns a copy, so callers do not see later updates.
     */
    @Override
    public TempLogBLE getTempLog() {

        if ( mTempLog != null )
            return mTempLog.getCopy();
        else
            return null;
    }


    /**
     * Records the requested time range, passes the resulting request parameters to the service and
     * returns a copy; null without a temp log.
     */
    @Override
    public TempLogBLE requestTempLog(long fromTs, long toTs) {

        if ( mTempLog != null )
        {
            mTempLog.request(fromTs,toTs);
            if ( mBtDevConnService != null )
                mBtDevConnService.updateTempLogRequest(mTempLog.getRequestParams());

            return mTempLog.getCopy();
        }
        else
            return null;
    }

    @Override
    public void resetTempLogData() {
        if ( mTempLog != null )
            mTempLog.resetTempLogData(TempLogBLE.TempLogState.NONE);
    }

    @Override
    public void updateTempLogState(TempLogBLE.TempLogState state) {
        if ( mTempLog != null )
            mTempLog.update(state);
    }

    /**
     * Returns the request parameters that TempLogBLE.update gives back, or null without a temp
     * log.
     */
    @Override
    public TempLogBLE.RequestParams updateTempLogData(TempLogBLE.TempLogState state, byte[] newData) {
        TempLogBLE.RequestParams retParams = null;
        if ( mTempLog != null )
            retParams = mTempLog.update(state, newData);
        return retParams;
    }


    //**************************** OBU responses ************************

    @Override
    public boolean setupBleNotifications(UUID parserUUID, UUID chaUUID)
    {
        // Enables notifications for a characteristic locally and writes the client-config
        // descriptor; returns true only when all three calls succeed. The confirmation arrives in
        // onDescriptorWrite. Lookup failures and exceptions are handled as in requestWriteBtCha.
        boolean setChaSuccess = false;
        String retValInfo = "";
        if ((myDevice != null) && (mGatt != null) && mConnected && mServicesDiscovered && !mRequestRunning)
        {
            try {
                BluetoothGattService servicePara = mGatt.getService(parserUUID);

                if (servicePara != null)
                {
                    BluetoothGattCharacteristic chaPara = servicePara.getCharacteristic(chaUUID);

                    if (chaPara != null)
                    {
                        //execute the enable notifications
                        boolean notificationSet = mGatt.setCharacteristicNotification(chaPara, true);

                        BluetoothGattDescriptor descriptor = chaPara.getDescriptor(BLE_DESCRIPTOR_CLIENT_CONFIG);
                        boolean setValue = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean writeDescriptor = mGatt.writeDescriptor(descriptor);

                        // Success resets the GATT issue counter; a failure counts toward closing
                        // the connection on the fourth consecutive one.
                        if ( setValue && writeDescriptor && notificationSet )
                        {
                            setChaSuccess = true;
                            mGattIssue = 0; //up to here the stack works!
                        }
                        else if ( (++mGattIssue) > MAX_GATT_ISSUE_BEFORE_RECONN )
                        {
                            Trace.i(TAG, "setupBleNotifications: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");
                            mGatt.close();
                            mGatt = null;
                        }

                        retValInfo = String.valueOf(setChaSuccess) + " " + chaPara.getUuid().toString();
                        Trace.i(TAG, "setupBleNotifications: " + retValInfo);
                        if (mLogEntries != null)
                            mLogEntries.add("setupBleNotifications: " + retValInfo);
                    }
                    else
                    {
                        retValInfo = "failed2find cha: " + chaUUID.toString();
                        Trace.i(TAG, "setupBleNotifications: " +retValInfo);
                        if (mLogEntries != null)
                            mLogEntries.add("setupBleNotifications: "+retValInfo);

                        mServicesDiscovered = false; //force service discovery in next run
                        mSelectedFeatureSetId = null;
                        switchBleAccess(false);
                    }
                }
                else
                {
                    retValInfo = "failed2find service: " + parserUUID.toString();
                    Trace.i(TAG, "setupBleNotifications: " +retValInfo);
                    if (mLogEntries != null)
                        mLogEntries.add("setupBleNotifications: "+retValInfo);

                    mServicesDiscovered = false; //force service discovery in next run
                    mSelectedFeatureSetId = null;
                    switchBleAccess(false);
                }
            }
            catch (Exception e )
            {
                Trace.e(TAG, "setupBleNotifications: exception", e);
                mGatt.close();
                mGatt = null;
            }
        }
        return setChaSuccess;
    }

    /**
     * True only with the Wi-Fi feature on, a GW_BASIC or GW_PRO device and the legacy Wi-Fi-only
     * feature set selected.
     */
    private boolean connectedObuSupportsWifiToggle() {

        if ( mConnectedDevice != null && mFeatureEnableWifiToggle && (mConnectedDevice.getObuType() == OBU.OBUType.GW_BASIC || mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO )
                && mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.SERVICE_APP_LEGACY_ENABLE_WIFI_ONLY )
        {
            return true;
        }
        return false;
    }

    /**
     * True only with the signal queue on, a GW_BASIC or GW_PRO device and the full-communication
     * or legacy temp-log feature set selected. Because the two predicates need different feature
     * sets, at most one of them holds at a time.
     */
    private boolean connectedObuSupportsSignals()
    {
        if ( mConnectedDevice != null && mFeatureEnableSignalQueue && (mConnectedDevice.getObuType() == OBU.OBUType.GW_BASIC || mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO )
                && (mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.SERVICE_APP_FULL_BLE_COMMUNICATION || mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.CONNECT_APP_TEMPLOG_LEGACY ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Routes the link to one handler: on true, Wi-Fi mode or signals mode, each deactivating the
     * other and becoming mCurrentResponseReceiver; on false, both are deactivated. When true but
     * neither mode applies, nothing changes and the receiver keeps its value.
     */
    private void switchBleAccess(boolean bConnected)
    {
        Trace.d(TAG, "switchBleAccess bConnected:"+bConnected);

        if ( mBtDevConnService != null && BtDevConnService.IS_BLE_LOGFILE_ENABLED )
        {
            mBtDevConnService.writeBytes2Logfile("switchBleAccess bConnected:"+bConnected, null);
        }

        if ( bConnected )
        {
            // Wi-Fi mode is chosen when the Wi-Fi state is not ready or needs no config change.
            if ( mFeatureEnableWifiToggle && connectedObuSupportsWifiToggle() && (mObuWifiState!=null && (!mObuWifiState.isReady() || !mObuWifiState.isConfigChangeRequired())))//WIFI MODE
            {
                Trace.d(TAG, "switchBleAccess -> wifi mode");
                if ( mBtDevConnService != null )
                    mBtDevConnService.deactivate();
                if ( mWifiConfigHandler != null )
                {
                    mWifiConfigHandler.activate();
                    mCurrentResponseReceiver = mWifiConfigHandler;
                }
                else
                {
                    mCurrentResponseReceiver = null;
                }
            }
            else if ( mFeatureEnableSignalQueue && connectedObuSupportsSignals() ) //SIGNALS/TEMPLOG mode
            {
                Trace.d(TAG, "switchBleAccess -> signals mode");

                //just doublecheck in any case
                if ( mWifiConfigHandler != null )
                    mWifiConfigHandler.deactivate();

                if ( mBtDevConnService != null )
                {
                    // The service receives the selected feature set before it is activated.
                    mBtDevConnService.setSelectedFeatureSet(mSelectedFeatureSetId); //enable all commands!
                    mBtDevConnService.activate();
                    mCurrentResponseReceiver = mBtDevConnService;
                }
                else
                {
                    mCurrentResponseReceiver = null;
                }
            }
        }
        else
        {
            //disable in any case
            if ( mWifiConfigHandler != null )
                mWifiConfigHandler.deactivate();
            if ( mBtDevConnService != null )
                mBtDevConnService.deactivate();
            mCurrentResponseReceiver = null;
        }
    }


    //**************************** OBU Wifi config ************************

    @Override
    public void enableWifi(boolean forcePwdSet)
    {
        // Wi-Fi changes are accepted only while the connected OBU is in Wi-Fi toggle mode; the
        // handler is then told a user change is pending.
        if ( mFeatureEnableWifiToggle && mObuWifiState != null && connectedObuSupportsWifiToggle() )
        {
            mObuWifiState.enableWifi(forcePwdSet);
            if (mWifiConfigHandler != null)
                mWifiConfigHandler.changeRequestedByUser();
        }
    }

    @Override
    public void disableWifi() {
        if ( mFeatureEnableWifiToggle && mObuWifiState != null && connectedObuSupportsWifiToggle() )
        {
            mObuWifiState.disableWifi();
            if (mWifiConfigHandler != null)
                mWifiConfigHandler.changeRequestedByUser();
        }
    }

    @Override
    public synchronized BtObuWifiState getObuWifiState() {
        return mObuWifiState;
    }

    /**
     * A null state leaves the matching part of the Wi-Fi state unchanged.
     */
    @Override
    public void updateWifiState(BtObuWifiState.wifiState configState, long configTimeStamp, BtObuWifiState.wifiState detectedWifiState, long detectedTimeStamp)
    {
        if ( mFeatureEnableWifiToggle && mObuWifiState != null)
        {
            if ( configState != null )
                mObuWifiState.updateConfigState(configState,configTimeStamp);
            if ( detectedWifiState != null )
                mObuWifiState.updateDetectedState(detectedWifiState,detectedTimeStamp);
        }
    }

    //**************************** BleData auth pin handling ************************
    @Override
    public void enterBleDataPin(String pin)
    {
        // This and the PIN and QR-code calls below are passed to the service and ignored when it
        // does not exist.
        if ( mBtDevConnService != null )
        {
            mBtDevConnService.enterBleDataPin(pin);
        }

    }

    @Override
    public void clearBleDataPin()
    {
        if ( mBtDevConnService != null )
            mBtDevConnService.clearBleDataPin();
    }

    @Override
    public void setAuthQrCode(String deviceAddresseror)
    {
        if ( mBtDevConnService != null )
            mBtDevConnService.setAuthQrCode(deviceAddresseror);
    }

    @Override
    public void checkAuthQrCode(String deviceAddr)
    {
        if ( mBtDevConnService != null )
            mBtDevConnService.checkAuthQrCode(deviceAddr);
    }

    @Override
    public void runAuthServices(String errorCode)
    {
        if ( mBtDevConnService != null )
            mBtDevConnService.runAuthServices(errorCode);
    }

    @Override
    public void runPinChange(String pin)
    {
        if ( mBtDevConnService != null )
            mBtDevConnService.runPinChange(pin);
    }

    @Override
    public void resetPinChange()
    {
        if ( mBtDevConnService != null )
            mBtDevConnService.resetPinChange();
    }

    @Override
    public BleAuth getBleAuth()
    {
        if ( mBtDevConnService != null )
            return mBtDevConnService.getBleAuth();

        return null;
    }

    //**************************** UI functions ************************

    @Override
    public synchronized ArrayList<String> getLogEntries(boolean resetEntries)
    {

        // Without reset the live list is returned and keeps growing; with reset the old list is
        // returned and a new one receives later entries.
        if ( mLogEntries != null )
        {
            ArrayList<String> curEntries = mLogEntries;
            if ( resetEntries == true )
                mLogEntries = new ArrayList<>();
            return curEntries;
        }
        else
            return null;

    }

    /**
     * Diagnostic snapshot; imei and rtc values show "n/a" when the signal is absent and stay empty
     * when the connection does not support signals. resetData also resets the log.
     */
    @Override
    public synchronized BtDevConnDiag getDiagData(boolean resetData)
    {
        BtDevConnDiag retDiag = new BtDevConnDiag();
        retDiag.mLogEntries = getLogEntries(resetData);


        retDiag.mImeiSignalValueFromDevice = "";
        retDiag.mRTCuTime = "";
        if ( mSignalStoreImpl !=null && connectedObuSupportsSignals())
        {
            BtSignal curSignal = mSignalStoreImpl.getSignal("imei");
            retDiag.mImeiSignalValueFromDevice = curSignal !=null ? curSignal.getDiagString() : "n/a";

            curSignal = mSignalStoreImpl.getSignal("rtc");
            retDiag.mRTCuTime = curSignal !=null ? curSignal.getDiagString() : "n/a";
        }

        retDiag.mCurWifiState =  mObuWifiState != null ? mObuWifiState.getDiagString() : null;
        retDiag.mCurWifiHandlerState = (mWifiConfigHandler != null && mWifiConfigHandler.getHandlerState() != null ) ? mWifiConfigHandler.getHandlerState().toString() : "";

        retDiag.mBtDevConnData = getBtDevConnData();

        return retDiag;
    }

    /**
     * Writes only when the service exists and its log file switch is on.
     */
    @Override
    public synchronized void addBleLogFileEntry(String info, byte[] data) {
        if ( mBtDevConnService != null && BtDevConnService.IS_BLE_LOGFILE_ENABLED ){
            mBtDevConnService.writeBytes2Logfile(info, data);
        }
    }

    /**
     * Messages are ignored.
     */
    @Override
    public void trigger(ETFMessage message) {}
}
