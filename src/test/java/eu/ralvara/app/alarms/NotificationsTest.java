/*
 * Lists two system notifications through a Cab that answers SYSNOTIFICATIONS. The test then checks
 * three SYSNOTE_REQ actions: deleting one row, deleting all from the menu with confirmation, and
 * marking the open notification read when the screen is popped. Each check takes the latest
 * SYSNOTE_REQ, so the steps must run in this order.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.NotificationsFragment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.SystNotification;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends CabTest {

    /**
     * The notifications are listed; one is deleted, then all from the menu; the open one the
     * driver saw is marked read when the screen is left.
     */
    @Test
    public void notificationsAreListedDeletedAndRead() {
        SysNotifications notes = new SysNotifications();
        // Two notifications, n1 and n2, with different texts; their order in the list is what the
        // row checks rely on.
        notes.addSysNote(SystNotification.createInstance("n1", "ctx", 1, 1, "New tour", "Tour 7 arrived", new Date(), "info"));
        notes.addSysNote(SystNotification.createInstance("n2", "ctx", 3, 2, "Update", "Update installed", new Date(), "info"));
        Cab cab = new Cab(r -> r.getType() == RequestData.Type.SYSNOTIFICATIONS ? notes : null);
        NotificationsFragment.show(cab.activity.getSupportFragmentManager());
        cab.idle();
        // Row 0 is expected to show n1's text.
        assertEquals("Tour 7 arrived", ((TextView) cab.row(R.id.list, 0).findViewById(R.id.text)).getText().toString());

        // Deleting row 1 sends SYSNOTE_REQ with id n2 and "delete".
        cab.row(R.id.list, 1).findViewById(R.id.delete).performClick();
        cab.idle();
        DriverAction delete = cab.last(DriverAction.Type.SYSNOTE_REQ);
        assertEquals("delete", delete.getValue1());
        assertEquals("n2", delete.getId());

        // Delete-all asks first; the positive answer sends "deleteAll".
        shadowOf(cab.activity).clickMenuItem(R.id.menu_delete_all);
        cab.idle();
        cab.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("deleteAll", cab.last(DriverAction.Type.SYSNOTE_REQ).getValue1());

        // Leaving the screen sends "setState" with "Read" for n1.
        cab.activity.getSupportFragmentManager().popBackStack();
        cab.idle();
        DriverAction read = cab.last(DriverAction.Type.SYSNOTE_REQ);
        assertEquals("setState", read.getValue1());
        assertEquals("n1", read.getId());
        assertEquals("Read", read.getValue2());
    }
}
