/*
 * Works out which runtime permissions still need to be granted, requests only those, and reads the
 * permissions the app's own package declares. getMissingPermissions makes two passes over the
 * input. The first pass finds whether any permission other than background location is denied. The
 * second collects the denied permissions, leaving background location out while another permission
 * is still missing, so it is asked for in a later round. requestPermissions builds on that result
 * and shows a request only when something is left.
 */
package eu.ralvara.common.android.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Returns the input unchanged when the context is null. Returns null when the array is null or
     * empty, or when every entry is granted. Otherwise it returns the denied entries in input
     * order, with duplicates kept. Example: with {FINE, BACKGROUND} both denied the result is
     * {FINE}; once FINE is granted it becomes {BACKGROUND}.
     */
    public static String[] getMissingPermissions(final @Nullable Context nncontext, final @Nullable String[] permissionsToCheck) {
        if (nncontext == null) return permissionsToCheck;
        boolean isOtherPermissionMissing = false;

        // Check if any permission other than background location is still missing
        if (permissionsToCheck != null && permissionsToCheck.length > 0) {
            for (String permission : permissionsToCheck) {
                if (ContextCompat.checkSelfPermission(nncontext, permission) != PackageManager.PERMISSION_GRANTED
                        && !permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    isOtherPermissionMissing = true;
                }
            }
        }

        // Check for missing permissions; background location is left out while other permissions are missing
        List<String> missingPermissions = new ArrayList<>();
        int missingPermissionsCount = 0;
        if (permissionsToCheck != null && permissionsToCheck.length > 0) {
            for (String permission : permissionsToCheck) {
                if (ContextCompat.checkSelfPermission(nncontext, permission) == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                // Background location is dropped only in the round where another permission is
                // also missing, so it is still requested once that other permission is granted.
                if (isOtherPermissionMissing && permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    continue;
                }
                missingPermissions.add(permission);
                missingPermissionsCount++;
            }

            if (missingPermissionsCount > 0) {
                String[] missingPerms = new String[missingPermissions.size()];
                missingPerms = missingPermissions.toArray(missingPerms);
                return missingPerms;
            }
        }
        return null;
    }

    /**
     * Does nothing for a null activity or when nothing is missing. The user's answer arrives
     * through the activity's permission-result callback, tagged with requestCode.
     */
    public static void requestPermissions(final @Nullable Activity activity, final @Nullable String[] permissionsToCheck, final int requestCode) {
        if (activity == null)
            return;
        String[] missingPermissions = PermissionHelper.getMissingPermissions(activity, permissionsToCheck);
        if (missingPermissions != null && missingPermissions.length > 0) {
            ActivityCompat.requestPermissions(activity, missingPermissions, requestCode);
        }
    }


    /**
     * Returns the permissions listed in this app's own manifest. It returns null for a null
     * context, a missing PackageManager or PackageInfo, or any exception thrown during the lookup.
     */
    @Nullable
    public static String[] getRequestedPermissionsFromManifest(final int flags, final @Nullable Context context)  {
        if (context == null)
            return null;
        try {
            String[] requestedPermissions = null;

            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo packageInfo = null;
                // From Android 13 the lookup uses the PackageInfoFlags overload. Older releases
                // only have the int-flags form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
                } else {
                    packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                }
                if (packageInfo != null) {
                    // The platform leaves this array null when the package declares no
                    // permissions, so callers must handle null here as well.
                    requestedPermissions = packageInfo.requestedPermissions;
                }
            }

            return requestedPermissions;
        } catch (Exception ignore) {
            return null;
        }
    }
}
