/*
 * Robolectric test of the stop's problem report: the stop gets a one-item problem checklist that
 * asks for a picture, then the driver opens the report, takes the photo and submits it. The photo
 * is scaled and stored in the background, so the test polls with Screen.await until the checklist
 * value reaches the service, and only then submits. FakeProxy.closeAll runs after each test.
 */
package eu.ralvara.app.tours;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.StopFragment;
import eu.ralvara.app.fragment.StopProblemFragment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

@RunWith(RobolectricTestRunner.class)
public class StopProblemJobTest {

    /** No screen is left on the process-wide EventBus for the next test. */
    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * From the stop the driver opens the problem report, photographs the problem and reports it
     * (confirmed): the photo and the stop's REPORT_PROBLEM reach the service.
     */
    @Test
    public void stopProblemIsReportedWithAPhoto() throws Exception {
        Tour tour = Fixtures.tour();
        TourStop stop = tour.getStops().get(0);
        // One PICTURE item "pp" gives the report's list a single row, at position 0.
        stop.setProblemChecklist(new ArrayList<>(Arrays.asList(Fixtures.item("pp", ChecklistItem.ValueType.PICTURE, 1))));
        Screen screen = new Screen(r -> null).start().show(StopFragment.newInstance(tour, stop), "tourstop");

        screen.click(screen.shown().getView(), R.id.report_stop_problem);
        assertTrue(screen.shown() instanceof StopProblemFragment);
        RecyclerView problems = screen.shown().getView().findViewById(R.id.problem_checklist);
        // Layout has to happen before the row's view holder and its photo button exist.
        problems.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        problems.layout(0, 0, 1000, 3000);
        screen.takePhoto(problems.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button));
        // Waits at most about 3 s (150 rounds of 20 ms) until a CHECKLIST_ITEM for pp has been
        // sent.
        screen.await(() -> screen.checklistValue("pp") != null);

        screen.click(screen.shown().getView(), R.id.submit_problem);
        // Submitting asks for confirmation, and the positive answer sends REPORT_PROBLEM for stop
        // s1.
        screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.checklistValue("pp").endsWith(".jpg"));
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "s1", "REPORT_PROBLEM"));
    }
}
