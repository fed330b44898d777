/*
 * Runs a StandardDepartureCheck against a started TestRuntime that holds a recording Messages
 * client. The test marks one checklist item as not OK and then completes the task through a status
 * change. It then checks two results: a SendExt request naming a PDF reaches the Messages client,
 * and exactly one non-empty PDF lies in the app's files_cap directory.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The departure check: its checklist, a faulty item, and on completion the PDF report sent as an extended message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandardDepartureCheckTest {
    /**
     * Each test starts its own components on this runtime, and tearDown stops them so they don't
     * outlive the test.
     */
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /**
     * Builds the DriverAction that the check handlers read: type, id and two values. value2 stays
     * null where the handler needs only one value.
     */
    private static DriverAction action(DriverAction.Type type, String id, String value1, String value2) {
        DriverAction a = new DriverAction();
        a.setType(type);
        a.setId(id);
        a.setValue1(value1);
        a.setValue2(value2);
        return a;
    }

    @Test
    public void checklistEndsInAPdfReportMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marked as mounted before the check runs, because the report is read back below from
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestRuntime.Recorder messages = CompTestSupport.client("messages", "Messages");
        // The Messages client must be running before the check completes, since the await on the
        // SendExt request looks at what this recorder received.
        mRuntime.start(messages);
        StandardDepartureCheck check = new StandardDepartureCheck(app);

        Task task = check.createTask();
        assertEquals("departure_check", task.getUniqueId());
        assertTrue(task.getChecklist().size() > 0);

        // Sends the localized not-OK spinner text for one item. A handled action must also return
        // the changed task.
        DriverTask.HandleCiResult result = check.handleChecklistItem(action(DriverAction.Type.CHECKLIST_ITEM, "dc_beleuchtung", app.getString(R.string.spinner_nok), null));
        assertTrue(result.mHandledAction);
        assertNotNull(result.mChangedTask);

        // Value "3" for the task with the check's own id is what triggers the report here, and the
        // call returns true once it is handled.
        assertTrue(check.handleStatusChange(action(DriverAction.Type.CHANGE_OF_STATUS, "departure_check", "Task", "3")));
        AppEvent sent = await(messages, "SendExt", "REQ");
        assertNotNull(sent);
        String content = ((FvDataList) sent.mData).findValueAsString("Message/Content", "");
        assertTrue(content, content.contains(".pdf"));

        // listFiles returns null when the directory does not exist, which the next assertion
        // catches. Only names ending in .pdf are counted.
        File[] reports = new File(app.getExternalFilesDir(null), "files_cap/").listFiles((d, n) -> n.endsWith(".pdf"));
        assertNotNull(reports);
        assertEquals(1, reports.length);
        assertTrue(reports[0].length() > 0);
    }
}
