/*
 * Builds pieces of a semicolon-separated 'KEY=value' report about the device, two companion
 * navigation packages and the updater package; the trace messages tie them to M126. Each method
 * returns a string that begins with ';', so callers can join the results by plain concatenation.
 * Package lookups fall back to 'n/a' when the package is not installed, and map versions come from
 * default shared preferences, also with an 'n/a' default. The constants name the report keys; the
 * methods shown write only some of them.
 */
package com.solmetor.lib.proxy.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.rt.core.Trace;

import eu.ralvara.app.helper.Common;

import java.lang.reflect.Method;
import java.text.DateFormat;

/**
 * This class is used for collecting some system information like
 * version, os, cpu_arch,...
 *
 */
public class SysStateHelper {
    public static final String TAG = "SysStateHelper";
    public static final String VERSION = "VERSION";
    public static final String MAC_ADDR = "MAC_ADDR";
    public static final String NAVICTRL_TOMTOM = "NAVICTRL_TOMTOM";
    public static final String NAVICTRL_ALK = "NAVICTRL_ALK";
    public static final String ALK_LICENSE = "ALK_LICENSE";
    public static final String REMOTE_UPDATE = "REMOTE_UPDATE";
    public static final String CPUARCH = "CPUARCH";
    public static final String OS_NAME = "OS_NAME";
    public static final String OS_VERSION = "OS_VERSION";
    public static final String TOMTOM_LIVE = "TOMTOM_LIVE";
    public static final String TOURRENDERER = "TOURRENDERER";
    public static final String MAPS_VERSION_TOMTOM = "MAPS_VERSION_TOMTOM";
    public static final String MAPS_VERSION_ALK = "MAPS_VERSION_ALK";
    public static final String SIMCARD_ID = "SIMCARD_ID";
    public static final String SSID = "SSID";
    public static final String DROID_INCR = "DROID_INCR";
    public static final String DROID_SDK = "DROID_SDK";
    public static final String DROID_RELEASE = "DROID_RELEASE";
    public static final String DISCONN_FREQ_HIST = "DISCONN_FREQ_HIST";
    public static final String DISCONN_DUR_HIST = "DISCONN_DUR_HIST";
    public static final String REST_ERRORS = "REST_ERRORS";
    public static final String APP_ALARM_RECEIVER = "APP_ALARM_RECEIVER";
    public static final String REMOTE_UPDATE_CHANNEL = "REMOTE_UPDATE_CHANNEL";
    public static final String APPID = "APPID";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String BUILD_HARDWARE = "BUILD_HARDWARE";
    public static final String BUILD_SN = "BUILD_SN";
    public static final String BUILD_HW_SN = "BUILD_HW_SN";
    public static final String BUILD_MODEL = "BUILD_MODEL";
    public static final String BUILD_MANUFACTURER = "BUILD_MANUFACTURER";
    public static final String BUILD_ID = "BUILD_ID";
    public static final String BUILD_PRODUCT = "BUILD_PRODUCT";
    public static final String BUILD_BRAND = "BUILD_BRAND";
    public static final String BUILDTYPE = "BUILDTYPE";
    /**
     * Unlike the other constants, its value differs from its name, and the name marks it as a
     * preferences key.
     */
    public static final String LAST_DATE_126_PREFKEY = "LastDate126";
    public static final String DRIVERTASKS = "DRIVERTASKS";

    public static String getDeviceBuildInfo() {

        // Each value follows its key directly, so a value that itself contains ';' or '=' cannot
        // be told apart from the separators.
        String result = ";BUILD_MANUFACTURER=" + Build.MANUFACTURER;
        result += ";BUILD_BRAND=" + Build.BRAND;
        result += ";BUILD_MODEL=" + Build.MODEL;
        result += ";BUILD_PRODUCT=" + Build.PRODUCT;
        // BUILD_ID carries Build.DISPLAY, not Build.ID.
        result += ";BUILD_ID=" + Build.DISPLAY;
        result += ";BUILD_HARDWARE=" + Build.HARDWARE;
        result += ";BUILD_HW_SN=" + Build.SERIAL;

        // determine serial number - SystemProperties class is hidden
        String serialnumber = "n/a";
        try {
            // android.os.SystemProperties is hidden from the public SDK, so it is reached by
            // reflection; any failure leaves 'n/a' in the report.
            Class classs = Class.forName("android.os.SystemProperties");
            Method method = classs.getMethod("get", String.class, String.class);
            // The first argument to invoke is ignored for a static method. 'Error' is the default
            // returned when a property is unset, and serves as the signal to try the second
            // property.
            serialnumber = (String) (method.invoke(classs, "sys.serialnumber", "Error"));
            if ( serialnumber.equals("Error")) {
                // If this property is unset too, the literal 'Error' goes into the report.
                serialnumber = (String) (method.invoke(classs, "ril.serialnumber", "Error"));
            }
        } catch (Exception ex) {
            // Catches every failure, from a missing class to a failed invoke, and logs it.
            Trace.e(TAG, "Exception in M126 getserialnumber", ex);
        }
        result += ";BUILD_SN=" + serialnumber;

        result += ";DROID_RELEASE=" + Build.VERSION.RELEASE;
        result += ";DROID_INCR=" + Build.VERSION.INCREMENTAL;
        result += ";DROID_SDK=" + Build.VERSION.SDK_INT;

        // System.getProperty returns null for an absent property, and string concatenation then
        // writes 'null'.
        result += ";OS_NAME=" + System.getProperty("os.name");
        result += ";OS_VERSION=" + System.getProperty("os.version");
        result += ";CPUARCH=" + System.getProperty("os.arch");


        return result;
    }

