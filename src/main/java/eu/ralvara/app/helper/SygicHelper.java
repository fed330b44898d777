package eu.ralvara.app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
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
import eu.ralvara.common.model.Address;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;

/**
 * Helper for the Sygic integration:
 * -- tracks whether WLAN is available (updated on communication status events)
 * -- sends the intents needed to control the Sygic navigation app (addresses, coordinates, tour jobs)
 * Note:
 * -- a valid driver instance is needed before calling wifiState
 */

public class SygicHelper extends Fragment {

    /**
     * Starts false and changes only on a CommunicationStatusEvent. Until the first event arrives,
     * every navigation call is refused unless the demo toggle is on.
     */
    private boolean mbConnected2WLAN;

    boolean bNightMode;
    boolean bDayNightAuto;

	    public SygicHelper() {

        super();
        mbConnected2WLAN = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /**
         * We want to keep this helper during all the lifetime of the main
         * activity. So retaining it upon rotation or other lifecycle
         * change events.
         */
        setRetainInstance(true);

        // With the retained instance, onCreate runs once per helper, so it registers only once.
        // The matching unregister happens in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The check avoids an unregister call for an instance that is not registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEventMainThread(CommunicationStatusEvent event) {
    	// communication status has been changed! Update the local WLAN state
        mbConnected2WLAN = wifiState(getContext());
    }

