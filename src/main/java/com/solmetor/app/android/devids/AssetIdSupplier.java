package com.solmetor.app.android.devids;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Trace;
import com.solmetor.app.android.devids.helper.DeviceIdHelper;

public class AssetIdSupplier {
	public final static String TAG = "AssetIdSupplier";

    public final static String ACTIVATION_HOSTID = "activation.hostid";
    public final static String ACTIVATION_DEVICEID = "activation.deviceid";

	/**
	 * Get the best asset id, as stored in the activation.hostid preference.
	 * 
	 * @param context
	 * @return a string identifying the asset
	 */
	public static String getBestAssetId(Context context) {
		// Returns "" when the preference has never been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(ACTIVATION_HOSTID, "");
	}
	
	/**
	 * Get the best device id. 
	 * <li>if phone has IMEI, use that with lead char "A!"
	 * <li>otherwise use the serial number, if known
	 * <li>otherwise use the WIFI Mac address
	 * <li>if nothing is available, return null
	 *  
	 * @param context
	 * @return a string identifying the device
	 */
	public static String getBestDeviceId(Context context) {
		// Sources are tried in a fixed order: IMEI, then serial, then Wi-Fi MAC. Each result gets
		// the "A!" prefix. Errors from the IMEI and MAC lookups are logged and treated as absent;
		// the serial lookup is not wrapped.
		String imei = null;
		try {
			imei = DeviceIdHelper.getImei(context);
		} catch (Exception e) {
			Trace.e(TAG, "Error getting IMEI",e);
		}
		if (imei != null && !imei.equals("")) return "A!"+imei;
		String serial = DeviceIdHelper.getSerial(context, true);
		// The value "unknown" in any letter case counts as absent.
		if (serial != null && !serial.equals("") && !serial.toUpperCase().equals("UNKNOWN")) return "A!"+serial;
		String mac = null;
		try {
			mac = DeviceIdHelper.getWifiMacAddress();
		} catch (Exception e) {
			Trace.e(TAG, "Error getting wifi MAC address",e);
		}
		// Colons become hyphens, so "00:11:22:33:44:55" gives "A!00-11-22-33-44-55".
		if (mac != null && !mac.equals("")) return "A!"+mac.replace(":", "-");
		return null;
	}

}
