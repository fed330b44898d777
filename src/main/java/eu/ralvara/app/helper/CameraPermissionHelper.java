/*
 * Shows the camera permission dialog and checks whether the camera permission is held, both
 * through PermissionHelper. A static attempt counter, shared by every caller, changes the dialog.
 * The first showing only offers the system request. Later showings also offer the app's system
 * settings page.
 */
package eu.ralvara.app.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.solmetor.app.android.core.helper.IntentHelper;

import eu.ralvara.app.R;
import eu.ralvara.common.android.helper.PermissionHelper;

public class CameraPermissionHelper {

    /**
     * Request code passed with the camera request, so the activity's permission result can be
     * matched to it.
     */
    private static final int PERMISSION_CAMERA = 667;
    /**
     * Counts dialogs shown while the process runs; this class only increments it, after each show.
     */
    public static int countPermissionAttempts = 0;

    public static boolean isCameraPermissionGranted(Activity activity) {
        String[] permissions = PermissionHelper.getMissingPermissions(activity, new String[] { Manifest.permission.CAMERA });
        // A null array from getMissingPermissions is taken to mean nothing is missing.
        return permissions == null;
    }

    public static void grantMissingPermission(Activity activity) {
        if(activity == null) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AlertDialogStyleDiag);
        alert.setTitle(activity.getResources().getString(com.solmetor.lib_string_res.R.string.permission_status_info));

        String alertMessage = activity.getResources().getString(com.solmetor.lib_string_res.R.string.camera_permission_text) + "\n\n";
        // With no earlier attempt, the second paragraph repeats the title text; from the second
        // call on, it is the settings hint.
        alertMessage = alertMessage + activity.getResources().
                getString(countPermissionAttempts == 0 ? com.solmetor.lib_string_res.R.string.permission_status_info : com.solmetor.lib_string_res.R.string.permission_status_info_android_settings);
        alert.setMessage(alertMessage);

        // Despite its close label, the positive button makes the runtime camera request.
        alert.setPositiveButton(activity.getResources().getString(com.solmetor.lib_string_res.R.string.dialog_close),
                (dialogInterface, i) -> PermissionHelper.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, PERMISSION_CAMERA));

        if( countPermissionAttempts > 0 ) {
            // Opens this app's detail page in system settings, built from its package name.
            alert.setNegativeButton(activity.getResources().getString(com.solmetor.lib_string_res.R.string.navdrawer_settings),
                    (dialogInterface, i) -> IntentHelper.startActivity(
                            activity,
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
        }

        alert.show();
        countPermissionAttempts++;
    }
}