    /**
     * Reports whether WLAN is switched on, not whether it is connected. It is always false on
     * Fleetboard hardware. The driver instance must exist, because it is read before the hardware
     * check.
     */
    public static boolean wifiState(Context context) {

        // WLAN state is only evaluated on non-Fleetboard hardware
        Driver driver = Application.getInstance().getDriver();
        if (!(new ConfigHelper(driver).isFleetboardHardware())) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        }
        else
            return false;
    }

    /**
     * Runs before each launch, so a preference change takes effect on the next navigation call.
     */
    private void readDayNightModeCfg() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean bDefault = !Build.MANUFACTURER.equals("TomTom");

        // init night mode manually
        if (!sharedPrefs.contains("night_manually")) {
            sharedPrefs.edit().putBoolean("night_manually", bDefault).commit();
        }

        bNightMode = sharedPrefs.getBoolean("night_manually", bDefault);
        bDayNightAuto = sharedPrefs.getBoolean("dayNight_auto", false);
    }

    /**
     * Refused with a toast when there is no WLAN and the demo toggle is off. The extra keys set
     * here are what the navigation app receives, so they are kept identical across all three show
     * methods.
     */
    public void showNavigation(String country, String street, String city, String zip) {

        Driver driver = Application.getInstance().getDriver();
        ConfigHelper configHelper = new ConfigHelper(driver);

        if (!configHelper.isDemoToggleEnabled() && !mbConnected2WLAN) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.sygic_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }

        getActivity().getPackageManager();
        //create the intent
        Intent intent = new Intent();
        //set name of package and class we want to start
        intent.setClassName("com.zendazo.app_navictrl_sygic",
                "com.zendazo.app_navictrl_sygic.MainActivity");
        //bring an already running instance to the front
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        //create the data we want to send and add it to the intent
        Address address = new Address(country, city, zip, street);
        intent.putExtra("adress", address);
        //send the package name so the Sygic knows which application send the request
        intent.putExtra("package", Application.getInstance().getPackageName());
        if (configHelper.workstateViewEnabled()) {
            // If the work state cannot be read, the error is logged and the extra is left out. The
            // navigation app is still started.
            try {
                intent.putExtra("workstate", driver.getObuWorkStatus());
            } catch (Exception e) {
                Log.e("Fleet Client", "Error getting driver-workstate", e);
            }
        } else {
            intent.putExtra("custom_status", driver.getCustomStatus());
        }
        intent.putExtra("view_tours", configHelper.viewToursEnabled());
        intent.putExtra("view_alarms", configHelper.viewAlarmsEnabled());
        intent.putExtra("view_sysnotes", configHelper.viewSysNotificationsEnabled());
        intent.putExtra("hide_sidebar", configHelper.hideNaviSidebar());
        intent.putExtra("hide_langsel", configHelper.hideLanguageSelection());

        readDayNightModeCfg();

        intent.putExtra("nightmode_enabled",bNightMode);
        intent.putExtra("nightmode_automatic",bDayNightAuto);
        //start the Sygic app
        startActivity(intent);

    }

    /**
     * If either coordinate is null, no "latlong" extra is added and the navigation app is only
     * brought to the front with the status extras.
     */
    public void showNavigation(Double poiLat, Double poiLon) {

        Driver driver = Application.getInstance().getDriver();
        ConfigHelper configHelper = new ConfigHelper(driver);
        if (!configHelper.isDemoToggleEnabled() && !mbConnected2WLAN) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.sygic_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }

        getActivity().getPackageManager();
        //create the intent
        Intent intent = new Intent();
        //set name of package and class we want to start
        intent.setClassName("com.zendazo.app_navictrl_sygic",
                "com.zendazo.app_navictrl_sygic.MainActivity");
        //bring an already running instance to the front
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        //create the data we want to send and add it to the intent
        if (poiLat != null & poiLon != null) {
            Address address = new Address(poiLat.doubleValue(), poiLon.doubleValue());
            intent.putExtra("latlong", address);
        }
        //send the package name so the Sygic knows which application send the request
        intent.putExtra("package", Application.getInstance().getPackageName());
        if (configHelper.workstateViewEnabled()) {
            try {
                intent.putExtra("workstate", driver.getObuWorkStatus());
            } catch (Exception e) {
                Log.e("Fleet Client", "Error getting driver-workstate", e);
            }
        } else {
            intent.putExtra("custom_status", driver.getCustomStatus());
        }
        intent.putExtra("view_tours", configHelper.viewToursEnabled());
        intent.putExtra("view_alarms", configHelper.viewAlarmsEnabled());
        intent.putExtra("view_sysnotes", configHelper.viewSysNotificationsEnabled());
        intent.putExtra("hide_sidebar", configHelper.hideNaviSidebar());
        intent.putExtra("hide_langsel", configHelper.hideLanguageSelection());

        readDayNightModeCfg();

        intent.putExtra("nightmode_enabled",bNightMode);
        intent.putExtra("nightmode_automatic",bDayNightAuto);

        //start the Sygic app
        startActivity(intent);
    }

    public void showTourJobs(ArrayList<TourStop> tourStops) {

        Driver driver = Application.getInstance().getDriver();
        ConfigHelper configHelper = new ConfigHelper(driver);
        // A null or empty stop list is refused with the same no-WLAN toast as a missing
        // connection.
        if ((!configHelper.isDemoToggleEnabled() && !mbConnected2WLAN) || tourStops == null || tourStops.size() <= 0) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.sygic_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }

        getActivity().getPackageManager();
        //create the intent
        Intent intent = new Intent();

        //set name of package and class we want to start
        intent.setClassName("com.zendazo.app_navictrl_sygic",
                "com.zendazo.app_navictrl_sygic.MainActivity");
        //bring an already running instance to the front
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        //send the package name so the Sygic knows which application send the request
        intent.putExtra("package", Application.getInstance().getPackageName());

        if (configHelper.workstateViewEnabled()) {
            try {
                intent.putExtra("workstate", driver.getObuWorkStatus());
            } catch (Exception e) {
                Log.e("Fleet Client", "Error getting driver-workstate", e);
            }
        } else {
            intent.putExtra("custom_status", driver.getCustomStatus());
        }
        intent.putExtra("view_tours", configHelper.viewToursEnabled());
        intent.putExtra("view_alarms", configHelper.viewAlarmsEnabled());
        intent.putExtra("view_sysnotes", configHelper.viewSysNotificationsEnabled());
        intent.putExtra("hide_sidebar", configHelper.hideNaviSidebar());
        intent.putExtra("hide_langsel", configHelper.hideLanguageSelection());

        readDayNightModeCfg();

        intent.putExtra("nightmode_enabled",bNightMode);
        intent.putExtra("nightmode_automatic",bDayNightAuto);

        //start the Sygic app
        startActivity(intent);
    }
}
