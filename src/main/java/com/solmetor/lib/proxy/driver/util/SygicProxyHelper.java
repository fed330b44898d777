/*
 * Builds a semicolon-separated status string about another app package installed on the device.
 * getSygicInfo reads that package's version through PackageManager and appends crashlog statistics
 * from getSygicCrashlogData. It then adds two values from the default shared preferences and a
 * device identifier from getSygicActivationId. The crashlog step renames files inside the other
 * package's external files folder, so each call to getSygicInfo can change storage. Failures are
 * logged and become "n/a" or empty parts rather than exceptions.
 */
package com.solmetor.lib.proxy.driver.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.rt.core.Trace;
import com.solmetor.app.android.devids.helper.DeviceIdHelper;
import com.solmetor.lib_string_res.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SygicProxyHelper {

    public final static String MAPS_VERSION_SYGIC = "MAPS_VERSION_SYGIC";
    public final static String NAVICTRL_SYGIC_LIB = "NAVICTRL_SYGIC_LIB";
    public final static String NAVICTRL_SYGIC = "NAVICTRL_SYGIC";
    public final static String NAVICTRL_SYGIC_DEVID = "NAVICTRL_SYGIC_DEVID";
    public static final String SYGIC_NUM_CRASHLOGS = "NUMBER_CRASHLOGS";
    public static final String SYGIC_LAST_CRASHLOG = "LAST_CRASHLOG";

    public static final String TAG = "SygicProxyHelper";

    /**
     * @return String s informaciami o sygice, polozky oddelene ;
     */
    public static String getSygicInfo(PackageManager packageManager, Context context) {
        // Stays "n/a" when the package is not installed; the crashlog part is then skipped too,
        // because that call sits inside the same try.
        String ret = "n/a";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.zendazo.app_navictrl_sygic", 0);
            ret = packageInfo.versionName + "(" + Integer.toString(packageInfo.versionCode) + ")";

            ret += getSygicCrashlogData(context);
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "Exception in M126 getSygicInfo", e);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: version "5.1" with code 42 and three crashlogs gives
        // ";NAVICTRL_SYGIC=5.1(42);NUMBER_CRASHLOGS:3;LAST_CRASHLOG:..." followed by the library,
        // map and upper-cased device-id parts; the crashlog keys use ':' where the others use '='.
        return ";" + NAVICTRL_SYGIC + "=" + ret + 
                    ";" + NAVICTRL_SYGIC_LIB + "=" + preferences.getString("navi_version", "defaut_value") +
                    ";" + MAPS_VERSION_SYGIC + "=" + preferences.getString("map_version_sygic", "n/a") +
                    ";" + NAVICTRL_SYGIC_DEVID + "=" + getSygicActivationId(context).toUpperCase();
    }

    public static String getSygicActivationId(Context context) {
        String macId = null;

        // From API level P on, the SSAID is returned as is and skips the MAC cleanup below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return DeviceIdHelper.getSSAID(context);
        } else {
            try {
                macId = DeviceIdHelper.getWifiMacAddress();
            } catch (Exception e) {
                Trace.e("AssetIdSupplier", "Error getting wifi MAC address", e);
            }
        }

        // Colons are stripped before the comparison, so the fixed value matches in colon form too
        // and yields a string resource instead of an id. Other MACs also lose '-'. A null MAC,
        // including one lost to an exception, gives "n/a".
        if (macId != null) {
            macId = macId.replace(":", "");
            if (macId.equals("020000000000"))
                return context.getResources().getString(R.string.sygic_no_wifi);
            return macId.replace("-", "");
        }

        return "n/a";
    }

    /**
     *
     * @return String s poctom crashlogov a casom posledneho z nich. Default je prazdny String
     */
    private static String getSygicCrashlogData(Context context) {
        // Stays empty if the scan throws before the result is built; because lastModifiedOld
        // starts at 0, the newest-log part is added only when some crashlog has a positive
        // modification time.
        String ret = "";
        long lastModifiedNew;
        long lastModifiedOld= 0;
        int numberOfLogs = 0;
        Date dateLastLog;
        String lastLog;
        try {
            // Null entries for unavailable volumes are skipped; for each volume the path climbs
            // two levels from this app's files folder, then enters the files folder of the fixed
            // package name.
            File[] folders = context.getExternalFilesDirs(null);

            for (File file : folders) {
                if (file == null) {
                    continue;
                }
                File util = new File(file.getParentFile().getParent() + "/" + "com.zendazo.app_navictrl_sygic"+"/files/");
                if (util.listFiles() != null) {
                    for (File f : util.listFiles()) {

                        // Side effect: every plain crashlog.txt is renamed to
                        // "<millis>_crashlog.txt". Once renamed, the file is counted below under
                        // its new name.
                        if (f.getName().equals("crashlog.txt")) {
                            // If the rename fails, the file keeps its old name, which still
                            // contains "crashlog", so it is counted anyway.
                            String newName = String.valueOf(System.currentTimeMillis()) + "_crashlog.txt";
                            File renamed = new File(util, newName);
                            boolean isRenamed = f.renameTo(renamed);
                            Log.d("rename", "is renamed: " + isRenamed);
                            if (isRenamed) {
                                f = renamed;
                            }
                        }
                        // Any name containing "crashlog" counts, and the newest modification time
                        // across all volumes is kept.
                        if (f.getName().contains("crashlog")) {
                            numberOfLogs++;
                            lastModifiedNew = f.lastModified();
                            if (lastModifiedNew > lastModifiedOld) {
                                lastModifiedOld = lastModifiedNew;
                            }
                        }
                    }
                }
            }

            ret = ";" + SYGIC_NUM_CRASHLOGS + ":" + numberOfLogs;

            Log.d("CRASH", "number crashlogs " + String.valueOf(numberOfLogs));
            if (lastModifiedOld > 0) {
                dateLastLog = new Date(lastModifiedOld);

                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");

                lastLog = dt.format(dateLastLog);
                ret += ";" + SYGIC_LAST_CRASHLOG + ":" + lastLog;

                Log.d("CRASH", "last crashlog " + lastLog);
            }
        } catch (Exception e) {
            Trace.e(TAG, "Exception in M126 getSygicCrashlogData", e);
        }

        return ret;
    }

}
