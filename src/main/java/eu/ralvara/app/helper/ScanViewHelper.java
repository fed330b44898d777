/*
 * Opens the scan dialog once the camera permission is granted, and keeps the enabled code types as
 * one int bitmask in the default shared preferences. openScanView either adds a
 * ScanViewDialogFragment that reports back through one of the callback interfaces, or shows a
 * permission dialog and counts that attempt in a static counter that changes the dialog on later
 * calls. The preference methods all use the same key, fall back to the all-set default mask when
 * the context or stored value is missing, and write only when a flag actually changes.
 */
package eu.ralvara.app.helper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.IntentHelper;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.ScanViewDialogFragment;
import eu.ralvara.common.android.helper.PermissionHelper;

public class ScanViewHelper {

    /**
     * Preference key of the stored int bitmask, shared by the read, check and update methods
     * below.
     */
    private final static String shardPrefName = "ENABLE_SCANTYPES_BITFLAG";

    // regular scan of all, no IMEI
    public enum ScanMode { CODE, CODE_IMEI, TEXT, TEXT_TPMS_SENSOR_IDEM, TEXT_TPMS_SENSOR_IDEM_OR_LID }

    /**
     * The listener is handed to the dialog fragment together with the event id, so a result or
     * abort can be told apart by that id.
     */
    public interface ScanViewCallback {

        void onScanResult(String sEventId, String sValue);
        void onScanAborted(String sEventId);
    }

    // callback including one additional info string from the context of the caller
    public interface ScanViewCallbackAdditionalCtx extends ScanViewCallback {

        void onScanResult(String sEventId, String sValue, String sAddlInfo);
        void onScanAborted(String sEventId, String sAddlInfo);
    }

    /**
     * True only for the three TEXT modes; CODE, CODE_IMEI and null give false.
     */
    public static boolean isTextScanMode(ScanMode scanMode) {
        return scanMode == ScanMode.TEXT || scanMode == ScanMode.TEXT_TPMS_SENSOR_IDEM || scanMode == ScanMode.TEXT_TPMS_SENSOR_IDEM_OR_LID;
    }

    /**
     * Static, so the count lasts across calls and activities for the life of the process; from the
     * second dialog on, a button to the app settings is added.
     */
    public static int countPermissionAttempts = 0;
    /**
     * Request code passed with the camera permission request.
     */
    private static final int PERMISSION_PHONE_STATE = 666;

    public static ScanViewDialogFragment openScanView(FragmentActivity activity, ScanViewCallback listener, String sEventId, ScanMode scanMode) {
    	return openScanView(activity, listener, sEventId, scanMode, null);
    }

    public static ScanViewDialogFragment openScanView(FragmentActivity activity, ScanViewCallback listener, String sEventId, ScanMode scanMode, String sAddlInfo) {
		// Any null activity, listener or scan mode, or an empty event id, skips everything and the
		// method returns null.
		if(activity != null && listener != null && !StringUtils.isEmpty(sEventId) && scanMode != null) {
            // A null result from getMissingPermissions is taken as nothing missing, so the scanner
            // may open.
            if (PermissionHelper.getMissingPermissions(activity, new String[]{Manifest.permission.CAMERA}) == null) {
                ScanViewDialogFragment scanViewDialog = ScanViewDialogFragment.newInstance(listener, sEventId, scanMode, sAddlInfo);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // commit schedules the transaction, so the returned fragment may not be attached
                // yet when the caller gets it.
                fragmentManager.beginTransaction().add(scanViewDialog, "scan-view-dlg").commit();
                return scanViewDialog;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyleDiag);
                builder.setTitle(activity.getResources().getString(com.solmetor.lib_string_res.R.string.permission_status_info));
                builder.setMessage(activity.getResources().getString(com.solmetor.lib_string_res.R.string.scanhelper_cam_permission) + "\n\n" +
                        activity.getResources().getString((countPermissionAttempts == 0)?com.solmetor.lib_string_res.R.string.permission_status_info:com.solmetor.lib_string_res.R.string.permission_status_info_android_settings));
                builder.setPositiveButton(activity.getResources().getString(com.solmetor.lib_string_res.R.string.dialog_close), (dialog, which) -> PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_PHONE_STATE));
                if (countPermissionAttempts > 0) {
                    builder.setNegativeButton(activity.getResources().getString(com.solmetor.lib_string_res.R.string.navdrawer_settings), (dialog, which) ->
                        IntentHelper.startActivity(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))
                    );
                }
                builder.show();
                // Counted after show, so the first dialog has no settings button and every later
                // one has.
                ++countPermissionAttempts;
            }
		}
		// Null also when the permission dialog was shown instead of the scanner.
		return null;
	}

    public static int getCodeTypeEnabledBitFlags(Context context) {

        int iBitFlags = getDefaultBitFlags();
        // Without a context the all-set default is returned.
        SharedPreferences sharedPref = (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
        if (sharedPref != null)
            iBitFlags = sharedPref.getInt(shardPrefName, getDefaultBitFlags());
        return iBitFlags;
    }

    public static boolean getIsCodeTypeEnabled(int iCodeTypeFlag, Context context) {

        SharedPreferences sharedPref = (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
        if (sharedPref != null)
            return (sharedPref.getInt(shardPrefName, getDefaultBitFlags()) & iCodeTypeFlag) == iCodeTypeFlag;
        return getDefaultIsCodeTypeEnabled(iCodeTypeFlag);
    }

    // updates a bit flag in the shared preferences, returns whether an update happened
    public static boolean updateSettingsCodeTypeEnabled(int iCodeTypeFlag, boolean enabled, Context context) {

        SharedPreferences sharedPref = (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
        if (sharedPref != null) {
            int iCurrentFlags = sharedPref.getInt(shardPrefName, getDefaultBitFlags());
            boolean bValueIsEnabled = (iCurrentFlags & iCodeTypeFlag) == iCodeTypeFlag;
            if (bValueIsEnabled != enabled) {
                // set/unset given flag
                int iModifiedBitFlags = enabled ? iCurrentFlags | iCodeTypeFlag : iCurrentFlags ^ iCodeTypeFlag;
                // commit writes synchronously, so a read right after sees the new mask.
                sharedPref.edit().putInt(shardPrefName, iModifiedBitFlags).commit();
                return true;
            }
        }
        return false;
    }

    private static boolean getDefaultIsCodeTypeEnabled(int iCodeTypeFlag) {

        return (ScanViewHelper.getDefaultBitFlags() & iCodeTypeFlag) == iCodeTypeFlag;
    }

    /**
     * With all eleven low bits set, any flag inside them is enabled by default.
     */
    private static int getDefaultBitFlags() {

        // result: 0b00000000000000000000011111111111 (all code types enabled)
        return 2047;
    }
}
