package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.fragment.StopFragment;

/**
 * By use, started as ToursByUseTest starts it (the README's start, the gateway stand-in sending
 * tour T100 with its stops S1 and S2): each button the tour, stop and task screens show on the
 * way through the tour carries a word.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonWordsByUseTest {

    private final ToursByUseTest tours = new ToursByUseTest();

    @Before
    public void start() throws Exception {
        tours.start();
    }

    @After
    public void close() throws Exception {
        tours.close();
    }

    @Test
    public void theTourStopAndTaskScreensShowAWordOnEachButton() throws Exception {
        tours.sendTour();
        tours.openTour();
        tours.stops();
        assertEquals("tour screen", "[]", blankButtons(tours.shown().getView()));
        ServiceStart.click(tours.shown().getView(), tours.shown().getString(com.solmetor.lib_string_res.R.string.start_tour));
        tours.stopRow(3).performClick(); // S1
        assertTrue(ToursByUseTest.until(() -> tours.shown() instanceof StopFragment && ServiceStart.texts(tours.shown().getView()).contains("Customer A")));
        assertEquals("stop screen", "[]", blankButtons(tours.shown().getView()));

        tours.press(null, R.id.start_stop);
        assertEquals("stop started", "[]", blankButtons(tours.shown().getView()));
        tours.press(0, R.id.done); // arrived
        tours.press(1, R.id.start); // loading
        assertEquals("loading started", "[]", blankButtons(tours.shown().getView()));
        tours.press(1, R.id.done);
        tours.press(2, R.id.start); // waiting
        assertEquals("waiting started", "[]", blankButtons(tours.shown().getView()));
    }

    /** the ids of the buttons shown below the view that show no word */
    private static String blankButtons(View view) {
        List<String> blank = new ArrayList<>();
        collectBlank(view, blank);
        return blank.toString();
    }

    private static void collectBlank(View view, List<String> blank) {
        if (view instanceof Button && !(view instanceof CompoundButton) && view.isShown()
                && ((Button) view).getText().toString().trim().isEmpty()) {
            blank.add(view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectBlank(((ViewGroup) view).getChildAt(i), blank);
            }
        }
    }
}
