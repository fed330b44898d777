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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cargofleet.standin.ActivationStandIn;
import com.cargofleet.standin.GatsGatewayStandIn;
import com.cargofleet.standin.TccRestStandIn;
import com.solmetor.app.proxy.standalone.ActivationActivity;
import com.solmetor.app.proxy.standalone.ActivationRevokedActivity;
import com.solmetor.app.proxy.standalone.ProxyService;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.lib.fleet.RuntimeMainThread;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start as StartToDashboardTest runs it, for a job by use: the backends' stand-ins on
 * loopback, config items set before the service starts (as the backend would), ProxyService built
 * and bound, the stored activation prefs, then launcher, LoginActivity and MainActivity.
 */
public class ServiceStart implements AutoCloseable {
    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public final GatsGatewayStandIn gateway;
    public final TccRestStandIn tcc;
    private final ActivationStandIn activation;
    private final CompConfig config;
    private ServiceController<ProxyService> service;

    /** Starts the stand-ins; the caller hands them their answers and sets config items, then calls {@link #main()}. */
    public ServiceStart() throws Exception {
        // a new process shares files without the FileProvider roots of an earlier one: Robolectric gives
        // each test new storage folders but keeps androidx's static roots from the first test that shared a file
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        gateway = new GatsGatewayStandIn();
        tcc = new TccRestStandIn().pointAppAtIt();
        activation = new ActivationStandIn().pointAppAtIt();
        config = new CompConfig("Config", app);
        config.setConfigItem("CPARAMS", "p_ServerName", gateway.host());
        config.setConfigItem("CPARAMS", "p_ServerPort", (long) gateway.port());
    }

    /** A config item (CPARAMS) as the backend sets it, before the service starts. */
    public ServiceStart config(String name, long value) {
        config.setConfigItem("CPARAMS", name, value);
        return this;
    }

    /** Starts and binds ProxyService and goes from the launcher to the main screen. */
    public MainActivity main() throws Exception {
        config.onShutdown();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Intent proxyIntent = new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName());
        service = Robolectric.buildService(ProxyService.class, proxyIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.get().onBind(proxyIntent));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("350000000000001");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation.hostid", "h1")
                .putString("activation.deviceid", "A!350000000000001").commit();
        // the launcher the manifest names, which hands on to LoginActivity
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivationActivity.class.getName(), launch.getComponent().getClassName());
        ActivationActivity start = Robolectric.buildActivity(ActivationActivity.class, launch).create().get();
        Intent toLogin = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = FakeProxy.open(LoginActivity.class, toLogin).get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            next = shadowOf(login).getNextStartedActivity();
            if (next != null && ActivationRevokedActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = null;
            }
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = FakeProxy.open(MainActivity.class, next).get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera app: takes the photo the screen asked for with a click on the button (a small
     * JPEG where the screen wants it) and returns it.
     */
    public static void takePhoto(android.app.Activity activity, View button) throws java.io.IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        button.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File photo = new java.io.File(new java.io.File(activity.getExternalFilesDir(null), "files_cap"), output.getLastPathSegment());
        photo.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Lets the screens' polls and the service run (the main looper's clock advanced step by step,
     * the service's thread in real time) until the condition holds or timeoutMs of real time passed.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the view that shows the text (or the clickable view that holds it) below root. */
    public static void click(View root, String text) {
        View view = find(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Saves what the laid-out view draws (Robolectric's native graphics) as a PNG file. */
    public static void screenshot(View view, java.io.File file) throws java.io.IOException {
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts a view and its visible children show, one a line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Override
    public void close() throws Exception {
        FakeProxy.closeAll();
        // the screens' last messages reach the service while it runs
        idle();
        if (service != null) {
            service.destroy();
        }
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
