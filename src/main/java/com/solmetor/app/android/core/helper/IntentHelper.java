package com.solmetor.app.android.core.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * helper class for intents: finding and opening apps, opening settings screens and sharing
 * content. The start methods report false (or do nothing) when no app takes the intent.
 */
public class IntentHelper {

    private static final String TAG = "IntentHelper";

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The launcher activity (action MAIN, category LAUNCHER) of the package, or null.
     */
    public static ComponentName findAppMainEntryComponent(Context context, String packageName) {
        if (context == null || packageName == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos == null || infos.isEmpty() || infos.get(0).activityInfo == null) {
            return null;
        }
        return new ComponentName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
    }

    /**
     * An intent that starts the package's launcher activity in a new task, or null.
     */
    public static Intent makeAppMainEntryIntent(Context context, String packageName) {
        ComponentName component = findAppMainEntryComponent(context, packageName);
        if (component == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean openApp(Activity activity, String packageName) {
        Intent intent = makeAppMainEntryIntent(activity, packageName);
        if (intent == null) {
            return false;
        }
        return start(activity, intent);
    }

    public static boolean startActivity(Activity activity, String action, Uri uri) {
        return start(activity, new Intent(action, uri));
    }

    /**
     * Shows (or hands on) the content of uri to an app that takes mimeType, with read access to it.
     */
    public static boolean startContentShareActivity(Context context, String action, Uri uri, String mimeType) {
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent(action);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(context, intent);
    }

    /**
     * Sends the file at uri through the app the user picks in a chooser titled title.
     */
    public static boolean startAssetFileShareActivity(Context context, String action, Uri uri, String mimeType, String title) {
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent(action);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(context, chooser);
    }

    private static boolean start(Context context, Intent intent) {
        if (context == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
            return false;
        }
    }
}
