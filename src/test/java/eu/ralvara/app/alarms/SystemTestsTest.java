/*
 * Drives the system-tests screen inside a Cab: open() loads three tests and answers SYSTEM_TESTS
 * requests with one shared data object, and run() picks a spinner entry and presses run. The tests
 * then check the DriverAction the screen sends or the UI it opens. The run-all case answers with
 * OK results and reads the log list. The photo case answers the camera intent by writing a JPEG to
 * the file the intent asked for, and the scan case pushes a QR frame into the camera provider.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.DialogFragment;

import com.solmetor.app.android.core.test.SystemTest;
import com.solmetor.app.android.core.test.SystemTestCaptureImage;
import com.solmetor.app.android.core.test.SystemTestFileAccess;
import com.solmetor.app.android.core.test.SystemTestResult;
import com.solmetor.app.android.core.test.SystemTestScanCode;
import com.solmetor.app.android.core.test.SystemTestsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.SystemTestsFragment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

@RunWith(RobolectricTestRunner.class)
public class SystemTestsTest extends CabTest {

    /**
     * Shared by the request handler in open() and the tests, which fill in results after the
     * screen asked for it and then reply with it.
     */
    private final SystemTestsData data = new SystemTestsData();

    private Cab open() {
        // The order fixes the spinner positions run() relies on: 1 is file access, 2 is image
        // capture, 3 is code scanning, and 0 runs all.
        data.setTests(new ArrayList<>(Arrays.asList(new SystemTestFileAccess(), new SystemTestCaptureImage(), new SystemTestScanCode())));
        data.setOneResultIndex(-1);
        // Only SYSTEM_TESTS requests get the data; every other request is answered with null.
        Cab cab = new Cab(r -> r.getType() == RequestData.Type.SYSTEM_TESTS ? data : null);
        cab.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SystemTestsFragment.newInstance(), "system-tests").commit();
        cab.idle();
        return cab;
    }

    /** picks test number n (1-based; 0 = all) and runs it; a UI test opens its dialog */
    private static Dialog run(Cab cab, int n) {
        ((Spinner) cab.view(R.id.spinner_tests)).setSelection(n);
        // Settles the selection before the click, so the run button acts on the chosen test.
        cab.idle();
        cab.click(R.id.btn_run_tests);
        // Running all tests shows no dialog, so null is returned; a single UI test shows its
        // dialog under this tag, and its own run button then starts the test.
        DialogFragment dialog = (DialogFragment) cab.activity.getSupportFragmentManager().findFragmentByTag("dialog-shipment-details");
        if (dialog == null) {
            return null;
        }
        dialog.getDialog().findViewById(R.id.btn_run_test).performClick();
        cab.idle();
        return dialog.getDialog();
    }

    private static DriverAction userResult(Cab cab) {
        DriverAction action = cab.last(DriverAction.Type.SYSTEM_TESTS);
        // Every per-test answer from the driver carries this id, unlike the run-all request
        // checked in the first test.
        assertEquals("FINE_ILLDOITMYSELF", action.getId());
        return action;
    }

    /**
     * All tests are run by the service; their results go to the log, which the driver saves.
     */
    @Test
    public void allTestsRunAndTheLogIsSaved() {
        Cab cab = open();
        run(cab, 0);
        assertEquals("BRING_ME_EVERYONE", cab.last(DriverAction.Type.SYSTEM_TESTS).getId());

        ArrayList<SystemTestResult> results = new ArrayList<>();
        for (SystemTest test : data.getTests()) {
            // One OK result per test, in the order of getTests(), each with the message "<id>
            // done".
            SystemTestResult result = new SystemTestResult(SystemTestResult.resultstate.OK);
            result.setMessage(test.getId() + " done");
            results.add(result);
        }
        data.setResults(results);
        cab.reply(data);
        StringBuilder log = new StringBuilder();
        // Reads at most 20 rows and stops at the first missing one; each row goes on its own line
        // so a failed assertion prints the whole log.
        for (int i = 0; i < 20 && cab.row(R.id.test_log, i) != null; i++) {
            log.append(((android.widget.TextView) cab.row(R.id.test_log, i).findViewById(R.id.text)).getText()).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("Test:ScanCode - Result:OK"));

        // Granted just before saving, because the log is written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cab.click(R.id.btn_save_logs);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("saved log to /idem_system_tests/testlog_"));
    }

    /**
     * The photo test opens the camera app; the photo it took is shown and the driver rates it.
     */
    @Test
    public void photoTestShowsThePhotoTaken() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Makes any AsyncTask the screen starts run at once on the calling thread, so the photo is
        // handled before the next idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Cab cab = open();
        Dialog dialog = run(cab, 2);

        ShadowActivity.IntentForResult camera = shadowOf(cab.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Rebuilds the target file from the last path segment of EXTRA_OUTPUT under files_cap in
        // the app's external files directory, so the photo lands where the screen will look for
        // it.
        File photo = new File(new File(cab.activity.getExternalFilesDir(null), "files_cap"), output.getLastPathSegment());
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Any valid JPEG will do; a blank 64x48 bitmap is enough.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With EXTRA_OUTPUT the camera delivers the photo through the file, so the result intent
        // carries no data.
        shadowOf(cab.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cab.idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image).getVisibility());

        dialog.findViewById(R.id.btn_test_ok).performClick();
        cab.idle();
        // value1 is "1" here and "2" in the scan case, the position of each test in the list
        // open() sets.
        assertEquals("1", userResult(cab).getValue1());
        assertEquals("OK", userResult(cab).getValue2());
    }

    /**
     * The scan test opens the scan view; the QR code held in front of the camera is read and its
     * text goes into the test's result.
     */
    @Test
    public void scanTestReadsTheCodeTheCameraSees() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Cab cab = open();
        run(cab, 3);
        assertTrue(cab.activity.getSupportFragmentManager().findFragmentByTag("scan-view-dlg") != null);

        QrFrame frame = new QrFrame("PALLET-4711");
        // showFrame must report that the frame was taken, that is, that the scan view has
        // something bound to receive it.
        assertTrue(ProcessCameraProvider.showFrame(frame));
        cab.idle();
        // A CameraX analyzer has to close each frame it receives before it gets the next one.
        assertTrue(frame.closed);
        DriverAction result = userResult(cab);
        assertEquals("2", result.getValue1());
        // endsWith, because value3 may carry other text before the scan result.
        assertTrue(result.getValue3(), result.getValue3().endsWith("Scan result: PALLET-4711"));
    }
}
