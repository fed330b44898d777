/*
 * Runs the start screen that decides whether a driver goes straight to MainActivity or must log in
 * first. onCreate takes a first permissions reading, and onResume either forwards an already
 * stored driver id to MainActivity or refreshes the permission banner and sends an INIT request to
 * the service. The InitResponse handler either shows the LoginFragment or requests driver data and
 * stores the driver id, and the following DriverUpdatedEvent picks the dashboard or the single
 * tour. Permission results and scanned login barcodes come back through the activity callbacks and
 * refresh the banner or are reposted on the EventBus.
 */
package eu.ralvara.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.torlerel.rt.core.Trace;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.LoginBarcodeScannedEvent;
import eu.ralvara.app.fragment.LoginFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.android.helper.PermissionHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.RequestData;

public class LoginActivity extends ServiceConnectedActivity {

    private static final String TAG = "Login";

    private static final int REQUIRED_SW_DP = 600;

    /**
     * Set only by an InitResponse that needs no login; it gates the navigation in the
     * DriverUpdatedEvent handler.
     */
    private boolean mNoLoginRequired = false;

    /**
     * Makes the automatic permission request in onResume happen at most once per activity
     * instance, because nothing resets it.
     */
    private boolean m_bPermissionsAutoRequested = false;
    private boolean m_bPermisssionsMissing = false;

    private boolean mShowAndroidSettingsPermissionsMenu = false;
    /**
     * Stays null below API 33, since only updatePostNotifPermission sets it and only from API 33
     * on; otherwise true while POST_NOTIFICATIONS is missing.
     */
    private Boolean mMissingNotificationPermission = null;

