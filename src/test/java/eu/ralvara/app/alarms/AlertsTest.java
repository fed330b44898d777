/*
 * Drives the alerts dialog inside a Robolectric-hosted Cab. Each test shows the dialog with a few
 * alerts and trailer t1, then swipes the first list row to the right using synthetic touch events.
 * It then reads the driver actions and data requests that the cab's FakeProxy recorded.
 * swipeFirstRow only works after showAlerts has idled the main looper, because it needs the
 * dialog's list to exist and to hold at least one child.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.fragment.AlertsDialogFragment;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends CabTest {

    /**
     * Builds a bare alert carrying only an id and a message; the tests check only the id echoed
     * back in ALERT_CONFIRMED.
     */
    private static Alert alert(String id, String text) {
        Alert alert = new Alert();
        alert.setUniqueId(id);
        alert.setMessage(text);
        return alert;
    }

    /** the driver swipes the first row to the right */
    /** Shows the alerts of the given vehicle (or none) with trailer t1. */
    private static AlertsDialogFragment showAlerts(Cab cab, Vehicle vehicle, Alert... alerts) {
        Trailer trailer = new Trailer();
        trailer.setUniqueId("t1");
        // The varargs array is copied into an ArrayList for newInstance; the vehicle may be null,
        // as in the first test.
        AlertsDialogFragment dialog = AlertsDialogFragment.newInstance(new ArrayList<>(Arrays.asList(alerts)), vehicle, trailer);
        dialog.show(cab.activity.getSupportFragmentManager(), "dialog-alerts");
        // Idling lets the show transaction run, so the caller can find android.R.id.list in the
        // dialog right away.
        cab.idle();
        return dialog;
    }

    private static void swipeFirstRow(Cab cab, RecyclerView list) {
        // Measure and layout at 1000x400 make the RecyclerView create its row views; without them
        // getChildAt(0) has nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 400);
        // All events use the vertical middle of the first row, so every one of them lands on that
        // row.
        float y = list.getChildAt(0).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger moves from x=20 to x=950 of the 1000 px wide list, a 930 px drag to the
        // right.
        float[] xs = {20, 60, 200, 500, 800, 950};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            // Moves are 16 ms apart: the third move, for example, is at t+48, and the final up
            // event is at t+6*16=t+96.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + xs.length * 16, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        // Two seconds of looper time let the swipe animation and the row removal finish before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        cab.idle();
    }

    /**
     * Each alert the driver swipes aside is confirmed for the trailer, whose data is asked for
     * again; confirming the last one closes the alerts.
     */
    @Test
    public void alertsAreConfirmedBySwipe() {
        // the host runs no content providers: Picasso's hands Picasso.get() the context
        Robolectric.setupContentProvider(PicassoProvider.class);
        Cab cab = new Cab(r -> null);
        AlertsDialogFragment dialog = showAlerts(cab, null, alert("al1", "Door open"), alert("al2", "Tyre pressure low"));
        RecyclerView list = dialog.getDialog().findViewById(android.R.id.list);

        // The first swipe confirms al1 against the trailer ("trailer", "t1") and leaves one of the
        // two rows.
        swipeFirstRow(cab, list);
        DriverAction confirmed = cab.last(DriverAction.Type.ALERT_CONFIRMED);
        assertEquals("al1", confirmed.getId());
        assertEquals("trailer", confirmed.getValue1());
        assertEquals("t1", confirmed.getValue2());
        // The most recent request must be the refresh of trailer t1 that follows the confirmation.
        RequestData refresh = cab.proxy.requests.get(cab.proxy.requests.size() - 1);
        assertEquals(RequestData.Type.TRAILER, refresh.getType());
        assertEquals("t1", refresh.getId());
        assertEquals(1, list.getAdapter().getItemCount());

        swipeFirstRow(cab, list);
        assertEquals("al2", cab.last(DriverAction.Type.ALERT_CONFIRMED).getId());
        // Swiping the second and last alert dismisses the dialog.
        assertFalse(((DialogFragment) dialog).isAdded());
    }

    /** An alert swiped aside for a truck with its trailer asks for the trailer's data again. */
    @Test
    public void alertOfATruckWithTrailerRefreshesTheTrailer() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Cab cab = new Cab(r -> null);
        Vehicle vehicle = new Vehicle();
        vehicle.setUniqueId("v1");
        AlertsDialogFragment dialog = showAlerts(cab, vehicle, alert("al1", "Door open"));

        // Even with vehicle v1 given, the refresh still goes to trailer t1.
        swipeFirstRow(cab, dialog.getDialog().findViewById(android.R.id.list));
        RequestData refresh = cab.proxy.requests.get(cab.proxy.requests.size() - 1);
        assertEquals(RequestData.Type.TRAILER, refresh.getType());
        assertEquals("t1", refresh.getId());
    }
}
