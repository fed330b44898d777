/*
 * Checks that each checklist item type, answered on the screen of a started stop, is sent with the
 * expected value, and that pressing done sends the task's status change. openChecklist builds a
 * tour whose first stop holds one task with the given items, shows it in a StopFragment, expands
 * the task and lays out its checklist so rows can be reached by position. Dialogs (date picker,
 * signature pad) and activity results (scanner app) are driven through Robolectric shadows, and
 * sent values are read back through Screen.checklistValue.
 */
package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.StopFragment;
import eu.ralvara.app.widget.SignatureView;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

/**
 * The driver answers the checklist of a task of the started stop; each answer reaches the service
 * as a CHECKLIST_ITEM action, done sends the task.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistJobTest {

    /** No screen is left on the process-wide EventBus for the next test. */
    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * Returns the checklist of task k1, expanded by a click on its header.
     */
    private RecyclerView openChecklist(Screen screen, ChecklistItem... items) {
        Task task = Fixtures.task("k1", items);
        Tour tour = Fixtures.tour();
        // Replaces stop s1 with a started stop of the same id whose only task is k1 with the given
        // items, so the task list has exactly one entry.
        tour.getStops().set(0, Fixtures.stop("s1", 1, TourStop.State.STARTED, task));
        screen.show(StopFragment.newInstance(tour, tour.getStops().get(0)), "tourstop");
        View taskView = ((android.view.ViewGroup) screen.shown().getView().findViewById(R.id.tasks)).getChildAt(0);
        screen.click(taskView, R.id.header);
        RecyclerView checklist = taskView.findViewById(R.id.checklist);
        // A RecyclerView only creates view holders after measure and layout; 5000 pixels of height
        // leave room for every row, and without this row() would get null for positions never laid
        // out.
        checklist.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        checklist.layout(0, 0, 1000, 5000);
        return checklist;
    }

    private static View row(RecyclerView checklist, int position) {
        // Throws NullPointerException if the row at that position was not laid out.
        return checklist.findViewHolderForAdapterPosition(position).itemView;
    }

    private String sent(Screen screen, String itemId) {
        // Null until the screen has sent a value for the item.
        return screen.checklistValue(itemId);
    }

    @Test
    public void textCheckboxDateTimeDropdownQuantityAndBarcodeAreAnsweredAndSent() {
        ChecklistItem dropdown = Fixtures.item("l", ChecklistItem.ValueType.DROPDOWN, 4);
        // Options are separated by commas; with no '*' marker the first one is shown.
        dropdown.setValue("red,green,blue");
        Screen screen = new Screen(r -> null).start();
        RecyclerView checklist = openChecklist(screen, Fixtures.item("t", ChecklistItem.ValueType.STRING, 1),
                Fixtures.item("c", ChecklistItem.ValueType.BOOLEAN, 2), Fixtures.item("d", ChecklistItem.ValueType.DATE_TIME_PICKER, 3),
                dropdown, Fixtures.item("q", ChecklistItem.ValueType.QUANTITY_ACTUAL, 5), Fixtures.item("b", ChecklistItem.ValueType.BARCODE, 6));

        EditText text = row(checklist, 0).findViewById(R.id.value);
        text.setText("all fine");
        // The value is sent on the editor's done action; setText alone is not enough.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        row(checklist, 1).findViewById(R.id.checkbox).performClick();
        row(checklist, 2).findViewById(R.id.input_date).findViewById(R.id.value).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month passed to updateDate is zero-based, so 0 is the first month; the positive
        // button then sets the date.
        datePicker.updateDate(2026, 0, 9);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AutoCompleteTextView colours = row(checklist, 3).findViewById(R.id.value);
        // A ListView holding the dropdown's own adapter lets the click listener look up position
        // 1, which is "green".
        ListView list = new ListView(screen.activity);
        list.setAdapter(colours.getAdapter());
        colours.getOnItemClickListener().onItemClick(list, null, 1, 1);
        EditText quantity = row(checklist, 4).findViewById(R.id.value);
        quantity.setText("12");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Needed before the click, so the scan intent resolves to an app and a started
        // activity-for-result exists to answer.
        installScannerApp();
        row(checklist, 5).findViewById(R.id.value).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen.activity).getNextStartedActivityForResult();
        // The scanner app returns its code in the SCAN_RESULT extra.
        shadowOf(screen.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        screen.idle();

        assertEquals("all fine", sent(screen, "t"));
        assertEquals("true", sent(screen, "c"));
        // Only the day.month.year part is checked; the time after the space is not.
        assertTrue(sent(screen, "d").startsWith("09.01.2026 "));
        assertEquals("green", sent(screen, "l"));
        assertEquals("12", sent(screen, "q"));
        assertEquals("4006381333931", sent(screen, "b"));

        screen.click(screen.shown().getView(), R.id.done);
        // Done on the stop sends task k1's status change with value "3".
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "k1", "3"));
    }

    /** A date-time item whose name has no space (one hint only) is shown and answered. */
    @Test
    public void dateTimeItemNamedWithoutSpaceIsAnsweredAndSent() {
        ChecklistItem delivered = Fixtures.item("d", ChecklistItem.ValueType.DATE_TIME_PICKER, 1);
        delivered.setName("Delivered");
        Screen screen = new Screen(r -> null).start();
        RecyclerView checklist = openChecklist(screen, delivered);

        row(checklist, 0).findViewById(R.id.input_date).findViewById(R.id.value).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2026, 0, 9);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the posted value arrive before it is read.
        screen.idle();

        assertTrue(sent(screen, "d").startsWith("09.01.2026 "));
    }

    /** a dropdown whose preselected option ('*') is not the first shows that option */
    @Test
    public void dropdownShowsItsPreselectedOption() {
        ChecklistItem dropdown = Fixtures.item("l", ChecklistItem.ValueType.DROPDOWN, 1);
        // The '*' marks the preselected option; the shown text leaves it out.
        dropdown.setValue("red,green*,blue");
        Screen screen = new Screen(r -> null).start();
        RecyclerView checklist = openChecklist(screen, dropdown);

        AutoCompleteTextView colours = row(checklist, 0).findViewById(R.id.value);
        assertEquals("green", colours.getText().toString());
    }

    @Test
    public void photoAndSignatureAreTakenAndSent() throws Exception {
        Screen screen = new Screen(r -> null).start();
        RecyclerView checklist = openChecklist(screen, Fixtures.item("p", ChecklistItem.ValueType.PICTURE, 1),
                Fixtures.item("s", ChecklistItem.ValueType.SIGNATURE, 2));

        screen.takePhoto(row(checklist, 0).findViewById(R.id.button));
        // The photo is stored asynchronously, so the test waits until the item has a value.
        screen.await(() -> sent(screen, "p") != null);

        row(checklist, 1).findViewById(R.id.sign).performClick();
        androidx.appcompat.app.AlertDialog pad = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        SignatureView signature = pad.findViewById(R.id.signature);
        long now = SystemClock.uptimeMillis();
        // A down then a move draws one stroke on the pad before it is confirmed.
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 20, 0));
        pad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.await(() -> sent(screen, "s") != null);

        // The photo is sent as a JPEG file name, the signature as a PNG.
        assertTrue(sent(screen, "p").endsWith(".jpg"));
        assertTrue(sent(screen, "s").endsWith(".png"));
    }

    /** the barcode scanner app IntentIntegrator hands the scan to */
    private static void installScannerApp() {
        // Registers an activity for the SCAN intent with the default category, so the scanner
        // lookup finds one and the scan is started for result.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

}
