/*
 * Keeps the current driver's data, driving-time state and driving-licence-check state, and
 * publishes "DrvData" app events when they change. A timer callback counts down two request
 * counters: the driver-states counter and the driver-name counter. When a counter reaches zero,
 * the matching REST request goes out through a client from the "CompRestConnMgr" component, and
 * OnRestResponse stores the result and re-arms that counter. A counter of -1 means disabled, 0
 * means send on the next tick, and a positive value means ticks left; since next-update times are
 * computed as counter times 1000 ms, each tick stands for one second. Licence checks go out as
 * macro 31, and their answers come back as app events through trigger. The public methods are
 * synchronized and share all state under the instance lock.
 */
package com.solmetor.lib.proxy.common.drvdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.rest.IRestConnCallback;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.common.rest.RestResponse;

import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTimeSL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CompDrvData extends Component implements IDrvData, IRestConnCallback {
    private static final String TAG = "CompDrvData";

    private static final long DRVDATA_REST_REQUEST_REPEAT_INT = 900; // s
    /**
     * Time-to-live in seconds passed to requestAtServer for every driver-states request.
     */
    private static final long DRVSTATES_REST_REQUEST_TTL_SECONDS = 15*60; // s
    /**
     * Ticks to wait after onLoad before the first driver-states request.
     */
    private static final long DRVSTATES_REST_REQUEST_DELAY_STARTUP = 20; // 20 s

    private static final long DRVSTATES_REST_REQUEST_DISABLED = -1; // -1 = disabled
    private static final long DRVSTATES_REST_REQUEST_NOW      =  0; // 0  = request immediately
    /**
     * refreshRequest only forces a new states request when the last one was sent more than this
     * many seconds ago.
     */
    private static final long DRVSTATES_REST_REQUEST_REPEAT_INT_MIN    = 60;
    /**
     * Retry countdown after a states response with an error state other than too-old data.
     */
    private static final long DRVSTATES_REST_REQUEST_REPEAT_INT_FASTER = 45;
    /**
     * Retry countdown after a too-old-data states response; also the period of the countdown debug
     * logs in onTimer.
     */
    private static final long DRVSTATES_REST_REQUEST_REPEAT_INT_FASTEST = 30;

    private static final long DRVLD_REST_REQUEST_DISABLED = -1; // -1 = disabled
    private static final long DRVLD_REST_REQUEST_NOW      =  0; // 0  = request immediately
    /**
     * Countdown before retrying the driver-name request when its response did not match the
     * current driver.
     */
    private static final long DRVLD_REST_REQUEST_REPEAT_INT  = 60;
    private static final long DRVLD_REST_REQUEST_TTL_SECONDS = 60;

    /**
     * Age in milliseconds handed to dataNeedsAutoDelete in onTimer, i.e. 20 s.
     */
    private static final long DRV_LIC_CHECK_AUTODELETE_TIMER = 20*1000; // 20sek
    private boolean mEnableDriverLicenceCheck = false;

    private boolean mbEnableDrivingTime = false;
    private boolean mEnableDriverFromTruck = true;
    private boolean mUseFixedDriver = false;
    /**
     * Countdown reloaded after each states request and after a states response with state OK; the
     * constructor overwrites this default.
     */
    private long mDrvTimeRequestInterval = 300;
    /**
     * Epoch-millisecond time of the first user request; it stays set until clearDriverData. While
     * it is null, a driver change does not schedule a states request.
     */
    private Long mFirstUserRequest = null;
    private Long mLastUserRequest = null;
    private Long mLastDrvStatesRequestTime = null;
    /**
     * Pending licence-check requests. They are matched by driverTag when sending and by ctx when
     * an answer arrives, and the list is emptied on a driver change or a matched answer.
     */
    private final ArrayList<DrvLicCheckReq> mDlcrList;
    private DrvData mDrvData = null;
    private boolean mbIsStandaloneApp;
    /**
     * Driver id taken from the last driver-states response; it is only set in standalone truck
     * mode.
     */
    private String mDriver1IdFromTruck = null;

    /**
     * Stays null unless driving time is enabled or clearDriverData has run, so getDrivingTime can
     * return null.
     */
    private DrivingTimeSL mDrivingTime = null;

    private IRemoteRequestClient mRemoteReqDriverStates = null;
    /**
     * Starts disabled; onLoad arms it only when driving time or truck mode is enabled.
     */
    private long mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_DISABLED;
    private IRemoteRequestClient mRemoteReqDriverLD = null;
    private long mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_DISABLED;

    private Context mContext;

    public CompDrvData(String compId, Context context, boolean isStandaloneApp, boolean enableDrivingTime, boolean enableDriverFromTruck, boolean useFixedDriver, boolean enableDriverLicenceCheck, long drvTimeRequestInterval) {
        super(compId);

        mContext = context;

        mbIsStandaloneApp = isStandaloneApp;
        mDrvData = new DrvData();
        mDlcrList = new ArrayList<DrvLicCheckReq>();

        mEnableDriverLicenceCheck = enableDriverLicenceCheck;

        mEnableDriverFromTruck = enableDriverFromTruck;
        mUseFixedDriver = useFixedDriver;
        mDriver1IdFromTruck = null;
        mDrvTimeRequestInterval = drvTimeRequestInterval;

        mbEnableDrivingTime = enableDrivingTime;
        if(mbEnableDrivingTime) {
            // Created empty here so getDrivingTime returns a copy even before the first states
            // response.
            mDrivingTime = new DrivingTimeSL();
        }

        // Without the REST manager both clients stay null, and sendRequestDrvStates and
        // sendRequestDrvLD then return false on every tick.
        IRestConnMgr restConnMgr = (IRestConnMgr)Runtime.getComponent("CompRestConnMgr");
        if(restConnMgr != null) {
            mRemoteReqDriverStates = restConnMgr.createRemoteRestRequestClient("DrvSt", null, this);
            // The clients are created with the disabled interval; when to request is decided by
            // the counters in onTimer.
            mRemoteReqDriverStates.setRequestInterval((int)DRVSTATES_REST_REQUEST_DISABLED);

            mRemoteReqDriverLD = restConnMgr.createRemoteRestRequestClient("DrvLD", null, this);
            mRemoteReqDriverLD.setRequestInterval((int)DRVLD_REST_REQUEST_DISABLED);
        } else {
            mRemoteReqDriverStates = null;
            mRemoteReqDriverLD = null;
        }
    }

    @Override
    public void onLoad() {
        // Subscribes to app events of service "DrvData", which then reach trigger.
        Messaging.addSubscriber(1, new AppEventSubscriber("DrvData", mCompId, 0L));

        Log.i(TAG, "loaded.");

        // Only these modes need states data without a login: the first request goes out 20 ticks
        // after load. Setting the user-request timestamp here lets later driver changes schedule
        // immediate requests.
        if(mbEnableDrivingTime || mEnableDriverFromTruck) {
            mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_DELAY_STARTUP;
            updateUserRequestTimestamp();
        }
    }

    @Override
    public void onShutdown() {
        // no implementation
    }

    @Override
    public void trigger(ETFMessage msg) {
        // Only the licence-check answer (DrvData / DrvLicCheck / IND) is handled; every other
        // event is ignored.
        AppEvent appEvent = (AppEvent)msg.getPayload();
        /** M31 - Driving License Check Answer */
        if(appEvent.mService.equals("DrvData") && appEvent.mElement.equals("DrvLicCheck") && appEvent.mEvent.equals("IND")) {
            onM31ResponseReceived(appEvent.mData);
        }
    }

    @Override
    public synchronized void onTimer(int timerId) {
        // Each tick first clears licence-check data that has outlived the 20 s auto-delete age,
        // then advances both request counters. A negative counter matches neither branch and stays
        // disabled.
        if(timerId==1) {
            try {
                // AutoDelete
                if(mDrvData.dataNeedsAutoDelete(DRV_LIC_CHECK_AUTODELETE_TIMER)) {
                    clearDrvLicCheck();
                }

                // DriverStates-Request
                if(mReqCounterDriverStatesRestData > 0) {
                    // Logs only every 30 ticks to keep the countdown visible without flooding the
                    // log.
                    if(mReqCounterDriverStatesRestData % DRVSTATES_REST_REQUEST_REPEAT_INT_FASTEST == 0) {
                        Log.d(TAG, "onTimer: "+mReqCounterDriverStatesRestData);
                    }
                    mReqCounterDriverStatesRestData--;
                } else if(mReqCounterDriverStatesRestData == DRVSTATES_REST_REQUEST_NOW) {
                    sendRequestDrvStates();
                    mReqCounterDriverStatesRestData = mDrvTimeRequestInterval;
                }

                // Fahrername
                if(mReqCounterDriverLDRestData > 0) {
                    if(mReqCounterDriverLDRestData % DRVSTATES_REST_REQUEST_REPEAT_INT_FASTEST == 0) {
                        Log.d(TAG, "onTimer: "+mReqCounterDriverLDRestData);
                    }
                    mReqCounterDriverLDRestData--;
                } else if(mReqCounterDriverLDRestData == DRVLD_REST_REQUEST_NOW) {
                    sendRequestDrvLD();
                    // The driver-name countdown restarts at 60; a matching response later sets it
                    // to disabled.
                    mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_REPEAT_INT;
                }
            } catch(Exception e) {
                Trace.e(TAG, "Unexpected exception in onTimer", e);
            }
        }
    }

    private synchronized boolean resetDriverDataCheck(String newDriverId) {
        Log.d(TAG, "resetDriverDataCheck: "+newDriverId);
        return resetDriverDataCheck(newDriverId, false);
    }

    /**
     * Returns true when the id differs from the current one. On a change it resolves the new name
     * (from preferences when a fixed driver is used, otherwise from the DataMgr name cache),
     * replaces the driver data, drops pending licence checks and may schedule requests. Calling it
     * again with the same id does nothing.
     */
    private synchronized boolean resetDriverDataCheck(String newDriverId, boolean isAddedSinceResponse) {
        Log.d(TAG, "resetDriverDataCheck: "+newDriverId+" asr:"+isAddedSinceResponse

        );
        boolean bIsDrvIdChanged = !mDrvData.isCurrentDriverId(newDriverId);
        if(bIsDrvIdChanged) {
            String newDriverName = null;

            if(mUseFixedDriver) {
                newDriverName = getFixDriverName();
            } else if(!StringUtils.isEmpty(newDriverId)){
                newDriverName = getDriverNameFromCache(newDriverId);
            }

            mDrvData.changeDriver(newDriverId, newDriverName);
            // Pending licence-check requests belong to the previous driver, so answers to them
            // must no longer match.
            mDlcrList.clear();

            // An empty id outside truck mode means no driver is set, so nothing is scheduled.
            if(StringUtils.isEmpty(newDriverId) && ! mEnableDriverFromTruck) {
                // kein Fahrer gesetzt
            } else {
                // The driver-name lookup runs only in plain login mode, the same condition that
                // sendRequestDrvLD and the DrvLD response branch check.
                if(!mUseFixedDriver && !mEnableDriverFromTruck && !mbEnableDrivingTime) {
                    mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_NOW;
                }
                // When called from a states response (isAddedSinceResponse true), the counter is
                // left for that response handler to set. Otherwise a states request goes out on
                // the next tick, but only once a user request or onLoad has set mFirstUserRequest.
                if (!isAddedSinceResponse && mFirstUserRequest != null) {
                    mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_NOW;
                }
            }
        }

        return bIsDrvIdChanged;
    }

    @Override
    public synchronized DrvData getDrvData(String driverId) {
        Log.d(TAG, "getDrvData: "+driverId);
        // Updates the current driver if the id changed, then hands out a copy so callers cannot
        // alter the internal state.
        resetDriverDataCheck(driverId);
        return mDrvData.getCopy();
    }

    @Override
    public synchronized DrvData getDrvDataFromLoginOrTruck() {
        Log.d(TAG, "getDrvDataFromLoginOrTruck");

        // Stays empty when the DataMgr is absent or the login signal is not VALID, so getDrvData
        // then switches to "no driver".
        String driverId = "";
        if(mEnableDriverFromTruck) {
            driverId = getDriverIdFromTruck();
        } else {
            IDataMgr dataMgr = (IDataMgr)Runtime.getComponent("DataMgr");
            if(dataMgr != null) {
                Signal signal_drv1Id = dataMgr.getSignal("int_Driv1Id");
                if(signal_drv1Id.getStatus() == SignalStatus.VALID) {
                    IFvData drv1Id = signal_drv1Id.getValue();
                    driverId = drv1Id.getValue();
                }
            }
        }

        return getDrvData(driverId);
    }

    @Override
    public synchronized DrivingTimeSL getDrivingTime(String driverId, boolean requestedByUser) {
        Log.d(TAG, "getDrivingTime: "+driverId+" rbu:"+requestedByUser);

        if (requestedByUser) {
            // A first user request without a driver id sets the counter to 1, so the states
            // request goes out on the second tick: one tick decrements to 0, the next sends.
            if (StringUtils.isEmpty(driverId) && mFirstUserRequest == null) {
                mReqCounterDriverStatesRestData = 1;
            }
            updateUserRequestTimestamp();
        }

        if(mDrivingTime != null) {
            return mDrivingTime.getCopy();
        } else {
            return null;
        }
    }

    private void updateUserRequestTimestamp() {
        Log.d(TAG, "updateUserRequestTimestamp");
        // The first timestamp is kept until clearDriverData resets it; the last one is updated on
        // every call. Both are passed to the states-response parser.
        long curTime = (new java.util.Date()).getTime();
        if(mFirstUserRequest == null) {
            mFirstUserRequest = curTime;
        }
        mLastUserRequest = curTime;
    }

    @Override
    public synchronized DrivingLicenceCheck getDrvLicCheck() {
        return DrivingLicenceCheck.createDrivingLicenceCheck(mDrvData.getCurDriverName(), mDrvData.getLastDrvLicCheck(), mDrvData.getCurDrvLicTag(), mDrvData.getCurDrvLicCheckState(), mDrvData.getDrvLicCheckInt());
    }

    @Override
    public synchronized DrivingLicenceCheck clearDrvLicCheck() {
        // Resets through changeDriver(null, null), the same call clearDriverData uses, then
        // returns the resulting check state.
        mDrvData.changeDriver(null, null);
        return getDrvLicCheck();
    }

    /**
     * Returns the first pending request with the same driverTag, or null.
     */
    private DrvLicCheckReq check4ActiveDLCR(DrvLicCheckReq dlcr) {
        if(mDlcrList.size()>0) {
            for(DrvLicCheckReq tDlcr : mDlcrList) {
                if(tDlcr.driverTag.equals(dlcr.driverTag)) {
                    return tDlcr;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when a macro 31 was actually sent. Nothing is sent for an empty tag or
     * when the check is disabled.
     */
    @Override
    public synchronized boolean sendNewDrvLicCheckRequest(String dlTag) {
        boolean wasRequestSent = false;

        if(!StringUtils.isEmpty(dlTag)) {
            if(mEnableDriverLicenceCheck) {
                Log.d(TAG, "sendNewDrvLicCheckRequest");

                boolean allowRequest = true;

                // Already checked for today?
                if(allowRequest
                        && mDrvData.getCurDrvLicCheckState() != null
                        && mDrvData.getCurDrvLicCheckState() == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL
                        && mDrvData.getLastDrvLicCheck() != null
                        && !StringUtils.isEmpty(mDrvData.getCurDrvLicTag())
                        && mDrvData.getCurDrvLicTag().equals(dlTag)) {
                    // A successful check for the same tag is not repeated on the same calendar
                    // day. For example, a check at 08:00 and a new tag read at 17:00 format to the
                    // same dd.MM.yyyy string, so no request is sent.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

                    String lastDlCheck = sdfDate.format(mDrvData.getLastDrvLicCheck());
                    String currDate = sdfDate.format(new Date());

                    if(currDate.equals(lastDlCheck)) {
                        allowRequest = false;
                    }
                }

                // Already sent for this driver (pending)
                if(allowRequest) {
                    DrvLicCheckReq newDlcr = new DrvLicCheckReq(dlTag, DrvDataHelper.getNextCtx());

                    DrvLicCheckReq oldDlcr = check4ActiveDLCR(newDlcr);
                    // A pending request for the same tag blocks resending until 180000 ms (3
                    // minutes) have passed since it; the older entry is then replaced by the new
                    // one.
                    if(oldDlcr == null || (newDlcr.timestamp.getTime()-oldDlcr.timestamp.getTime()) >= 180000L) {
                        String macro31JsonString = DrvDataHelper.buildDrvDataM31JsonString(newDlcr.ctx, newDlcr.driverTag, newDlcr.timestamp);
                        if(oldDlcr != null) {
                            mDlcrList.remove(oldDlcr);
                        }

                        GatsMacroSender.sendDrivingLicenceCheckMacro31(macro31JsonString);
                        wasRequestSent = true;
                        mDlcrList.add(newDlcr);

                        // UI aktualisieren
                        mDrvData.updateDrvLicCheckData(dlTag, null, null, null, DrivingLicenceCheck.State.CHECK_DATA, null, null);
                    }
                }
            } else {
                // Fahrtenbuchprüfung deaktiviert!
            }
        }

        return wasRequestSent;
    }

    /**
     * Accepts only a string value with feature "content" whose parsed ctx matches a pending
     * request. That request's tag is stored with the answer, and an Update_IND is published only
     * after such a match.
     */
    private synchronized void onM31ResponseReceived(IFvData rcvData) {
        Log.d(TAG, "onM31ResponseReceived");

        boolean wasResponseValid = false;
        if(rcvData instanceof FvDataString) {
            String ft = rcvData.getFeature();
            if("content".equals(ft)) {
                String jsonResponse = rcvData.getValue();
                if(!StringUtils.isEmpty(jsonResponse)) {
                    try {
                        DrvLicCheckResp drvLicCheckResp = DrvDataHelper.getDrvDataM31Response(jsonResponse);
                        if(drvLicCheckResp != null && mDlcrList.size()>0) {
                            for(DrvLicCheckReq dlcReq : mDlcrList) {
                                if(dlcReq.ctx.equals(drvLicCheckResp.ctx)) {
                                    mDrvData.updateDrvLicCheckData(dlcReq.driverTag, drvLicCheckResp.timestamp, drvLicCheckResp.interval, drvLicCheckResp.licValidTo, drvLicCheckResp.state, drvLicCheckResp.fullName, (new Date()).getTime());
                                    wasResponseValid = true;
                                    // The list is cleared inside the loop, so the break is
                                    // required; continuing the iteration over the emptied
                                    // ArrayList would throw ConcurrentModificationException.
                                    mDlcrList.clear();
                                    break;
                                }
                            }
                        }
                    } catch(Exception e) {
                        // unparsable responses are ignored
                    }
                }
            }
        }

        if(wasResponseValid) {
            sendPublicAppEventMessage("DrvData", "DrvLicCheck", "Update_IND", null);
        }
    }

    /**
     * Runs only in plain login mode with a known driver id; otherwise the timer still restarts its
     * 60-tick countdown.
     */
    private synchronized boolean sendRequestDrvLD() {
        if(mRemoteReqDriverLD != null && !StringUtils.isEmpty(mDrvData.getCurDriver1Id()) && !mUseFixedDriver && !mEnableDriverFromTruck && !mbEnableDrivingTime) {
            Log.d(TAG, "sendRequestDrvLD");
            RestRequest req = new RestRequest("DrvLD", "/REST/v1/assets/latestData/?fmt=KV&whitelist=ASSET_TYPE,ASSET_ID,ASSET_NAME,DRIVER_FULL_NAME,DRIVERSTATE_BD_DRV_ID");
            mRemoteReqDriverLD.requestAtServer(req, DRVLD_REST_REQUEST_TTL_SECONDS, null);
            return true;
        }
        return false;
    }

    private synchronized boolean sendRequestDrvStates() {
        // Allowed with a logged-in driver, or in truck or driving-time mode even without one.
        if(mRemoteReqDriverStates != null && (!StringUtils.isEmpty(mDrvData.getCurDriver1Id()) || mEnableDriverFromTruck || mbEnableDrivingTime)) {
            Log.d(TAG, "sendRequestDrvStates");
            // Driving-time mode and login mode ask for the full DRIVERSTATE fields. Pure truck
            // mode asks only for DRIVERSTATE_BD_DRV_ID, the field that carries the truck's driver
            // id.
            String fields = mbEnableDrivingTime || ! mEnableDriverFromTruck ? "DRIVERSTATE" : "DRIVERSTATE_BD_DRV_ID";
            String query = "?fmt=KV&whitelist=ASSET_TYPE,ASSET_ID,ASSET_NAME,DRIVER_FULL_NAME,EVENT_BD_TIME,EVENT_AD_COUPL*,"+fields;
            RestRequest req = new RestRequest("DrvSt", "/REST/v1/assets/latestData/"+query);
            mRemoteReqDriverStates.requestAtServer(req, DRVSTATES_REST_REQUEST_TTL_SECONDS, null);
            // Recorded so refreshRequest can enforce the 60 s minimum gap.
            mLastDrvStatesRequestTime = (new java.util.Date()).getTime();
            return true;
        }
        return false;
    }

    @Override
    public synchronized void OnRestResponse(RestResponse response) {
        String responseId = null;
        JSONObject responseData = null;
        // A null response leaves responseId null, so neither branch runs.
        if(response != null) {
            responseId = response.getReqId();
            responseData = response.getData();
        }

        if("DrvSt".equals(responseId)) {
            Log.d(TAG, "onResponse:DrvSt");
            DrivingTimeSL drivingTimeNew = DrvDataHelper.getDrivingTimeFromM125Response(
                    responseData,
                    mbIsStandaloneApp ? DrvDataHelper.RequestingAppType.STANDALONE : DrvDataHelper.RequestingAppType.FLEETDEV,
                    getFixDriverId(),
                    mFirstUserRequest,
                    mLastUserRequest,
                    mEnableDriverFromTruck,
                    mbEnableDrivingTime);
            if(drivingTimeNew != null) {
                Log.d(TAG, "onResponse:DrvSt:State:"+drivingTimeNew.getDataReceivedState());

                // In standalone truck mode the driver comes from the response. When it differs
                // from the current one, the name cache, the DataMgr login signal and listeners are
                // updated, in that order.
                if(mbIsStandaloneApp && mEnableDriverFromTruck) {
                    String driver1IdFromTruck = drivingTimeNew.getBdDrvId();
                    mDriver1IdFromTruck = driver1IdFromTruck;
                    Log.d(TAG, "mDriver1IdFromTruck=" + mDriver1IdFromTruck);

                    if(resetDriverDataCheck(driver1IdFromTruck, true)) {
                        updateDriverNameInternal(driver1IdFromTruck, drivingTimeNew.getDriverName());
                        setDriverIdInDataMgr(mDriver1IdFromTruck);
                        sendPublicAppEventMessage("DrvData", "Data", "Update_IND", new FvDataString("driver", driver1IdFromTruck!=null?driver1IdFromTruck:""));
                    }
                }

                // Re-arms the countdown. OK restarts the configured interval; too-old data retries
                // after 30 ticks; other errors retry after 45. A null state or ERROR_NOT_REQ keeps
                // the countdown that onTimer set when sending.
                if(drivingTimeNew.getDataReceivedState() == DrivingTimeSL.DataReceivedState.OK) {
                    mReqCounterDriverStatesRestData = mDrvTimeRequestInterval;
                } else if(drivingTimeNew.getDataReceivedState() != null && drivingTimeNew.getDataReceivedState() != DrivingTimeSL.DataReceivedState.ERROR_NOT_REQ) {
                    // in case of an error read statesdata again more often
                    // but in case of outdated driving states data (DrivingTimeSL.DataReceivedState.ERROR_TOO_OLD_DRVSTATES)
                    // we try to read again after 30 seconds
                    mReqCounterDriverStatesRestData = (drivingTimeNew.getDataReceivedState() == DrivingTimeSL.DataReceivedState.ERROR_TOO_OLD_DRVSTATES) ?
                            DRVSTATES_REST_REQUEST_REPEAT_INT_FASTEST : DRVSTATES_REST_REQUEST_REPEAT_INT_FASTER;
                }

                // Tells the UI when fresh data is expected. For example, a counter of 45 gives now
                // + 45000 ms.
                if(mReqCounterDriverStatesRestData>0) {
                    drivingTimeNew.setNextUpdateTime((new Date()).getTime() + mReqCounterDriverStatesRestData * 1000);
                }

                // if outdated driving states data (DrivingTimeSL.DataReceivedState.ERROR_TOO_OLD_DRVSTATES) leave the datas before instead to replace them
                if(drivingTimeNew.getDataReceivedState() != DrivingTimeSL.DataReceivedState.ERROR_TOO_OLD_DRVSTATES) {
                    mDrivingTime = drivingTimeNew;
                }
            }
        } else if("DrvLD".equals(responseId)) {
            Log.d(TAG, "onResponse:DrvLD");
            if(mUseFixedDriver || mEnableDriverFromTruck || mbEnableDrivingTime) {
                // nothing...
            } else {
                DrvData drvData = DrvDataHelper.getDrvNameFromM125Response(responseData);
                // Accepted only when the response is for the driver that is still current. A
                // success stops further name requests; a mismatch or empty result retries in 60
                // ticks.
                if(drvData != null && !StringUtils.isEmpty(drvData.getCurDriver1Id()) && drvData.getCurDriver1Id().equals(mDrvData.getCurDriver1Id())) {
                    updateDriverNameInternal(drvData.getCurDriver1Id(), drvData.getCurDriverName());
                    mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_DISABLED;
                    sendPublicAppEventMessage("DrvData", "Data", "Update_IND", new FvDataString("driver", drvData.getCurDriver1Id()));
                } else {
                    mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_REPEAT_INT;
                }
            }
        }
    }

    /**
     * Inserts or replaces the id-to-name entry in the DataMgr name cache, starting a new list when
     * the signal is invalid or not a list, and then updates the in-memory driver data even when no
     * DataMgr is present.
     */
    private void updateDriverNameInternal(String driverId, String driverName) {
        if(driverId != null || driverName != null) {
            IDataMgr dataMgr = (IDataMgr)Runtime.getComponent("DataMgr");
            if(dataMgr != null) {
                Signal driverNameCacheSignal = dataMgr.getSignal("int_driver_name_cache");
                FvDataList fvDrvNameCache = null;
                if(driverNameCacheSignal.getStatus() == SignalStatus.VALID) {
                    IFvData fvData = driverNameCacheSignal.getValue();
                    if(fvData instanceof FvDataList) {
                        fvDrvNameCache = (FvDataList) fvData;
                    }
                }
                if(fvDrvNameCache == null) {
                    fvDrvNameCache = new FvDataList("int_driver_name_cache");
                }
                fvDrvNameCache.replaceOrInsertItem(new FvDataString(driverId, driverName));
                dataMgr.setSignal("int_driver_name_cache", fvDrvNameCache, null);
            }
        }
        mDrvData.updateDrvData(driverId, driverName);
    }

    private void setDriverIdInDataMgr(String driver1Id) {
        IDataMgr dataMgr = (IDataMgr)Runtime.getComponent("DataMgr");
        if(dataMgr != null) {
            if(driver1Id != null) {
                dataMgr.setSignal("int_Driv1Id", new FvDataString("int_Driv1Id", driver1Id), null);
            } else {
                // Clearing writes an empty id and then marks the signal invalid, so
                // getDrvDataFromLoginOrTruck treats it as "no driver".
                dataMgr.setSignal("int_Driv1Id", new FvDataString("int_Driv1Id", ""), null);
                dataMgr.setSignalStatusInvalid("int_Driv1Id", null);
            }
        } else {
            Trace.e(TAG, "DataMgr not found!");
        }
    }

    @Override
    public synchronized String getDriverIdFromTruck() {
        return mDriver1IdFromTruck;
    }

    /**
     * Returns null when there is no DataMgr, the cache signal is invalid, or the id is not in the
     * list.
     */
    private String getDriverNameFromCache(String driverId) {
        IDataMgr dataMgr = (IDataMgr)Runtime.getComponent("DataMgr");
        if(dataMgr != null) {
            Signal driverNameCacheSignal = dataMgr.getSignal("int_driver_name_cache");
            if(driverNameCacheSignal.getStatus() == SignalStatus.VALID) {
                IFvData fvData = driverNameCacheSignal.getValue();
                if(fvData instanceof FvDataList) {
                    FvDataList fvDataList = (FvDataList)fvData;
                    return fvDataList.getValueAsString(driverId, null);
                }
            }
        }
        return null;
    }

    /**
     * Reads the id from the default shared preferences only when a fixed driver is used; an empty
     * value becomes null.
     */
    private synchronized String getFixDriverId() {
        String drvId = null;
        if(mUseFixedDriver) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            drvId = sharedPref.getString("personalization_id", "");
        }
        if(StringUtils.isEmpty(drvId)) {
            drvId = null;
        }
        return drvId;
    }

    /**
     * Same lookup as getFixDriverId, for the name; an empty value becomes null.
     */
    private synchronized String getFixDriverName() {
        String drvName = null;
        if(mUseFixedDriver) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            drvName = sharedPref.getString("personalization_name", "");
        }
        if(StringUtils.isEmpty(drvName)) {
            drvName = null;
        }
        return drvName;
    }

    @Override
    public synchronized void refreshRequest() {
        Log.d(TAG, "refreshRequest");

        long curTs = (new java.util.Date()).getTime();
        // With no previous request the difference is the full current epoch time, so the 60 s gap
        // is always exceeded.
        long reqTimeDiff = curTs-(mLastDrvStatesRequestTime != null ? mLastDrvStatesRequestTime : 0);

        // When the counter is not disabled and more than 60 s have passed since the last states
        // request, the request goes out on the next tick. For example, a request 40 s ago gives
        // 40000 ms, which is not over 60000, so only the else branch runs.
        if(mReqCounterDriverStatesRestData>DRVSTATES_REST_REQUEST_DISABLED && reqTimeDiff > DRVSTATES_REST_REQUEST_REPEAT_INT_MIN * 1000) {
            mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_NOW+1;
            if(mDrivingTime != null) {
                mDrivingTime.setNextUpdateTime((new Date()).getTime() + mReqCounterDriverStatesRestData * 1000);
            }
        } else {
            // A disabled counter is only re-armed here before the first user request; after that,
            // this branch just records the request time.
            if(mFirstUserRequest == null) {
                mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_NOW+1;
            }
            updateUserRequestTimestamp();
        }
    }

    @Override
    public synchronized void clearDriverData() {
        Log.d(TAG, "clearDriverData");

        mDrvData.changeDriver(null, null);
        setDriverIdInDataMgr(null);
        mDriver1IdFromTruck = null;
        mDrivingTime = new DrivingTimeSL();
        mFirstUserRequest = null;
        mLastUserRequest = null;
        mLastDrvStatesRequestTime = null;
        mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_DISABLED;
        mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_DISABLED;

        sendPublicAppEventMessage("DrvData", "Data", "Update_IND", new FvDataString("driver", ""));
    }
}
