package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.solmetor.app.proxy.standalone.ActivationActivity;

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
     * Start behind a stored activation (the prefs a successful activation writes): the launcher
     * hands on to LoginActivity; INIT says no login is needed, the DRIVER answer becomes the
     * application's driver, LoginActivity moves on to MainActivity, whose dashboard shows the driver.
     */
    @Test
    public void startBehindTheStoredActivationLeadsToTheDashboardOfTheServiceDriver() {
        Driver driver = new Driver();
        driver.setUniqueId("d1");
        driver.setName("Alice Example");
        InitResponse init = new InitResponse();
        init.setDriverId("d1");
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.INIT ? init
                : r.getType() == RequestData.Type.DRIVER ? driver : null);

        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("350000000000001");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation.hostid", "h1")
                .putString("activation.deviceid", "A!350000000000001").commit();
        ActivationActivity start = Robolectric.buildActivity(ActivationActivity.class).create().get();
        Intent toLogin = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = FakeProxy.open(LoginActivity.class, toLogin).get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("d1", proxy.requests.get(1).getId());

        MainActivity main = FakeProxy.open(MainActivity.class, next).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice Example", ((TextView) main.findViewById(R.id.name)).getText().toString());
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
