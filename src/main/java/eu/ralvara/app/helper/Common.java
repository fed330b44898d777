/*
 * Static helpers for a driver-facing Android app. They pick and start a navigation target, start a
 * remote-update companion package, turn the driver's DrivingTime snapshot into live timer rings
 * and labels, and format the coupling-request state of trailers and vehicles. Every navigation
 * entry point first calls findInstalledNavigation and then switches on the id it returns. That id
 * comes from the installed packages or, when none is found, from a ConfigHelper built for the
 * driver held by Application. The timer views extrapolate from the snapshot's request timestamp to
 * the current time and share formatDuration for display. Two static flags hold the night-mode
 * settings loaded from default shared preferences.
 */
package eu.ralvara.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.widget.TimerView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static. The two night-mode flags at the end of the class are its only mutable
 * state, and in the shown code only readDayNightModeCfg writes them.
 */
public class Common {
    /**
     * Loads the night-mode settings into bNightMode and bDayNightAuto. If "night_manually" has
     * never been stored, the device-dependent default is written first and then read back, so
     * later readers of the preference see the same value without recomputing it.
     */
    private static void readDayNightModeCfg(Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        // The default is false only when Build.MANUFACTURER equals the one literal exactly
        // (case-sensitive); every other manufacturer gets true.
        boolean isTomTomDefaultValue = Build.MANUFACTURER.equals("TomTom") ? false : true;

        // The missing default is persisted with commit, which writes synchronously before the read
        // below. The boolean result of commit is ignored.
        if(!sp.contains("night_manually")) {
            sp.edit().putBoolean("night_manually",
                    isTomTomDefaultValue).commit();
        }
        // The fallback passed here only matters if the write above failed, because otherwise the
        // key now exists.
        bNightMode  = sp.getBoolean("night_manually",
                isTomTomDefaultValue);
        // Unlike "night_manually", a missing "dayNight_auto" is not written back; it simply reads
        // as false.
        bDayNightAuto = sp.getBoolean("dayNight_auto", false);
    }

