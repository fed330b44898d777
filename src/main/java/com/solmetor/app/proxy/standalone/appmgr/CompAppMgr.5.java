package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Messenger;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import com.solmetor.lib_string_res.R;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.HistoryItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Trailer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Future;

/**
 * Builds the driver object and answers the driving-time and trailer requests from runtime
 * components. When a component lookup returns null, the matching data is left unset instead of
 * failing.
 */
public class CompAppMgr extends CompAppMgrBase {

    /**
     * Queries tours, messages, alarms and system notes and builds the current driver object.
     *
     * @return the current driver object
     * @throws QueryUtilities.QueryFailedException
     */
    @Override
    protected Driver queryCurrentDriver() throws QueryUtilities.QueryFailedException {
        Future<FvDataList> fTourList = null;
        Future<FvDataList> fJobHistory = null;
        Future fMsgList = null;
        Future fNewMsgCnt = null;
        Future fNewAlarmCnt = null;
        Future fNewSysNoteCnt = null;
        Future fNewSysNotes = null;
        Future fAlarmList = null;
        Future<FvDataList> fActualTour = null;

        FvDataList tourList = null;
        FvDataList msgList = null;
        FvDataList jobHistory = null;
        FvDataList newMsgCnt = null;
        FvDataList newAlarmCnt = null;
        FvDataList alarmList = null;
        FvDataList newSysNoteCnt = null;
        FvDataList sysNoteList = null;
        FvDataList actualTour = null;

        // Demo mode returns before any query runs, so sendConnectionStatus at the end is skipped
        // too.
        if (FlavorConfig.isDemoModeEnabled())
            return getDemoDriver();

        // start all queries
        if (FlavorConfig.isToursEnabled()) {
            fTourList = QueryUtilities.startQueryTourView(mTransactionMgr, 1, mTourHandler.getTourRenderer().getTourListViewName());

            // query also job history over tour view
            fJobHistory = QueryUtilities.startQueryTourView(mTransactionMgr, 1, "JobHistory");
        }
        fMsgList = FlavorConfig.isMessagingEnabled() ? QueryUtilities.startQueryReceivedMessages(mTransactionMgr, mCompId) : null;
        fNewMsgCnt = FlavorConfig.isMessagingEnabled() ? QueryUtilities.startQueryCntNewReceivedMessages(mTransactionMgr, mCompId) : null;
        fNewAlarmCnt = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.startQueryCntNewReceivedAlarms(mTransactionMgr, mCompId) : null;
        fAlarmList = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.startQueryReceivedAlarms(mTransactionMgr, mCompId) : null;
        fNewSysNoteCnt = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.startQueryCntNewReceivedSysNotes(mTransactionMgr, mCompId) : null;
        fNewSysNotes = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.startQueryReceivedSysNotes(mTransactionMgr, mCompId) : null;
        // The actual tour is queried whenever an id is set, even with tours disabled. The id must
        // be numeric, or Integer.valueOf throws NumberFormatException out of this method.
        if (mTourHandler.getActualTourId() != null) {
            fActualTour = QueryUtilities.startQueryTourView(mTransactionMgr, Integer.valueOf(mTourHandler.getActualTourId()), mTourHandler.getTourRenderer().getTourViewName(mTourHandler.getActualTourId()));
        }

        // wait for query results
        if (fTourList != null && fJobHistory != null) {
            tourList = QueryUtilities.extractTourView(fTourList);
            jobHistory = QueryUtilities.extractTourView(fJobHistory);
        }
        // Each extract uses the same flag as its start call, so a null future is never extracted.
        // The flag must give the same answer both times.
        msgList = FlavorConfig.isMessagingEnabled() ? QueryUtilities.extractReceivedMessages(fMsgList) : null;
        newMsgCnt = FlavorConfig.isMessagingEnabled() ? QueryUtilities.extractCntNewReceivedMessages(fNewMsgCnt) : null;
        newAlarmCnt = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.extractCntNewReceivedAlarms(fNewAlarmCnt) : null;
        alarmList = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.extractReceivedAlarms(fAlarmList) : null;
        newSysNoteCnt = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.extractCntNewReceivedSysNotes(fNewSysNoteCnt) : null;
        sysNoteList = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.extractReceivedSysNotes(fNewSysNotes) : null;
        if (fActualTour != null) {
            actualTour = QueryUtilities.extractTourView(fActualTour);
        }

        Driver driverData = new Driver();
        driverData.setUniqueId("99");
        driverData.setCustomStatus(mContext.getString(R.string.status_online));
        driverData.setCustomStatusColor(FlavorConfig.getCustomStatusColor());
        driverData.setMissingPermissions(getMissingPermissions());
        driverData.setMissingUpdaterPermissions(getMissingUpdaterPermissions());

        IDrvData drvDataCore = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
        DrvData curDrvLicData = (drvDataCore != null ? drvDataCore.getDrvDataFromLoginOrTruck() : null);
        if (curDrvLicData != null) {
            driverData.setDriverCardNumber(curDrvLicData.getCurDriver1Id());
            driverData.setName(curDrvLicData.getCurDriverName());
            driverData.setTagIdDLCheck(curDrvLicData.getCurDrvLicTag());
            Date lastDrvLicCheck = (curDrvLicData.getLastDrvLicCheck() != null ? curDrvLicData.getLastDrvLicCheck() : null);
            Integer drvLicCheckIntDays = (curDrvLicData.getDrvLicCheckInt() != null ? curDrvLicData.getDrvLicCheckInt() : null);
            // With the hint enabled, the next check is the last check plus the interval. If that
            // data is missing but a tag is present, it is set to now so a check is forced. Without
            // a tag it is null.
            if (FlavorConfig.showDrivingLicenseCheckDueDateHint())
                if ((lastDrvLicCheck != null) && (drvLicCheckIntDays != null)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(lastDrvLicCheck);
                    // Calendar.add carries into month and year, so a last check 20 days before
                    // year end plus 30 days lands 10 days into the next year.
                    cal.add(Calendar.DAY_OF_YEAR, drvLicCheckIntDays);
                    driverData.setDateNextDLCheck(cal.getTime());
                } else if (!StringUtils.isEmpty(curDrvLicData.getCurDrvLicTag()))
                    driverData.setDateNextDLCheck(new Date());    // force check, if interval is no available
                else
                    driverData.setDateNextDLCheck(null);    // no driver swiped
            else
                driverData.setDateNextDLCheck(null);    // dont use automatic DL interval check
        } else {
            driverData.setName(null);    // no driver swiped
            driverData.setTagIdDLCheck(null);    // no driver swiped
            driverData.setDateNextDLCheck(null);
        }

        ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        if (dev != null) {
            CouplingState cplState = dev.getCurrentCouplingState();
            if (cplState != null) {
                // Actual trailer and vehicle are set only when a coupling state exists. The
                // recently used lists are set whenever the component exists.
                driverData.setActualTrailer(getCurrentTrailer(cplState));
                driverData.setActualVehicle(getCurrentVehicle(cplState));
            }
            driverData.setTrailers(CouplingCtrlHelper.getLegacyAssetList(dev.getTrailerMruList()));
            driverData.setVehicles(CouplingCtrlHelper.getLegacyAssetList(dev.getTruckMruList()));
        }
        // These flags are only ever switched on here, never reset to false.
        if (FlavorConfig.isTruckCouplingEnabled())
            driverData.setTruckCouplingEnabled(true);
        if (FlavorConfig.isTrailerCouplingEnabled())
            driverData.setTrailerCouplingEnabled(true);

        driverData.setTours(mTourHandler.getTourRenderer().createTourList(tourList));
        if (actualTour != null) {
            // The actual tour is resolved against the list built just above, so setTours must come
            // first.
            driverData.setActualTour(mTourHandler.getTourRenderer().createTour(actualTour, driverData.getTours()));
        }

        // event history
        ArrayList<HistoryItem> eventHistoryData = new ArrayList<>();

        // number of new messages
        int newMsgCount = 0;
        if (newMsgCnt != null) {
            // If several rows come back, the last row wins. A missing "cnt" counts as 0, and a
            // non-numeric one is logged and keeps the previous value.
            for (IFvData fvEntry : newMsgCnt)
                try {
                    newMsgCount = Integer.valueOf((((FvDataList) fvEntry).getValueAsString("cnt", "0")));
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to read new message count", ex);
                }
        }


        if (msgList != null) {
            for (IFvData fvEntry : msgList) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    String msgText = fvList.getValueAsString("Content", "");
                    // A missing CreationTime gives epoch 0. A non-numeric one throws, and the
                    // catch skips only this entry.
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date msgDate = new Date(creationTime);
                    msgText = msgText.substring(0, Math.min(100, msgText.length()));  // limit text length for history
                    // Only State "1" means unread. A missing State defaults to "2" and counts as
                    // read.
                    boolean unread = fvList.getValueAsString("State", "2").equals("1");
                    HistoryItem hi = new HistoryItem(msgDate, 1, msgText, unread, null, null);
                    eventHistoryData.add(hi);
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert message in history", ex);
                }
            }
        }

        // insert jobs in event history list
        FvDataList jobNodeModel = jobHistory != null ? jobHistory.findItem("ViewBindings/JobList/Model", FvDataList.class) : null;
        TourRenderer rnd = jobNodeModel != null ? mTourHandler.getTourRenderer() : null;
        int newJobCount = 0;
        if ((jobNodeModel != null) && (rnd != null)) {
            for (IFvData fvEntry : jobNodeModel) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    // ClassID "1", or a missing ClassID, is a tour (history type 3); anything else
                    // is a stop (type 2).
                    int hiType = fvList.getValueAsString("ClassID", "1").equals("1") ? 3 : 2;
                    String jobText = (hiType == 3) ? rnd.createTourName(fvList, "Doc", "ItemNo") : rnd.createStopName(fvList, "Doc", "ItemNo", null);
                    // StateID "0", or a missing StateID, marks a job as new. The counter below
                    // uses the same test, so the count matches the flagged items.
                    boolean newJob = fvList.getValueAsString("StateID", "0").equals("0");
                    String itemNo = fvList.getValueAsString("ItemNo", "");
                    String state = fvList.getValueAsString("StateID", "0");
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date entryDate = new Date(creationTime);
                    HistoryItem hi = new HistoryItem(entryDate, hiType, jobText, newJob, itemNo, state);
                    eventHistoryData.add(hi);
                    if (fvList.getValueAsString("StateID", "0").equals("0"))    // count new jobs
                        newJobCount++;
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert job in history", ex);
                }
            }
        }

        // number of new alarms
        int newAlarmCount = 0;
        if (newAlarmCnt != null) {
            for (IFvData fvEntry : newAlarmCnt)
                try {
                    newAlarmCount = Integer.valueOf((((FvDataList) fvEntry).getValueAsString("cnt", "0")));
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to read new alarm count", ex);
                }
        }

        if (FlavorConfig.isAlarmsEnabled() && (alarmList != null)) {
            for (IFvData fvEntry : alarmList) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    String asset = fvList.getValueAsString("Asset", "");
                    String alarmText = fvList.getValueAsString("Content", "");
                    // Alarm type mapping: 1 -> 5, 2 -> 6, 8 -> 10, anything else -> 4. A
                    // non-numeric Type throws and skips this alarm.
                    int dsTyp = Integer.valueOf(fvList.getValueAsString("Type", "0"));
                    int typ = 4;
                    if (dsTyp == 1) typ = 5;
                    else if (dsTyp == 2) typ = 6;
                    else if (dsTyp == 8) typ = 10;
                    // The summary uses the raw Type, not the mapped history type, and is built
                    // before truncation to 100 characters.
                    alarmText = AlarmHelper.getAlarmSummaryText(getContext(), dsTyp, asset, alarmText);
                    // For alarms a missing State means not new, unlike messages, where a missing
                    // State means read.
                    boolean newAlarm = fvList.getValueAsString("State", "0").equals("1");
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date entryDate = new Date(creationTime);
                    alarmText = alarmText.substring(0, Math.min(100, alarmText.length()));  // limit text length for history
                    HistoryItem hi = new HistoryItem(entryDate, typ, alarmText, newAlarm, null, null);
                    eventHistoryData.add(hi);
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert alarm in history", ex);
                }
            }
        }

        // number of new sysnotes
        int newSysNoteCount = 0;
        if (newSysNoteCnt != null) {
            for (IFvData fvEntry : newSysNoteCnt)
                try {
                    newSysNoteCount = Integer.valueOf((((FvDataList) fvEntry).getValueAsString("cnt", "0")));
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to read new sysnote count", ex);
                }
        }

        String criticalSysNote = null;
        int numCriticalSysNotes = 0;
        if (FlavorConfig.isSysNotificationsEnabled() && (sysNoteList != null)) {
            for (IFvData fvEntry : sysNoteList) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    String sysNoteText = fvList.getValueAsString("Content", "");
                    String sysNoteLevel = fvList.getValueAsString("Level", "standard");
                    int typ = 7;
                    // Type "1" gives history type 8; anything else gives 7.
                    if (fvList.getValueAsString("Type", "0").equals("1")) typ = 8;
                    boolean newSysNote = fvList.getValueAsString("State", "0").equals("1");
                    // Only new critical notes are counted. The first one shows its own full text,
                    // untruncated because it is taken before the cut below. From the second on,
                    // the text is replaced by the generic "multiple" string.
                    if (newSysNote && !StringUtils.isEmpty(sysNoteLevel) && sysNoteLevel.equals("critical")) {
                        numCriticalSysNotes++;
                        if (criticalSysNote == null)
                            criticalSysNote = mContext.getResources().getString(R.string.sysnote_critical) + " " + sysNoteText;
                        else
                            criticalSysNote = mContext.getResources().getString(R.string.sysnote_critical_multiple);
                    }
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date entryDate = new Date(creationTime);
                    sysNoteText = sysNoteText.substring(0, Math.min(100, sysNoteText.length()));  // limit message length for history
                    HistoryItem hi = new HistoryItem(entryDate, typ, sysNoteText, newSysNote, null, null);
                    eventHistoryData.add(hi);
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert sysnote in history", ex);
                }
            }
        }

        // Sorting happens once, after messages, jobs, alarms and sys notes have all been merged
        // into one list.
        Collections.sort(eventHistoryData, new HistoryItem.DateComparator());
        driverData.setEventHistory(eventHistoryData);
        driverData.setNumNewMsgs(newMsgCount);
        driverData.setNumNewJobs(newJobCount);
        driverData.setNumNewAlarms(newAlarmCount);
        driverData.setNumNewSysNotes(newSysNoteCount, numCriticalSysNotes, criticalSysNote);

        ArrayList<Task> taskList = new ArrayList<Task>();
        for (DriverTask driverTask : mDriverTasks)
            taskList.add(driverTask.createTask());
        driverData.setTasks(taskList);
        driverData.setConfig(getConfigItems());
        driverData.setAppFlavor("fsk");

        if (FlavorConfig.getCustomMessages() != null)
            driverData.setCustomMessages(transformResourcesToStrings(FlavorConfig.getCustomMessages()));

        ArrayList<ListItem> chatPartners = new ArrayList<>();
        chatPartners.add(ListItem.createDummy("1", mContext.getString(R.string.dispatch), null));
        driverData.setChatPartners(chatPartners);

        // Sent on every query outside demo mode, after the driver object is complete.
        sendConnectionStatus();

        return driverData;
    }

    /**
     * Turns string resource ids into text in list order. A null id would fail on unboxing.
     */
    private ArrayList<String> transformResourcesToStrings(ArrayList<Integer> messageResIds) {
        ArrayList<String> result = new ArrayList<>();
        for (Integer resId : messageResIds)
            result.add(mContext.getString(resId));
        return result;
    }

    /**
     * replies with the current driving time data
     */
    @Override
    protected void handleRequestDrivingTimes(Messenger replyTo, RequestData requestData, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: DrivingTimes");
        try {
            if (FlavorConfig.isDemoModeEnabled()) {
                sendReplySuccess(replyTo, getDemoDrivingData(), replyToId);
                return;
            }
            IDrvData drvDataCore = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
            // The INIT flag is set only when the request id equals the INIT name. A missing
            // component sends a success reply with null data. Any exception sends a failure reply
            // instead.
            sendReplySuccess(replyTo, (drvDataCore != null ? drvDataCore.getDrivingTime(null, DrivingTimeSL.DataRequests.INIT.toString().equals(requestData.getId())) : null), replyToId);
        } catch (Exception e) {
            Trace.e("CompAppMgrBase", "Error Request DrivingTimes", e);
            sendReplyFailure(replyTo);
        }
    }

    /**
     * replies with the current trailer data
     */
    @Override
    protected void handleRequestTrailer(Messenger replyTo, RequestData requestData, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Trailer");
        // The request id is passed on but not used to pick a trailer; the current trailer is
        // always returned.
        replyWithTrailer(replyTo, requestData.getId(), replyToId);
    }

    /**
     * coupling a trailer
     *
     * @param trailerId the trailer-id that should be coupled
     */
    private void coupleTrailer(String trailerId) {
        ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        if (dev != null) {
            if (!StringUtils.isEmpty(trailerId)) {
                dev.couple(null, null, trailerId, null);
                invalidateTrailerData(trailerId);
            } else
                decoupleTrailer();
        }

        // Runs even when the coupling component is missing.
        updateTrailerIdSignal(trailerId);

        // update current alarms
        ITccAlarmMgr compTccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (compTccAlarmMgr != null)
            compTccAlarmMgr.updateAlarmList("");
    }

    /**
     * decoupling the current or requested trailer
     */
    private void decoupleTrailer() {
        ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        CouplingState cplState = (dev != null ? dev.getCurrentCouplingState() : null);
        if (cplState != null) {
            String actTrailer = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(cplState);
            String requestedTrailer = CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(cplState);
            // The coupled trailer takes priority over a requested one; at most one is decoupled.
            if (!StringUtils.isEmpty(actTrailer)) {
                dev.decoupleTrailer(actTrailer);
                invalidateTrailerData(actTrailer);
            } else if (!StringUtils.isEmpty(requestedTrailer)) {
                dev.decoupleTrailer(requestedTrailer);
                invalidateTrailerData(requestedTrailer);
            }
        }

        // The signal is cleared even when nothing was decoupled.
        updateTrailerIdSignal("");

        // update current alarms
        ITccAlarmMgr compTccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (compTccAlarmMgr != null)
            compTccAlarmMgr.updateAlarmList("");
    }

    /**
     * returns the actual trailer (registered in coupling-ctrl plugin)
     */
    private Trailer getCurrentTrailer(CouplingState cplState) {
        Trailer trl = new Trailer();

        // A null state means look it up here; replyWithTrailer relies on this. Callers that
        // already hold the state pass it in to avoid a second lookup.
        if (cplState == null) {
            ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
            cplState = (dev != null ? dev.getCurrentCouplingState() : null);
        }

        // Without a state, the trailer keeps its default name and coupling fields. Tabs are still
        // filled below.
        if (cplState != null) {
            String currentTraileName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(cplState);
            trl.setRequestedName(CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(cplState));
            trl.setRequestedState(CouplingCtrlHelper.getRequestedTrailerStateFromCouplingState(cplState));
            trl.setUseCouplingCtrl(true);
            if (currentTraileName != null) {
                trl.setUniqueId(currentTraileName);
                trl.setName(currentTraileName);
            } else {
                trl.setUniqueId(null);
                trl.setName(null);
            }
        }

        // Tab ids are added in this fixed order, each one only if its flag is set. All flags off
        // gives an empty list.
        ArrayList<Integer> tabs = new ArrayList<>();
        if (FlavorConfig.showTrailerTemperature())
            tabs.add(8);
        if (FlavorConfig.showTrailerEBS())
            tabs.add(1);
        if (FlavorConfig.showTrailerTPMS())
            tabs.add(4);
        if (FlavorConfig.showTrailerBBV())
            tabs.add(5);
        trl.setTabs(tabs);

        return trl;
    }

    /**
     * sends a reply-message with the current trailer
     */
    private void replyWithTrailer(Messenger replyTo, String requestId, int replyToId) {
        // Passing null makes getCurrentTrailer fetch the coupling state itself.
        sendReplySuccess(replyTo, getCurrentTrailer(null), replyToId);
    }

}
