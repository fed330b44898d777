/*
 * Walks the driver-task flow through the navigation drawer: the driver tasks list, a task's
 * checklist, done, then the report list. The test gives the driver one departure check task, opens
 * it from the list, ticks its one checkbox and presses done. It then puts an empty PDF in
 * files_cap, pushes the finished task back as the service's response, and checks that the report's
 * button starts a PDF viewer.
 */
package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.DriverTaskFragment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Task;

@RunWith(RobolectricTestRunner.class)
public class DriverTaskJobTest {

    /** No screen is left on the process-wide EventBus for the next test. */
    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * Lays out a list 1000 wide and at most 3000 tall, so its first row's view holder exists for
     * findViewHolderForAdapterPosition.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /**
     * From the drawer's driver tasks the driver runs the departure check (answers it, done); the
     * service's report of it is listed and opens in a PDF viewer.
     */
    @Test
    public void departureCheckRunsAndItsReportOpens() throws Exception {
        Task check = Fixtures.task("dc1", Fixtures.item("tyres", ChecklistItem.ValueType.BOOLEAN, 1));
        check.setName("Departure check");
        Screen screen = new Screen(r -> null);
        // Set before start(), so the drawer's task list already holds the check.
        screen.driver.setTasks(new ArrayList<>(Arrays.asList(check)));
        screen.start();

        screen.activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) screen.activity.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_driver_tasks));
        screen.idle();
        laidOut(screen.shown().getView().findViewById(R.id.task_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.idle();
        assertTrue(screen.shown() instanceof DriverTaskFragment);

        View task = screen.shown().getView();
        laidOut(task.findViewById(R.id.checklist)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox).performClick();
        screen.click(task, R.id.done);
        // The tick is sent under the item's id as "true", and done sends status "3" for task dc1.
        assertEquals("true", screen.checklistValue("tyres"));
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "dc1", "3"));

        File reports = new File(screen.activity.getExternalFilesDir(null), "files_cap");
        reports.mkdirs();
        // An empty file is enough: its name joins "Truck", the task name and a timestamp, and it
        // lets the screen list a report for this task.
        new File(reports, "TruckDeparture check_20261215-101500.pdf").createNewFile();
        check.setState(3);
        // The task, now in state 3, comes back as a successful Response, which refreshes the
        // screen so its documents list is filled.
        screen.push(new Response(true, check));
        laidOut(screen.shown().getView().findViewById(R.id.documents)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.action_button).performClick();

        // Opening the report starts an ACTION_VIEW intent typed application/pdf.
        Intent viewer = shadowOf(screen.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }
}
