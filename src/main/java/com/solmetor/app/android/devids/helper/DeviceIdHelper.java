package com.solmetor.app.android.devids.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Collects device identifiers. The getters return null when they cannot read a value, except
 * getWifiMacAddress, which returns "" or a fixed fallback instead.
 */
public class DeviceIdHelper {
	
	/***
	 * best device id
	 *<br>1. IMEI
	 *<br>2. serial (pre android 9) or android id
	 *<br>3. wifi mac address
	 *
	 * @param ctx context
	 * @param requestpermissionifmissing  wait until the phone state permission is granted (android 8)
	 * @return device id prefixed with "A!", or null if none found
	 */public static  String getBestDeviceId(Context ctx,boolean requestpermissionifmissing){


	String id=null;

	//1. try to use imei 
	String imei=null;
	// Any exception from getImei is swallowed so that the next source is still tried.
	try{imei=getImei(ctx);}catch(Exception ex){};

	if ((imei!=null)&&(imei.equals("")==false)){
		id="A!"+imei;
	}else{
		//2. try to use serial (android <9) or android id
		String serial=getSerial(ctx, requestpermissionifmissing);
		// A serial that is null, empty or "unknown" in any case counts as missing and falls
		// through to the MAC address.
		if ((serial==null)||(serial.equals(""))||(serial.toUpperCase().equals("UNKNOWN"))){
			//3. use wifi mac address if no imei or  serial found
			String wifimacaddreess=null;
			try{
				wifimacaddreess=getWifiMacAddress();
			}catch(Exception ex){};
			if ((wifimacaddreess!=null)&&(wifimacaddreess.equals("")==false)){
				id="A!"+wifimacaddreess;
			}
		}else{
			id="A!"+serial;
		}
	}
	// Stays null only if IMEI, serial and MAC address are all null or empty.
	return id;
	}

	public static  String getImei(Context ctx) throws Exception{

		TelephonyManager mTelephonyMgr;
		String result="";
		//check if read_phone_state permission is allowed
		if ((ctx!=null)&&(ContextCompat.checkSelfPermission(ctx,
				Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED)) {
			//try to use imei number
			mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns null without a context, without the permission, or if getImei throws.
			if ((mTelephonyMgr  != null)){
				try{
					result=mTelephonyMgr.getImei();
					return result;
				}catch(Exception ex){};

			}
		}
		return null;
	}
	public static  String getSSAID(Context ctx ){
		String result="";
		// Only on Android 9 and newer; older versions or a null context give null.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)&&(ctx!=null)){
			result=Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			return result;
		}
		return null;
	}

		public static  String getSerial(Context ctx,boolean requestpermissionifmissing){

		String result="";

			// From Android 9 on, the SSAID takes the place of the serial, so the permission wait
			// below never runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			 result=getSSAID(ctx);
			return result;
		}else {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				// Polls once a second and blocks the calling thread until the permission is
				// granted.
				if (requestpermissionifmissing){
					//wait until permission is granted
					while (ActivityCompat.checkSelfPermission(ctx,Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED ){
						try { Thread.sleep(1000);}catch (Exception ex){}
					}
				}

				//check if serial permission is allowed
				if (ActivityCompat.checkSelfPermission(ctx,Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED ){
					try{
						result=Build.getSerial();
						return result;
					}catch(Exception ex){};
				}
			}else {
				// Before Android 8, the static field is read without a permission check.
				if (Build.SERIAL!=null && Build.SERIAL.length()>0){
					return Build.SERIAL;
				}
			}
		}
		return null;

	}
	public static  String getWifiMacAddress() throws Exception {
		List<NetworkInterface> all = Collections.list(NetworkInterface
				.getNetworkInterfaces());
		for (NetworkInterface nif : all) {
			// Only the interface named wlan0 (in any case) is used.
			if (nif.getName().equalsIgnoreCase("wlan0")) {
				byte[] macBytes = nif.getHardwareAddress();
				// An empty result counts as missing in getBestDeviceId.
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// %02X on a byte prints it unsigned, so bytes 0x0A and 0xFF give "0A:FF:" and
					// then "0A:FF" after the trailing colon is cut.
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		}
		// Returned when no wlan0 exists. It is non-empty, so getBestDeviceId accepts it like a
		// read address.
		return "02:00:00:00:00:00";
	}
	/**
	 * Returns null without the permission or the telephony service.
	 */
	public static String getSimCardID(Context ctx) throws Exception{


		//check if read_phone_state permission is allowed
		if (ContextCompat.checkSelfPermission(ctx,
				Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			//read sim serial number
			TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if ((mTelephonyMgr  != null)){
				return mTelephonyMgr.getSimSerialNumber();
			}
		}
		return null;
	}
}
