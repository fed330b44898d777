/*
 * Tests that drive the proxy service through ProxyServiceHarness. setUp starts the service before
 * each test and tearDown stops it afterwards. Each test sends a DriverAction message as a
 * registered client and then waits for its effect. That effect is a reply message, a broadcast, a
 * gateway upload, a stored config or signal value, or a Trailer reply object.
 */
package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;

import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Runtime;

import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.Trailer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ConcurrentModificationException;

/** The DriverActions CompAppMgr handles itself, sent by a client registered by Messenger. */
@RunWith(RobolectricTestRunner.class)
public class DriverActionTest {
    /**
     * JUnit creates the class anew for each test, so every test gets a fresh harness.
     */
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
     * Every action uses the same first constructor argument "99"; only the type, id and two values
     * vary.
     */
    private static DriverAction action(DriverAction.Type type, String id, String value1, String value2) {
        return new DriverAction("99", type, id, value1, value2);
    }

    @Test
    public void loginSetsTheDriverAndAnswersWithTheLoginResult() throws Exception {
        // send returns the id of the sent message. The reply is matched on what 6 and that id in
        // arg2, so a reply to another message is not taken.
        int id = h.send(MessageHelper.createMessage(action(DriverAction.Type.LOGIN, "", "4711", "")));
        Message reply = h.await(m -> m.what == 6 && m.arg2 == id);
        assertNotNull(reply);
        assertEquals(StatusNotification.Type.LOGIN_RESULT, ((StatusNotification) MessageHelper.extractData(reply)).getType());
        assertEquals("4711", ((IDataMgr) Runtime.getComponent("DataMgr")).getSignal("int_Driv1Id").getValue().getValue());
    }

    @Test
    public void logoutTellsTheNavigationApps() throws Exception {
        h.send(MessageHelper.createMessage(action(DriverAction.Type.LOGOUT, "", "", "")));
        long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS;
        Intent logout = null;
        // Polls for up to TIMEOUT_MS, idling the harness each round so queued work runs. It stops
        // once a broadcast with the proxy notification action and type extra 6 is found.
        while (logout == null && System.currentTimeMillis() < end) {
            h.idle();
            try {
                for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
                    if ("com.zendazo.action.proxy.NOTIFICATION".equals(i.getAction()) && i.getIntExtra("type", 0) == 6) {
                        logout = i;
                    }
                }
            } catch (ConcurrentModificationException e) {
                // the service's thread broadcast meanwhile: look again
            }
            // Sleeping 20 ms between rounds keeps the loop from spinning.
            Thread.sleep(20);
        }
        assertNotNull(logout);
    }

    @Test
    public void assetNameChangeIsStoredAndReportedToTheGateway() throws Exception {
        h.send(MessageHelper.createMessage(action(DriverAction.Type.ASSET_NAME_CHANGED, "", "Truck 9", "")));
        // Waits for an upload with macro 127 whose text carries the new name. The lines below then
        // check that the name was also stored as p_AssetName in CPARAMS.
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127 && u.text().contains("Truck 9"), ProxyServiceHarness.TIMEOUT_MS));
        IConfig config = (IConfig) Runtime.getComponent("Config");
        assertEquals("Truck 9", config.getConfigItem("CPARAMS", "p_AssetName").mFvConfigItem.getValue());
    }

    @Test
    public void newManualTrailerIsAnsweredWithTheTrailer() throws Exception {
        // request sends the action and returns the object the service answers with. A new manual
        // entry of kind "trailer" must be answered with a Trailer.
        assertTrue(h.request(action(DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, "", "trailer", "TR-1")) instanceof Trailer);
    }

    @Test
    public void trailerDecouplingIsAnsweredWithTheTrailer() throws Exception {
        assertTrue(h.request(action(DriverAction.Type.TRAILER_DECOUPLED, "", "", "")) instanceof Trailer);
    }

    @Test
    public void tourRequestGoesToTheGateway() throws Exception {
        h.send(MessageHelper.createMessage(action(DriverAction.Type.REQUEST_TOURS_FROM_SERVER, "", "TOUR_REQ_ALL", "")));
        // Only the macro number 246 is checked, not the content of the upload.
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 246, ProxyServiceHarness.TIMEOUT_MS));
    }
}
