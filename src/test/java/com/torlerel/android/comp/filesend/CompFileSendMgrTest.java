/*
 * Checks that the file send manager splits a file in its out directory into fixed-size fragments,
 * hands each fragment to Comm as a macro 57 message, and deletes the file once it is sent. The
 * fake Comm collects the messages in arrival order, so the last list entry is the last fragment.
 */
package com.torlerel.android.comp.filesend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompFileSendMgrTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void fileIsSentInFragmentsAsMacro57AndDeleted() throws Exception {
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        // 27 bytes a fragment: 7 header bytes and the 9 byte name leave 11 bytes of the file
        mRuntime.start(new CompFileSendMgr("FiSeMgr", RuntimeEnvironment.getApplication(), 27), comm);
        IFileSendMgr fiSeMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
        // Byte i holds the value i, so every byte's value equals its file offset and fragment
        // content can be checked by offset.
        byte[] data = new byte[25];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File file = new File(fiSeMgr.getOutDir(), "pic_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }

        assertEquals(Arrays.asList("pic_1.jpg"), fiSeMgr.sendFiles("PIC"));

        // With 11 file bytes per fragment, the 25-byte file needs three fragments: 11 + 11 + 3.
        assertEquals(3, comm.sent.size());
        FvDataList last = comm.sent.get(2);
        assertEquals("57", last.findValueAsString("MessageData/Macro", null));
        assertEquals("M57:pic_1.jpg:3/3", last.findValueAsString("ServiceData/Ctx", null));
        byte[] fragment = last.findItem("MessageData/Binary", FvDataArray.class).mValue;
        // type 0x12, index 2, of 3, name length 9, name, then the last 3 bytes of the file
        assertArrayEquals(new byte[]{0x12, 0, 2, 0, 3, 0, 9}, Arrays.copyOf(fragment, 7));
        // File data starts at 7 + 9 = 16 in each fragment; the third fragment starts at file
        // offset 22, so its data bytes are 22, 23 and 24.
        assertArrayEquals(new byte[]{22, 23, 24}, Arrays.copyOfRange(fragment, 16, 19));
        assertFalse(file.exists());
    }
}
