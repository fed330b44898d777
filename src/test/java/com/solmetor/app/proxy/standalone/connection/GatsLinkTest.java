/*
 * Checks the app's GATS link against GatsGatewayStandIn, reached at its host and port. Each test
 * stores activation.hostid in the default shared preferences, then starts a TestRuntime with the
 * data manager, Config, CompCommServiceGatsGw, Comm, Messages and a recording client. The first
 * test points the link at the gateway by writing p_ServerName and p_ServerPort into Config after
 * start, then checks a short and a long text uplink and a downlink macro with its acknowledgement;
 * the second gives server_ip and server_port as preferences before start and checks one uplink.
 * The gateway is closed by try-with-resources and the runtime by tearDown.
 */
package com.solmetor.app.proxy.standalone.connection;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.cargofleet.standin.GatsGatewayStandIn;
import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.android.comp.comm.CompCommunication;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.android.comp.config.ParamNames;
import com.torlerel.android.comp.messages.CompMessages;
import com.torlerel.rt.comp.datamgr.CompDataMgr;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The app's GATS link, pointed at the gateway stand-in by p_ServerName/p_ServerPort: a text message goes both ways. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GatsLinkTest {
    /**
     * Stopped in tearDown even when an assertion fails; each test starts it with its own
     * components.
     */
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void textMessageGoesBothWays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the host id is stored before any component is built;
        // it comes back as the uplink's client id.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation.hostid", "a!4711").commit();
        try (GatsGatewayStandIn gateway = new GatsGatewayStandIn()) {
            CompConfig config = new CompConfig("Config", app);
            CompCommunication comm = new CompCommunication("Comm", app);
            // The supplier reports connectivity as present on every call.
            comm.setConnectivityInfo(() -> true);
            TestRuntime.Recorder client = CompTestSupport.client("client", "Comm", "Messages");
            mRuntime.start(new CompDataMgr(), config, new CompCommServiceGatsGw("CommSrvFleetDev", app), comm,
                    new CompMessages("Messages", app, false), client);
            // Server address and port are written only after the runtime has started.
            config.setConfigItem(ParamNames.CATEGORY_CPARAMS, new FvDataString(ParamNames.P_SERVER_NAME, gateway.host()));
            config.setConfigItem(ParamNames.CATEGORY_CPARAMS, new FvDataLong(ParamNames.P_SERVER_PORT, gateway.port()));

            // A Messages Send REQ carries a List holding one Message list of Sender, Recipient and
            // Content; the uplink is matched by macro 0 and text equal to Content.
            client.sendPublicAppEventMessage("Messages", "Send", "REQ", new FvDataList("List").insertItem(new FvDataList("Message")
                    .insertItem(new FvDataString("Sender", "drv")).insertItem(new FvDataString("Recipient", "disp"))
                    .insertItem(new FvDataString("Content", "on my way"))));
            GatsGatewayStandIn.Uplink up = gateway.awaitReceived(u -> u.macro == 0 && u.text().equals("on my way"), 10000);
            assertNotNull(up);
            assertEquals("a!4711", up.clientId);
            // Besides the uplink, the client must get a Sent Msg_IND.
            assertNotNull(await(client, "Msg_IND", "Sent", 1, 10000));
            // 1500 ASCII characters encode to 1500 bytes.
            String longText = "x".repeat(1500); // over 1000 bytes: the content travels as transparent data
            client.sendPublicAppEventMessage("Messages", "Send", "REQ", new FvDataList("List").insertItem(new FvDataList("Message")
                    .insertItem(new FvDataString("Sender", "drv")).insertItem(new FvDataString("Recipient", "disp"))
                    .insertItem(new FvDataString("Content", longText))));
            assertNotNull(gateway.awaitReceived(u -> u.macro == 0 && u.text().equals(longText), 10000));

            // ISO-8859-1 maps each character to one byte both when sending and when decoding
            // Binary, so the text round-trips unchanged; sendMacro's order id keys the
            // acknowledgement wait.
            long orderId = gateway.sendMacro(0, "come to gate 3".getBytes(StandardCharsets.ISO_8859_1));
            AppEvent in = await(client, "GatsMsg", "Received_IND", 1, 10000);
            FvDataList msg = (FvDataList) in.mData;
            // The event data is a list whose Macro is the long 0 and whose Binary holds the raw
            // bytes.
            assertEquals(0L, msg.getItem("Macro", FvDataLong.class).mValue);
            assertEquals("come to gate 3", new String(msg.getItem("Binary", FvDataArray.class).mValue, StandardCharsets.ISO_8859_1));
            assertTrue(gateway.awaitAcknowledged(orderId, 5000));
        }
    }

    @Test
    public void serverAddressAndPortFromTheSettingsPointTheLinkAtTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (GatsGatewayStandIn gateway = new GatsGatewayStandIn()) {
            // The port is stored with putString, so it goes in as a String; all three values exist
            // before any component is built.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation.hostid", "a!4711").putString("server_ip", gateway.host())
                    .putString("server_port", String.valueOf(gateway.port())).commit();
            CompCommunication comm = new CompCommunication("Comm", app);
            comm.setConnectivityInfo(() -> true);
            mRuntime.start(new CompDataMgr(), new CompConfig("Config", app), new CompCommServiceGatsGw("CommSrvFleetDev", app),
                    comm, new CompMessages("Messages", app, false), CompTestSupport.client("client", "Comm", "Messages"));

            // The client is looked up by name, as this test keeps no reference to it.
            com.torlerel.rt.core.Runtime.getComponent("client").sendPublicAppEventMessage("Messages", "Send", "REQ",
                    new FvDataList("List").insertItem(new FvDataList("Message").insertItem(new FvDataString("Sender", "drv"))
                            .insertItem(new FvDataString("Recipient", "disp")).insertItem(new FvDataString("Content", "hello"))));
            assertNotNull(gateway.awaitReceived(u -> u.macro == 0 && u.text().equals("hello"), 10000));
        }
    }
}
