package eu.ralvara.app.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.torlerel.android.comp.messages.ExtMessageHelper;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.event.ChecklistItemPhotoTakenEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.LogoutEvent;
import eu.ralvara.app.event.MessageAttachmentEvent;
import eu.ralvara.app.event.NewAlarmEvent;
import eu.ralvara.app.event.NewStopAvailableEvent;
import eu.ralvara.app.event.NewSysNotificationEvent;
import eu.ralvara.app.event.NewTourAvailableEvent;
import eu.ralvara.app.event.SystemTestPhotoTakenEvent;
import eu.ralvara.app.fragment.AlarmsFragment;
import eu.ralvara.app.fragment.AlertsDialogFragment;
import eu.ralvara.app.fragment.BleServiceActivationFragment;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.app.fragment.DashboardFragment;
import eu.ralvara.app.fragment.DriverTasksFragment;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.app.fragment.DrivingTimeFragment;
import eu.ralvara.app.fragment.DrivingTimesDetailsFragment;
import eu.ralvara.app.fragment.GarageMenuFragment;
import eu.ralvara.app.fragment.HelpInfoFragment;
import eu.ralvara.app.fragment.IGurtFragment;
import eu.ralvara.app.fragment.NotificationsFragment;
import eu.ralvara.app.fragment.PoiMgrFragment;
import eu.ralvara.app.fragment.SelectTourDialogFragment;
import eu.ralvara.app.fragment.SystemTestsFragment;
import eu.ralvara.app.fragment.TailLiftFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleCouplingFragment;
import eu.ralvara.app.fragment.VehicleFragment;
import eu.ralvara.app.helper.CPIKHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.SygicHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.android.helper.PermissionHelper;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.io.File;
import java.util.ArrayList;

/**
 * The main screen of a logged-in driver: the driver screens are swapped into R.id.container (the
 * dashboard at the bottom of the back stack), a navigation drawer opens the screens, and the
 * intent extras "target", "alert", "tour" and "driver" choose the screen to show on start.
 */
