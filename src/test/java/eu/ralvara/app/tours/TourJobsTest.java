package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.fragment.StopFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.Tour;

@RunWith(RobolectricTestRunner.class)
public class TourJobsTest {

    /** No screen is left on the process-wide EventBus for the next test. */
    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    private Tour mTour = Fixtures.tour();

    private Screen openTour() {
        Screen screen = new Screen(r -> r.getType() == RequestData.Type.TOUR ? mTour : null);
        return screen.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tour", "t1"));
    }

    /**
     * A new tour opened from its notification is requested, shown with its stops and marked as
     * read (status 12); the service telling of a change has it requested again.
     */
    @Test
    public void tourArrivesAndShowsWithItsStops() {
        Screen screen = openTour();

        assertTrue(screen.shown() instanceof TourFragment);
        RecyclerView stops = screen.shown().getView().findViewById(android.R.id.list);
        assertEquals(3, stops.getAdapter().getItemCount()); // spacer + 2 stops
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "t1", "12"));

        screen.push(new StatusNotification(StatusNotification.Type.CHANGED_OR_NEW_TOUR_RECEIVED, "t1"));
        long tourRequests = screen.proxy.requests.stream().filter(r -> r.getType() == RequestData.Type.TOUR).count();
        // again on the notice, and once more as the driver the main screen then asks for updates
        assertEquals(3, tourRequests);
    }

    /**
     * A tour planned with only an end date opens and shows that date as its planned date.
     */
    @Test
    public void tourPlannedWithOnlyAnEndDateShowsThatDate() {
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.set(2026, java.util.Calendar.MARCH, 5, 17, 0);
        mTour.setEndPlanned(end.getTime());
        Screen screen = openTour();

        assertTrue(screen.shown() instanceof TourFragment);
        String date = ((android.widget.TextView) screen.shown().getView().findViewById(R.id.planned_date)).getText().toString();
        assertTrue(date, date.endsWith(" 05.03.26"));
    }

    /**
     * With two tours and none current, the drawer's tour entry lets the driver pick one; it opens.
     */
    @Test
    public void driverPicksATourFromTheDrawer() {
        Screen screen = new Screen(r -> r.getType() == RequestData.Type.TOUR ? mTour : null);
        ListItem t1 = new ListItem();
        t1.setUniqueId("t1");
        t1.setDescription("Tour 1");
        ListItem t2 = new ListItem();
        t2.setUniqueId("t2");
        t2.setDescription("Tour 2");
        screen.driver.setTours(new ArrayList<>(Arrays.asList(t1, t2)));
        screen.start();

        screen.activity.onNavigationItemSelected(((NavigationView) screen.activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tour));
        screen.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        screen.idle();

        assertTrue(screen.shown() instanceof TourFragment);
        assertTrue(screen.proxy.requests.stream().anyMatch(r -> r.getType() == RequestData.Type.TOUR && "t1".equals(r.getId())));
    }

    /**
     * Start, reject (confirmed) and archive (confirmed) each reach the service for tour t1.
     */
    @Test
    public void driverStartsRejectsAndArchivesTheTour() {
        Screen screen = openTour();
        View view = screen.shown().getView();

        screen.click(view, R.id.start_tour);
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "t1", "100"));

        screen.click(view, R.id.reject_tour);
        screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "t1", "400"));

        screen.click(view, R.id.delete_tour);
        screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("t1", screen.last(DriverAction.Type.ARCHIVE_FINISHED_TOUR).getId());
    }

    /**
     * A tap on a stop opens it with its task; done completes the task (status 3).
     */
    @Test
    public void stopOpensWithItsTasksAndTheTaskCompletes() {
        Screen screen = openTour();
        RecyclerView stops = screen.shown().getView().findViewById(android.R.id.list);
        stops.measure(0, 0);
        stops.layout(0, 0, 1000, 2000);
        stops.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.idle();

        assertTrue(screen.shown() instanceof StopFragment);
        assertEquals("s1", ((StopFragment) screen.shown()).getStopUniqueId());
        LinearLayout tasks = screen.shown().getView().findViewById(R.id.tasks);
        assertEquals(1, tasks.getChildCount());

        screen.click(tasks.getChildAt(0), R.id.done);
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "k1", "3"));
    }
}
