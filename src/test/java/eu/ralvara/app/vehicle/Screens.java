package eu.ralvara.app.vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.common.model.Driver;

/**
 * The driver's main screen with one of the vehicle screens in its container; the service is a
 * FakeProxy the test has set up.
 */
class Screens {
    private static ActivityController<MainActivity> sMain;

    static MainActivity main(Driver driver) {
        // the host runs no content providers: Picasso's hands Picasso.get() the context
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application.getInstance().updateDriver(driver);
        sMain = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return sMain.get();
    }

    /** Closes the main screen of the test, so that it leaves the process-wide event bus. */
    static void close() {
        if (sMain != null)
            sMain.pause().stop().destroy();
        sMain = null;
        idle();
    }

    static <F extends Fragment> F show(MainActivity main, F fragment) {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        idle();
        return fragment;
    }

    static Driver driver() {
        Driver driver = new Driver();
        driver.setUniqueId("d1");
        return driver;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
