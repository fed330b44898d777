package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import com.cargofleet.standin.ActivationStandIn;
import com.cargofleet.standin.GatsGatewayStandIn;
import com.cargofleet.standin.TccRestStandIn;
import com.solmetor.app.proxy.standalone.ActivationActivity;
import com.solmetor.app.proxy.standalone.ActivationRevokedActivity;
import com.solmetor.app.proxy.standalone.ProxyService;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.lib.fleet.RuntimeMainThread;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

@RunWith(RobolectricTestRunner.class)
public class StartToDashboardTest {

    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * Start behind a stored activation (the prefs a successful activation writes), with ProxyService
     * itself bound (the backends' stand-ins on loopback): the launcher hands on to LoginActivity,
     * the service's INIT answer needs no login, its DRIVER answer becomes the application's driver
     * and LoginActivity moves on to MainActivity, whose dashboard shows that driver.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startBehindTheStoredActivationLeadsToTheDashboardOfTheServiceDriver() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        GatsGatewayStandIn gateway = new GatsGatewayStandIn();
        TccRestStandIn tcc = new TccRestStandIn().pointAppAtIt();
        ActivationStandIn activation = new ActivationStandIn().pointAppAtIt();
        CompConfig config = new CompConfig("Config", app);
        config.setConfigItem("CPARAMS", "p_ServerName", gateway.host());
        config.setConfigItem("CPARAMS", "p_ServerPort", (long) gateway.port());
        config.onShutdown();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Intent proxyIntent = new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName());
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class, proxyIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.get().onBind(proxyIntent));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("350000000000001");
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation.hostid", "h1")
                    .putString("activation.deviceid", "A!350000000000001").commit();
            // the launcher the manifest names
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(ActivationActivity.class.getName(), launch.getComponent().getClassName());
            ActivationActivity start = Robolectric.buildActivity(ActivationActivity.class, launch).create().get();
            Intent toLogin = shadowOf(start).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

            LoginActivity login = FakeProxy.open(LoginActivity.class, toLogin).get();
            Intent next = null;
            for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(login).getNextStartedActivity();
                // the activation status check may revoke the stored activation meanwhile
                if (next != null && ActivationRevokedActivity.class.getName().equals(next.getComponent().getClassName())) {
                    next = null;
                }
            }
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertNotNull(Application.getInstance().getDriver());

            MainActivity main = FakeProxy.open(MainActivity.class, next).get();
            shadowOf(Looper.getMainLooper()).idle();
            // the action tiles show once the dashboard has bound the service's driver
            assertEquals(View.VISIBLE, main.findViewById(R.id.actions).getVisibility());
            report(main);
        } finally {
            FakeProxy.closeAll();
            service.destroy();
            // the runtime ends on its own thread; the next test may start one of its own
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof RuntimeMainThread) {
                    thread.join(20000);
                }
            }
            gateway.close();
            tcc.close();
            activation.close();
        }
    }

    /** Prints the texts the screen shows and saves a screenshot of it as target/main-screen.png. */
    private static void report(MainActivity main) throws Exception {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        StringBuilder texts = new StringBuilder("Main screen shows:");
        collectTexts(root, texts);
        System.out.println(texts);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * INIT asks for a login: the login screen sends the typed driver id, the service's LOGIN_RESULT
     * starts the session and the driver's data leads on to MainActivity.
     */
    @Test
    public void loginRequiredGoesThroughTheLoginScreen() {
        Driver driver = new Driver();
        driver.setUniqueId("d2");
        InitResponse init = new InitResponse();
        init.setLoginRequired(true);
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.INIT ? init
                : r.getType() == RequestData.Type.DRIVER ? driver : null);

        LoginActivity login = FakeProxy.open(LoginActivity.class, null).get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.login_driver_id)).setText("d2");
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DriverAction.Type.LOGIN, proxy.actions.get(0).getType());
        assertEquals("d2", proxy.actions.get(0).getValue1());

        proxy.push(new StatusNotification(StatusNotification.Type.LOGIN_RESULT, "d2"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("d2", proxy.requests.get(1).getId());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