    /**
     * Example: maps 'europe', truckLic 'enabled', lastLic null and no stored map version give
     * ';NAVICTRL_ALK=<version>;ALK_LICENSE=maps:europe truck:enabled
     * traffic:disabled;MAPS_VERSION_ALK=n/a'.
     */
    public static String getAlkInfo(PackageManager pm, String maps, String truckLic, String lastLic, Context ctx){
        //package Android version
        String alkinfo = "n/a";
        try {
            PackageInfo alk_pi = pm.getPackageInfo("com.zendazo.navictrl_alk", 0);
            // Formats the package as versionName(versionCode), e.g. '2.1(21)'.
            alkinfo = alk_pi.versionName + "(" + Integer.toString(alk_pi.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException ex) {
            Trace.e(TAG, "Exception in M126 getAlkInfo", ex);
        }

        String alkLicenseInfo = "";
        // Only 'dach' and 'europe' are reported by name; null or any other value reads
        // 'maps:none'.
        if (maps != null && (maps.equals("dach") || maps.equals("europe"))) {
            alkLicenseInfo += "maps:" + maps;
        } else {
            alkLicenseInfo += "maps:none";
        }

        if (truckLic != null && truckLic.equals("enabled")) {
            alkLicenseInfo += " truck:enabled";
        } else {
            alkLicenseInfo += " truck:disabled";
        }

        long timestamp = 0;
        try {
            // lastLic is parsed as a decimal count of milliseconds since the epoch; null or
            // non-numeric text throws, is logged and leaves 0.
            timestamp = Long.valueOf(lastLic);
        } catch(Exception e) {
            Log.e(TAG, "Failed to parse timestamp", e);
        }
        // 0 doubles as 'no traffic license', so a parse failure and a stored 0 both read
        // 'traffic:disabled'.
        if (timestamp != 0) {
            alkLicenseInfo += " traffic:";
            // Uses the device's default locale and time zone, so the same timestamp reads
            // differently on different devices.
            DateFormat df = DateFormat.getDateTimeInstance();
            alkLicenseInfo += df.format(timestamp);
        } else {
            alkLicenseInfo += " traffic:disabled";
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String version = prefs.getString("map_version_alk", "n/a");

        // The three fragments are joined in a fixed order: package version, license summary, map
        // version.
        return ";NAVICTRL_ALK=" + alkinfo + ";ALK_LICENSE=" + alkLicenseInfo + ";MAPS_VERSION_ALK="  + version;
    }

    public static String getTomTomInfo(PackageManager pm, Context ctx){
        //package Android version
        String tomtomInfo = "n/a";
        try {
            PackageInfo alk_pi = pm.getPackageInfo("com.zendazo.app_navictrl_tomtom", 0);
            tomtomInfo = alk_pi.versionName + "(" + Integer.toString(alk_pi.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException ex) {
            Trace.e(TAG, "Exception in M126 getTomTomInfo", ex);
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing preference yields 'n/a', matching the fallback for a missing package.
        String version_tt = prefs.getString("map_version_tomtom", "n/a");

        return ";NAVICTRL_TOMTOM=" + tomtomInfo + ";MAPS_VERSION_TOMTOM=" +  version_tt;
    }

    public static String getUpdaterInfo(PackageManager pm, String updaterChannel){
        //package Android version
        String updaterInfo = "n/a";
        try {
            // The package name depends on the channel through Common.getRemoteUpdatePackageName;
            // if that package is not installed, 'n/a' remains.
            PackageInfo updaterPi = pm.getPackageInfo(Common.getRemoteUpdatePackageName(updaterChannel), 0);
            updaterInfo = updaterPi.versionName + "(" + Integer.toString(updaterPi.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException ex) {
            Trace.e(TAG, "Exception in M126 getUpdaterInfo", ex);
        }

        return ";REMOTE_UPDATE=" + updaterInfo;
    }

}
