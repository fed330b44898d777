/*
 * Opens BaseActivity on the diagnostics fragment for driver d1, whose config holds a password
 * item. A FakeProxy answers DIAGNOSTICS with one diagnose value. enterPassword presses the first
 * row's button, types into the password dialog and confirms it, then returns whatever dialog
 * appears next. The activity is built directly rather than through Cab, so it is registered with
 * Cab.track for CabTest to close after the test.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.BaseActivity;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

@RunWith(RobolectricTestRunner.class)
public class DeleteUserDataTest extends CabTest {

    /**
     * Runs every task pending on the main looper, as Cab.idle does; this test has no Cab.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects the list's first row to hold R.id.button. It returns the latest dialog after
     * confirming, which is the error dialog for a wrong password or the list of kinds for the
     * right one.
     */
    private static AlertDialog enterPassword(BaseActivity activity, String password) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Layout gives the RecyclerView its rows, so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(R.id.button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * In the diagnostics the driver deletes stored user data behind the configured password: a
     * wrong password is refused, with the right one the kinds picked are deleted.
     */
    @Test
    public void userDataIsDeletedBehindThePassword() {
        Driver driver = new Driver();
        driver.setUniqueId("d1");
        // The item's text "4711" is the password the test compares against.
        ConfigItem password = new ConfigItem(92, true);
        password.setTextValue("4711");
        driver.setConfig(new ArrayList<>(Arrays.asList(password)));
        Application.getInstance().updateDriver(driver);
        Diagnose diagnose = new Diagnose();
        // The only diagnose value is the delete-user-data headline string followed by "##"; the
        // test expects it as the list's first row with the button.
        diagnose.setValues(new ArrayList<>(Arrays.asList(RuntimeEnvironment.getApplication()
                .getString(com.solmetor.lib_string_res.R.string.diagnose_headline_delete_user_data) + "##")));
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DIAGNOSTICS ? diagnose : null);
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), BaseActivity.class).putExtra("fragment", "diagnostics")).setup();
        // Tracking lets CabTest close this activity when the test ends.
        Cab.track(controller);
        BaseActivity activity = controller.get();
        idle();

        // "1234" does not match "4711", so the latest dialog shows the password error message.
        AlertDialog refused = enterPassword(activity, "1234");
        assertEquals(activity.getString(com.solmetor.lib_string_res.R.string.devcfg_password_dialog_error),
                shadowOf(refused).getMessage().toString());
        refused.dismiss();

        AlertDialog kinds = enterPassword(activity, "4711");
        ListView items = kinds.getListView();
        items.measure(0, 0);
        items.layout(0, 0, 1000, 1000);
        shadowOf(items).performItemClick(1);
        shadowOf(items).performItemClick(3);
        kinds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The delete action must be the last one recorded by the proxy.
        DriverAction delete = proxy.actions.get(proxy.actions.size() - 1);
        assertEquals(DriverAction.Type.DELETE_USER_DATA, delete.getType());
        assertEquals("alarms,messages", delete.getValue1());
    }
}
