/*
 * A retained Fragment launches an external navigation activity by explicit component name. It
 * passes driver status, configuration flags, day/night settings and a destination (an address,
 * coordinates or a stop list) as Intent extras. It registers on the default EventBus in onCreate
 * and keeps the last connection status from CommunicationStatusEvent. Each show method first
 * applies the same connection gate, then builds the same base bundle and adds its own destination
 * extras. It then starts the activity only if PackageManager resolves it, and otherwise shows a
 * toast. All three use getActivity(), so they need the fragment attached.
 */
package eu.ralvara.app.helper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solmetor.lib_string_res.R;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.event.CommunicationStatusEvent;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CPIKHelper extends Fragment {

    /**
     * This starts false, so until the first status event the connection gate refuses navigation.
     */
    private boolean mbConnected2Box = false;

    boolean bNightMode;
    boolean bDayNightAuto;


    public CPIKHelper() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is kept across configuration changes, so the connection flag and the
        // EventBus registration survive activity recreation.
        setRetainInstance(true);

        // EventBus delivers events to onEventMainThread by that method name. This registration is
        // undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is guarded by isRegistered, so it runs only when this instance is actually
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEventMainThread(CommunicationStatusEvent communicationStatusEvent) {
        // Each event overwrites the flag, so one not-all-OK status closes the gate again.
        mbConnected2Box = communicationStatusEvent.getCommunicationState().getAllOk();
    }

    /**
     * The results go into bNightMode and bDayNightAuto, which each show method reads right after
     * calling this.
     */
    private void readDayNightModeCfg(){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // default night mode depends on the device manufacturer
        boolean bDefaultNightMode = true;
        // Devices from one manufacturer default to night mode off; every other device defaults to
        // on.
        if (Build.MANUFACTURER.equals("TomTom"))
            bDefaultNightMode = false;

        // read optional "night_manually" value from settings. If not set, preselect with default value
        if(!settings.contains("night_manually"))
            settings.edit().putBoolean("night_manually", bDefaultNightMode).commit();

        // get night_manually and day_night_auto config value
        bNightMode = settings.getBoolean("night_manually", bDefaultNightMode);
        // Automatic day/night switching defaults to off when unset.
        bDayNightAuto = settings.getBoolean("dayNight_auto", false);
    }


    /**
     * Sets extra information into navi intent and tries to open the navi app
     */
    public void showNavigation(String country, String street, String city, String zip) {

        Driver driver = Application.getInstance().getDriver();

        ConfigHelper configHelper = new ConfigHelper(driver);

        // In demo mode no connection is needed. Otherwise, when configuration requires one and the
        // last status was not all OK, a toast is shown and the method returns before building any
        // intent.
        if (!configHelper.isDemoToggleEnabled()){
            if (configHelper.checkConnectionForCpikNavi()) {
                if (!mbConnected2Box) {  //OBU nicht connected
                    Toast.makeText(getActivity().getApplicationContext(), R.string.navi_not_available_obu, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        PackageManager mgr = getActivity().getPackageManager();
        Intent intent = new Intent();
        // The navigation activity is addressed by explicit class name. REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        intent.setClassName("com.zendazo.navictrl_alk", "com.zendazo.navictrl_alk.NaviCtrl_ALK");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        // The caller's own package name is passed along so the navigation app can tell which app
        // opened it.
        bundle.putString("package", Application.getInstance().getPackageName());

        // workstate stuff
        if (configHelper.workstateViewEnabled()) {
            try {
                // If getObuWorkStatus throws, the error is logged and "workstate" is left out, but
                // the launch continues.
                bundle.putInt("workstate", driver.getObuWorkStatus());
            } catch (Exception e) {
                Log.e("Idem App", "Error getting driver-workstate", e);
            }
        } else {
            // Normally exactly one of "workstate" and "custom_status" is set, depending on the
            // workstate-view setting.
            bundle.putString("custom_status", driver.getCustomStatus());
        }

        // optional features for navi
        bundle.putBoolean("view_tours", configHelper.viewToursEnabled());
        bundle.putBoolean("view_alarms", configHelper.viewAlarmsEnabled());
        bundle.putBoolean("view_sysnotes", configHelper.viewSysNotificationsEnabled());
        bundle.putBoolean("hide_sidebar", configHelper.hideNaviSidebar());
        bundle.putBoolean("hide_langsel", configHelper.hideLanguageSelection());

        // The day/night values are read again on every launch, so a settings change takes effect
        // the next time navigation opens.
        readDayNightModeCfg();

        bundle.putBoolean("nightmode_enabled", bNightMode);
        bundle.putBoolean("nightmode_automatic", bDayNightAuto);

        // destination address fields
        bundle.putString("name", "RDestAdr");
        bundle.putString("street", street);
        bundle.putString("zip", zip);
        bundle.putString("city", city);
        bundle.putString("country", country);

        intent.putExtras(bundle);

        // The explicit component is resolved first, so a missing app shows a toast instead of
        // startActivity throwing. A null PackageManager counts as no match.
        List<ResolveInfo> list = mgr != null ? mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) : Collections.<ResolveInfo>emptyList();
        if (list.size() > 0) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets extra information into navi intent and tries to open the navi app
     */
    public void showNavigation(Double poiLat, Double poiLon) {

        // The gate and base bundle are the same as in the address overload; only the destination
        // extras differ.
        Driver driver = Application.getInstance().getDriver();

        ConfigHelper configHelper = new ConfigHelper(driver);

        if (!configHelper.isDemoToggleEnabled()){
            if (configHelper.checkConnectionForCpikNavi()) {
                if (!mbConnected2Box) {  //OBU nicht connected
                    Toast.makeText(getActivity().getApplicationContext(), R.string.navi_not_available_obu, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        PackageManager mgr = getActivity().getPackageManager();
        Intent intent = new Intent();
        intent.setClassName("com.zendazo.navictrl_alk", "com.zendazo.navictrl_alk.NaviCtrl_ALK");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putString("package", Application.getInstance().getPackageName());

        // workstate stuff
        if (configHelper.workstateViewEnabled()) {
            try {
                bundle.putInt("workstate", driver.getObuWorkStatus());
            } catch (Exception e) {
                Log.e("Idem App", "Error getting driver-workstate", e);
            }
        } else {
            bundle.putString("custom_status", driver.getCustomStatus());
        }

        // optional features for navi
        bundle.putBoolean("view_tours", configHelper.viewToursEnabled());
        bundle.putBoolean("view_alarms", configHelper.viewAlarmsEnabled());
        bundle.putBoolean("view_sysnotes", configHelper.viewSysNotificationsEnabled());
        bundle.putBoolean("hide_sidebar", configHelper.hideNaviSidebar());
        bundle.putBoolean("hide_langsel", configHelper.hideLanguageSelection());

        readDayNightModeCfg();

        bundle.putBoolean("nightmode_enabled", bNightMode);
        bundle.putBoolean("nightmode_automatic", bDayNightAuto);

        // if coordinates are available, put them here
        if (poiLat != null && poiLon != null) {
            bundle.putString("name", "RDestCoord");
            bundle.putString("lat", poiLat.toString());
            bundle.putString("lon", poiLon.toString());
        } else {
            bundle.putString("name", "");
        }

        intent.putExtras(bundle);

        List<ResolveInfo> list = mgr != null ? mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) : Collections.<ResolveInfo>emptyList();
        if (list.size() > 0) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
        }
    }


    public void showTourJobs(ArrayList<TourStop> mMyStopsList){

        // The connection gate here matches the navigation methods' gate.
        Driver driver = Application.getInstance().getDriver();

        ConfigHelper configHelper = new ConfigHelper(driver);

        if (!configHelper.isDemoToggleEnabled()){
            if (configHelper.checkConnectionForCpikNavi()) {
                if (!mbConnected2Box) {  //OBU nicht connected
                    Toast.makeText(getActivity().getApplicationContext(), R.string.navi_not_available_obu, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // A null or empty stop list aborts with the same OBU toast that the connection gate uses.
        if(mMyStopsList==null || mMyStopsList.size()<=0){

            Toast.makeText(getActivity().getApplicationContext(), R.string.navi_not_available_obu, Toast.LENGTH_SHORT).show();
            return;
        }

        PackageManager mgr = getActivity().getPackageManager();
        Intent intent = new Intent();
        intent.setClassName("com.zendazo.navictrl_alk", "com.zendazo.navictrl_alk.NaviCtrl_ALK");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putString("package", Application.getInstance().getPackageName());

        // workstate stuff
        if (configHelper.workstateViewEnabled()) {
            try {
                bundle.putInt("workstate", driver.getObuWorkStatus());
            } catch (Exception e) {
                Log.e("Idem App", "Error getting driver-workstate", e);
            }
        } else {
            bundle.putString("custom_status", driver.getCustomStatus());
        }

        // optional features for navi
        bundle.putBoolean("view_tours", configHelper.viewToursEnabled());
        bundle.putBoolean("view_alarms", configHelper.viewAlarmsEnabled());
        bundle.putBoolean("view_sysnotes", configHelper.viewSysNotificationsEnabled());
        bundle.putBoolean("hide_sidebar", configHelper.hideNaviSidebar());
        bundle.putBoolean("hide_langsel", configHelper.hideLanguageSelection());

        readDayNightModeCfg();

        bundle.putBoolean("nightmode_enabled", bNightMode);
        bundle.putBoolean("nightmode_automatic", bDayNightAuto);

        // jobs for navi
        bundle.putString("name", "StopList");
        // The list is passed as a Serializable extra, so every TourStop and everything it holds
        // must be serializable when the intent is delivered.
        bundle.putSerializable("myStopsList", mMyStopsList);


        intent.putExtras(bundle);

        List<ResolveInfo> list = mgr != null ? mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) : Collections.<ResolveInfo>emptyList();
        if (list.size() > 0) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
        }
    }


}
