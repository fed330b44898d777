package eu.ralvara.app.tours;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

/**
 * The driver's side of a test: driver d1 logged in, the service (FakeProxy) answering the
 * screens' requests, MainActivity started, and what the screens sent back.
 */
class Screen {

    final Driver driver = new Driver();
    final FakeProxy proxy;
    MainActivity activity;
    /** what the service does on its own when an action arrives (status notifications ...) */
    java.util.function.Consumer<DriverAction> onAction;

    /**
     * answers: the service's answer to each RequestData other than DRIVER (null: no answer).
     */
    Screen(Function<RequestData, Serializable> answers) {
        forgetFileProviderRoots();
        driver.setUniqueId("d1");
        proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DRIVER ? driver : answers.apply(r)) {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                if (msg.what == 5 && onAction != null) {
                    onAction.accept(actions.get(actions.size() - 1));
                }
            }
        };
        Application.getInstance().updateDriver(driver);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Application.Preferences.SESSION_DRIVER_ID, "d1").commit();
    }

    /**
     * FileProvider keeps the roots it resolved once per process; each test has other directories.
     */
    private static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    Screen start(Intent intent) {
        ActivityController<MainActivity> controller = FakeProxy.open(MainActivity.class, intent);
        activity = controller.get();
        idle();
        return this;
    }

    Screen start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** replaces the screen in the container, as the drawer or a tile does */
    Screen show(Fragment fragment, String tag) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
        idle();
        return this;
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    void push(Serializable data) {
        proxy.push(data);
        idle();
    }

    List<DriverAction> actions(DriverAction.Type type) {
        List<DriverAction> list = new ArrayList<>();
        for (DriverAction a : proxy.actions) {
            if (a.getType() == type) {
                list.add(a);
            }
        }
        return list;
    }

    /** whether the screens sent an action of the type for the id with value2 */
    boolean sent(DriverAction.Type type, String id, String value2) {
        for (DriverAction a : actions(type)) {
            if (id.equals(a.getId()) && java.util.Objects.equals(value2, a.getValue2())) {
                return true;
            }
        }
        return false;
    }

    DriverAction last(DriverAction.Type type) {
        List<DriverAction> list = actions(type);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Presses a button (DialogInterface.BUTTON_*) of the dialog shown last, either kind of
     * AlertDialog.
     */
    void answer(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The camera app takes the photo the screen asks for with a click on the button. */
    void takePhoto(View button) throws java.io.IOException {
        ServiceStart.takePhoto(activity, button);
    }

    /** waits for what the screens do in the background (photo scaling, files) to reach the service */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** the value1 of the first CHECKLIST_ITEM sent for the item */
    String checklistValue(String itemId) {
        for (DriverAction a : actions(DriverAction.Type.CHECKLIST_ITEM)) {
            if (a.getId().equals(itemId)) {
                return a.getValue1();
            }
        }
        return null;
    }
}
