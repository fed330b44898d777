/*
 * Runs the standalone proxy service end to end under Robolectric, with a fresh ProxyServiceHarness
 * started before each test and stopped after it. Each test checks one behaviour through the
 * runtime's component registry, the harness's client request path, its gateway connection or
 * Android broadcasts. Most gateway tests first wait for the macro 127 uplink sent at start, and
 * only then talk to the gateway, so later expectations do not race the startup. Polling loops
 * share the deadline ProxyServiceHarness.TIMEOUT_MS and never fail by themselves; the assertion
 * after them does.
 */
package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.cargofleet.standin.GatsGatewayStandIn.Uplink;
import com.solmetor.app.proxy.standalone.appmgr.CompAppMgr;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();

    @Before
    public void setUp() throws Exception {
        h.start();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    /**
     * Wraps an AppEvent with null data in a subscribed message and hands it to Messaging.trigger,
     * so the debug test reaches the Debug service without a client.
     */
    private static void trigger(String service, String element, String event) {
        Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent(service, element, event, null)));
    }

    @Test
    public void startsTheSelectedComponentsAndAnswersItsClient() throws Exception {
        // always loaded, and what DefaultConfig.xml switches on (tours, messages, alarms)
        for (String name : new String[] {"Config", "DataMgr", "CommSrvFleetDev", "Comm", "CompRestConnMgr", "Location",
                "SystemCtrl", "AppMgr", "KAL", "RemoteSrv", "CompUpdaterCom", "SysStateMsg", "FiSeMgr",
                "SysNotifications", "CompDrvData", "DeleteOldOrders", "ActivationStatus", "Orders", "CompTourReq",
                "Messages", "AlarmMgr"}) {
            // The component name is the assertion message, so a failure names the missing
            // component.
            assertNotNull(name, Runtime.getComponent(name));
        }
        // The selection is checked in both directions: Odometer must not be registered at all.
        assertNull(Runtime.getComponent("Odometer"));
        assertTrue(h.request(new RequestData(RequestData.Type.INIT, "")) instanceof InitResponse);
    }

    @Test
    public void sendsM127AtStartToTheGateway() throws Exception {
        // Waits up to TIMEOUT_MS for the first uplink with macro 127; null means none came in
        // time.
        Uplink m127 = h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS);
        assertNotNull(m127);
        assertEquals("A!TESTHOST", m127.clientId);
    }

    @Test
    public void remoteServerRequestForM126IsAnsweredAndM126Sent() throws Exception {
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS));
        // The request to SysState has element M126, event REQ and no data; it must bring a macro
        // 127 uplink whose text holds RESP, and a separate macro 126 uplink.
        h.gateway.sendRemoteServerRequest("SysState", "M126", "REQ", null);
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127 && u.text().contains("RESP"), ProxyServiceHarness.TIMEOUT_MS));
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 126, ProxyServiceHarness.TIMEOUT_MS));
    }

    @Test
    public void configWriteFromTheGatewayReachesTheConfig() throws Exception {
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS));
        long order = h.gateway.sendConfigWrite("CPARAMS", "<s f=\"p_AssetName\">Truck 7</s>");
        assertTrue(h.gateway.awaitAcknowledged(order, ProxyServiceHarness.TIMEOUT_MS));
        IConfig config = (IConfig) Runtime.getComponent("Config");
        long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS;
        // Only after the acknowledgement is the item polled every 20 ms until its value object is
        // set or the deadline passes; if it is still null, the next line throws instead of
        // comparing.
        while (config.getConfigItem("CPARAMS", "p_AssetName").mFvConfigItem == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("Truck 7", config.getConfigItem("CPARAMS", "p_AssetName").mFvConfigItem.getValue());
    }

    @Test
    public void keepAliveGoesToTheGatewayAfterTheQuietInterval() throws Exception {
        ((CompConfig) Runtime.getComponent("Config")).setConfigItem("CPARAMS", "p_hTrackInterval", 2L);
        // The interval is set to 2 first; the keep-alive is then matched as an uplink of message
        // type 7 and macro 0 with empty content.
        assertNotNull(h.gateway.awaitReceived(u -> u.messageType == 7 && u.macro == 0 && u.content.length == 0,
                ProxyServiceHarness.TIMEOUT_MS));
    }

    @Test
    public void textMessageFromTheGatewayReachesTheClient() throws Exception {
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS));
        h.gateway.sendRemoteServerRequest("Messages", "Received", "REQ",
                "<l f=\"message\"><s f=\"Content\">Please call dispatch</s></l>");
        // Success_IND in an uplink confirms the message, and only then is the driver read, which
        // must count exactly one new message.
        assertNotNull(h.gateway.awaitReceived(u -> u.text().contains("Success_IND"), ProxyServiceHarness.TIMEOUT_MS));
        assertEquals(1, ((Driver) h.request(new RequestData(RequestData.Type.DRIVER, ""))).getNumNewMsgs());
    }

    @Test
    public void alarmFromTheGatewayReachesTheClient() throws Exception {
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS));
        h.gateway.sendAlarm(7, "Door open");
        // Awaiting NEW_DRIVER_RECEIVED first means the alarm count is read after the client was
        // told of the change.
        assertNotNull(h.awaitNotification(n -> ((StatusNotification) n).getType() == StatusNotification.Type.NEW_DRIVER_RECEIVED));
        assertEquals(1, ((Driver) h.request(new RequestData(RequestData.Type.DRIVER, ""))).getNumNewAlarms());
    }

    @Test
    public void killBroadcastStopsTheService() {
        // setPackage keeps the broadcast inside the app's own package.
        h.app.sendBroadcast(new Intent("com.zendazo.action.kill").setPackage(h.app.getPackageName()));
        h.idle();
        assertTrue(shadowOf(h.service).isStoppedBySelf());
    }

    @Test
    public void notifyBroadcastRenewsTheNotification() {
        // without the runtime permissions the service shows no notification
        assertNull(shadowOf(h.service).getLastForegroundNotification());
        // The grant follows whatever CompAppMgr.getRequiredPermissions lists for the running API
        // level.
        shadowOf(h.app).grantPermissions(CompAppMgr.getRequiredPermissions(Build.VERSION.SDK_INT, h.app));
        h.app.sendBroadcast(new Intent("com.zendazo.action.notify").setPackage(h.app.getPackageName()));
        h.idle();
        assertNotNull(shadowOf(h.service).getLastForegroundNotification());
    }

    @Test
    public void debugExportAndImportCopyTheDatabases() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        trigger("Debug", "Export", "Databases");
        File exported = new File(external, "config.db");
        long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS;
        // signals.db appearing in external storage is taken as the sign that export is done;
        // config.db is then compared byte for byte with the app's own copy.
        while (!new File(external, "signals.db").exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(Files.readAllBytes(h.app.getDatabasePath("config.db").toPath()), Files.readAllBytes(exported.toPath()));

        byte[] imported = "imported".getBytes();
        Files.write(new File(external, "messages.db").toPath(), imported);
        trigger("Debug", "Import", "Messages");
        File messagesDb = h.app.getDatabasePath("messages.db");
        // This wait reuses the export's deadline, so both halves share one TIMEOUT_MS; it watches
        // messages.db until its length equals the 8 bytes of "imported".
        while (messagesDb.length() != imported.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(imported, Files.readAllBytes(messagesDb.toPath()));
    }
}