public class MainActivity extends ServiceConnectedActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG_DASHBOARD = "dashboard";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        createNotificationChannels();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.inflateHeaderView(R.layout.nav_drawer_header);
        mNavigationView.inflateMenu(R.menu.nav_drawer);
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.getMenu().findItem(R.id.nav_messages).setActionView(R.layout.item_msgs_badge);
        mNavigationView.getMenu().findItem(R.id.nav_tour).setActionView(R.layout.item_tours_badge);
        mNavigationView.getMenu().findItem(R.id.nav_notifications).setActionView(R.layout.item_notes_badge);
        mNavigationView.getMenu().findItem(R.id.nav_alarms).setActionView(R.layout.item_alarms_badge);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                com.solmetor.lib_string_res.R.string.open_drawer, com.solmetor.lib_string_res.R.string.close_drawer);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Common.forceOrientation(this);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // Headless helpers that Common.launchNavigation looks up by tag.
            fm.beginTransaction()
                    .add(new CPIKHelper(), "cpik-helper")
                    .add(new SygicHelper(), "sygic-helper")
                    .replace(R.id.container, new DashboardFragment(), TAG_DASHBOARD)
                    .commitNow();
            handleIntent(getIntent());
        }
        updateDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * NFC intents (the activity is the foreground dispatch target of the driving licence check)
     * go to that screen; any other intent is handled like a start intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            DrivingLicenceCheckFragment fragment =
                    (DrivingLicenceCheckFragment) getSupportFragmentManager().findFragmentByTag("driving_licence_check");
            if (fragment != null) {
                fragment.onNewIntent(intent);
            }
            return;
        }
        handleIntent(intent);
    }

    /**
     * "driver": the driver LoginActivity read (taken when none is known yet); "tour": that tour;
     * "target": newjobs, newmsgs, newalarms or newsysnotes (the notifications); "alert": one alert.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Driver driver = (Driver) intent.getSerializableExtra("driver");
        if (driver != null && Application.getInstance().getDriver() == null) {
            Application.getInstance().updateDriver(driver);
        }

        FragmentManager fm = getSupportFragmentManager();
        String tourId = intent.getStringExtra("tour");
        if (tourId != null) {
            showTour(tourId);
        }

        String target = intent.getStringExtra("target");
        if ("newjobs".equals(target)) {
            Driver d = Application.getInstance().getDriver();
            String currentTourId = d != null ? Common.getCurrentTourId(d) : null;
            if (currentTourId != null) {
                showTour(currentTourId);
            } else {
                SelectTourDialogFragment.newInstance().show(fm, "dialog-select-tour");
            }
        } else if ("newmsgs".equals(target)) {
            CommunicationFragment.show(fm, lastChatPartnerId());
        } else if ("newalarms".equals(target)) {
            AlarmsFragment.show(fm);
        } else if ("newsysnotes".equals(target)) {
            NotificationsFragment.show(fm);
        }

        Alert alert = (Alert) intent.getSerializableExtra("alert");
        if (alert != null) {
            ArrayList<Alert> alerts = new ArrayList<>();
            alerts.add(alert);
            Driver d = Application.getInstance().getDriver();
            AlertsDialogFragment.newInstance(alerts, d != null ? d.getActualVehicle() : null,
                    d != null ? d.getActualTrailer() : null).show(fm, "dialog-alerts");
        }
    }

    private void showTour(String tourId) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack("tour", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.container, TourFragment.newInstance(tourId), "tour").addToBackStack("tour").commit();
    }

    private void showScreen(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
    }

    private String lastChatPartnerId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(Application.Preferences.LAST_CHAT_PARTNER_ID, null);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);

        FragmentManager fm = getSupportFragmentManager();
        Driver driver = Application.getInstance().getDriver();
        int id = item.getItemId();
        if (id == R.id.nav_dashboard) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (id == R.id.nav_tour) {
            String currentTourId = driver != null ? Common.getCurrentTourId(driver) : null;
            if (currentTourId != null) {
                showTour(currentTourId);
            } else {
                SelectTourDialogFragment.newInstance().show(fm, "dialog-select-tour");
            }
        } else if (id == R.id.nav_messages) {
            CommunicationFragment.show(fm, lastChatPartnerId());
        } else if (id == R.id.nav_alarms) {
            AlarmsFragment.show(fm);
        } else if (id == R.id.nav_notifications) {
            NotificationsFragment.show(fm);
        } else if (id == R.id.nav_driving_times) {
            DrivingTimeFragment.show(fm);
        } else if (id == R.id.nav_driving_times_details) {
            showScreen(DrivingTimesDetailsFragment.newInstance(), "driving_times_details");
        } else if (id == R.id.nav_vehicle) {
            if (driver != null && driver.getActualVehicle() != null) {
                showScreen(VehicleFragment.newInstance(driver.getActualVehicle()), "vehicle");
            }
        } else if (id == R.id.nav_trailer) {
            showScreen(TrailerFragment.newInstance(driver != null && driver.getActualTrailer() != null
                    ? driver.getActualTrailer().getUniqueId() : null, true), "trailer");
        } else if (id == R.id.nav_driver_tasks) {
            showScreen(DriverTasksFragment.newInstance(), "driver-tasks");
        } else if (id == R.id.nav_poi) {
            PoiMgrFragment.show(fm, driver != null ? driver.getAppFlavor() : null);
        } else if (id == R.id.nav_igurt) {
            showScreen(IGurtFragment.newInstance(), "igurt");
        } else if (id == R.id.nav_tail_lift) {
            showScreen(TailLiftFragment.newInstance(), "ladebordwand");
        } else if (id == R.id.nav_driving_licence_check) {
            DrivingLicenceCheckFragment.show(fm);
        } else if (id == R.id.nav_vehicle_coupling) {
            VehicleCouplingFragment.show(fm);
        } else if (id == R.id.nav_truck_box) {
            showScreen(GarageMenuFragment.newInstance(), "garage-menu");
        } else if (id == R.id.nav_ble_activation) {
            showScreen(BleServiceActivationFragment.newInstance(), "ble-activation");
        } else if (id == R.id.nav_system_tests) {
            showScreen(SystemTestsFragment.newInstance(), "system-tests");
        } else if (id == R.id.nav_help) {
            showScreen(HelpInfoFragment.newInstance("cf", driver != null ? driver.getAppFlavor() : null,
                    Application.getInstance()), "help");
        } else if (id == R.id.nav_navigation) {
            Common.launchNavigation(this);
        } else if (id == R.id.nav_diagnostics) {
            startActivity(new Intent(this, BaseActivity.class).putExtra("fragment", "diagnostics"));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_logout) {
            logout();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ConfigHelper config = new ConfigHelper(Application.getInstance().getDriver());
        menu.findItem(R.id.menu_messages).setVisible(config.isMessagingEnabled());
        menu.findItem(R.id.menu_alarms).setVisible(config.viewAlarmsEnabled());
        menu.findItem(R.id.menu_notifications).setVisible(config.viewSysNotificationsEnabled());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // with the drawer indicator off, the home button goes back
            getSupportFragmentManager().popBackStack();
            return true;
        } else if (id == R.id.menu_messages) {
            CommunicationFragment.show(getSupportFragmentManager(), lastChatPartnerId());
            return true;
        } else if (id == R.id.menu_alarms) {
            AlarmsFragment.show(getSupportFragmentManager());
            return true;
        } else if (id == R.id.menu_notifications) {
            NotificationsFragment.show(getSupportFragmentManager());
            return true;
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setDrawerIndicatorEnabled(boolean enable) {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(enable);
            mDrawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Camera results of the checklist (4), the system tests (9) and message attachments (10), and
     * zxing scan results, go out as events to the screen that asked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                EventBus.getDefault().post(new BarcodeScannedEvent(scanResult.getContents()));
            }
            return;
        }
        if (requestCode == Application.Requests.TAKE_PICTURE_CHECKLISTITEM) {
            EventBus.getDefault().post(new ChecklistItemPhotoTakenEvent(resultCode));
        } else if (requestCode == Application.Requests.TAKE_SYSTEMTEST_PICTURE) {
            EventBus.getDefault().post(new SystemTestPhotoTakenEvent(resultCode));
        } else if (requestCode == Application.Requests.TAKE_MESSAGE_ATTACHMENT_PICTURE) {
            File file = ExtMessageHelper.receiveRequestedFile();
            if (resultCode == Activity.RESULT_OK) {
                EventBus.getDefault().post(new MessageAttachmentEvent(file));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onEventMainThread(DriverUpdatedEvent event) {
        updateDrawer();
    }

    public void onEventMainThread(NewAlarmEvent event) {
        requestDriver();
    }

    public void onEventMainThread(NewSysNotificationEvent event) {
        requestDriver();
    }

    public void onEventMainThread(NewTourAvailableEvent event) {
        requestDriver();
    }

    public void onEventMainThread(NewStopAvailableEvent event) {
        requestDriver();
    }

    public void onEventMainThread(StatusNotification status) {
        if (status.getType() == StatusNotification.Type.NEW_DRIVER_RECEIVED) {
            requestDriver();
        }
    }

    /**
     * The service tells that the driver changed (a tour, a stop, a new message ...): asks for the
     * driver as the dashboard does on resume; its answer becomes the application's driver
     * (DriverUpdatedEvent) and updates the open screens.
     */
    private void requestDriver() {
        sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(this))), null, 30000L);
    }

    /**
     * The service ended the session.
     */
    public void onEventMainThread(LogoutEvent event) {
        endSession();
    }

    /**
     * Tells the service and leaves for the login screen at once (the service need not answer).
     */
    private void logout() {
        sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(this), DriverAction.Type.LOGOUT, null, null, null)));
        endSession();
    }

    private void endSession() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(Application.Preferences.SESSION_DRIVER_ID).apply();
        Application.getInstance().clearDriver();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Entries the driver's configuration switches off are hidden; the header shows the driver and
     * the badges the counts of new items.
     */
    private void updateDrawer() {
        Driver driver = Application.getInstance().getDriver();
        ConfigHelper config = new ConfigHelper(driver);
        Menu menu = mNavigationView.getMenu();
        menu.findItem(R.id.nav_tour).setVisible(config.viewToursEnabled());
        menu.findItem(R.id.nav_messages).setVisible(config.isMessagingEnabled());
        menu.findItem(R.id.nav_alarms).setVisible(config.viewAlarmsEnabled());
        menu.findItem(R.id.nav_notifications).setVisible(config.viewSysNotificationsEnabled());
        menu.findItem(R.id.nav_driving_times).setVisible(config.isDrivingTimesEnabled() || config.isDrivingTimeSlEnabled());
        menu.findItem(R.id.nav_driving_times_details).setVisible(config.isDrivingTimesEnabled());
        menu.findItem(R.id.nav_vehicle).setVisible(driver != null && driver.getActualVehicle() != null);
        menu.findItem(R.id.nav_trailer).setVisible(config.trailersEnabled());
        menu.findItem(R.id.nav_poi).setVisible(config.isPoiMgrEnabled());
        menu.findItem(R.id.nav_igurt).setVisible(config.viewIGurtEnabled());
        menu.findItem(R.id.nav_tail_lift).setVisible(config.viewTailLiftEnabled());
        menu.findItem(R.id.nav_driving_licence_check).setVisible(config.isDriverLicenceCheckEnabled());
        menu.findItem(R.id.nav_vehicle_coupling).setVisible(config.isVehicleCouplingEnabled());
        menu.findItem(R.id.nav_truck_box).setVisible(config.isDeviceConfigEnabled());
        menu.findItem(R.id.nav_ble_activation).setVisible(config.isBleDataConnectionEnabled());
        menu.findItem(R.id.nav_system_tests).setVisible(config.enableSystemTests());
        menu.findItem(R.id.nav_diagnostics).setVisible(config.viewDiagnosticsEnabled());
        menu.findItem(R.id.nav_navigation).setVisible(config.navigationEnabled() && !config.hideNaviSidebar());
        menu.findItem(R.id.nav_logout).setVisible(config.logoutEnabled());

        View header = mNavigationView.getHeaderView(0);
        if (header != null) {
            header.setVisibility(driver == null || config.showNavDrawerHeader() ? View.VISIBLE : View.GONE);
            ((TextView) header.findViewById(R.id.driver_name)).setText(driver != null ? driver.getName() : null);
        }
        setBadge(menu.findItem(R.id.nav_messages), driver != null ? driver.getNumNewMsgs() : 0);
        setBadge(menu.findItem(R.id.nav_tour), driver != null ? driver.getNumNewJobs() : 0);
        setBadge(menu.findItem(R.id.nav_notifications), driver != null ? driver.getNumNewSysNotes() : 0);
        setBadge(menu.findItem(R.id.nav_alarms), driver != null ? driver.getNumNewAlarms() : 0);
    }

    private static void setBadge(MenuItem item, int count) {
        View badge = item.getActionView();
        if (badge != null) {
            TextView text = badge.findViewById(R.id.badge_count);
            text.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
            nm.createNotificationChannel(new NotificationChannel("default", name, NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(new NotificationChannel("0", name, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * True when a permission the app needs is not granted.
     */
    public static boolean runPermissionsCheck(Context context) {
        String[] missing = getCurrentlyMissingPermissions(context);
        return missing != null && missing.length > 0;
    }

    /**
     * The permissions of Application.getRequiredPermissions() not granted yet; null when none is
     * missing.
     */
    public static String[] getCurrentlyMissingPermissions(Context context) {
        String[] required = Application.getInstance().getRequiredPermissions();
        if (required == null || required.length == 0) {
            return null;
        }
        return PermissionHelper.getMissingPermissions(context, required);
    }

    /**
     * Explains why the permissions are needed, then asks for them.
     */
    public static void requestPermissionsAfterInfoPopoup(final String[] permissions, final int requestCode, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(com.solmetor.lib_string_res.R.string.permission_status_info)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> PermissionHelper.requestPermissions(activity, permissions, requestCode))
                .show();
    }

    /**
     * Permissions the user refused for good are granted in the Android settings of the app:
     * explains that, then opens them.
     */
    public static void requestPermissionsSettingsAfterInfoPopoup(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(com.solmetor.lib_string_res.R.string.permission_status_info_android_settings)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .show();
    }
}