    private View permissionWrapper = null;
    private TextView permissionText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);
        permissionWrapper = findViewById(R.id.permissionWrapper);
        permissionText = findViewById(R.id.permissionText);

        // force the light theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Applies the night mode just forced to this already created activity, not only to
        // activities created later.
        getDelegate().applyDayNight();

        Trace.i(TAG, "Device smallest screen width (dp): "+ getResources().getConfiguration().smallestScreenWidthDp);

        // The result is used as the "permissions missing" flag that onResume and
        // updatePermissionsUi read.
        m_bPermisssionsMissing = MainActivity.runPermissionsCheck(getApplicationContext());
        Log.d(TAG,"onCreate m_bPermisssionsMissing="+ m_bPermisssionsMissing);
    }

    @Override
    public void onResume() {
        super.onResume();

        String driverId = Common.getLoggedInDriverId(this);

        if (driverId != null) {
            // Unregistering before finishing stops further InitResponse or DriverUpdatedEvent
            // deliveries to this finishing instance; the base onDestroy checks isRegistered, so it
            // does not unregister twice.
            EventBus.getDefault().unregister(this);
            finish();

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            if(getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            // CLEAR_TASK with NEW_TASK makes MainActivity the root of a fresh task, so Back cannot
            // return to this login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        Log.d(TAG,"onResume >>  m_bPermisssionsMissing:" + m_bPermisssionsMissing + " m_bPermissionsAutoRequested:"+ m_bPermissionsAutoRequested);
        // Refreshes the notification state before the banner is built, so it shows the current
        // value.
        updatePostNotifPermission();
        // Checks again only when permissions were missing before, so the UI and the one-time
        // automatic request follow the current state.
        if (m_bPermisssionsMissing) {
            m_bPermisssionsMissing = MainActivity.runPermissionsCheck(getApplicationContext());
            updatePermissionsUi();
            if (!m_bPermissionsAutoRequested) {
                Log.d(TAG,"onResume requestPermissions");
                PermissionHelper.requestPermissions(this, MainActivity.getCurrentlyMissingPermissions(getApplicationContext()), 0);
                m_bPermissionsAutoRequested = true;
            }
        }

        // Reset on each resume, so a DriverUpdatedEvent that arrives before the next InitResponse
        // does not navigate.
        mNoLoginRequired = false;

        Common.forceOrientation(this);

        // The service is contacted only once no permission is missing; the reply is acted on in
        // the InitResponse handler, and the listener here does nothing.
        if(!m_bPermisssionsMissing) {
            Message testMsg = MessageHelper.createMessage(new RequestData(RequestData.Type.INIT, null));
            sendMessage(testMsg, new ResponseListener() {
                @Override
                public void onResponse(Message response) {
                }
            }, 30000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null config keeps the configuration already held by Application.
     */
    public void onEventMainThread(InitResponse message) {
        if (message.getConfig() != null) {
            Application.getInstance().setConfig(message.getConfig());
        }
        if (message.isLoginRequired()) {
            mNoLoginRequired = false;

            // When a "login" fragment already exists, popping to it with flags 0 keeps that
            // fragment and removes only the entries above it. Otherwise a new one replaces the
            // content under the tag that onNewIntent looks up.
            if (getSupportFragmentManager().findFragmentByTag("login") != null) {
                getSupportFragmentManager().popBackStack("login", 0);
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new LoginFragment(), "login")
                        .commit();
            }
        } else {
            // Arms the DriverUpdatedEvent handler, which then moves on once the DRIVER request
            // below has refreshed the driver.
            mNoLoginRequired = true;
            String driverId = message.getDriverId();
            sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, driverId != null ? driverId : null)),
                    new ResponseListener() {
                        @Override
                        public void onResponse(Message response) {
                        }
                    }, 30000);

            // A null driver id is stored as an empty string under "session.driver.id".
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("session.driver.id", driverId != null ? driverId : "")
                    .apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes the extras of the newest intent the ones that gotoDashboard and
        // gotoTourScreen forward.
        setIntent(intent);
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("login");
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }

    public void onEventMainThread(DriverUpdatedEvent event) {
        if (mNoLoginRequired) {
            Driver driver = Application.getInstance().getDriver();
            ConfigHelper helper = new ConfigHelper(driver);

            // Goes to the dashboard when the config enables it, or when the tour list is null or
            // does not hold exactly one tour. For example, 0 or 2 tours give the dashboard, and
            // exactly 1 tour opens that tour's screen by its unique id.
            if ((helper.dashboardInitialScreenEnabled()) || (driver.getTours() == null || driver.getTours().size() != 1)) {
                gotoDashboard();
            } else {
                gotoTourScreen(driver, driver.getTours().get(0).getUniqueId());
            }
        }
    }

    public void gotoDashboard() {
        EventBus.getDefault().unregister(this);
        finish();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        if(getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void gotoTourScreen(Driver driver, String tourId) {
        EventBus.getDefault().unregister(this);
        finish();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        if(getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Besides the forwarded extras, passes the chosen tour id and the Driver object to
        // MainActivity.
        intent.putExtra("tour", tourId);
        intent.putExtra("driver", driver);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from a scan, and those go to
        // the superclass instead.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                intent);
        if (scanResult != null) {
            // handle scan result
            Trace.i(TAG, "scanned code: "+ scanResult.getContents());
            EventBus.getDefault().post(new LoginBarcodeScannedEvent(scanResult.getContents()));
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Does nothing until onCreate has found both banner views.
     */
    private void updatePermissionsUi(){
        if ((permissionWrapper == null) || (permissionText == null)) return;
        // Hides the banner when no runtime permission is missing and notifications are not known
        // to be missing; a null state counts as not missing here. Hiding also sends INIT, so the
        // login flow starts once permissions are complete.
        if (!m_bPermisssionsMissing &&
                (mMissingNotificationPermission != Boolean.TRUE)) { // hide
            permissionWrapper.setVisibility(View.GONE);
            Message testMsg = MessageHelper.createMessage(new RequestData(RequestData.Type.INIT, null));
            sendMessage(testMsg, new ResponseListener() {
                @Override
                public void onResponse(Message response) {
                }
            }, 30000);
        } else {
            // show
            String msg = "";
            // The first else belongs to the inner if and the second to the outer one. When the
            // settings flag is set or the notification state is not false (null included), the
            // text is the notification notice if notifications are missing and the settings notice
            // otherwise. In the remaining case the runtime-permission notice is used if
            // permissions are missing.
            if (mShowAndroidSettingsPermissionsMenu || (mMissingNotificationPermission != Boolean.FALSE))
            if (mMissingNotificationPermission == Boolean.TRUE) {
                msg += (getResources().getString(com.solmetor.lib_string_res.R.string.standalone_app_closing_notifcation) +
                        "\n" +
                        getResources().getString(com.solmetor.lib_string_res.R.string.allow_notifications_in_settings));
            } else
                msg += getResources().getString(com.solmetor.lib_string_res.R.string.permission_status_info_android_settings);

            else if (m_bPermisssionsMissing)    msg += (getResources().getString(com.solmetor.lib_string_res.R.string.permission_status_info));
            permissionText.setText(msg);
            // The missing permissions are captured when the banner is built, and a later tap
            // requests exactly this array.
            final String[] finalAsked = MainActivity.getCurrentlyMissingPermissions(getApplicationContext());
            permissionWrapper.setOnClickListener(v -> {
                // Uses the same condition as the text choice, so a tap leads to the Android
                // settings whenever the text pointed there, and otherwise to the in-app request
                // with request code 0.
                if (mShowAndroidSettingsPermissionsMenu || (mMissingNotificationPermission != Boolean.FALSE)) {
                    MainActivity.requestPermissionsSettingsAfterInfoPopoup(this);
                    return;
                }
                MainActivity.requestPermissionsAfterInfoPopoup(finalAsked, 0, this);
            });
            permissionWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only API 33 and above need the POST_NOTIFICATIONS runtime permission, so below that the
     * state stays null.
     */
    private void updatePostNotifPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Trace.d(TAG, "POST_NOTIFICATIONS status check...");
            String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
            String[] missingPermissions = PermissionHelper.getMissingPermissions(this, asked);
            if ((missingPermissions != null) && (Manifest.permission.POST_NOTIFICATIONS.equals(missingPermissions[0]))) {
                mMissingNotificationPermission = true;
                return;
            }
            // A change from missing to granted sends the "com.zendazo.action.notify" broadcast,
            // limited to this package, once; after that the state is false.
            if (mMissingNotificationPermission == Boolean.TRUE) { // granted since the last check
                Intent intent = new Intent("com.zendazo.action.notify");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
            mMissingNotificationPermission = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG,"onRequestPermissionsResult >> ");
        // Denied permissions that still allow a rationale can be asked for again in the app. The
        // others, and ACCESS_BACKGROUND_LOCATION always, are counted as needing the Android
        // settings.
        int countPermissionsWhichWerenotGiven = 0;
        int countRationale=0;
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                boolean showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? shouldShowRequestPermissionRationale(permission) : false;
                if (showRationale && !(Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission))) {
                    countRationale++;
                } else {
                    countPermissionsWhichWerenotGiven++;
                }
            }
        }
        // Any denial that still allows a rationale keeps the in-app request route, even if others
        // also need the settings. For example, CAMERA denied with a rationale plus LOCATION denied
        // without one gives countRationale 1 and the flag false.
        if (countRationale >0) {
            mShowAndroidSettingsPermissionsMenu = false;
        }else if (countPermissionsWhichWerenotGiven >0) { // can only be granted in the Android settings
            mShowAndroidSettingsPermissionsMenu = true;
        }  else {
            mShowAndroidSettingsPermissionsMenu = false;
        }
        // The notification state and the missing flag are refreshed before the UI, because
        // updatePermissionsUi reads both.
        updatePostNotifPermission();
        m_bPermisssionsMissing = MainActivity.runPermissionsCheck(getApplicationContext());
        updatePermissionsUi();
        Log.d(TAG,"onRequestPermissionsResult << mShowAndroidSettingsPermissionsMenu:"+mShowAndroidSettingsPermissionsMenu);
    }
}
