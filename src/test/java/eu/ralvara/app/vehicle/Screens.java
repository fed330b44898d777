package eu.ralvara.app.vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.common.model.Driver;

/**
 * The driver's main screen with one of the vehicle screens in its container; the service is a
 * FakeProxy the test has set up.
 */
class Screens {

    static MainActivity main(Driver driver) {
        // the host runs no content providers: Picasso's hands Picasso.get() the context
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application.getInstance().updateDriver(driver);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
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
