package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.cargofleet.standin.ActivationStandIn;
import com.cargofleet.standin.GatsGatewayStandIn;
import com.cargofleet.standin.TccRestStandIn;
import com.solmetor.app.proxy.standalone.ActivationActivity;
import com.solmetor.app.proxy.standalone.ActivationRevokedActivity;
import com.solmetor.app.proxy.standalone.ProxyService;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.lib.fleet.RuntimeMainThread;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.LoginActivity;
import eu.ralvara.app.activity.MainActivity;

/**
 * The app started as the README's start does (StartToDashboardTest#startBehind*): the backends'
 * stand-ins on loopback, ProxyService created and bound, the stored activation, then launcher,
 * LoginActivity and MainActivity. The gateway stand-in sends the backend's input.
 */
class ByUse {

    final android.app.Application app = RuntimeEnvironment.getApplication();
    final GatsGatewayStandIn gateway;
    private final TccRestStandIn tcc;
    private final ActivationStandIn activation;
    private final ServiceController<ProxyService> service;
    MainActivity main;

    ByUse() throws Exception {
        gateway = new GatsGatewayStandIn();
        tcc = new TccRestStandIn().pointAppAtIt();
        activation = new ActivationStandIn().pointAppAtIt();
        CompConfig config = new CompConfig("Config", app);
        config.setConfigItem("CPARAMS", "p_ServerName", gateway.host());
        config.setConfigItem("CPARAMS", "p_ServerPort", (long) gateway.port());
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

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivationActivity start = Robolectric.buildActivity(ActivationActivity.class, launch).create().get();
        LoginActivity login = FakeProxy.open(LoginActivity.class, shadowOf(start).getNextStartedActivity()).get();
        Intent[] next = new Intent[1];
        until(() -> {
            next[0] = shadowOf(login).getNextStartedActivity();
            // the activation status check may revoke the stored activation meanwhile
            return next[0] != null && !ActivationRevokedActivity.class.getName().equals(next[0].getComponent().getClassName());
        });
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        main = FakeProxy.open(MainActivity.class, next[0]).get();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and gives the service real time until done (at most 20 s). */
    boolean until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts the views under the root show (visible TextViews), one a line. */
    static String texts(android.view.View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == android.view.View.VISIBLE) {
            if (view instanceof android.widget.TextView) {
                texts.append(((android.widget.TextView) view).getText()).append('\n');
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }

    /** A macro message of the gateway: the tokens (TokenStringParser form, ISO-8859-1) */
    long send(int macro, String tokens) {
        return gateway.sendMacro(macro, tokens.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Whether a message of the app with the macro whose text contains all the parts reached the gateway. */
    boolean received(long macro, String... parts) {
        return gateway.received().stream().anyMatch(u -> u.macro == macro && java.util.Arrays.stream(parts).allMatch(u.text()::contains));
    }

    void close() throws Exception {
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
