/*
 * Coordinates the BLE, Wi-Fi and TCC connection components, looked up by name from the runtime,
 * into a single view of found devices, the connected device and overall system state. Timer 1
 * drives everything: it retries initialization until the transports report ready, refreshes the
 * connected device, keeps the managed fleet connection in sync, polls found devices and pushes the
 * search flag to the transports. The requested device, connected device, pending-disconnect flag
 * and Wi-Fi-request flag are shared by the connect and disconnect paths and the timer. Connecting
 * while a different device is connected first disconnects it, and a later refresh that sees no
 * transport connected issues the pending connect.
 */
package com.zendazo.lib_devmgr.fleetdevmgr;

import android.content.Context;
import android.net.ConnectivityManager;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.interfaces.IDevTccConnection;
import com.zendazo.interfaces.IFleetDevMgr;
import com.zendazo.lib_devmgr.wifidevconn.IDevWifiConnection;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.BleSystemState;
import eu.ralvara.common.model.DevConnType;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DevMgrSystemState;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.ManagedFleetDevConnInfo;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.WifiSystemState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class CompFleetDevMgr extends Component implements IFleetDevMgr {
	private static final String TAG = "CompFleetDevMgr";

	private Context mContext;

	private boolean mSupportsWifi = false;
	private boolean mSupportsBle = false;
	private boolean mSupportsTccConn = false;
	private boolean mSendChangeInd = false;

	/**
	 * Receives the accepted device parameters on every sync; when null, syncWithFleetDevConnection
	 * does nothing.
	 */
	private IManagedFleetDevConnection m_pManagedFleetDevConnection = null;

	/**
	 * Starts with Android support false, so onTimer does nothing until onLoad or a later refresh
	 * replaces this with the transports' real state.
	 */
	private DevMgrSystemState mSystemState = new DevMgrSystemState(false, false, false, false, false, null, false, false, null);
	private ArrayList<FleetDev> mFoundDevices = new ArrayList<>();
	private FleetDev mConnectedDevice = null;
	private FleetDev mRequestedDevice = null;

	/**
	 * Null means no Wi-Fi connect has been issued for the current request; true once one has been
	 * issued; disconnectDevice sets it to false. The Wi-Fi connected device is read only when this
	 * is non-null, and the automatic Wi-Fi connect runs only while it is null.
	 */
	private Boolean mRequestedWifi = null;

	/**
	 * Set once a disconnect was dispatched to a transport; cleared when no transport reports a
	 * connected device any more, or by a new connect request.
	 */
	private boolean mDisconnectRequested = false;

	private boolean mInitialized = false;
	/**
	 * Latches BLE readiness on its own so that timer work can start before Wi-Fi is ready, while
	 * mInitialized waits for all supported transports.
	 */
	private boolean mInitializedBle = false;
	private boolean mSearchEnabled = false;

	/**
	 * Countdown for pushing the search flag: at 0 the flag is pushed and the counter reset to 10,
	 * so this happens every 11 ticks. Found devices are polled when the counter is divisible by 5,
	 * so at values 10, 5 and 0, three times in 11 ticks.
	 */
	private int timerCounterSearch = 0;

	public CompFleetDevMgr(String id, Context context, boolean supportsWifi, boolean supportsBle, boolean supportsTcc, IManagedFleetDevConnection managedFleetDevConnection, boolean sendChangeInd) {
		super(id);
		mContext = context;
		mSupportsWifi = supportsWifi;
		mSupportsBle = supportsBle;
		mSupportsTccConn = supportsTcc;
		m_pManagedFleetDevConnection = managedFleetDevConnection;
		mSendChangeInd = sendChangeInd;
	}

	@Override
	public void onLoad() {
		// Computes real system state so that the Android-support check in onTimer stops using the
		// all-false initial state.
		updateDevMgrSystemState();
	}

	@Override
	public void onShutdown() {
	}

	@Override
	public void onTimer(int timerId) {
		try {
			if (!mSystemState.isAndroidVersionSupported()) {
				return;
			}

			if (timerId == 1) {
				// Initialization is retried on each tick until it succeeds, and the system state
				// is refreshed after each attempt because permissions or adapters may have
				// changed.
				if (!mInitialized) {
					runInit();
					updateDevMgrSystemState();
				}

				if (mInitializedBle || mInitialized) {
					// Keeps the previous connected reference so sendChangeIndication can compare
					// before and after the refresh.
					if (mRequestedDevice != null || mConnectedDevice != null) {
						FleetDev oldConnectedDevice = mConnectedDevice;
						updateConnectedDevice();
						// Null params with no disconnect select the comparison branch that
						// re-syncs only on mismatch.
						syncWithFleetDevConnection(null, false);

						sendChangeIndication(oldConnectedDevice);
					}

					if (isSearchEnabled() && (timerCounterSearch % 5) == 0) {
						updateFoundDevices();
					}

					// Also runs right after enableSearch, which resets the counter to 0.
					if (timerCounterSearch <= 0) {
						toggleSearchState();
						updateDevMgrSystemState();
						timerCounterSearch = 10;
					} else {
						timerCounterSearch--;
					}
				}
			}
		} catch (Exception e) {
			Trace.e(TAG, "Unexpected exception in onTimer", e);
		}
	}

	/**
	 * Sends the BoxConnection state change event when the connected-by-type state changes in
	 * either direction, and in the not-connected case also when the same device's
	 * missing-BLE-features flag first becomes known or differs from before. The system state is
	 * refreshed only on connection changes.
	 */
	private void sendChangeIndication(FleetDev oldConnectedDevice) {
		if (oldConnectedDevice == null || !oldConnectedDevice.isConnectedByType()) {
			if (mConnectedDevice != null && mConnectedDevice.isConnectedByType()) {
				updateDevMgrSystemState();
				sendPublicAppEventMessage("BoxConnection", "State", "Changed_IND", null);
			} else if (mConnectedDevice != null && mConnectedDevice.isSameDevice(oldConnectedDevice)) {
				if (mConnectedDevice.isMissingBleFeaturesDetected() != null) {
					if (oldConnectedDevice.isMissingBleFeaturesDetected() == null || mConnectedDevice.isMissingBleFeaturesDetected() != oldConnectedDevice.isMissingBleFeaturesDetected()) {
						sendPublicAppEventMessage("BoxConnection", "State", "Changed_IND", null);
					}
				}
			}
		} else {
			if (oldConnectedDevice != null && oldConnectedDevice.isConnectedByType()) {
				if (mConnectedDevice == null || !mConnectedDevice.isConnectedByType()) {
					updateDevMgrSystemState();
					sendPublicAppEventMessage("BoxConnection", "State", "Changed_IND", null);
				}
			} else if (mConnectedDevice != null && mConnectedDevice.isMissingBleFeaturesDetected() != null) {
				if (oldConnectedDevice != null && (oldConnectedDevice.isMissingBleFeaturesDetected() == null || oldConnectedDevice.isMissingBleFeaturesDetected() != mConnectedDevice.isMissingBleFeaturesDetected())) {
					sendPublicAppEventMessage("BoxConnection", "State", "Changed_IND", null);
				}
			}
		}
	}

	@Override
	public void trigger(ETFMessage msg) {
	}

	/**
	 * Calls enable on a transport only when its current search flag differs from mSearchEnabled,
	 * so unchanged settings cause no calls.
	 */
	private void toggleSearchState() {
		if (mSupportsBle) {
			IDevBtConnection devBtConn = (IDevBtConnection)Runtime.getComponent("DevBtConn");
			if (devBtConn != null) {
				if (devBtConn.isBleSearchEnabled() != mSearchEnabled) {
					devBtConn.enableBleSearch(mSearchEnabled);
				}
			}
		}

		if (mSupportsWifi) {
			IDevWifiConnection devWifiConn = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
			if (devWifiConn != null) {
				if (devWifiConn.isWifiSearchEnabled() != mSearchEnabled) {
					devWifiConn.enableWifiSearch(mSearchEnabled);
				}
			}
		}
	}

	/**
	 * A transport that is not registered does not hold back initialization, because only a present
	 * but not-ready component clears bDev. BLE is no longer checked after it has reported ready
	 * once; Wi-Fi is checked on every call.
	 */
	private void runInit() {
		boolean bDev = true;

		if (mSupportsBle && !mInitializedBle) {
			IDevBtConnection devBtConn = (IDevBtConnection)Runtime.getComponent("DevBtConn");
			if (devBtConn != null) {
				if (devBtConn.isInitilized()) {
					mInitializedBle = true;
				} else {
					bDev = false;
				}
			}
		}

		if (mSupportsWifi) {
			IDevWifiConnection devWifiConn = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
			if (devWifiConn != null) {
				if (!devWifiConn.isInitilized()) {
					bDev = false;
				}
			}
		}

		mInitialized = bDev;
	}

	/**
	 * Merges BLE and Wi-Fi state into one DevMgrSystemState. Android support is true only if every
	 * present transport state reports it. Missing permissions are the union without duplicates:
	 * BLE [A, B] and Wi-Fi [B, C] give [A, B, C].
	 */
	public synchronized void updateDevMgrSystemState() {
		ArrayList<String> missingPermissions = new ArrayList<>();
		String[] bleMissingPermissions = null;

		boolean bAdapterState = false;
		boolean bAndroidSupported = true;
		Integer bleScanError = null;

		if (mSupportsBle) {
			IDevBtConnection devBtConn = (IDevBtConnection) Runtime.getComponent("DevBtConn");
			BleSystemState bleSystemState = null;

			if (devBtConn != null) {
				bleSystemState = devBtConn.getBleSystemState();
			}

			if (bleSystemState != null) {
				if (bleSystemState.getMissingPermissions() != null) {
					bleMissingPermissions = bleSystemState.getMissingPermissions();
					for (int i = 0; i < bleMissingPermissions.length; i++) {
						missingPermissions.add(bleMissingPermissions[i]);
					}
				}

				bAdapterState = bleSystemState.isAdapterEnabled();
				bAndroidSupported = bleSystemState.isAndroidVersionSupported();
				bleScanError = bleSystemState.getBleScanError();
			}
		}

		boolean bAdapterStateWifi = false;

		// Stays true when Wi-Fi is not supported, becomes false when Wi-Fi is supported but no
		// state is available, and otherwise comes from the Wi-Fi state.
		boolean mRequiresManualConnect = true;

		boolean bIsMobileDataEnabled = false;

		if (mSupportsWifi) {
			IDevWifiConnection devWifiConn = (IDevWifiConnection) Runtime.getComponent("DevWifiConn");
			WifiSystemState wifiSystemState = null;

			String[] wifiMissingPermissions = null;

			if (devWifiConn != null) {
				wifiSystemState = devWifiConn.getWifiSystemState();
				wifiMissingPermissions = (wifiSystemState != null) ? wifiSystemState.getMissingPermissions() : null;
			}

			// add Wi-Fi permissions not already reported for BLE
			if (wifiMissingPermissions != null) {
				for (int i = 0; i < wifiMissingPermissions.length; i++) {
					boolean bPermContained = false;

					for (Iterator<String> iterator = missingPermissions.iterator(); iterator.hasNext(); ) {
						String permStrMissing = iterator.next();

						if (permStrMissing.equals(wifiMissingPermissions[i])) {
							bPermContained = true;
							break;
						}
					}

					if (bPermContained == false) {
						missingPermissions.add(wifiMissingPermissions[i]);
					}
				}
			}

			if (wifiSystemState != null) {
				bAdapterStateWifi = wifiSystemState.isWifiAdapterEnabled();
				mRequiresManualConnect = wifiSystemState.requiresManualWifiConnect();

				if (bAndroidSupported && wifiSystemState.isAndroidVersionSupported()) {
					bAndroidSupported = true;
				} else {
					bAndroidSupported = false;
				}
			} else {
				mRequiresManualConnect = false;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			// mobile data state is only available through a hidden method
			try {
				// Any failure here, including a null result that cannot be unboxed, is caught and
				// reported as mobile data disabled.
				Class cmClass = Class.forName(connectivityManager.getClass().getName());
				Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
				method.setAccessible(true);

				bIsMobileDataEnabled = (Boolean) method.invoke(connectivityManager);
			} catch (Exception ex) {
				bIsMobileDataEnabled = false;
			}
		}

		String[] missingPermissionList = null;
		// An empty union is passed on as null rather than as an empty array.
		if (missingPermissions.size() > 0) {
			missingPermissionList = missingPermissions.toArray(new String[missingPermissions.size()]);
		}

		// The state is replaced as a whole object and readers get copies through getSystemState.
		mSystemState = new DevMgrSystemState(mSupportsBle, mSupportsWifi, bAdapterState, bAdapterStateWifi, bAndroidSupported, missingPermissionList, mRequiresManualConnect, bIsMobileDataEnabled, bleScanError);
	}

	/**
	 * Starts from the BLE list; each Wi-Fi device matching an entry already there has its info
	 * merged into that entry, and unmatched ones are added flagged as requiring Wi-Fi. The
	 * finished list is swapped in under the lock, so readers never see a partly built list.
	 */
	private void updateFoundDevices() {
		ArrayList<FleetDev> devices = new ArrayList<>();

		if (mSupportsBle) {
			IDevBtConnection devBtConn = (IDevBtConnection) Runtime.getComponent("DevBtConn");
			if (devBtConn != null) {
				ArrayList<FleetDev> syncFoundDevices = devBtConn.getFoundDevices();

				if (syncFoundDevices != null) {
					for (FleetDev dev : syncFoundDevices) {
						if (dev != null) {
							devices.add(dev);
						}
					}
				}
			}
		}

		if (mSupportsWifi) {
			IDevWifiConnection devWifiConn = (IDevWifiConnection) Runtime.getComponent("DevWifiConn");
			if (devWifiConn != null) {
				ArrayList<FleetDev> syncFoundDevices = devWifiConn.getFoundDevices();

				if (syncFoundDevices != null) {
					for (FleetDev dev : syncFoundDevices) {
						if (dev != null) {
							boolean bFound = false;
							for (FleetDev devTmp : devices) {
								if (devTmp.isMatchingDevice(dev)) {
									bFound = true;
									devTmp.mergeInfo(dev);
									break;
								}
							}

							if (!bFound) {
								dev.setWifiRequired(true);
								devices.add(dev);
							}
						}
					}
				}
			}
		}
		setFoundDevicesInternal(devices);
	}

	/**
	 * Synchronized so the snapshot's parts come from one consistent moment; the device objects are
	 * copies.
	 */
	public synchronized DevMgrData getDevConnData()  {
		DevMgrData devConnData = new DevMgrData();

		devConnData.mSystemState = getSystemState();
		devConnData.mFoundDevices = getFoundDevices();
		devConnData.mConnectedDevice = getConnectedDevice();
		devConnData.mDisconnectRequested = mDisconnectRequested;

		devConnData.mRequestedDevice = (mRequestedDevice != null) ? mRequestedDevice.getCopy() : null;

		devConnData.mSearchEnabled = isSearchEnabled();

		return devConnData;
	}

	public DevMgrSystemState getSystemState() {
		return mSystemState.getCopy();
	}

	/**
	 * Resetting the counter makes the next timer tick push the new flag to the transports at once
	 * instead of waiting up to 10 ticks.
	 */
	public void enableSearch(boolean bEnable) {
		mSearchEnabled = bEnable;
		timerCounterSearch = 0;
	}

	public synchronized void resetFoundDevices() {
		Trace.d(TAG, "resetFoundDevices");
		if (mSupportsBle) {
			IDevBtConnection devBtConn = (IDevBtConnection) Runtime.getComponent("DevBtConn");
			if (devBtConn != null) {
				devBtConn.resetFoundDevices();
			}
		}

		if (mSupportsWifi) {
			IDevWifiConnection devWifiConn = (IDevWifiConnection) Runtime.getComponent("DevWifiConn");
			if (devWifiConn != null) {
				devWifiConn.resetFoundDevices();
			}
		}

		// The local list is emptied along with the transports' lists so that the next poll starts
		// from nothing.
		setFoundDevicesInternal(new ArrayList<FleetDev>());
	}

	public boolean isSearchEnabled() {
		// Search counts as enabled only while the system state reports ready; isBleSearchEnabled
		// returns the raw flag.
		return mSearchEnabled && mSystemState.isReady();
	}

	public boolean isBleSearchEnabled() {
		return mSearchEnabled;
	}

	private synchronized void setFoundDevicesInternal(ArrayList<FleetDev> devices) {
		mFoundDevices = devices;
	}

	/**
	 * Never returns null; each entry is a copy, so callers cannot change the internal list.
	 */
	public synchronized ArrayList<FleetDev> getFoundDevices() {
		ArrayList<FleetDev> copy = new ArrayList<>();

		if (mFoundDevices != null && mFoundDevices.size() > 0) {
			for (FleetDev dev : mFoundDevices) {
				copy.add(dev.getCopy());
			}
		}

		return copy;
	}

	public synchronized FleetDev getConnectedDevice() {
		return (mConnectedDevice != null) ? mConnectedDevice.getCopy() : null;
	}

	/**
	 * Recomputes mConnectedDevice from the transports. With no request and no pending disconnect
	 * it is simply cleared. While a disconnect is pending, a remaining BLE or TCC connection is
	 * tracked, a remaining Wi-Fi connection leaves the value unchanged, and once nothing is
	 * connected the flag is cleared and any requested device is connected. Otherwise TCC wins,
	 * then BLE merged with a matching Wi-Fi device, then Wi-Fi alone, then BLE or null.
	 */
	private synchronized void updateConnectedDevice() {
		FleetDev connectedWifiDevice = null;
		FleetDev connectedBleDevice = null;
		FleetDev connectedTccDevice = null;

		if (mRequestedDevice == null && mDisconnectRequested == false) {
			mConnectedDevice = null;
			return;
		}

		IDevWifiConnection devWifiConn = null;

		if (mSupportsWifi) {
			devWifiConn = (IDevWifiConnection) Runtime.getComponent("DevWifiConn");
		}

		if (mSupportsWifi && mRequestedWifi != null && devWifiConn != null) {
			connectedWifiDevice = devWifiConn.getConnectedDevice();
		}

		if (mSupportsBle) {
			IDevBtConnection devBtConn = (IDevBtConnection) Runtime.getComponent("DevBtConn");
			if (devBtConn != null) {
				connectedBleDevice = devBtConn.getConnectedDevice();
			}
		}

		if (mSupportsTccConn) {
			IDevTccConnection tccConnection = (IDevTccConnection) Runtime.getComponent("DevTccConn");
			if (tccConnection != null) {
				connectedTccDevice = tccConnection.getConnectedDevice();
			}
		}

		if (mDisconnectRequested == true) {
			if (connectedBleDevice != null) {
				mConnectedDevice = connectedBleDevice;
			} else if (connectedTccDevice != null) {
				mConnectedDevice = connectedTccDevice;
			} else if (connectedWifiDevice != null) {
				// keep the current state until the Wi-Fi connection is gone
			} else {
				mConnectedDevice = null;
				mDisconnectRequested = false;
				if (mRequestedDevice != null) {
					// Issues the connect that connectDeviceInternal deferred while the previous
					// device was still connected.
					connectDeviceInternal(mRequestedDevice);
				}
			}
		} else {

			if (connectedTccDevice != null) {
				mConnectedDevice = connectedTccDevice;

			} else if (connectedBleDevice != null && connectedBleDevice.isMatchingDevice(connectedWifiDevice)) {
				connectedBleDevice.mergeInfo(connectedWifiDevice);

				mConnectedDevice = connectedBleDevice;
			} else if (connectedWifiDevice != null) {
				mConnectedDevice = connectedWifiDevice;

				// A Wi-Fi-only GW_PRO is marked as requiring Wi-Fi with Wi-Fi-only connection
				// info.
				if (mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO) {
					mConnectedDevice.setWifiRequired(true);
					mConnectedDevice.setBleConnInfo(DevConnType.DEV_CONN_TYPE_WIFI, BleFeatureSet.BleFeatureSetId.SERVICE_APP_LEGACY_ENABLE_WIFI_ONLY);
				}
			} else {
				mConnectedDevice = connectedBleDevice;
			}

			if (mSupportsWifi && mConnectedDevice != null && devWifiConn != null) {

				// Starts a Wi-Fi connection when the device needs Wi-Fi and none was requested
				// yet, or when a GW_PRO lacks BLE features; setting mRequestedWifi stops the first
				// case from repeating.
				if ((mConnectedDevice.isWifiRequired() == Boolean.TRUE && mConnectedDevice.isWifiConnected() == false && mRequestedWifi == null)
						|| (mConnectedDevice.isMissingBleFeaturesDetected() == Boolean.TRUE && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO)) {

					devWifiConn.connectDevice(mConnectedDevice);
					mRequestedWifi = true;
				}
			} else if (mSupportsWifi && mConnectedDevice == null && mRequestedDevice != null && devWifiConn != null) {
				if ((mRequestedDevice.isWifiRequired() == Boolean.TRUE && mRequestedDevice.isWifiConnected() == false && mRequestedWifi == null)
						|| (mRequestedDevice.isMissingBleFeaturesDetected() == Boolean.TRUE && mRequestedDevice.getObuType() == OBU.OBUType.GW_PRO)) {

					devWifiConn.connectDevice(mRequestedDevice);

					mRequestedWifi = true;
				}
			}
		}
	}

	/**
	 * Prefers the requested device when it differs from the connected one, otherwise uses the
	 * connected device. The mode is WIFI when Wi-Fi is required, BLE when explicitly not required
	 * and null when unknown; returns null with neither device.
	 */
	private ManagedFleetDevConnInfo getAcceptedFleetDevParams() {
		if (mRequestedDevice != null && mRequestedDevice.isSameDevice(mConnectedDevice) == false) {
			ManagedFleetDevConnInfo.CommMode commMode = null;

			if (mRequestedDevice != null) {
				if (mRequestedDevice.isWifiRequired() == Boolean.TRUE) {
					commMode = ManagedFleetDevConnInfo.CommMode.WIFI;
				} else if (mRequestedDevice.isWifiRequired() == Boolean.FALSE) {
					commMode = ManagedFleetDevConnInfo.CommMode.BLE;
				}

				return new ManagedFleetDevConnInfo(mRequestedDevice.getSerialno(), mRequestedDevice.getObuType(), commMode);
			}
		} else if (mConnectedDevice != null) {
			ManagedFleetDevConnInfo.CommMode commMode = null;

			if (mConnectedDevice != null) {
				if (mConnectedDevice.isWifiRequired() == Boolean.TRUE) {
					commMode = ManagedFleetDevConnInfo.CommMode.WIFI;
				} else if (mConnectedDevice.isWifiRequired() == Boolean.FALSE) {
					commMode = ManagedFleetDevConnInfo.CommMode.BLE;
				}

				return new ManagedFleetDevConnInfo(mConnectedDevice.getSerialno(), mConnectedDevice.getObuType(), commMode);
			}
		}

		return null;
	}

	/**
	 * Explicit params are pushed as given; a disconnect pushes empty info. Otherwise the managed
	 * connection's current serial, OBU type and mode are compared with the connected device: a
	 * mismatch pushes fresh params, a match copies the accepted-connection flag into the device's
	 * Wi-Fi state. The Wi-Fi transport is then told the SSID and that state.
	 */
	private synchronized void syncWithFleetDevConnection(ManagedFleetDevConnInfo newParams, boolean bDisc) {
		if (m_pManagedFleetDevConnection != null) {
			if (newParams != null) {
				m_pManagedFleetDevConnection.setAcceptedFleetDevParams(newParams);

				Trace.d(TAG, "commst syncWithFleetDevConnection -> newParams");
			} else if (bDisc == true) {
				m_pManagedFleetDevConnection.setAcceptedFleetDevParams(new ManagedFleetDevConnInfo());

				Trace.d(TAG, "commst syncWithFleetDevConnection -> DISC");
			} else {
				ManagedFleetDevConnInfo curMgmtParams = m_pManagedFleetDevConnection.getManagedDevConnInfo();
				ManagedFleetDevConnInfo.CommMode commMode = null;
				if (mConnectedDevice != null) {
					if (mConnectedDevice.isWifiRequired() == Boolean.TRUE) {
						commMode = ManagedFleetDevConnInfo.CommMode.WIFI;
					} else if (mConnectedDevice.isWifiRequired() == Boolean.FALSE && mConnectedDevice.isTccConnectedDevice() == false) {
						commMode = ManagedFleetDevConnInfo.CommMode.BLE;
					}

					if (((mConnectedDevice.getSerialno() != null && mConnectedDevice.getSerialno().equals(curMgmtParams.getAcceptedHostname()) == false) || curMgmtParams.getAcceptedObuType() != mConnectedDevice.getObuType()
							|| curMgmtParams.getRequiredComMode() != commMode)) {

						Trace.d(TAG, "commst syncWithFleetDevConnection -> re-sync");

						m_pManagedFleetDevConnection.setAcceptedFleetDevParams(getAcceptedFleetDevParams());
					} else {
						mConnectedDevice.setWifiConnectedState((curMgmtParams != null) ? curMgmtParams.isAcceptedConnection() : false);
					}

					if (mSupportsWifi) {
						IDevWifiConnection devWifiConn = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
						if (devWifiConn != null) {
							devWifiConn.syncWifiConnState(mConnectedDevice.getSsid(), mConnectedDevice.isWifiConnected());
						}
					}
				}
			}
		}
	}

	/**
	 * Records the request and clears the Wi-Fi request flag. If a different device is connected it
	 * is disconnected first and the method returns; updateConnectedDevice connects the request
	 * once the old device is gone. Wi-Fi gets the request only when the device requires it; BLE
	 * and TCC get it when present. After any dispatch the state is refreshed and the new params
	 * pushed.
	 */
	private synchronized void connectDeviceInternal(FleetDev device) {
		if (device == null) {
			return;
		}

		mRequestedDevice = device;
		mRequestedWifi = null;

		if(mConnectedDevice != null && mConnectedDevice.isMatchingDevice(device) == false){
			disconnectDeviceInternal(mConnectedDevice);
			return;
		}

		mDisconnectRequested = false;

		boolean requestedSucessfull = false;

		if (mSupportsWifi && device.isWifiRequired() == Boolean.TRUE) {
			IDevWifiConnection devWifiConn = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
			if (devWifiConn != null) {
				devWifiConn.connectDevice(device);
				mRequestedWifi = true;
				requestedSucessfull = true;
			}
		}

		if (mSupportsBle) {
			IDevBtConnection devBtConn = (IDevBtConnection) Runtime.getComponent("DevBtConn");

			if (devBtConn != null) {
				devBtConn.connectDevice(device);

				requestedSucessfull = true;
			}
		}

		if (mSupportsTccConn) {
			IDevTccConnection tccConnection = (IDevTccConnection) Runtime.getComponent("DevTccConn");

			if (tccConnection != null) {
				tccConnection.connectDevice(device.getTccDeviceId());

				requestedSucessfull = true;
			}
		}

		if (requestedSucessfull) {
			updateConnectedDevice();
			syncWithFleetDevConnection(getAcceptedFleetDevParams(), false);
		}
	}

	/**
	 * The previous request is cleared first, so when no device is found connectDeviceInternal does
	 * nothing and null is returned. A TCC id takes precedence and builds a bare device; otherwise
	 * the first found device, in list order, matching the SSID (Wi-Fi required and found) or the
	 * address (BLE found) is copied.
	 */
	public synchronized FleetDev connectDevice(String address, String ssid, String tccDeviceId) {
		FleetDev device = null;
		mRequestedDevice = null;
		mRequestedWifi = null;

		if (StringUtils.isEmpty(address) && StringUtils.isEmpty(ssid) && StringUtils.isEmpty(tccDeviceId)) {
			return null;
		}

		if (!StringUtils.isEmpty(tccDeviceId)) {
			device = new FleetDev(tccDeviceId, null, null, null, null);

		} else if (mFoundDevices != null && mFoundDevices.size() > 0) {
			for (FleetDev dev : mFoundDevices) {
				if (dev == null) {
					continue;
				}

				if (mSupportsWifi && !StringUtils.isEmpty(ssid)) {
					if (dev.isWifiRequired() == Boolean.TRUE && dev.isWifiFound() == true) {
						if (ssid.equals(dev.getSsid())) {
							device = dev.getCopy();
							break;
						}
					}
				}

				if (mSupportsBle && !StringUtils.isEmpty(address)) {
					if (dev.isBleFound()) {
						if (address.equals(dev.getAddress())) {
							device = dev.getCopy();
							break;
						}
					}
				}
			}
		}

		connectDeviceInternal(device);
		return mRequestedDevice;
	}

	/**
	 * Wi-Fi receives the whole device, BLE only its address and TCC only its TCC id. The
	 * pending-disconnect flag is set only if at least one transport received the call.
	 */
	private synchronized void disconnectDeviceInternal(FleetDev device) {
		if (device == null) {
			return;
		}

		boolean requestedSucessfull = false;

		if (mSupportsWifi) {
			IDevWifiConnection devWifiConn = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
			if (devWifiConn != null) {
				devWifiConn.disconnectDevice(device);
				requestedSucessfull = true;
			}
		}

		if (mSupportsBle) {
			IDevBtConnection devBtConn = (IDevBtConnection )Runtime.getComponent("DevBtConn");
			if (devBtConn != null) {
				devBtConn.disconnectDevice(device.getAddress());
				requestedSucessfull = true;
			}
		}

		if (mSupportsTccConn) {
			IDevTccConnection tccConnection = (IDevTccConnection) Runtime.getComponent("DevTccConn");
			if (tccConnection != null) {
				tccConnection.disconnectDevice(device.getTccDeviceId());

				requestedSucessfull = true;
			}
		}

		if (requestedSucessfull) {
			mDisconnectRequested = true;

			updateConnectedDevice();
			syncWithFleetDevConnection(null, true);
		}
	}

	/**
	 * Returns null when nothing is connected; otherwise delegates with the connected device's
	 * identifiers.
	 */
	public synchronized FleetDev disconnectCurrentDevice() {
		if (mConnectedDevice != null) {
			return disconnectDevice(mConnectedDevice.getAddress(), mConnectedDevice.getSsid(), mConnectedDevice.getTccDeviceId());
		}

		return null;
	}

	/**
	 * Looks first at the connected device, by SSID, then address, then TCC id, and then at the
	 * found devices, whose matches are copied. Returns the device disconnected or null.
	 */
	public synchronized FleetDev disconnectDevice(String address, String ssid, String tccDeviceId) {
		FleetDev device = null;

		if (StringUtils.isEmpty(address) && StringUtils.isEmpty(ssid) && StringUtils.isEmpty(tccDeviceId)) {
			return null;
		}

		if (mConnectedDevice != null) {
			if (mSupportsWifi && !StringUtils.isEmpty(ssid) && mConnectedDevice.isWifiFound() && ssid.equals(mConnectedDevice.getSsid())) {
				device = mConnectedDevice;
			} else if (mSupportsBle && !StringUtils.isEmpty(address) && mConnectedDevice.isBleFound() && address.equals(mConnectedDevice.getAddress())) {
				device = mConnectedDevice;
			} else if (mSupportsTccConn && !StringUtils.isEmpty(tccDeviceId) && mConnectedDevice.isTccConnectedDevice() && tccDeviceId.equals(mConnectedDevice.getTccDeviceId())) {
				device = mConnectedDevice;
			}
		}

		if (device == null && mFoundDevices != null && mFoundDevices.size() > 0) {
			for (FleetDev dev : mFoundDevices) {
				if (dev == null) {
					continue;
				}

				if (mSupportsWifi && !StringUtils.isEmpty(ssid) && dev.isWifiFound()) {
					if (ssid.equals(dev.getSsid())) {
						device = dev.getCopy();
						break;
					}
				}

				if (mSupportsBle && !StringUtils.isEmpty(address) && dev.isBleFound()) {
					if (address.equals(dev.getAddress())) {
						device = dev.getCopy();
						break;
					}
				}
			}
		}

		if (device != null) {
			// Dropping the request means the later refresh that sees nothing connected will not
			// reconnect it.
			if (mRequestedDevice != null) {
				mRequestedDevice = null;
				mRequestedWifi = false;
			}
			disconnectDeviceInternal(device);
		}

		return device;
	}

	/**
	 * Returns null when no managed connection was supplied.
	 */
	public synchronized ManagedFleetDevConnInfo getManagedDevConnInfo() {
		if (m_pManagedFleetDevConnection != null) {
			return m_pManagedFleetDevConnection.getManagedDevConnInfo();
		}

		return null;
	}
}
