/*
 * Loads single service components on a TestRuntime that tearDown stops after every test, adding a
 * FakeComm or a recording client where needed, and drives each through public methods, REST
 * answers or app events. REST answers come from answer() as OK responses around a JSON text and a
 * request id. Outgoing traffic is checked by the Macro under MessageData in what FakeComm
 * captured, and client notifications by awaiting the event on the recorder.
 */
package com.solmetor.lib.proxy.common;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.lib.proxy.common.couplingctrl.CompCouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.CompDrvData;
import com.solmetor.lib.proxy.common.igurtmgr.CompIGurtMgr;
import com.solmetor.lib.proxy.common.navimgr.CompNaviMgr;
import com.solmetor.lib.proxy.common.poimgr.CompPoiMgr;
import com.solmetor.lib.proxy.common.poimgr.IPoiMgr;
import com.solmetor.lib.proxy.common.rest.RestResponse;
import com.solmetor.lib.proxy.common.svrnavireq.CompSvrNaviReq;
import com.solmetor.lib.proxy.common.tccalarms.CompTccAlarmMgr;
import com.solmetor.lib.proxy.common.temperatureranges.CompTemperatureRanges;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmTemperRange;
import com.solmetor.lib.proxy.common.templog.CompTempLogMgr;

import eu.ralvara.common.model.DrivingLicenceCheck;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The service components of the app manager part, each loaded on the runtime. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceComponentsTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The request id is set after construction; tests pass CouSt, DrvSt or Alarms, and the POI
     * test passes null.
     */
    private static RestResponse answer(String reqId, String json) throws Exception {
        RestResponse r = new RestResponse(RestResponse.ResponseCode.OK, new JSONObject(json));
        r.setReqId(reqId);
        return r;
    }

    @Test
    public void svrNaviReqSendsMacro49OnceForARepeatedDestination() throws Exception {
        CompSvrNaviReq navi = new CompSvrNaviReq();
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        mRuntime.start(navi, comm);
        // The same destination is asked for twice, yet only one message may go out: the first
        // captured one must carry Macro 49 and the sent count must be 1.
        navi.requestNaviDest("Ulm", "89073", "Hauptstr.", "1", "DE", null);
        navi.requestNaviDest("Ulm", "89073", "Hauptstr.", "1", "DE", null);
        FvDataList sent = comm.awaitMessage(1, 2000);
        assertNotNull(sent);
        assertEquals("49", sent.findValueAsString("MessageData/Macro", null));
        assertEquals(1, comm.sent.size());
    }

    @Test
    public void naviMgrAsksToCancelOnlyAnActiveRoute() throws Exception {
        CompNaviMgr navi = new CompNaviMgr();
        TestRuntime.Recorder ui = CompTestSupport.client("ui", "AppMgr");
        mRuntime.start(navi, ui);
        // Only the cancel after the type 14 navigation notification may send CancelRoute_CALL; the
        // first one must send nothing.
        navi.cancelRouteIfActive();
        navi.handleNaviNotification(new Intent("com.zendazo.action.navi.NOTIFICATION").putExtra("type", 14));
        navi.cancelRouteIfActive();
        assertNotNull(await(ui, "Navi", "CancelRoute_CALL"));
        // The 200 ms pause gives a stray second event time to arrive before exactly one is
        // checked.
        Thread.sleep(200);
        assertEquals(1, ui.events.size());
    }

    @Test
    public void couplingCtrlTakesTheStateFromRestAndDecouplesByMacro31() throws Exception {
        CompCouplingCtrl ctrl = new CompCouplingCtrl("CouplingCtrl", app(), true, true);
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        TestRuntime.Recorder ui = CompTestSupport.client("ui", "CouplingCtrl");
        mRuntime.start(ctrl, comm, ui);
        // The truck lists asset ID 2 as coupled, and ID 2 is TRAILER-7 in the same list, so the
        // coupled asset's name is resolved through that ID; TRAILER-7 must also head the trailer
        // MRU list.
        ctrl.OnRestResponse(answer("CouSt", "{\"list\":["
                + "{\"ASSET\":{\"NAME\":\"TRUCK-1\",\"ID\":\"1\",\"TYPE\":\"TRUCK\"},\"EVENT\":{\"AD_COUPLED_ASSETS\":[\"2\"],\"AD_COUPLING_TYPES\":[\"ON_DEMAND\"]}},"
                + "{\"ASSET\":{\"NAME\":\"TRAILER-7\",\"ID\":\"2\",\"TYPE\":\"TRAILER\"}}]}"));
        assertNotNull(await(ui, "State", "Changed_IND"));
        assertEquals("TRAILER-7", ctrl.getCurrentCouplingState().getOwnAsset().getCoupledAsset().getAssetName());
        assertEquals("TRAILER-7", ctrl.getTrailerMruList().get(0).getAssetName());

        // Decoupling by name must go out as a message with Macro 31.
        ctrl.decoupleTrailer("TRAILER-7");
        FvDataList sent = comm.awaitMessage(1, 2000);
        assertEquals("31", sent.findValueAsString("MessageData/Macro", null));
    }

    @Test
    public void tempLogMgrTellsTheClientsAboutAReset() throws Exception {
        CompTempLogMgr log = new CompTempLogMgr("TempLogMgr", app(), true, true);
        TestRuntime.Recorder ui = CompTestSupport.client("ui", "TempLogMgr");
        mRuntime.start(log, ui);
        // resetData must return a value, and the TempLogMgr client must get an Update IND.
        assertNotNull(log.resetData());
        assertNotNull(await(ui, "Update", "IND"));
    }

    @Test
    public void temperatureRangesKeepTheRangeChosenForAnAssetSensor() throws Exception {
        RealmTemperRange frozen = new RealmTemperRange();
        frozen.id = "frozen";
        frozen.setName("Frozen");
        frozen.minTemp = -25d;
        frozen.maxTemp = -18d;
        ArrayList<RealmTemperRange> defaults = new ArrayList<>();
        defaults.add(frozen);
        CompTemperatureRanges ranges = new CompTemperatureRanges("TempRanges", app(), defaults);
        mRuntime.start(ranges);
        // One range is passed in but two are listed, and a sensor with no choice reads as none;
        // after frozen is set for sensor 1 of TR-1, the same lookup returns it with its maximum of
        // -18.
        assertEquals(2, ranges.getRanges().size());
        assertEquals("none", ranges.getTemperatureRange("TR-1", 1).getId());
        ranges.setTemperatureRange("TR-1", 1, "frozen");
        assertEquals("frozen", ranges.getTemperatureRange("TR-1", 1).getId());
        assertEquals(Double.valueOf(-18d), ranges.getTemperatureRange("TR-1", 1).getMaxTemperature());
    }

    @Test
    public void poiMgrTakesTheGeofencesOfTheRestAnswer() throws Exception {
        CompPoiMgr poi = new CompPoiMgr("CompPoiMgr", app(), IPoiMgr.AUTO_REFRESH_POI_DATA_MINIMUM_DELAY, IPoiMgr.MANUAL_REFRESH_POI_DATA_DISABLED);
        mRuntime.start(poi);
        // One GEOFENCE entry, coordinates given as strings, becomes one POI named Depot.
        poi.OnRestResponse(answer(null, "{\"list\":[{\"GEOFENCE\":{\"NAME\":\"Depot\",\"CITY\":\"Ulm\",\"LATITUDE\":\"48.4\",\"LONGITUDE\":\"9.98\"}}]}"));
        assertEquals(1, poi.getPoiData().getPois().size());
        assertEquals("Depot", poi.getPoiData().getPois().get(0).getName());
    }

    @Test
    public void drvDataSendsTheLicenceCheckAsMacro31() throws Exception {
        CompDrvData drv = new CompDrvData("CompDrvData", app(), true, false, false, false, true, 60);
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        mRuntime.start(drv, comm);
        // The request for tag TAG-1 must be accepted, go out with Macro 31, and leave the check in
        // CHECK_DATA.
        assertTrue(drv.sendNewDrvLicCheckRequest("TAG-1"));
        assertEquals("31", comm.awaitMessage(1, 2000).findValueAsString("MessageData/Macro", null));
        assertEquals(DrivingLicenceCheck.State.CHECK_DATA, drv.getDrvLicCheck().getControlState());
    }

    @Test
    public void iGurtMgrAnswersTheListRequest() throws Exception {
        CompIGurtMgr gurts = new CompIGurtMgr("IGurtMgr", app());
        TestRuntime.Recorder ui = CompTestSupport.client("ui", "IGurtMgr");
        mRuntime.start(gurts, ui);
        // The All_REQ carries a Ctx item; the All_IND reply must hold an alarmsEnabled item.
        ui.sendPublicAppEventMessage("IGurtMgr", "View", "All_REQ", new FvDataList("List").insertItem(new FvDataString("Ctx", "c")));
        AppEvent reply = await(ui, "View", "All_IND");
        assertNotNull(reply);
        assertNotNull(((FvDataList) reply.mData).getItem("alarmsEnabled"));
    }

    @Test
    public void tccAlarmMgrOffersTheRangesOfTheAvailableAlarms() throws Exception {
        CompTccAlarmMgr alarms = new CompTccAlarmMgr("CompTccAlarmMgr", app());
        mRuntime.start(alarms);
        assertFalse(alarms.hasPossibleAlarms("42"));
        // The alarm names asset 42 as a JSON number, yet the lookups by the string 42 (and by
        // sensor 1 for the list) must find it; before the answer there are none.
        alarms.OnRestResponse(answer("Alarms", "{\"list\":[{\"id\":\"a1\",\"name\":\"Chilled\",\"assetIds\":[42],"
                + "\"doubleRangeDataRules\":[{\"condition\":\"NOT_IN\",\"key\":\"TEMPERATURES_BD_TEMP2\",\"value\":\"2\",\"secondValue\":\"8\"}]}]}"));
        assertTrue(alarms.hasPossibleAlarms("42"));
        assertEquals("Chilled", alarms.getAlarmList4AssetAndSensor("42", 1).get(0).getName());
    }

    @Test
    public void updaterComPassesANewChannelToTheUpdater() throws Exception {
        CompUpdaterCom updater = new CompUpdaterCom("CompUpdaterCom", app());
        TestRuntime.Recorder ui = CompTestSupport.client("ui", "UpdaterComm");
        mRuntime.start(updater, ui);
        ui.sendPublicAppEventMessage("UpdaterComm", "Channel", "Set_REQ", new FvDataList("List").insertItem(new FvDataString("channel", "beta")));
        assertNotNull(await(ui, "Channel", "Set_RESP"));
        // The last broadcast is taken, so earlier entries in the shadow's list do not matter; it
        // must carry the updater SEND action and beta as the channel extra.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.zendazo.action.updater.SEND", last.getAction());
        assertEquals("beta", last.getStringExtra("intent_extra_update_channel"));
    }

    @Test
    public void drvDataKeepsTheBackupDriverIdOfTheDriverState() throws Exception {
        CompDrvData drv = new CompDrvData("CompDrvData", app(), false, true, false, false, false, 60);
        mRuntime.start(drv);
        // PT1H30M is an ISO-8601 duration: 1 h is 3600 s and 30 min is 1800 s, giving 5400; the
        // string 4711 comes back as the Long 4711.
        drv.OnRestResponse(answer("DrvSt", "{\"list\":[{\"DRIVERSTATE\":{\"BD_DRV_ID\":\"DRV-1\",\"BACKUP_BD_DRV_ID\":\"4711\","
                + "\"AD_TCO_BLOCK_DRV_LEFT\":\"PT1H30M\"}}]}"));
        assertEquals(Long.valueOf(5400), drv.getDrivingTime(null, false).getAdTcoBlockDrvLeft());
        assertEquals(Long.valueOf(4711), drv.getDrivingTime(null, false).getBackupBdDrvId());
    }
}