    /**
     * Opens the dialer prefilled with the phone-like part of number; ACTION_DIAL does not place
     * the call itself. No FLAG_ACTIVITY_NEW_TASK is set, so ctx is expected to be an Activity.
     */
    public static void call(Context ctx, String number) {
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + extractPhoneNumber(number)));
        // Resolving first means a device without a dialer does nothing instead of throwing
        // ActivityNotFoundException.
        if(ctx.getPackageManager().resolveActivity(call, 0) != null) {
            ctx.startActivity(call);
        }
    }

    /**
     * Returns "" for null, the first Patterns.PHONE match if there is one, and otherwise the input
     * unchanged. Example: "Tel. 0123 456789" yields "0123 456789", while "n/a" comes back as
     * "n/a".
     */
    public static String extractPhoneNumber(String str) {
        if(str == null)
            return "";
        // If the matcher doesn't find anything, just return the raw string:
        String result = str;
        Matcher matcher = Patterns.PHONE.matcher(str);
        // Only the first match is used, so a string holding two numbers yields only the earlier
        // one.
        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            result = str.substring(start, end);
        }
        return result;
    }

    /**
     * Stops are compared by unique id rather than by reference, so a different instance of the
     * active stop still counts. A null tour, a null stop or a tour whose stops are all final gives
     * false.
     */
    public static boolean isActiveStop(Tour t, TourStop s) {
        TourStop active = getActiveStop(t);
        return active != null && s != null && s.getUniqueId().equals(active.getUniqueId());
    }

    /**
     * The active stop is the first stop, in list order, that is not in its final state. Later open
     * stops are never considered while an earlier one is open.
     */
    public static TourStop getActiveStop(Tour t) {
        if (t != null) {
            // The list returned by getStops is iterated directly, so a non-null tour must return a
            // non-null stop list.
            for (TourStop s : t.getStops()) {
                if (!s.isInFinalState()) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether the device is the hub hardware. On the emulator model it uses the display
     * size in either orientation; otherwise it compares the upper-cased model name exactly.
     */
    public static boolean isFleetboardHub() {
        if (Build.MODEL.toUpperCase().equals("ANDROID SDK BUILT FOR X86")) {
            WindowManager wm = (WindowManager)Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
            // getSize on the default display returns the window-usable size in pixels, and both
            // 1536x624 and 624x1536 are accepted so that rotation does not change the answer.
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return (size.x == 1536 && size.y == 624) ||
                    (size.y == 1536 && size.x == 624);
        } else {
            return Build.MODEL.toUpperCase().equals("TOMTOM HUB");
        }
    }

    /**
     * Picks the orientation from a fixed order of checks. The portrait whitelist wins over the
     * landscape whitelist, which wins over the tablet resource, then the hub check; any remaining
     * device is portrait.
     */
    public static void forceOrientation(Activity activity) {
        // Build.MODEL is upper-cased before the lookup, so entries in both whitelist arrays must
        // be upper-case to match.
        if (Arrays.asList(activity.getResources().getStringArray(R.array.portrait_whitelist)).contains(Build.MODEL.toUpperCase())) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (Arrays.asList(activity.getResources().getStringArray(R.array.landscape_whitelist)).contains(Build.MODEL.toUpperCase())) {
            // Sensor landscape lets the device use either landscape rotation but never portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else if (activity.getResources().getBoolean(R.bool.is_tablet)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isFleetboardHub()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * These ids are what findInstalledNavigation returns, and the navigation methods use them as
     * switch case labels, so they must stay compile-time constants.
     */
    public static final String navi_id_cpik = "cpik";
    public static final String navi_id_tomtom = "tomtom";
    public static final String navi_id_tomtom_fleetboard = "tomtom_fleetboard";
    public static final String navi_id_svr_navi_req = "svr_navi_req";
    public static final String navi_id_sygic = "sygic";
    /**
     * Sub-type passed to DriverAction for a server navigation request: the geo value goes with
     * coordinates and the adr value with an address.
     */
    public static final String svr_navi_req_geo = "geo_req";
    public static final String svr_navi_req_adr = "adr_req";

    /**
     * True only for a locally usable target. The empty string (nothing found) and the
     * server-request id both give false, while the hub id, which comes from configuration, gives
     * true.
     */
    public static boolean isNaviInstalledOnDevice(Context ctx) {
        String naviName = findInstalledNavigation(ctx);
        return !StringUtils.isEmpty(naviName) && !navi_id_svr_navi_req.equals(naviName);
    }

    /**
     * Finds out which navigation is used to navigate to a selected target.
     * Checks if the CPIK, Sygic or TomTom navigation control app is installed, otherwise
     * falls back to a server navigation request or the Fleetboard navigation, if configured.
     */
    public static String findInstalledNavigation(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // When more than one control package is installed, the order of these checks sets the
        // priority: the first package wins, then the second, then the third.
        if (isAppInstalled(pm, "com.zendazo.navictrl_alk")) {
            return navi_id_cpik;
        } else if (isAppInstalled(pm, "com.zendazo.app_navictrl_sygic")) {
            return navi_id_sygic;
        } else if (isAppInstalled(pm, "com.zendazo.app_navictrl_tomtom")) {
            return navi_id_tomtom;
        } else {
            // No supported navigation installed -> send Navi-Request to server, if configured
            ConfigHelper conf = new ConfigHelper(Application.getInstance().getDriver());
            // A new ConfigHelper is built from the current driver on every call. The
            // server-request setting wins over the hub-hardware setting when both are enabled.
            if (conf.useSvrNaviReq())
                return navi_id_svr_navi_req;
            else if (conf.isFleetboardHardware()) {
                return navi_id_tomtom_fleetboard;
            } else {
                // The empty string is the "nothing available" result; callers reach their default
                // branch with it.
                return "";
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package. Catching every Exception
     * also turns any other lookup failure into "not installed".
     */
    private static boolean isAppInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final String remote_update_package_koegel = "com.zendazo.remoteupdate.koegel";
    private static final String remote_update_package ="com.zendazo.remoteupdate";

    /**
     * Only the exact stationId "koegel" selects the variant package; any other value, including
     * null, gets the default package. Calling equals on the literal avoids a NullPointerException
     * for null.
     */
    public static String getRemoteUpdatePackageName(String stationId){
        if ("koegel".equals(stationId))
            return remote_update_package_koegel;
        else
            return remote_update_package;
    }

    /**
     * First tries to start the update service in the chosen package. If no usable service is
     * found, it starts that package's main activity instead, but only while the preference
     * "started_remote_update" is unset. The preference is set on the first such launch, so the
     * activity fallback runs at most once until something clears it.
     */
    public static void launchRemoteUpdateService(Context ctx, boolean isAutoLaunch, String stationId) {
        PackageManager pm = ctx.getPackageManager();
        Intent checkService = new Intent();
        // the class names are the same in every package variant
        checkService.setClassName(getRemoteUpdatePackageName(stationId), "com.zendazo.remoteupdate.CheckService");
        checkService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getting infos, if the service exists with the given Explicit Intent
        long countCheckService = 0;
        if(pm != null) {
            // An explicit component intent matches at most the one named service, so the list size
            // is effectively 0 or 1 in practice.
            List<ResolveInfo> infoService = pm.queryIntentServices(checkService, PackageManager.MATCH_DEFAULT_ONLY);

            if(infoService != null) {
                countCheckService = infoService.size();
                // A single match that is not exported cannot be started from this app, so it is
                // counted as zero and the activity fallback runs instead.
                if(countCheckService == 1 && !infoService.get(0).serviceInfo.exported)
                    countCheckService = 0;
            }
        }
        // service found?
        if(countCheckService > 0) {
            // From API 26 a service started this way must call startForeground shortly after
            // starting, or the system stops it; below 26 a plain startService is used.
            if(Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(checkService);
            } else {
                ctx.startService(checkService);
            }
        } else {
            SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            long countMainActivity = 0;
            // Once the flag is true this whole block is skipped, countMainActivity stays 0, and
            // the log line below is written on every later call.
            if(!defSharedPrefs.getBoolean("started_remote_update", false)) {
                Intent intent = new Intent();
                intent.setClassName(getRemoteUpdatePackageName(stationId), "com.zendazo.remoteupdate.MainActivity");
                // The extra is only added when true, so the target sees a missing key for the
                // manual-launch case.
                if(isAutoLaunch) {
                    Bundle b = new Bundle();
                    b.putBoolean("IsAutoLaunch", isAutoLaunch);
                    intent.putExtras(b);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(pm != null)
                    countMainActivity = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
                // The flag is committed before startActivity, so a later call does not retry even
                // if this start fails.
                if (countMainActivity > 0) {
                    SharedPreferences.Editor editor = defSharedPrefs.edit();
                    editor.putBoolean("started_remote_update", true);
                    editor.commit();
                    ctx.startActivity(intent);
                }
            }
            // Also reached when the activity exists but was already launched once, because in that
            // case the count is never queried.
            if(countMainActivity <= 0)
                Log.d("Idem App", "failed to find idem remoteupdate -> no autostart");
        }

    }

    /**
     * Starts navigation to an address with whichever target findInstalledNavigation reports. The
     * two fragment-based targets need ctx to be a FragmentActivity with the matching helper
     * fragment already added under its tag, and they are gated by bool resources so that builds
     * without the integration only show a snackbar. The service target gets the address plus
     * display flags from ConfigHelper. The hub target is a permission-protected broadcast, and the
     * server target sends a DriverAction.
     */
    public static void launchNavigation(Context ctx, String country, String street, String city, String postcode) {
        String naviId = findInstalledNavigation(ctx);
        switch (naviId) {
            case Common.navi_id_cpik:
                if (!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
                    // The snackbar is anchored on the content view of ctx, so this path needs ctx
                    // to be an Activity.
                    Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                            "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                    return;
                }
                FragmentManager fmgr = ((FragmentActivity)ctx).getSupportFragmentManager();
                // findFragmentByTag returns null if no fragment was added under "cpik-helper"; the
                // cast and the call below then fail, so the host activity must add the helper
                // before any navigation call.
                CPIKHelper cpik = (CPIKHelper)fmgr.findFragmentByTag("cpik-helper");
                cpik.showNavigation(country, street, city, postcode);
                break;
            case Common.navi_id_sygic:
                if (!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
                    Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                            "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                    return;
                }
                FragmentManager fmgr2 = ((FragmentActivity)ctx).getSupportFragmentManager();
                SygicHelper sygic = (SygicHelper)fmgr2.findFragmentByTag("sygic-helper");
                sygic.showNavigation(country, street, city, postcode);
                break;
            case Common.navi_id_tomtom:
                Intent i = new Intent();
                i.setClassName("com.zendazo.app_navictrl_tomtom",
                        "com.zendazo.app_navictrl_tomtom.NaviControlService");
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("package", Application.getInstance().getPackageName());
                i.putExtra("showNavigation", true);
                i.putExtra("street", street);
                i.putExtra("zip", postcode);
                i.putExtra("city", city);
                i.putExtra("country", country);
                // The driver is read from Application and used without a null check, so a
                // logged-in driver is required on this path.
                final Driver driver = Application.getInstance().getDriver();
                ConfigHelper conf = new ConfigHelper(driver);
                // "workstate" and "custom_status" are mutually exclusive extras. If reading the
                // work status throws, the error is only logged and the intent is still sent
                // without either extra.
                if(conf.workstateViewEnabled()) {
                    try {
                        i.putExtra("workstate", driver.getObuWorkStatus());
                    } catch(Exception e) {
                        Log.e("Idem App", "Error getting driver-workstate", e);
                    }
                } else
                    i.putExtra("custom_status", driver.getCustomStatus());

                // These display flags are read from ConfigHelper each time, so configuration
                // changes take effect on the next navigation call.
                i.putExtra("view_tours", conf.viewToursEnabled());
                i.putExtra("view_alarms", conf.viewAlarmsEnabled());
                i.putExtra("view_sysnotes", conf.viewSysNotificationsEnabled());
                i.putExtra("hide_sidebar", conf.hideNaviSidebar());
                i.putExtra("hide_langsel", conf.hideLanguageSelection());
                i.putExtra("view_temperatures", conf.isTemperatureSurveillanceEnabled());
                i.putExtra("temp_ranges_enabled", conf.areTemperatureRangesAvailable());
                i.putExtra("view_eco_assist", conf.viewEcoAssistEnabled());
                if(Build.VERSION.SDK_INT >= 26) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
                break;
            case Common.navi_id_tomtom_fleetboard:
                Intent intent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                intent.putExtra("type", 14);
                intent.putExtra("package", Application.getInstance().getPackageName());
                intent.putExtra("showNavigation", true);
                intent.putExtra("street", street);
                intent.putExtra("zip", postcode);
                intent.putExtra("city", city);
                intent.putExtra("country", country);
                // Passing a receiver permission limits delivery to receivers whose app holds that
                // permission.
                ctx.sendBroadcast(intent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            case Common.navi_id_svr_navi_req:
                try {
                    // The arguments after the type are the adr sub-type, then country, street,
                    // city and postcode in that order. The coordinate overload passes the geo
                    // sub-type with lat and lng instead.
                    DriverAction da = new DriverAction(null, DriverAction.Type.SVR_NAVI_REQ, Common.svr_navi_req_adr, country, street, city, postcode);
                    ((ServiceConnectedActivity) ctx).sendMessage(MessageHelper.createMessage(da));
                    Toast.makeText(ctx, com.solmetor.lib_string_res.R.string.toast_svr_navi_req, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("Idem App", "Error trying to request server navigation (driveraction)", e);
                }
                break;
            case "copilot":
                // Locale.US fixes the number formatting. Street, city, country and postcode are
                // inserted as given, with country going into the state parameter.
                String uri = String.format(Locale.US, "http://www.copilotlive.com/copilot/android?type=LOCATION&action=GOTO&address=%1$s&city=%2$s&state=%3$s&zip=%4$s",
                        street, city, country, postcode);
                Intent copilot = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
                copilot.setPackage("com.alk.copilot.mapviewer");
                // setPackage restricts resolution to the one viewer package. If it is not
                // installed, the store details page for that package is opened instead.
                if(copilot.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(copilot);
                } else {
                    Intent copilotPlayStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.alk.copilot.mapviewer"));
                    ctx.startActivity(copilotPlayStore);
                }
                break;
            case "google":
                // This URI carries street, city and postcode but not the country.
                uri = String.format(Locale.US, "http://maps.google.com/maps?daddr=%1$s, %2$s %3$s", street, city, postcode);
                Intent g = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
                g.setPackage("com.google.android.apps.maps");
                if(g.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(g);
                } else {
                    Intent googlePlayStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.apps.maps"));
                    ctx.startActivity(googlePlayStore);
                }
                break;
            // Reached with the empty id, that is, when no package is installed and neither server
            // requests nor hub hardware are configured.
            default:
                Toast.makeText(ctx, com.solmetor.lib_string_res.R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Hands an ordered list of stops to the navigation target. For the fragment-based targets the
     * helper receives the list; the service target is only started, with display flags. A null
     * list makes the fragment and service targets do nothing, while the hub broadcast is sent
     * regardless.
     */
    public static void showJobsInNavi(Context ctx, ArrayList<TourStop> orderedStops) {
        String naviId = findInstalledNavigation(ctx);
        switch (naviId) {
            case Common.navi_id_cpik:
                // For this target the resource gate is checked before the null list. For the next
                // target the order is reversed, so a null list there returns silently even when
                // the integration is disabled.
                if (!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
                    Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                            "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                    return;
                }
                if (orderedStops != null) {
                    FragmentManager fmgr = ((FragmentActivity)ctx).getSupportFragmentManager();
                    CPIKHelper cpik = (CPIKHelper)fmgr.findFragmentByTag("cpik-helper");
                    cpik.showTourJobs(orderedStops);
                }
                break;
            case Common.navi_id_sygic:
                if (orderedStops != null) {
                    if (!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
                        Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                                "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                        return;
                    }
                    FragmentManager fmgr2 = ((FragmentActivity)ctx).getSupportFragmentManager();
                    SygicHelper sygic = (SygicHelper)fmgr2.findFragmentByTag("sygic-helper");
                    sygic.showTourJobs(orderedStops);
                }
                break;
            case Common.navi_id_tomtom:
                if (orderedStops != null) {
                    // The service intent built here carries the same display flags as in
                    // launchNavigation but no fields taken from orderedStops.
                    Intent i = new Intent();
                    i.setClassName("com.zendazo.app_navictrl_tomtom",
                            "com.zendazo.app_navictrl_tomtom.NaviControlService");
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("package", Application.getInstance().getPackageName());
                    i.putExtra("showNavigation", true);
                    final Driver driver = Application.getInstance().getDriver();
                    ConfigHelper conf = new ConfigHelper(driver);
                    if(conf.workstateViewEnabled()) {
                        try {
                            i.putExtra("workstate", driver.getObuWorkStatus());
                        } catch(Exception e) {
                            Log.e("Idem App", "Error getting driver-workstate", e);
                        }
                    } else
                        i.putExtra("custom_status", driver.getCustomStatus());

                    i.putExtra("view_tours", conf.viewToursEnabled());
                    i.putExtra("view_alarms", conf.viewAlarmsEnabled());
                    i.putExtra("view_sysnotes", conf.viewSysNotificationsEnabled());
                    i.putExtra("hide_sidebar", conf.hideNaviSidebar());
                    i.putExtra("hide_langsel", conf.hideLanguageSelection());
                    i.putExtra("view_temperatures", conf.isTemperatureSurveillanceEnabled());
                    i.putExtra("temp_ranges_enabled", conf.areTemperatureRangesAvailable());
                    i.putExtra("view_eco_assist", conf.viewEcoAssistEnabled());
                    if(Build.VERSION.SDK_INT >= 26) {
                        ctx.startForegroundService(i);
                    } else {
                        ctx.startService(i);
                    }
                }
                break;
            case Common.navi_id_svr_navi_req:
                // Server navigation requests carry a single target, so this path only shows the
                // not-supported toast.
                Toast.makeText(ctx, ctx.getResources().getString(com.solmetor.lib_string_res.R.string.feature_not_supported_toast), Toast.LENGTH_LONG).show();
                break;
            case Common.navi_id_tomtom_fleetboard:
                // Only the type, package and showNavigation extras are sent; orderedStops is not
                // read on this path.
                Intent intent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                intent.putExtra("type", 14);
                intent.putExtra("package", Application.getInstance().getPackageName());
                intent.putExtra("showNavigation", true);
                ctx.sendBroadcast(intent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            default:
                // Any other id, including the empty one, shows this snackbar, which again requires
                // ctx to be an Activity.
                Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                        "Show Tour Jobs only works with integrated Copilot Navigation.", Snackbar.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Coordinate variant of launchNavigation. It uses the same dispatch and the same preconditions
     * on ctx, and passes lat and lng as doubles wherever an intent is built.
     */
    public static void launchNavigation(Context ctx, double lat, double lng) {
        String naviId = findInstalledNavigation(ctx);
        switch (naviId) {
            case Common.navi_id_cpik:
                if (!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
                    Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                            "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                    return;
                }
                FragmentManager fmgr = ((FragmentActivity)ctx).getSupportFragmentManager();
                CPIKHelper cpik = (CPIKHelper)fmgr.findFragmentByTag("cpik-helper");
                cpik.showNavigation(lat, lng);
                break;
            case Common.navi_id_sygic:
                if (!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
                    Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                            "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                    return;
                }
                FragmentManager fmgr2 = ((FragmentActivity)ctx).getSupportFragmentManager();
                SygicHelper sygic = (SygicHelper)fmgr2.findFragmentByTag("sygic-helper");
                sygic.showNavigation(lat, lng);
                break;
            case Common.navi_id_tomtom:
                Intent i = new Intent();
                i.setClassName("com.zendazo.app_navictrl_tomtom",
                        "com.zendazo.app_navictrl_tomtom.NaviControlService");
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Put as double extras, so the receiving service must read them with
                // getDoubleExtra.
                i.putExtra("lat", lat);
                i.putExtra("lng", lng);
                i.putExtra("showNavigation", true);
                i.putExtra("package", Application.getInstance().getPackageName());
                final Driver driver = Application.getInstance().getDriver();
                ConfigHelper conf = new ConfigHelper(driver);
                if(conf.workstateViewEnabled()) {
                    try {
                        i.putExtra("workstate", driver.getObuWorkStatus());
                    } catch(Exception e) {
                        Log.e("Idem App", "Error getting driver-workstate", e);
                    }
                } else
                    i.putExtra("custom_status", driver.getCustomStatus());

                i.putExtra("view_tours", conf.viewToursEnabled());
                i.putExtra("view_alarms", conf.viewAlarmsEnabled());
                i.putExtra("view_sysnotes", conf.viewSysNotificationsEnabled());
                i.putExtra("hide_sidebar", conf.hideNaviSidebar());
                i.putExtra("hide_langsel", conf.hideLanguageSelection());
                i.putExtra("view_temperatures", conf.isTemperatureSurveillanceEnabled());
                i.putExtra("temp_ranges_enabled", conf.areTemperatureRangesAvailable());
                i.putExtra("view_eco_assist", conf.viewEcoAssistEnabled());
                if(Build.VERSION.SDK_INT >= 26) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
                break;
            case Common.navi_id_tomtom_fleetboard:
                Intent intent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                intent.putExtra("type", 14);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("showNavigation", true);
                intent.putExtra("package", Application.getInstance().getPackageName());
                ctx.sendBroadcast(intent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            case "copilot":
                // %f prints six decimals and Locale.US forces a dot separator. For example, lat
                // 48.1 becomes "48.100000" even when the device locale uses a comma.
                String uri = String.format(Locale.US, "http://www.copilotlive.com/copilot/android?type=LOCATION&action=GOTO&lat=%1$f&long=%2$f", lat, lng);
                Intent copilot = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
                copilot.setPackage("com.alk.copilot.mapviewer");
                if(copilot.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(copilot);
                } else {
                    Intent copilotPlayStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.alk.copilot.mapviewer"));
                    ctx.startActivity(copilotPlayStore);
                }
                break;
            case "google":
                // The same formatting is written as %.6f here: 48.1 and 9.5 give
                // "daddr=48.100000,9.500000".
                uri = String.format(Locale.US,"http://maps.google.com/maps?daddr=%1$.6f,%2$.6f",lat,lng);
                Intent g = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
                g.setPackage("com.google.android.apps.maps");
                if(g.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(g);
                } else {
                    Intent googlePlayStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.apps.maps"));
                    ctx.startActivity(googlePlayStore);
                }
                break;
            case Common.navi_id_svr_navi_req:
                try {
                    // Double.toString is used here instead of the formatted values, so 48.1 is
                    // sent as "48.1". The last argument is left null.
                    DriverAction da = new DriverAction(null, DriverAction.Type.SVR_NAVI_REQ, Common.svr_navi_req_geo, Double.toString(lat), Double.toString(lng), null);
                    ((ServiceConnectedActivity)ctx).sendMessage(MessageHelper.createMessage(da));
                    Toast.makeText(ctx, com.solmetor.lib_string_res.R.string.toast_svr_navi_req, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("Idem App", "Error trying to request server navigation (driveraction)", e);
                }
                break;
            default:
                Toast.makeText(ctx, com.solmetor.lib_string_res.R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Opens the navigation target without a destination. The fragment helpers receive two nulls,
     * and the service target gets two more display extras ("view_temps" and "view_eco") than the
     * other overloads send. The external map apps are started through their launcher intent, and
     * the server target only shows the not-supported toast.
     */
    public static void launchNavigation(Context ctx) {
        String naviId = findInstalledNavigation(ctx);
        switch (naviId) {
            case Common.navi_id_cpik:
                if (!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
                    Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                            "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                    return;
                }
                FragmentManager fmgr = ((FragmentActivity)ctx).getSupportFragmentManager();
                CPIKHelper cpik = (CPIKHelper)fmgr.findFragmentByTag("cpik-helper");
                cpik.showNavigation(null, null);
                break;
            case Common.navi_id_sygic:
                if (!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
                    Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content),
                            "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
                    return;
                }
                FragmentManager fmgr2 = ((FragmentActivity)ctx).getSupportFragmentManager();
                SygicHelper sygic = (SygicHelper)fmgr2.findFragmentByTag("sygic-helper");
                sygic.showNavigation(null, null);
                break;
            case Common.navi_id_tomtom:
                Intent i = new Intent();
                i.setClassName("com.zendazo.app_navictrl_tomtom",
                        "com.zendazo.app_navictrl_tomtom.NaviControlService");
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("package", Application.getInstance().getPackageName());
                i.putExtra("showNavigation", true);
                final Driver driver = Application.getInstance().getDriver();
                ConfigHelper conf = new ConfigHelper(driver);
                if(conf.workstateViewEnabled()) {
                    try {
                        i.putExtra("workstate", driver.getObuWorkStatus());
                    } catch(Exception e) {
                        Log.e("Idem App", "Error getting driver-workstate", e);
                    }
                } else
                    i.putExtra("custom_status", driver.getCustomStatus());

                i.putExtra("view_tours", conf.viewToursEnabled());
                i.putExtra("view_alarms", conf.viewAlarmsEnabled());
                i.putExtra("view_sysnotes", conf.viewSysNotificationsEnabled());
                i.putExtra("view_temps", conf.viewTempMonitorActBtnEnabled());
                i.putExtra("view_eco", conf.viewEcoAssistEnabled());
                i.putExtra("hide_sidebar", conf.hideNaviSidebar());
                i.putExtra("hide_langsel", conf.hideLanguageSelection());
                i.putExtra("view_temperatures", conf.isTemperatureSurveillanceEnabled());
                i.putExtra("temp_ranges_enabled", conf.areTemperatureRangesAvailable());
                i.putExtra("view_eco_assist", conf.viewEcoAssistEnabled());
                if(Build.VERSION.SDK_INT >= 26) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
                break;
            case Common.navi_id_tomtom_fleetboard:
                Intent intent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                intent.putExtra("type", 14);
                intent.putExtra("package", Application.getInstance().getPackageName());
                intent.putExtra("showNavigation", true);
                ctx.sendBroadcast(intent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            case "google":
                // getLaunchIntentForPackage returns null when the package is missing or has no
                // launcher activity, so the null check must come before resolveActivity. NEW_TASK
                // is added because a launcher intent starts another app's task.
                Intent g = ctx.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
                if(g!= null && g.resolveActivity(ctx.getPackageManager()) != null) {
                    g.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(g);
                } else {
                    Intent googlePlayStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.apps.maps"));
                    ctx.startActivity(googlePlayStore);
                }
                break;
            case "copilot":
                Intent c = ctx.getPackageManager().getLaunchIntentForPackage("com.alk.copilot.mapviewer");
                if(c!= null && c.resolveActivity(ctx.getPackageManager()) != null) {
                    c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(c);
                } else {
                    Intent copilotPlayStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.alk.copilot.mapviewer"));
                    ctx.startActivity(copilotPlayStore);
                }
                break;
            case Common.navi_id_svr_navi_req:
                Toast.makeText(ctx, ctx.getResources().getString(com.solmetor.lib_string_res.R.string.feature_not_supported_toast), Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(ctx, com.solmetor.lib_string_res.R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Returns the driver id stored under "session.driver.id" in default preferences, or null when
     * no session value is stored.
     */
    public static String getLoggedInDriverId(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getString("session.driver.id", null);
    }

    /**
     * The actual tour wins. Without one, an id is returned only when the driver has exactly one
     * tour, so zero or several tours give null. d must not be null.
     */
    public static String getCurrentTourId(Driver d) {
        if(d.getActualTour() != null)
            return d.getActualTour().getUniqueId();
        if(d.getTours() != null && d.getTours().size() == 1)
            return d.getTours().get(0).getUniqueId();
        return null;
    }

    /**
     * Sets the text, and optionally the colour, from a WorkStateHelper. If the view, the driver or
     * its driving-time data is missing, the view keeps whatever it showed before.
     */
    public static void populateWorkstateView(TextView witv, boolean setColor) {
        final Driver driver = Application.getInstance().getDriver();
        if (witv != null && driver != null && driver.getDrivingTimeData() != null) {
            WorkStateHelper wuh = WorkStateHelperFactory.createWorkStateHelper(witv.getContext(), true);
            witv.setText(wuh.getTitle());
            if (setColor) {
                witv.setTextColor(wuh.getWorkstateColor());
            }
        }
    }

    /**
     * Milliseconds spent in the current state. For status 4 it adds the time elapsed since the
     * data request to the block driving time used; for status 2 it adds it to the block work used.
     * For example, a request 5 minutes ago plus 30 used minutes gives 35 minutes, 2,100,000 ms.
     * Otherwise it falls back to now minus getStateSinceWithOffset, and it returns 0 when the
     * status or timestamp is missing.
     */
    private static long calcWorkStateTimeInternal(Driver driver){
        if (driver != null && driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null) {
            if(driver.getDrivingTimeData().getTCOWorkStatus() == 4 && driver.getDrivingTimeData().getBlockDrivingTimeUsed() != null) {
                // The used values are minutes, hence the factor 60 * 1000 that brings them to
                // milliseconds before adding the elapsed time.
                return ((new Date().getTime() - driver.getDrivingTimeData().getTimestampDataRequest()) +
                        (driver.getDrivingTimeData().getBlockDrivingTimeUsed() * 60 * 1000));
            }
            else if(driver.getDrivingTimeData().getTCOWorkStatus() == 2 && driver.getDrivingTimeData().getBlockWorkUsed() != null) {
                return ((new Date().getTime() - driver.getDrivingTimeData().getTimestampDataRequest()) +
                        (driver.getDrivingTimeData().getBlockWorkUsed() * 60 * 1000));
            }
            else if(driver.getDrivingTimeData().getStateSinceWithOffset() != null)
                return System.currentTimeMillis() - driver.getDrivingTimeData().getStateSinceWithOffset();
        }

        return 0;
    }

    /**
     * Remaining milliseconds of the current block for status 4 (driving time left) or status 2
     * (work time left). The request timestamp is shifted by +1000 ms before subtracting. For
     * example, 60 minutes left and a request 10 minutes ago give 3,600,000 - (600,000 - 1,000) =
     * 3,001,000 ms. The result goes negative once the block is overrun, and it is 0 for other
     * statuses or missing data.
     */
    private static long calcBlockTimeLeftTimeInternal(Driver driver){
        long blockTime = 0;
        if (driver != null) {

            if (driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null && driver.getDrivingTimeData().getTCOWorkStatus() == 4 && driver.getDrivingTimeData().getBlockDrivingTimeLeft() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null) {
                blockTime = (driver.getDrivingTimeData().getBlockDrivingTimeLeft() * 60 * 1000) - (new Date().getTime() - (driver.getDrivingTimeData().getTimestampDataRequest() + 1000));
            }
            // The two checks are independent, but a single status cannot equal both 4 and 2, so at
            // most one of them assigns.
            if (driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null && driver.getDrivingTimeData().getTCOWorkStatus() == 2 && driver.getDrivingTimeData().getBlockWorkTimeLeft() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null) {
                blockTime = (driver.getDrivingTimeData().getBlockWorkTimeLeft() * 60 * 1000) - (new Date().getTime() - (driver.getDrivingTimeData().getTimestampDataRequest() + 1000));
            }
        }

        return blockTime;
    }

    /**
     * For status 4 the stored minutes left today are counted down from the request time; for any
     * other status the stored value is returned unchanged, so it stays frozen between data
     * requests. It returns 0 if any needed field is missing.
     */
    private static long calcDrivingTimeTodayLeftInternal(Driver driver){
        if (driver != null && driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getDrivingTimeTodayLeft() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null) {
            if(driver.getDrivingTimeData().getTCOWorkStatus() == 4)
                return (driver.getDrivingTimeData().getDrivingTimeTodayLeft() * 60 * 1000) - (new Date().getTime() - driver.getDrivingTimeData().getTimestampDataRequest());
            else
                return driver.getDrivingTimeData().getDrivingTimeTodayLeft() * 60 * 1000;
        }

        return 0;
    }

    /**
     * Fills the elapsed-time ring for the current work state. The ring fills proportionally up to
     * 9 hours, and the time text shows whole elapsed minutes. Without a state-since timestamp it
     * shows an empty ring and "--:--".
     */
    public static void populateWorkstateTimer(ViewGroup root) {
        final Driver driver = Application.getInstance().getDriver();

        if(root != null && driver != null) {
            TimerView timerView = root.findViewById(R.id.timerCurrentStatus);
            TextView stateTextView = root.findViewById(R.id.timerCurrentState);
            TextView timeTextView = root.findViewById(R.id.timerCurrentTime);

            if(timerView != null && stateTextView != null && timeTextView != null) {
                WorkStateHelper wuh = WorkStateHelperFactory.createWorkStateHelper(root.getContext(), false);
                stateTextView.setText(wuh.getTitle());
                // The guard checks getTcoStateSince, but calcWorkStateTimeInternal reads other
                // fields. When those are missing, cur is 0 and the timer shows "00:00" instead of
                // the placeholder.
                if(driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTcoStateSince() != null){
                    long cur = calcWorkStateTimeInternal(driver);
                    timerView.setElapsedColor(wuh.getWorkstateColor());

                    // elapsed time in seconds
                    long timeInSeconds = cur / 1000;

                    // The value is clamped to 0..9 h and multiplied by 100 before the division so
                    // that integer division keeps the percentage. For example, 3 h is 10,800,000 *
                    // 100 / 32,400,000 = 33.
                    timerView.setLevel((int)(Math.max(Math.min(cur, 9 * 60 * 60 * 1000L), 0L) * 100L / (9 * 60 * 60 * 1000L)));
                    // roundUp is false, so partial minutes are dropped: 119 s shows as "00:01".
                    timeTextView.setText(formatDuration((int)(timeInSeconds), false));
                    timeTextView.setTextColor(root.getContext().getResources().getColor(R.color.text_highlight));
                }
                else {
                    timerView.setLevel(0);
                    timeTextView.setTextColor(root.getContext().getResources().getColor(R.color.bg_status_circle));
                    timeTextView.setText("--:--");
                }
            }
        }
    }

    /**
     * Shows used driving time today plus activeTourPlannedDrivetime as " HH:mm", and in red with a
     * leading minus when the sum is negative. The sum is divided by 60 once into the variable
     * named hours and then split by 60 again, which treats the input as seconds. For example,
     * 5,000 + 400 = 5,400 gives 90, then " 01:30".
     */
    public static void populateDrivingTimeDayView(TextView dtdtv, Driver driver, int activeTourPlannedDrivetime ) {
        DrivingTime dt = driver != null ? driver.getDrivingTimeData() : null;

        if(dtdtv != null && driver != null && dt != null && dt.getDrivingTimeTodayUsed() != null) {
            int secondsToHHmm = dt.getDrivingTimeTodayUsed() + activeTourPlannedDrivetime;
            int hours = secondsToHHmm / 60;
            String time = "";
            // Java division truncates toward zero, so -5,400 gives -90, the remainder -30 and the
            // quotient -1. Math.abs turns these into " -01:30".
            if(secondsToHHmm < 0) {
                int minutes = Math.abs(hours % 60);
                hours = Math.abs(hours / 60);
                time = " -" + String.format("%02d:%02d", hours, minutes);
                dtdtv.setTextColor(Color.parseColor("#FF0000"));
            } else {
                int minutes = Math.abs(hours % 60);
                hours = Math.abs(hours / 60);
                time = " " + String.format("%02d:%02d", hours, minutes);
                dtdtv.setTextColor(dtdtv.getTextColors().getDefaultColor());

            }
            // The leading space in time separates it from the localized label that precedes it.
            dtdtv.setText(dtdtv.getContext().getString(com.solmetor.lib_string_res.R.string.format_driving_time_day)+time);

        }
    }


    /**
     * Fills the "pause in" ring with the time left in the current block. Data is only shown for
     * status 4 or 2 when both block-left values are present; otherwise the ring is drawn fully in
     * the elapsed colour with "--:--".
     */
    public static void populateDrivingTimeUntilBreakView(ViewGroup root, Driver driverData, int activeTourPlannedDrivetime ) {
        if(root != null) {
            TimerView timerView = root.findViewById(R.id.timerCurrentStatus);
            TextView stateTextView = root.findViewById(R.id.timerCurrentState);
            TextView timeTextView = root.findViewById(R.id.timerCurrentTime);

            if(timerView != null && stateTextView != null && timeTextView != null) {
                stateTextView.setText(root.getContext().getResources().getString(com.solmetor.lib_string_res.R.string.label_pause_in));

                timerView.setElapsedColor(root.getContext().getResources().getColor(R.color.bg_status_circle));
                timerView.setRemainColor(root.getContext().getResources().getColor(R.color.status_pause));
                if(driverData != null && driverData.getDrivingTimeData() != null && driverData.getDrivingTimeData().getTCOWorkStatus() != null &&
                        (driverData.getDrivingTimeData().getTCOWorkStatus() == 4 || driverData.getDrivingTimeData().getTCOWorkStatus() == 2) &&
                        driverData.getDrivingTimeData().getBlockWorkTimeLeft() != null &&
                        driverData.getDrivingTimeData().getBlockDrivingTimeLeft() != null) {
                    long cur = 0;
                    // Both branches call the same method, which itself selects the driving or work
                    // value by status.
                    if(driverData.getDrivingTimeData().getTCOWorkStatus() == 2) {
                        cur = calcBlockTimeLeftTimeInternal(driverData);
                    } else if(driverData.getDrivingTimeData().getTCOWorkStatus() == 4) {
                        cur = calcBlockTimeLeftTimeInternal(driverData);
                    }

                    // remaining time in seconds
                    long timeInSeconds = cur / 1000;

                    // Ring scale in minutes: 270 for status 4 and 360 otherwise (status 2 here).
                    long physicalTankSize = driverData.getDrivingTimeData().getTCOWorkStatus() == 4 ? (4 * 60 + 30) : 6*60;
                    // The level is 100 minus the remaining share, so the ring fills as the block
                    // is used up. For example, status 4 with 90 minutes left gives 100 - 5,400,000
                    // * 100 / 16,200,000 = 100 - 33 = 67. An overrun, with cur below 0, clamps to
                    // level 100.
                    timerView.setLevel(100 - (int) (100 * (Math.max(Math.min(cur, physicalTankSize * 60 * 1000), 0))
                            / (physicalTankSize * 60 * 1000))); //invert the progress-levels

                    // A negative remaining time switches the text to the alert colour;
                    // formatDuration then adds the minus sign.
                    timeTextView.setTextColor(root.getContext().getResources().getColor(cur < 0 ? R.color.text_alert : R.color.text_highlight));

                    timeTextView.setText( formatDuration((int)timeInSeconds, true));
                } else {
                    timerView.setLevel(100); //to color the bg completely with the elapsed color
                    timeTextView.setTextColor(root.getContext().getResources().getColor(R.color.bg_status_circle));
                    timeTextView.setText( "--:--");
                }
            }
        }
    }

    /**
     * Fills the "remaining drive time today" ring. It needs only a non-null minutes-left value; if
     * the timestamp or status is missing, the calculation returns 0 and "00:00" is shown instead
     * of the placeholder.
     */
    public static void populateDrivingTimeToDayEndView(ViewGroup root, Driver driverData, int activeTourPlannedDrivetime ) {
        if(root != null) {
            TimerView timerView = root.findViewById(R.id.timerCurrentStatus);
            TextView stateTextView = root.findViewById(R.id.timerCurrentState);
            TextView timeTextView = root.findViewById(R.id.timerCurrentTime);

            if(timerView != null && stateTextView != null && timeTextView != null) {
                stateTextView.setText(root.getContext().getResources().getString(com.solmetor.lib_string_res.R.string.label_remaining_drive_time));
                timerView.setElapsedColor(root.getContext().getResources().getColor(R.color.bg_status_circle));
                timerView.setRemainColor(root.getContext().getResources().getColor(R.color.status_circle));
                if (driverData != null && driverData.getDrivingTimeData() != null && driverData.getDrivingTimeData().getDrivingTimeTodayLeft() != null){
                    long timeToEnd = calcDrivingTimeTodayLeftInternal(driverData);
                    DrivingTime dt = driverData.getDrivingTimeData();
                    long remainingTime;
                    // The scale is 10 h when any additional driving time is left and 9 h
                    // otherwise. For example, 3 h left on the 9 h scale gives 100 - 33 = 67.
                    if(dt.getAddDrivingTimeLeft() != null && dt.getAddDrivingTimeLeft() > 0)
                        remainingTime = 10 * 60 * 60 * 1000;
                    else
                        remainingTime = 9 * 60 * 60 * 1000;

                    // remaining time in seconds
                    long timeInSeconds = timeToEnd / 1000;

                    timerView.setLevel(100 - (int)(100 * (Math.max(Math.min(timeToEnd, remainingTime), 0)) / (remainingTime)));//invert the progress-levels
                    timeTextView.setTextColor(root.getContext().getResources().getColor(timeToEnd < 0 ? R.color.text_alert : R.color.text_highlight));
                    timeTextView.setText( formatDuration((int)timeInSeconds, true));
                } else {
                    timerView.setLevel(100); //to color the bg completely with the elapsed color
                    timeTextView.setTextColor(root.getContext().getResources().getColor(R.color.bg_status_circle));
                    timeTextView.setText( "--:--");

                }
            }
        }
    }

    /**
     * Switches between the live view and a hint. With stale data (see isDataOlderThanOneMin) it
     * hides the live view and shows the age. When the OBU and TCO statuses differ it shows a sync
     * message but leaves the live view's visibility as it was. Otherwise it shows the live view
     * and hides the hint. delayTimeText is used before any null check, so it must be non-null.
     */
    public static void updateTimeHint(final View realtimeView, View delayTimeText, Driver driver) {
        final TextView txwidget = delayTimeText.findViewById(R.id.old_data_text);
        final TextView tswidget = delayTimeText.findViewById(R.id.old_data_time);

        if (driver != null && driver.getDrivingTimeData() != null) {
            if (driver.getDrivingTimeData().getTimestampDataRequest() != null && isDataOlderThanOneMin(driver.getDrivingTimeData().getTimestampDataRequest())) {
                realtimeView.setVisibility(View.GONE);
                delayTimeText.setVisibility(View.VISIBLE);
                txwidget.setText(delayTimeText.getContext().getResources().getString(com.solmetor.lib_string_res.R.string.label_last_driving_data_time));
                tswidget.setText(getTimeDifference(driver.getDrivingTimeData().getTimestampDataRequest(), delayTimeText.getContext()));
            } else if(driver.getDrivingTimeData().getOBUWorkStatus() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null &&
                    driver.getDrivingTimeData().getTCOWorkStatus() != driver.getDrivingTimeData().getOBUWorkStatus()) {
                txwidget.setText(delayTimeText.getContext().getResources().getString(com.solmetor.lib_string_res.R.string.rlz_data_sync));
                delayTimeText.setVisibility(View.VISIBLE);
            } else {
                realtimeView.setVisibility(View.VISIBLE);
                delayTimeText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * toMinutes truncates, so the result is true only from two whole minutes on: 119,999 ms gives
     * 1 and false, while 120,000 ms gives 2 and true. A timestamp in the future gives a negative
     * difference and false. dataTime must not be null, because it is unboxed.
     */
    private static Boolean isDataOlderThanOneMin(Long dataTime) {
        Date currentDate = new Date();
        long timeDiff = currentDate.getTime() - dataTime;
        long timeDiffInMins = TimeUnit.MILLISECONDS.toMinutes(timeDiff);

        return timeDiffInMins > 1;
    }

    /**
     * Formats the age of time as "<minutes> <minute unit>" under an hour, or "<hours> <hour unit>
     * <minutes> <minute unit>" from an hour on, using localized unit strings and truncated values.
     * For example, 3,725,000 ms gives 3,725 s, then 62 min, then 1 hour and 2 minutes.
     */
    private static String getTimeDifference(Long time, Context ctx) {
        Long curTime;
        String returnTime = "";

        curTime = System.currentTimeMillis();

        long timeDiff = curTime - time;

        Long timeDiffInSeconds;
        timeDiffInSeconds = timeDiff / 1000;

        Long timeDiffInMinutes;
        timeDiffInMinutes = timeDiffInSeconds / 60;

        int timeDiffInHours = timeDiffInMinutes.intValue() / 60;
        int timeDiffMinutesInHour = timeDiffInMinutes.intValue() % 60;


        if (timeDiffInHours == 0) {
            returnTime = timeDiffMinutesInHour + " " + ctx.getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_unit_minute);

        } else {
            returnTime = timeDiffInHours + " " + ctx.getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_unit_hour) + " " +
                    timeDiffMinutesInHour + " " + ctx.getResources().getString(com.solmetor.lib_string_res.R.string.rlz_label_unit_minute);
        }

        return returnTime;
    }

    /**
     * Needs the ACCESS_NETWORK_STATE permission. A connected network only means a link exists, not
     * that the server can be reached.
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * True as soon as any task has type 2, 4 or 6. A stop can be both a drop-off and a pickup
     * stop. stop must not be null.
     */
    public static boolean isDropoffStop(TourStop stop) {
        for (Task t : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks())) {
            if (t.getType() == 2 || t.getType() == 4 || t.getType() == 6)
                return true;
        }
        return false;
    }

    /**
     * Counterpart of isDropoffStop for task types 1, 3 and 5; a stop with no tasks gives false in
     * both.
     */
    public static boolean isPickupStop(TourStop stop) {
        for (Task t : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks())) {
            if (t.getType() == 1 || t.getType() == 3 || t.getType() == 5)
                return true;
        }
        return false;
    }

    /**
     * Returns a new list of the matching alerts in input order; the input list itself is not
     * modified.
     */
    public static ArrayList<Alert> getAlertsWithType(List<Alert> inList, int type) {
        ArrayList<Alert> result = new ArrayList<Alert>();
        for (Alert a : eu.ralvara.common.helper.Common.nonNullIterable(inList)) {
            if (a.getType() == type)
                result.add(a);
        }
        return result;
    }

    /**
     * The trailer takes precedence: when t is given, v is ignored. The owner's list is replaced by
     * a new list that drops every alert with the given id, duplicates included, instead of being
     * edited in place. When both are null nothing is assigned. Every alert must have a non-null
     * unique id, because equals is called on it.
     */
    public static void removeAlert(String uniqueId, Trailer t, Vehicle v) {
        List<Alert> al = t != null ? t.getTrailerAlerts() : v != null ? v.getVehicleAlerts() : Collections.EMPTY_LIST;

        ArrayList<Alert> alertList = new ArrayList<>();
        for (Alert a : eu.ralvara.common.helper.Common.nonNullIterable(al)) {
            if (!a.getUniqueId().equals(uniqueId))
                alertList.add(a);
        }

        if (t != null)
            t.setTrailerAlerts(alertList);
        else if (v != null) {
            v.setVehicleAlerts(alertList);
        }
    }

    /**
     * Stops at the first critical alert; a null or empty list gives false.
     */
    public static boolean containsCricitalAlert(List<Alert> alertList) {
        for(Alert alert : eu.ralvara.common.helper.Common.nonNullIterable(alertList)) {
            if(alert.isCritical())
                return true;
        }
        return false;
    }

    /**
     * Unwraps base contexts recursively until a MainActivity is found. Another Activity is itself
     * a ContextWrapper, so it is unwrapped further and ends in null once a non-wrapper context is
     * reached.
     */
    public static MainActivity castMainActivity(Context ctx) {
        if(ctx instanceof MainActivity)
            return ((MainActivity)ctx);
        else if(ctx instanceof ContextWrapper) {
            return castMainActivity(((ContextWrapper)ctx).getBaseContext());
        } else
            return null;
    }

    /**
     * All four conditions must hold: confirm-complete mode, exactly one checklist item, an empty
     * task name, and an item of one of the four value types. Because the size check comes first,
     * get(0) only runs on a one-element list.
     */
    public static boolean isSingleChecklistItemTask(Task task) {
        if(task == null) return false;
        return task.getMode() == Task.Mode.CONFIRM_COMPLETE &&
                eu.ralvara.common.helper.Common.nonNullCollection(task.getChecklist()).size() == 1 &&
                TextUtils.isEmpty(task.getName()) &&  (task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.DROPDOWN
                || task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.BARCODE
                || task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.PICTURE
                || task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.SIGNATURE);
    }

    /**
     * Removes callbacks already posted for the type of the given request and, if a delay is given,
     * posts the request to be sent after that delay.
     * @param v view whose handler and context are used
     * @param msg request to be sent
     * @param postDelaySecs delay in seconds; nothing is posted if null or not positive
     */
    public static void postDelayedUpdate(final View v, final RequestData msg, Integer postDelaySecs) {
        if (v != null && v.getHandler() != null) {
            // Previously posted updates that carry the same type token are removed before posting,
            // so repeated calls keep at most one pending update per type.
            v.getHandler().removeCallbacksAndMessages(msg.getType());
            // A null or non-positive delay makes the call a pure cancellation.
            if (postDelaySecs != null && postDelaySecs.intValue() > 0)
                v.getHandler().postAtTime(() -> {
                    // The context is checked when the post runs, not when it is scheduled; if it
                    // is not a FragmentInteraction at that point, nothing is sent.
                    if (v.getContext() instanceof FragmentInteraction)
                        ((FragmentInteraction) v.getContext())
                                .sendMessage(MessageHelper.createMessage(msg), null, 0L, false);
                    },
                        msg.getType(), SystemClock.uptimeMillis() + postDelaySecs*1000);
        }
    }

    /**
     * Recolours the cursor by writing tinted drawables into private TextView and Editor fields
     * through reflection. If a field does not exist on the running platform, the exception is only
     * logged and the cursor keeps its default look.
     */
    public static void setEditTextCursorColor (EditText editText, int color)  {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            // The resource id is read from the EditText itself and then loaded twice, so the two
            // array slots are separate drawable instances.
            int drawableResId = field.getInt(editText);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            // Get the drawables and set a color filter
            Drawable[] drawables = {editText.getContext().getResources().getDrawable(drawableResId),
                    editText.getContext().getResources().getDrawable(drawableResId)};
            // SRC_IN paints the cursor shape in color while keeping the drawable's alpha.
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception e) {
            Log.w("Idem App","Error changing EditText cursor color", e);
        }

    }

    /**
     * Returns a new list that copies the actual tour's shipments; it is empty when the driver or
     * the actual tour is missing.
     */
    public static ArrayList<Shipment> getAllShipments(Driver driverData) {
        ArrayList<Shipment> ret = new ArrayList<Shipment>();
        if (driverData != null && driverData.getActualTour() != null) {
            ret.addAll(eu.ralvara.common.helper.Common.nonNullCollection(driverData.getActualTour().getShipments()));
        }
        return ret;
    }

    /**
     * Formats seconds as "HH:mm". With roundUp, a partial minute rounds up for positive values and
     * toward zero for negative ones, because Java's % keeps the sign. For example, 90 becomes 120
     * and "00:02", while -90 gives mod -30, becomes -60 and "-00:01". The minus sign is only added
     * when the shown value is not 00:00, so -30 prints "00:00". Hours above 99 print with more
     * digits.
     */
    private static String formatDuration(int timeInSeconds, boolean roundUp) {
        if (roundUp) {
            int mod = timeInSeconds % 60;
            if (mod != 0) {
                if (timeInSeconds > 0)
                    timeInSeconds = timeInSeconds + (60 - mod);
                else
                    timeInSeconds = timeInSeconds - mod;
            }
        }
        int minutes = timeInSeconds / 60;
        int hours = Math.abs(minutes / 60);
        int minutePart = Math.abs(minutes % 60);
        return (timeInSeconds < 0 && hours + minutePart > 0 ? "-" : "") +
                String.format(Locale.US, "%02d:%02d", hours, minutePart);
    }

    public static void updateActionbarTitle(Activity activity, int titleRes) {
        String title = null;
        try {
            // An unknown resource id throws inside getString; it is swallowed here and a null
            // title is passed on.
            title = activity.getString(titleRes);
        } catch (Exception ignored) {
        }
        updateActionbarTitle(activity, title);
    }

    public static void updateActionbarTitle(Activity activity, int titleRes, boolean fallbackLandscape) {
        String title = null;
        try {
            title = activity.getString(titleRes);
        } catch (Exception ignored) {
        }
        updateActionbarTitle(activity, title, fallbackLandscape);
    }

    /**
     * A null title becomes "" here before reaching the main overload.
     */
    public static void updateActionbarTitle(Activity activity, String title) {
        updateActionbarTitle(activity, (title == null ? "" : title), false);
    }

    /**
     * The title is only shown in landscape, or whenever fallbackLandscape is true; in portrait it
     * is blanked. Activities that are not AppCompatActivity, or that have no support action bar,
     * are left unchanged.
     */
    public static void updateActionbarTitle(Activity activity, String title, boolean fallbackLandscape) {
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                if (fallbackLandscape || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    bar.setTitle(title);
                else
                    bar.setTitle("");
                // The logo is turned off on every call, whichever title branch was taken.
                bar.setDisplayUseLogoEnabled(false);
            }
        }
    }

    /**
     * Shows a snackbar with the app's content background and default text colour, allowing up to
     * five lines of text. A null view or text does nothing.
     */
    public static void showIdemColoredSnackbar(View view, String text, int snackLength) {
        if (view != null && text != null) {
            Snackbar snackbar = Snackbar.make(view, text, snackLength);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(
                    ContextCompat.getColor(view.getContext(), R.color.bg_content));
            TextView tv = snackbarView.findViewById(
                    com.google.android.material.R.id.snackbar_text);
            tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_default));
            tv.setMaxLines(5);
            snackbar.show();
        }
    }

    /**
     * Builds one line per installed package whose name starts with one of the two prefixes. The
     * app's own line comes first and every other match follows on its own line, in the order the
     * package list is returned. If the own package does not match a prefix, "-----" stays as the
     * first line. withLabel must not be null, because it is unboxed.
     */
    public static String getIdemAppsVersionInfo(Context context, Boolean withLabel) {
        if (context == null)
            return null;
        final String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String ownRet = "-----";
        String subRet = "";
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (!info.applicationInfo.packageName.startsWith("com.zendazo") && !info.applicationInfo.packageName.startsWith("com.torlerel"))
                continue;
            String strInfo;
            // With a label the line reads "label (package) <version word>:
            // versionName-versionCode". Without it the format skips %2$s, so the empty string
            // argument is never printed.
            if (withLabel)
                strInfo = String.format("%1$s (%2$s) %3$s: %4$s-%5$d",
                        pm.getApplicationLabel(info.applicationInfo),
                        info.packageName,
                    context.getResources().getString(com.solmetor.lib_string_res.R.string.settings_version),
                    info.versionName,
                    info.versionCode);
            else
                strInfo = String.format("%1$s %3$s: %4$s-%5$d",
                        pm.getApplicationLabel(info.applicationInfo),
                        "",
                        context.getResources().getString(com.solmetor.lib_string_res.R.string.settings_version),
                        info.versionName,
                        info.versionCode);
            if (info.packageName.equals(packageName))
                ownRet = strInfo;
            else
                subRet += "\n" + strInfo;
        }
        return ownRet + subRet;
    }

    /**
     * Iterative form of the unwrapping in castMainActivity that accepts any Activity; it returns
     * null when none is found in the base-context chain.
     */
    public static Activity getActivityFromContext(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity)
                return (Activity)ctx;
            ctx = ((ContextWrapper)ctx).getBaseContext();
        }
        return null;
    }

    /**
     * Starts from the trailer name, or "". When both a requested name and a requested state are
     * set, a different requested name appends "<state text>: <requested name>", with a separating
     * space only if the name is non-empty. The same name appends only the two pending states. For
     * example, name "T1", requested "T2" and REQUESTED give "T1 <requested text>: T2". A null
     * result becomes "", so the return value is never null.
     */
    public static String getTrailerText2Display(Context ctx, Trailer t) {
        String ret = null;
        if (t != null) {
            if (t.getName() != null)
                ret = t.getName();
            else
                ret = "";
            if (t.getRequestedName() == null || t.getRequestedState() == null) {
                // NOP
            } else if (!t.getRequestedName().equals(t.getName())) {
                ret += (ret.length() > 0 ? " " : "") + translateCouplingReqState(ctx, t.getRequestedState())
                        + ": " + t.getRequestedName();
            } else if (t.getRequestedState() == CouplingRequest.CouplingRequestState.REQUESTED
                    || t.getRequestedState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                ret += " " + translateCouplingReqState(ctx, t.getRequestedState());
            }
        }
        if (StringUtils.isEmpty(ret))
            ret = "";
        return ret;
    }

    /**
     * Same rules as getTrailerText2Display, applied to the vehicle's name and requested fields.
     */
    public static String getTruckText2Display(Context ctx, Vehicle v) {
        String ret = null;
        if (v != null) {
            if (v.getName() != null)
                ret = v.getName();
            else
                ret = "";
            if (v.getRequestedName() == null || v.getRequestedState() == null) {
                // NOP
            } else if (!v.getRequestedName().equals(v.getName())) {
                ret += (ret.length() > 0 ? " " : "") + translateCouplingReqState(ctx, v.getRequestedState())
                        + ": " + v.getRequestedName();
            } else if (v.getRequestedState() == CouplingRequest.CouplingRequestState.REQUESTED
                    || v.getRequestedState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                ret += " " + translateCouplingReqState(ctx, v.getRequestedState());
            }
        }
        if (StringUtils.isEmpty(ret))
            ret = "";
        return ret;
    }

    /**
     * A null context returns "ERROR" and a null state returns "". Any enum constant without a case
     * falls back to its constant name.
     */
    public static String translateCouplingReqState(Context context, CouplingRequest.CouplingRequestState requestedState) {
        if (context == null)
            return "ERROR";
        if (requestedState == null)
            return "";
        String ret;
        switch (requestedState) {
            case REQUESTED:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_req);
                break;
            case SUCCESS:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_success);
                break;
            case DENIED:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_denied);
                break;
            case FAILED:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_failed);
                break;
            case LOST:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_lost);
                break;
            case CHANGED:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_changed);
                break;
            case DECOUPLE_REQUESTED:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_de_req);
                break;
            case DECOUPLE_SUCCESS:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_de_success);
                break;
            case DECOUPLE_FAILED:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_de_failed);
                break;
            default:
                ret = requestedState.toString();
                break;
        }
        return ret;
    }

    /**
     * Only COUPLE and DECOUPLE produce text, each with the localized confirm word in parentheses;
     * any other action gives "".
     */
    public static String translateCouplingAction2Request(Context context, CouplingRequest.CouplingAction action) {
        if (context == null)
            return "ERROR";
        if (action == null)
            return "";
        String ret = "";
        switch (action) {
            case COUPLE:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_state_couple_req)
                        + " (" + context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_confirm) + ")";
                break;
            case DECOUPLE:
                ret = context.getString(com.solmetor.lib_string_res.R.string.coupling_state_decouple_req)
                        + " (" + context.getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_confirm) + ")";
                break;
        }
        return ret;
    }

    /**
     * Maps the coupling state to an icon and tint: pending states get the inactive icon in the
     * warning colour, successes the active icon in the ok colour, and failures the active icon in
     * the alert colour. Any other state, including null, hides the view and returns.
     */
    public static void updateStateIcon(CouplingRequest.CouplingRequestState requestState, ImageView imageView, Context ctx) {
        if (imageView != null && ctx != null) {
            Drawable dIcon = null;
            if (requestState == CouplingRequest.CouplingRequestState.REQUESTED
                    || requestState == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                // mutate() gives this drawable its own state, so the colour filter does not tint
                // other users of the same cached resource.
                dIcon = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_trailer_indicator_inactive, null);
                if (dIcon != null)
                    dIcon.mutate().setColorFilter(ctx.getResources().getColor(R.color.content_warning), PorterDuff.Mode.SRC_IN);
            } else if (requestState == CouplingRequest.CouplingRequestState.SUCCESS
                    || requestState == CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS) {
                dIcon = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_trailer_indicator_active, null);
                if (dIcon != null)
                    dIcon.mutate().setColorFilter(ctx.getResources().getColor(R.color.content_ok), PorterDuff.Mode.SRC_IN);
            } else if (requestState == CouplingRequest.CouplingRequestState.DENIED
                    || requestState == CouplingRequest.CouplingRequestState.FAILED
                    || requestState == CouplingRequest.CouplingRequestState.LOST
                    || requestState == CouplingRequest.CouplingRequestState.DECOUPLE_FAILED
                    || requestState == CouplingRequest.CouplingRequestState.CHANGED) {
                dIcon = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_trailer_indicator_active, null);
                if (dIcon != null)
                    dIcon.mutate().setColorFilter(ctx.getResources().getColor(R.color.content_redalert), PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setVisibility(View.GONE);
                return;
            }
            imageView.setImageDrawable(dIcon);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configures the input and label found under rootView. It returns null for a null rootView,
     * and returns the input unconfigured when the label wrapper is missing. For a non-password
     * type the value is used as given: a numeric PIN type of 0x12 has the variation 0x10 and is
     * set unchanged. TYPE_NULL keeps the input type from the layout.
     */
    public static TextInputEditText buildEditTextFromInputLayout(View rootView, String hint, int inputType, Context context, Drawable startIcon) {
        TextInputEditText widget = null;
        if (rootView != null) {
            widget = rootView.findViewById(R.id.value);
            final TextInputLayout titWrapper = rootView.findViewById(R.id.label);
            if (widget != null && titWrapper != null) {
                // This check also matches the visible-password (0x90) and web-password (0xE0)
                // variations. Any of them becomes a hidden text
                // password here.
                final int variation = inputType & InputType.TYPE_MASK_VARIATION;
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                    widget.setTransformationMethod(new PasswordTransformationMethod());
                    widget.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (inputType != InputType.TYPE_NULL) {
                    widget.setInputType(inputType);
                }
                titWrapper.setHint(hint);
                titWrapper.setStartIconDrawable(startIcon);
                // The password toggle icon is installed for every input type, and the click
                // listener below replaces any type with a visible or hidden text password.
                titWrapper.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                final TextInputEditText finalValue = widget;
                titWrapper.setEndIconOnClickListener(v -> {
                    // Tests the visible-password bits 0x90. A hidden password, 0x81, gives 0x81 &
                    // 0x90 = 0x80, which does not match, so the click makes it visible. A visible
                    // one, 0x91, gives 0x90 and is hidden again.
                    if ((finalValue.getInputType() & (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
                            == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        finalValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        titWrapper.setEndIconDrawable(ResourcesCompat.getDrawable(
                                context.getResources(), R.drawable.ic_pw_visibility_off, null));
                    } else {
                        finalValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        titWrapper.setEndIconDrawable(ResourcesCompat.getDrawable(
                                context.getResources(), R.drawable.ic_pw_visibility_on, null));
                    }
                    // Places the cursor at the end of the current text after the type change, or
                    // at 0 when there is no text.
                    finalValue.setSelection(finalValue.getText() != null ? finalValue.getText().length() : 0);
                });
            }
        }
        return widget;
    }

    public static boolean isValidURL(String url) {
        Pattern pattern = Pattern.compile("^(http|https)://[^\\s/$.?#].[^\\s]*$");
        Matcher matcher = (url != null ? pattern.matcher(url) : null);
        return (matcher != null && matcher.matches());
    }

    /**
     * Package-visible flags filled by readDayNightModeCfg; they stay false until it runs.
     */
    static boolean bNightMode  = false;
    static boolean bDayNightAuto = false;

}
