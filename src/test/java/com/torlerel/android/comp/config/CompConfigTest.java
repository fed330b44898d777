/*
 * Exercises the configuration component end to end through the test runtime. A recorder client
 * sends public write and read requests for one parameter, and the test checks the replies and
 * database notices that come back. The first write creates the parameter and the second changes
 * it, so the notices are New_IND and then Changed_IND, and the later read returns the second
 * value. A direct call to setConfigItem at the end checks the data type rule without the event
 * path.
 */
package com.torlerel.android.comp.config;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompConfigTest {
    /**
     * Each test instance gets a fresh runtime, and tearDown stops it so no started component
     * outlives its test.
     */
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /**
     * Builds a write request that nests the long value under DYNCFG and CPARAMS, with ctx as the
     * request context; for example, write("w1", 1) stores p_enable_tours as the long 1.
     */
    private static FvDataList write(String ctx, long value) {
        return new FvDataList("Data").insertItem(new FvDataString("Ctx", ctx))
                .insertItem(new FvDataList("DYNCFG").insertItem(
                        new FvDataList("CPARAMS").insertItem(new FvDataLong("p_enable_tours", value))));
    }

    @Test
    public void writeReadAndChangeNotices() throws Exception {
        CompConfig config = new CompConfig("Config", RuntimeEnvironment.getApplication());
        TestRuntime.Recorder client = CompTestSupport.client("client", "Config");
        mRuntime.start(config, client);

        client.sendPublicAppEventMessage("SrvConfWriteParams", "ConfigDB", "Write_REQ", write("w1", 1));
        AppEvent written = await(client, "ConfigDB", "Write_IND");
        // The write reply holds the stored value under ConfigDB/CPARAMS, while the read reply
        // further down has it under DYNCFG/CPARAMS.
        assertEquals("1", ((FvDataList) written.mData).findValueAsString("ConfigDB/CPARAMS/p_enable_tours", null));
        AppEvent created = await(client, "DB", "New_IND");
        assertEquals("cparams", ((FvDataList) created.mData).getValueAsString("Category", null));

        client.sendPublicAppEventMessage("SrvConfWriteParams", "ConfigDB", "Write_REQ", write("w2", 0));
        assertNotNull(await(client, "DB", "Changed_IND"));

        client.sendPublicAppEventMessage("SrvConfReadParams", "ConfigDB", "Read_REQ",
                new FvDataList("Data").insertItem(new FvDataString("Ctx", "r1"))
                        .insertItem(new FvDataList("CPARAMS").insertItem(new FvDataString("Name", "p_enable_tours"))));
        FvDataList read = (FvDataList) await(client, "ConfigDB", "RESP").mData;
        assertEquals("r1", read.getValueAsString("Ctx", null));
        assertEquals("0", read.findValueAsString("DYNCFG/CPARAMS/p_enable_tours", null));

        // a value stored as long cannot be overwritten as text
        assertEquals(ConfigErrorCodes.EXISTENT_WITH_DIFFERENT_DATATYPE, config.setConfigItem("CPARAMS", "p_enable_tours", "x"));
    }
}
