/*
 * Robolectric tests of the alarms list screen, run inside a Cab whose request handler answers
 * ALARMS requests with a fixed list. Each test clicks rows, buttons or the menu, reads the
 * ALARM_REQ driver action the screen sent, then hands the screen a new Alarms list through reply
 * and checks what it shows.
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
import eu.ralvara.app.fragment.AlarmsFragment;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends CabTest {

    /**
     * Keeps the given order, so row 0 is the first alarm passed; with no arguments it gives an
     * empty list, which makes the screen show noData.
     */
    private static Alarms alarms(Alarm... list) {
        Alarms alarms = new Alarms();
        for (Alarm a : list) {
            alarms.addAlarm(a);
        }
        return alarms;
    }

    /**
     * Only id and state vary; the row shows the third and fourth strings joined as "T1: Chamber 1
     * above range".
     */
    private static Alarm alarm(String id, int state) {
        return Alarm.createInstance(id, "ctx", 2, state, "T1", "Chamber 1 above range", new Date(0));
    }

    private Cab openAlarms() {
        // a1 (state 1) is the alarm opened and marked read; a2 (state 3) is the one deleted.
        Alarms stored = alarms(alarm("a1", 1), alarm("a2", 3));
        // Any request other than ALARMS gets null.
        Cab cab = new Cab(r -> r.getType() == RequestData.Type.ALARMS ? stored : null);
        AlarmsFragment.show(cab.activity.getSupportFragmentManager());
        cab.idle();
        return cab;
    }

    /**
     * The alarms are listed; opening a new one marks it read, the detail shows its state, and
     * the driver acknowledges it.
     */
    @Test
    public void alarmIsReadAndAcknowledged() {
        Cab cab = openAlarms();
        assertEquals(View.GONE, cab.view(R.id.noData).getVisibility());
        assertEquals("T1: Chamber 1 above range", ((TextView) cab.row(R.id.list, 0).findViewById(R.id.alarm_message)).getText().toString());

        cab.row(R.id.list, 0).performClick();
        cab.idle();
        DriverAction read = cab.last(DriverAction.Type.ALARM_REQ);
        assertEquals("setState", read.getValue1());
        assertEquals("a1", read.getId());
        assertEquals("Read", read.getValue2());

        // a1 comes back in state 2, which the detail shows as "Read".
        cab.reply(alarms(alarm("a1", 2), alarm("a2", 3)));
        assertEquals("Read", ((TextView) cab.view(R.id.detail_state)).getText().toString());
        cab.click(R.id.btn_ack);
        DriverAction ack = cab.last(DriverAction.Type.ALARM_REQ);
        assertEquals("a1", ack.getId());
        assertEquals("AckSent", ack.getValue2());
    }

    /**
     * An alarm is deleted after the driver confirms, then all of them from the menu; the empty
     * list says so.
     */
    @Test
    public void alarmsAreDeletedOneAndAll() {
        Cab cab = openAlarms();
        cab.row(R.id.list, 1).performClick();
        cab.idle();
        cab.click(R.id.btn_delete);
        // Nothing is sent until the confirmation dialog's positive button is pressed.
        cab.answer(DialogInterface.BUTTON_POSITIVE);
        DriverAction delete = cab.last(DriverAction.Type.ALARM_REQ);
        assertEquals("delete", delete.getValue1());
        assertEquals("a2", delete.getId());
        // Once the list no longer holds the shown alarm, its detail is hidden.
        cab.reply(alarms(alarm("a1", 1)));
        assertEquals(View.GONE, cab.view(R.id.alarm_detail).getVisibility());

        // Deleting all also asks first, so the dialog is answered before the action is read.
        shadowOf(cab.activity).clickMenuItem(R.id.menu_delete_all);
        cab.idle();
        cab.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("deleteAll", cab.last(DriverAction.Type.ALARM_REQ).getValue1());
        cab.reply(alarms());
        assertEquals(View.VISIBLE, cab.view(R.id.noData).getVisibility());
    }
}
