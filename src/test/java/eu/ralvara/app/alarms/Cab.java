package eu.ralvara.app.alarms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;

/**
 * The driver's cab in a test: driver d1 logged in, MainActivity started, the service (FakeProxy)
 * answering the screens' requests and sending its replies.
 */
class Cab {

    final Driver driver = new Driver();
    final FakeProxy proxy;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** answers: the service's answer to each RequestData other than DRIVER (null: none) */
    Cab(Function<RequestData, Serializable> answers) {
        driver.setUniqueId("d1");
        proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DRIVER ? driver : answers.apply(r));
        Application.getInstance().updateDriver(driver);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Application.Preferences.SESSION_DRIVER_ID, "d1").commit();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        track(controller);
        idle();
    }

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /** an activity to close when the test ends */
    static void track(ActivityController<?> activity) {
        OPEN.add(activity);
    }

    /**
     * Closes the test's activities: they leave the (process wide) event bus and unbind, so no
     * later test gets their events.
     */
    static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            c.pause().stop().destroy();
        }
        OPEN.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the service's reply to an action (a Response) */
    void reply(Serializable value) {
        proxy.push(new Response(true, value));
        idle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** row i of a list, laid out */
    View row(int listId, int i) {
        RecyclerView list = view(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(i);
    }

    DriverAction last(DriverAction.Type type) {
        DriverAction last = null;
        for (DriverAction a : proxy.actions) {
            if (a.getType() == type) {
                last = a;
            }
        }
        return last;
    }

    /** presses a button (DialogInterface.BUTTON_*) of the dialog shown last */
    void answer(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }
}
