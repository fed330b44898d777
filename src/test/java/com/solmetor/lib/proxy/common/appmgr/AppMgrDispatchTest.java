/*
 * Exercises the dispatch in CompAppMgrBase from client messages to its handlers and back. The
 * nested AppMgr overrides the service-side hooks with no-ops and records each reply in a queue
 * instead of sending it to a Messenger. ask wraps a DriverAction or RequestData in a Message,
 * hands it to handleDriverAction or handleRequestData, and takes the next recorded reply, so asks
 * must run one after another for replies to pair with requests; a handler answering twice would
 * shift every later answer. The test injects real handlers, starts the components beside them on a
 * TestRuntime, and checks the type or content of each answer.
 */
package com.solmetor.lib.proxy.common.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.android.comp.alarmmgr.CompAlarmMgr;
import com.torlerel.android.comp.messages.CompMessages;
import com.torlerel.rt.comp.datamgr.CompDataMgr;
import com.torlerel.rt.core.TestRuntime;
import com.solmetor.lib.proxy.common.appmgr.handler.EbsHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.MessagesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TourHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TpmsHandler;
import com.solmetor.lib.proxy.common.drvdata.CompDrvData;
import com.solmetor.lib.proxy.common.templog.CompTempLogMgr;

import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.templog.TempLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** DriverActions and RequestData of the clients reach their handlers and are answered. */
@RunWith(RobolectricTestRunner.class)
public class AppMgrDispatchTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /** The app manager with the service's own handlers left empty; it keeps its answers. */
    static class AppMgr extends CompAppMgrBase {
        /**
         * LinkedBlockingQueue refuses null, so a null reply is stored as the string null and a
         * failure as the string failure; both then fail the instanceof checks.
         */
        final LinkedBlockingQueue<Serializable> answers = new LinkedBlockingQueue<>();

        AppMgr(Context context) { super("AppMgr", context); }
        /**
         * replyTo and id are ignored; only the reply object is kept.
         */
        @Override public void sendReplySuccess(Messenger replyTo, Serializable reply, int id) { answers.add(reply != null ? reply : "null"); }
        @Override public void sendReplyFailure(Messenger replyTo) { answers.add("failure"); }
        @Override public Context getContext() { return mContext; }
        @Override public String getCurrentDriverUniqueId() { return "99"; }
        @Override public void sendDriverUpdateNotification() { }
        @Override public void sendTourJobCancelledNotification(String id) { }
        @Override protected Intent handleNaviRequestWidget(Intent i) { return null; }
        @Override protected void handleLogin(Messenger r, DriverAction a, int t) { }
        @Override protected void handleLogout(Messenger r, DriverAction a, int t) { }
        @Override protected void handleTrailerDecoupled(Messenger r, DriverAction a, int t) { }
        @Override protected void handleNewManualVehicle(Messenger r, DriverAction a, int t) { }
        @Override protected void handleNewManualTrailer(Messenger r, DriverAction a, int t) { }
        @Override protected void handleRequestToursFromServer(Messenger r, DriverAction a, int t) { }
        @Override protected void handleRequestRestMacro(Messenger r, DriverAction a, int t) { }
        @Override protected void handleRequestDemoToggle(Messenger r, DriverAction a, int t) { }
        @Override protected void handleRequestInit(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestDriver(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestVehicle(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestTrailer(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestEcoresponse(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestChamber(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestCommunicationState(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestDiagnostics(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestDeviceConfigUi(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestDeviceConfigReportUi(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestDrivingTimes(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestMaintenanceConfigData(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestMaintenanceParamsData(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestMaintenanceSignalsData(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestMaintenanceDiagnosticsData(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestMaintenanceTRCalibrationData(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestLiftData(Messenger r, RequestData d, int t) { }
        @Override protected void handleRequestLoginState(Messenger r, RequestData d, int t) { }
        @Override protected void logObject(String direction, Serializable o) { }
        /**
         * A new empty Driver is returned, so a handler asking for the current driver gets an
         * object rather than null.
         */
        @Override protected Driver queryCurrentDriver() { return new Driver(); }
        @Override protected void requestAllLatestData() { }
        @Override protected ArrayList<ConfigItem> getConfigItems() { return null; }
        @Override protected void handleActionMaintenance(Messenger r, DriverAction a, int t) { }
        @Override protected void handleActionDeviceConfigMgr(Messenger r, DriverAction a, int t) { }
        @Override protected void handleActionDeviceConfigReportMgr(Messenger r, DriverAction a, int t) { }
        @Override protected void handleActionLiftData(Messenger r, DriverAction a, int t) { }
        @Override protected Intent handleNaviRequestDriver() { return null; }
        @Override protected Intent handleNaviRequestCommunicationState() { return null; }
        @Override protected Intent handleNaviRequestLicenseInfo() { return null; }
        @Override protected Intent handleNaviRequestDataUpdate() { return null; }
    }

    /**
     * The payload goes into a Bundle under the key data, and the Bundle becomes the Message's obj;
     * Message.obtain takes the Message from the pool.
     */
    private static Message message(Serializable data) {
        Bundle b = new Bundle();
        b.putSerializable("data", data);
        Message m = Message.obtain();
        m.obj = b;
        return m;
    }

    /**
     * Fills type, id and first value, and always sets 4711 as the acting driver's id.
     */
    private static DriverAction action(DriverAction.Type type, String id, String value1) {
        DriverAction a = new DriverAction();
        a.setType(type);
        a.setId(id);
        a.setValue1(value1);
        a.setUniqueIdDriver("4711");
        return a;
    }

    /**
     * A DriverAction goes to handleDriverAction and anything else to handleRequestData; the reply
     * is then taken from the queue, or null after 20 seconds without one.
     */
    private Serializable ask(AppMgr appMgr, Serializable data) throws InterruptedException {
        if (data instanceof DriverAction) {
            appMgr.handleDriverAction(message(data));
        } else {
            appMgr.handleRequestData(message(data));
        }
        return appMgr.answers.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void actionsAndRequestsAreAnsweredByTheirHandlers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppMgr appMgr = new AppMgr(app);
        // a renderer that renders nothing: tours are not asked for here
        TourRenderer renderer = (TourRenderer) Proxy.newProxyInstance(TourRenderer.class.getClassLoader(), new Class<?>[]{TourRenderer.class},
                (p, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // The renderer above returns Boolean.FALSE for boolean methods because a dynamic proxy
        // handler that returns null for a primitive return type makes the call throw
        // NullPointerException; every other method gets null. The third handler slot stays null.
        appMgr.injectHandlers(new TourHandler(renderer, appMgr, appMgr, false), new MessagesHandler(appMgr, appMgr, app, false), null,
                new TpmsHandler(60), new EbsHandler(60, false), new TemperaturesHandler(60));
        // appMgr is started last, after CompDataMgr, a FakeComm and the messages, alarm,
        // temperature log and driver data components.
        mRuntime.start(new CompDataMgr(), new CompTestSupport.FakeComm(), new CompMessages("Messages", app, false),
                new CompAlarmMgr("AlarmMgr", app, new ArrayList<>(Arrays.asList(1, 2)), 0), new CompTempLogMgr("TempLogMgr", app, true, true),
                new CompDrvData("CompDrvData", app, true, false, false, false, true, 60), appMgr);

        // String.valueOf(tpms) is the failure message, so a timeout shows null and a recorded
        // failure shows failure.
        Serializable tpms = ask(appMgr, new RequestData(RequestData.Type.TIRES_TPMS, null));
        assertTrue(String.valueOf(tpms), tpms instanceof TPMS);
        assertTrue(ask(appMgr, new RequestData(RequestData.Type.ALARMS, null)) instanceof Alarms);
        assertTrue(ask(appMgr, new RequestData(RequestData.Type.TEMP_LOG, null)) instanceof TempLog);
        // A temperature log reset is sent as a REQUEST_TEMP_LOG action whose id is the name of
        // TEMPLOG_RESET_REQ; its answer is again a TempLog.
        assertTrue(ask(appMgr, action(DriverAction.Type.REQUEST_TEMP_LOG, TempLog.Cmd.TEMPLOG_RESET_REQ.toString(), null)) instanceof TempLog);

        // A chat message to partner 1 is answered with that Partner, whose first message holds the
        // text just sent; a PARTNER request for id 1 then returns a Partner too.
        Partner partner = (Partner) ask(appMgr, action(DriverAction.Type.CHAT_MESSAGE, "1", "On my way"));
        assertEquals("On my way", partner.getMessages().get(0).getContent());
        assertTrue(ask(appMgr, new RequestData(RequestData.Type.PARTNER, "1")) instanceof Partner);

        // The check for tag TAG-1 comes back in CHECK_DATA, and a later DRIVING_LICENCE_DATA
        // request must return a DrivingLicenceCheck as well.
        DrivingLicenceCheck check = (DrivingLicenceCheck) ask(appMgr, action(DriverAction.Type.DRIVING_LICENCE_CHECK_TAG, null, "TAG-1"));
        assertEquals(DrivingLicenceCheck.State.CHECK_DATA, check.getControlState());
        assertTrue(ask(appMgr, new RequestData(RequestData.Type.DRIVING_LICENCE_DATA, null)) instanceof DrivingLicenceCheck);
    }
}
