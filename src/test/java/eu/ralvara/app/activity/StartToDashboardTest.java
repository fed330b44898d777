package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        try (ServiceStart start = new ServiceStart()) {
            MainActivity main = start.main();
            assertNotNull(Application.getInstance().getDriver());
            // the action tiles show once the dashboard has bound the service's driver
            assertEquals(View.VISIBLE, main.findViewById(R.id.actions).getVisibility());
            report(main);
        }
    }

    /** Prints the texts the screen shows and saves a screenshot of it as target/main-screen.png. */
    private static void report(MainActivity main) throws Exception {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Main screen shows:\n" + ServiceStart.texts(root));
        File file = new File("target/main-screen.png");
        ServiceStart.screenshot(root, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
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

    /**
     * A flavour that needs the camera; notifications are allowed in the system settings while the
     * login screen is away: back on it, the banner asks for the camera, not for notifications.
     */
    @Test
    @Config(application = NeedsCamera.class)
    public void permissionBannerShowsTheNotificationStateFoundOnResume() {
        new FakeProxy(r -> null);
        ActivityController<LoginActivity> screen = FakeProxy.open(LoginActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        screen.pause().resume();

        TextView banner = screen.get().findViewById(R.id.permissionText);
        assertEquals(screen.get().getString(com.solmetor.lib_string_res.R.string.permission_status_info), banner.getText().toString());
    }

    public static class NeedsCamera extends Application {
        @Override
        public String[] getRequiredPermissions() {
            return new String[]{Manifest.permission.CAMERA};
        }
    }
}
