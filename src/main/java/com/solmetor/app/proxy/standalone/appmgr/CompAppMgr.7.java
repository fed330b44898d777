package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Messenger;
import android.preference.PreferenceManager;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.proxy.standalone.ICompDrivingTime;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.renderer.DemoTourRenderer;
import com.solmetor.lib_string_res.R;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.HistoryItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import j$.util.DesugarTimeZone;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Answers app requests from built-in demo data when FlavorConfig demo mode is enabled; otherwise
 * delegates to the base handlers.
 */
public class CompAppMgr extends CompAppMgrBase {
    private DemoMessages demoMessages;
    private int mDemoState = 0;

    private static class DemoDriverParameters {
        final int workStatus;
        final int workStatusHourOffset;
        final int workStatusMinuteOffset;

        private DemoDriverParameters(int wStatus, int hourOffset, int minuteOffset) {
            workStatus = wStatus;
            workStatusHourOffset = hourOffset;
            workStatusMinuteOffset = minuteOffset;
        }
    }

    private Driver getDemoDriver() {
        List<DemoDriverParameters> list = new ArrayList<>();

        list.add(new DemoDriverParameters(1,    0, -53));
        list.add(new DemoDriverParameters(2,   -2, -25));
        list.add(new DemoDriverParameters(3,   -1, -27));
        list.add(new DemoDriverParameters(4,   -2, -23));

        // The demo state picks the parameters cyclically over the four entries, for example state
        // 5 selects index 1 (work status 2).
        DemoDriverParameters demoParams = list.get(mDemoState % list.size());
        return getSpecificDemoDriver(demoParams);
    }

    /**
     * Builds a complete demo driver with fixed vehicle, trailer, history, tasks, config and tours.
     * Only the work status of the given parameters affects the result here.
     */
    private Driver getSpecificDemoDriver(final DemoDriverParameters demoParams) {
        Driver driver = new Driver();
        driver.setUniqueId("99");
        driver.setMissingPermissions(getMissingPermissions());
        driver.setAppFlavor("fsk");

        String username = PreferenceManager.getDefaultSharedPreferences(mContext
                ).getString("cache.username", "n/a");

        new DrivingTime();

        driver.setName(username);
        driver.setDriverCardNumber(null);

        driver.setCustomStatus(mContext.getString(R.string.status_online));

        Calendar.getInstance();

        driver.setDrivingTimeData(getDemoDrivingData());

        String demoTrailerId = "GM-BA 2016";
        // The trailer id signal is updated with the demo id before the trailer object carrying the
        // same id is built.
        updateTrailerIdSignal(demoTrailerId);
        Trailer newTrailer = new Trailer();
        newTrailer.setUniqueId(demoTrailerId);
        newTrailer.setName(demoTrailerId);
        newTrailer.setTabs(new ArrayList<>());
        driver.setActualTrailer(newTrailer);

        ArrayList<ListItem> list = new ArrayList<>();
        list.add(ListItem.createDummy("automatic", mContext.getString(R.string.automatic), null));
        driver.setTrailers(list);

        Vehicle actualVehicle = new Vehicle();
        actualVehicle.setUniqueId("UL-ET 1008");
        actualVehicle.setName("UL-ET 1008");
        driver.setActualVehicle(actualVehicle);

        ArrayList<HistoryItem> eventHistory = new ArrayList<>();

        Tour actualTour = mTourHandler.getTourRenderer().createTour(null, null);
        // The tour entry counts as active while the tour status is 12 or lower.
        eventHistory.add(new HistoryItem(
                new Date(), 3, actualTour.getName(),
                actualTour.getStatus() <= 12, null, null));

        HistoryItem[] alarm_hist_items = null,
                sysnote_hist_items = null,
                message_hist_items = null;

        DemoAlarms demoAlarms = getDemoAlarms();
        // Each history array is sized to its source list and filled by index. A null or empty list
        // leaves the array null, and it is then skipped when merging.
        if (demoAlarms.getAlarms().getAlarms() != null && demoAlarms.getAlarms().getAlarms().size() > 0) {
            alarm_hist_items = new HistoryItem[demoAlarms.getAlarms().getAlarms().size()];
            int n = 0;
            for (Alarm a : demoAlarms.getAlarms().getAlarms()) {
                // Alarm types other than 1, 2, 7 and 8 keep icon 4.
                int icon_id = 4;
                switch (a.getType()) {
                    case 1:
                        icon_id = 5;
                        break;
                    case 2:
                        icon_id = 6;
                        break;
                    case 7:
                        icon_id = 9;
                        break;
                    case 8:
                        icon_id = 10;
                        break;
                }
                String rawText = AlarmHelper.getAlarmSummaryText(getContext(), a.getType(), a.getAsset(), a.getMessage());
                boolean is_active = a.getState() == 1;
                // Summaries keep at most the first 100 characters, so a 250-character text becomes
                // 100 and shorter texts stay whole. The same limit applies to system notes and
                // messages.
                String summaryText = rawText.substring(0, Math.min(100, rawText.length()));
                alarm_hist_items[n++] = new HistoryItem(
                        a.getTimestamp(), icon_id, summaryText,
                        is_active, null, null);
            }
        }

        DemoSysNotes demoSysNotes = getDemoSysNotes();
        if (demoSysNotes.getSysNotes().getSysNotes() != null && demoSysNotes.getSysNotes().getSysNotes().size() > 0) {
            sysnote_hist_items = new HistoryItem[demoSysNotes.getSysNotes().getSysNotes().size()];
            int n = 0;
            for (final SystNotification sn : demoSysNotes.getSysNotes().getSysNotes()) {
                // System note type 1 gets icon 8; every other type gets icon 7.
                int icon_id = sn.getType() == 1 ? 8 : 7;
                boolean is_active = sn.getState() == 1;
                String rawText = sn.getMessage();
                String summaryText = rawText.substring(0, Math.min(100, rawText.length()));
                HistoryItem sysNoteHistItem = new HistoryItem(
                        sn.getTimestamp(), icon_id, summaryText,
                        is_active, null, null);
                sysnote_hist_items[n++] = sysNoteHistItem;
            }
        }

        DemoMessages demoMessages = getDemoMessages();
        // This local shadows the field. It may be null, in which case no message entries are added
        // and the new message count is 0.
        if (demoMessages != null && demoMessages.getMessages() != null && demoMessages.getMessages().size() > 0) {
            message_hist_items = new HistoryItem[demoMessages.getMessages().size()];
            int n = 0;
            for (final eu.ralvara.common.model.Message m: demoMessages.getMessages()) {
                boolean is_active = m.getState() == 1;
                String rawText = m.getContent();
                String summaryText = rawText.substring(0, Math.min(100, rawText.length()));
                HistoryItem histItem = new HistoryItem(
                        m.getCreateTime(), 1, summaryText,
                        is_active, null, null);
                message_hist_items[n++] = histItem;
            }
        }

        if (alarm_hist_items != null) eventHistory.addAll(Arrays.asList(alarm_hist_items));
        if (sysnote_hist_items != null) eventHistory.addAll(Arrays.asList(sysnote_hist_items));
        if (message_hist_items != null) eventHistory.addAll(Arrays.asList(message_hist_items));
        // Sorting happens after all sources are merged, so the tour, alarms, notes and messages
        // come out in one date order.
        Collections.sort(eventHistory, new HistoryItem.DateComparator());

        driver.setEventHistory(eventHistory);

        driver.setNumNewJobs(DemoTourRenderer.getNumNewTours());
        driver.setNumNewAlarms(getDemoAlarms().getNumNewAlarms());
        driver.setNumNewMsgs(demoMessages != null ?  demoMessages.getNumNewMessages() : 0);
        // Only the fourth parameter set (work status 4) adds the order-cancelled system note with
        // severity 1. All others pass severity 0 and no text.
        if (demoParams.workStatus == 4) {
            // check ob Auftrag storniert
            String sysnoteOrderCancelMsgText = "Der aktive Auftrag wurde storniert!";
            int sysnoteOrderCancelSeverity = 1;
            driver.setNumNewSysNotes(getDemoSysNotes().getNumNewSysNotes(), sysnoteOrderCancelSeverity, sysnoteOrderCancelMsgText);
        }
        else {
            driver.setNumNewSysNotes(getDemoSysNotes().getNumNewSysNotes(), 0, null);
        }

        ArrayList<Task> tasks = new ArrayList<Task>();
        for (DriverTask driverTask : mDriverTasks) {
            tasks.add(driverTask.createTask());
        }
        driver.setTasks(tasks);

        // set demo config
        driver.setConfig(getConfigItems());

        // List of custom message types
        ArrayList<String> typeList = new ArrayList<>();
        typeList.add(mContext.getString(R.string.police_check));
        typeList.add(mContext.getString(R.string.break_start));
        typeList.add(mContext.getString(R.string.break_end));
        typeList.add(mContext.getString(R.string.accident));
        typeList.add(mContext.getString(R.string.customs));
        driver.setCustomMessages(typeList);

        ArrayList<ListItem> chatPartners = new ArrayList<ListItem>();
        chatPartners.add(ListItem.createDummy("1", mContext.getString(R.string.dispatch), null));
        driver.setChatPartners(chatPartners);

        driver.setTours(mTourHandler.getTourRenderer().createTourList(null));
        driver.setActualTour(mTourHandler.getTourRenderer().createTour(null, null));

        // Building the demo driver also sends the connection status as a side effect.
        sendConnectionStatus();

        return driver;
    }

    /**
     * Never returns null. If the DRVTime component is absent or has no data, an empty object with
     * the failure flag set is returned. Both cases use an update interval of 10, while demo data
     * uses 1.
     */
    private DrivingTime getDrivingTimeData() {
        DrivingTime dt = null;

        ICompDrivingTime drvTimeComp = (ICompDrivingTime) com.torlerel.rt.core.Runtime.getComponent("DRVTime");

        if (drvTimeComp != null)
            dt = drvTimeComp.getCurrentDrivingTimeData();

        if (dt != null) {
            dt.setUpdateInterval(10);
        } else {
            /*
             * If there is no data, still return an empty object and set
             * failure flag!
             */
            dt = new DrivingTime();
            dt.setDataFailure(true);
            dt.setUpdateInterval(10);
        }

        return dt;
    }

    private DrivingTime getDemoDrivingData() {
        DrivingTime dt = new DrivingTime();

        dt.setUpdateInterval(1);
        dt.setDataFailure(false);
        // Even and odd demo states alternate between two data sets. A negative odd state gives -1
        // here, so neither branch runs and only the interval and failure flag are set.
        if (mDemoState%2 == 0) {
            dt.setBlockDrivingTimeLeft(160);
            dt.setDrivingTimeTodayLeft(402);
            dt.setAddDrivingTimeLeft(1);
            dt.setBlockBreakTimeLeft(45);
            dt.setRestTimeDay(660);
            dt.setRestTimeReductionLeft(1);
            dt.setSumWorkTimeToday(98);
            dt.setSumWorkTimeAndDriveToday(428);
            dt.setDrivingTimeWeekLeft(612);
            dt.setDrivingTime2WeeksLeft(1423);
            dt.setWorkTimeWeek(234);
            dt.setBlockWorkDriveUsed(133);
            dt.setBlockWorkTimeLeft(160);
            // OBU and tachograph work status cycle through 0 to 4 with the demo state, for example
            // state 7 gives 2.
            dt.setOBUWorkStatus(mDemoState%5);
            dt.setOBUWorkStatusTimestamp((new Date()).getTime());
            dt.setTCOWorkStatus(mDemoState%5);
            dt.setTcoStateSince((new Date()).getTime());
            dt.setDayWorkDrvLeft(320);
            dt.setBlockWorkDriveLeft(120);
            dt.setBlockWorkUsed(89);

            Calendar shiftStart = Calendar.getInstance();
            shiftStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar shiftEnd = Calendar.getInstance();
            shiftEnd.add(Calendar.HOUR_OF_DAY, 3);

            // Shift bounds are stored in epoch seconds, starting 6 hours before now and ending 3
            // hours after now.
            dt.setShiftStart(shiftStart.getTimeInMillis() / 1000);
            dt.setShiftEnd(shiftEnd.getTimeInMillis() / 1000);

        } else if (mDemoState%2 == 1) {
            dt.setBlockDrivingTimeLeft(87);
            dt.setDrivingTimeTodayLeft(123);
            dt.setAddDrivingTimeLeft(0);
            dt.setBlockBreakTimeLeft(13);
            dt.setRestTimeDay(786);
            dt.setRestTimeReductionLeft(2);
            dt.setSumWorkTimeToday(156);
            dt.setSumWorkTimeAndDriveToday(574);
            dt.setDrivingTimeWeekLeft(454);
            dt.setDrivingTime2WeeksLeft(876);
            dt.setWorkTimeWeek(143);
            dt.setBlockWorkDriveUsed(183);
            dt.setBlockWorkTimeLeft(53);
            dt.setDayWorkDrvLeft(123);
            dt.setBlockWorkDriveLeft(53);
            dt.setBlockWorkUsed(0);
            dt.setOBUWorkStatus(mDemoState%5);
            dt.setOBUWorkStatusTimestamp((new Date()).getTime());
            dt.setTCOWorkStatus(mDemoState%5);
            dt.setTcoStateSince((new Date()).getTime());
            Calendar shiftStart = Calendar.getInstance();
            shiftStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar shiftEnd = Calendar.getInstance();
            shiftEnd.add(Calendar.HOUR_OF_DAY, 3);

            dt.setShiftStart(shiftStart.getTimeInMillis() / 1000);
            dt.setShiftEnd(shiftEnd.getTimeInMillis() / 1000);

        }

        return dt;
    }

    /**
     * Copies remaining drive times from the int_RemainingDriveTimeData list into the driver's
     * driving time data. Every check that fails logs and returns without changing anything, and a
     * value of "-" marks a field as invalid.
     */
    private void setDriveTimes(Driver driver, FvDataList data) {
        final FvDataList fvRemainingDriveTimeData =
                data.getItem("int_RemainingDriveTimeData", FvDataList.class);
        if (fvRemainingDriveTimeData == null) {
            Trace.e("CompAppMgrBase", "setDriveTimes: fvRemainingDriveTimeData == null");
            return;
        }

        String driverId = fvRemainingDriveTimeData.getValueAsString("DriverId", null);
        if (driverId == null) {
            Trace.e("CompAppMgrBase", "setDriveTimes: driverId == null");
            return;
        }

        driverId = StringUtils.cleanMoreInvalidCharsFromString(driverId);
        // The cleaned id must equal the driver's card number, so data for another card never
        // overwrites this driver's times. A null card number never matches.
        if (!driverId.equals(driver.getDriverCardNumber())) {
            Trace.e("CompAppMgrBase", "setDriveTimes: driver id mismatch");
            return;
        }

        String SrvCalcTimeStr = fvRemainingDriveTimeData.getValueAsString(
                "SrvCalcTime", "null");
        long SrvCalcTimeSeconds = 0;
        if (SrvCalcTimeStr != null) {
            if (SrvCalcTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", "setDriveTimes: SrvCalcTime invalid");
                return;
            }

            // The calc time has minute precision and is read as UTC, then turned into epoch
            // seconds so it can be compared with the current time in seconds.
            SimpleDateFormat sdfSrvCalTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            sdfSrvCalTime.setTimeZone(DesugarTimeZone.getTimeZone("UTC"));
            try {
                SrvCalcTimeSeconds = sdfSrvCalTime.parse(SrvCalcTimeStr).getTime() / 1000;
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not parse SrvCalcTime: " + SrvCalcTimeStr, e);
                return;
            }
        }

        // Data computed more than 86400 seconds (24 hours) before now is rejected. A calc time
        // 90000 seconds old fails the check; one 3600 seconds old passes.
        if (System.currentTimeMillis() / 1000 - 86400 > SrvCalcTimeSeconds) {
            Trace.e("CompAppMgrBase", "setDriveTimes: SrvCalcTime outdated: " + SrvCalcTimeSeconds);
            return;
        }

        String RemainingDRVTimeStr = fvRemainingDriveTimeData.getValueAsString(
                "RemainingDRVTime", "null");
        long remainingDRVTime = 0L;
        if (RemainingDRVTimeStr != null) {
            if (RemainingDRVTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", "setDriveTimes: RemainingDRVTime invalid");
                return;
            }

            try {
                // Text that is not a number throws here and is caught, so no partial update
                // happens.
                remainingDRVTime = Long.valueOf(RemainingDRVTimeStr);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTime=" + RemainingDRVTimeStr + " to Long", e);
                return;
            }
        }

        String RemainingDRVTimeUntilBreak = fvRemainingDriveTimeData.getValueAsString(
                "RemainingDRVTimeUntilBreak", "null");
        long remainingDRVTimeUntilBreak = 0L;
        if (RemainingDRVTimeUntilBreak != null) {
            if (RemainingDRVTimeUntilBreak.equals("-")) {
                Trace.e("CompAppMgrBase", "setDriveTimes: RemainingDRVTimeUntilBreak invalid");
                return;
            }

            try {
                remainingDRVTimeUntilBreak = Long.valueOf(RemainingDRVTimeUntilBreak);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTimeUntilBreak=" +
                        RemainingDRVTimeUntilBreak + " to Long", e);
                return;
            }
        }

        DrivingTime dt = driver.getDrivingTimeData();
        if (dt != null) {
            // The cast applies before the multiplication, so only the remaining driving time is
            // scaled by 60 (7 becomes 420), while the until-break value is stored unscaled.
            dt.setDrivingTimeTodayLeft((int) remainingDRVTime * 60);
            dt.setBlockDrivingTimeLeft((int) remainingDRVTimeUntilBreak);
        }
    }

    /**
     * Demo EBS record. Mileage, axle load and asset name are shared; lamps and speed depend on the
     * demo state.
     */
    private Ebs getDemoDataEBS() {
        Ebs ebs = new Ebs();
        ebs.setDataFailure(false);
        ebs.setSignalState(0);
        ebs.setUpdateInterval(1);
        ebs.setAssetName("GM-BA 2016");
        int mileage = 234711;
        int axleLoadSum = 9050;
        double voltageOut = 23.7;
        // As with the driving data, the last branch runs only when the state modulo 2 is neither 0
        // nor 1, which only a negative odd state produces.
        if (mDemoState%2 == 0) {
            ebs.setTimestamp(new Date());
            ebs.setType("WABCO EBS E");
            ebs.setMileage(mileage);
            ebs.setControlLampRed(true);
            ebs.setControlLampYellow(false);
            ebs.setAxleLoadSum(axleLoadSum);
            ebs.setVoltageOut(voltageOut);
            ebs.setLoadStatus("30%");
            ebs.setChassisNumber("12345678901234567");
            ebs.setSpeed(0);
        } else if (mDemoState%2 == 1) {
            ebs.setTimestamp(new Date());
            ebs.setType("WABCO EBS E");
            ebs.setMileage(mileage);
            ebs.setControlLampRed(false);
            ebs.setControlLampYellow(true);
            ebs.setAxleLoadSum(axleLoadSum);
            ebs.setVoltageOut(voltageOut);
            ebs.setLoadStatus("30%");
            ebs.setChassisNumber("12345678901234567");
            ebs.setSpeed(42);
        }
        else {
            final Date currentTime = new Date();
            final Date random_past_time = new Date();
            // 3600 * 1000 ms puts the timestamp one hour in the past.
            random_past_time.setTime(currentTime.getTime() - 3600 * 1000L);
            ebs.setTimestamp(random_past_time);
            ebs.setType("Eh bee es");
            ebs.setMileage(mileage);
            ebs.setControlLampRed(false);
            ebs.setControlLampYellow(true);
            ebs.setAxleLoadSum(axleLoadSum);
            ebs.setVoltageOut(9000.123);
            ebs.setLoadStatus("10%");
            ebs.setChassisNumber("K.I.T.T.");
            ebs.setSpeed(42);
        }
        return ebs;
    }

    @Override
    protected void handleRequestPartner(final Messenger messenger, final RequestData data, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(messenger, getDemoPartner(), requestId);
        }
        else
            super.handleRequestPartner(messenger, data, requestId);
    }

    @Override
    protected void handleChangeStatusChatMessage(final Messenger messenger, final DriverAction action, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages localDemoMsgs = getDemoMessages();
            // In demo mode only the local demo messages change, and nothing is sent back on the
            // messenger. The same holds for delete and delete-all.
            if(localDemoMsgs != null)
                localDemoMsgs.handleMessageReq("setState", action);
        }
        else
            super.handleChangeStatusChatMessage(messenger, action, requestId);
    }

    @Override
    protected void handleDeleteMessage(final Messenger messenger, final DriverAction action, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages localDemoMsgs = getDemoMessages();
            if(localDemoMsgs != null)
                localDemoMsgs.handleMessageReq("delete", action);
        }
        else
            super.handleDeleteMessage(messenger, action, requestId);
    }

    @Override
    protected void handleDeleteAllMessages(final Messenger messenger, final DriverAction action, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages localDemoMsgs = getDemoMessages();
            if(localDemoMsgs != null)
                localDemoMsgs.handleMessageReq("deleteAll", action);
        }
        else
            mMessagesHandler.handleDeleteAllMessages();
    }

    @Override
    protected void handleRequestEbs(final Messenger messenger, final RequestData data, int requestId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: EBS");
        if (FlavorConfig.isDemoModeEnabled()) {
            Ebs record = getDemoDataEBS();
            sendReplySuccess(messenger, record, requestId);
        }
        else
            super.handleRequestEbs(messenger, data, requestId);
    }

    @Override
    protected void handleRequestTPMS(final Messenger messenger, final RequestData data, int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(messenger, getDemoDataTPMS(), requestId);
        }
        else
            super.handleRequestTPMS(messenger, data, requestId);
    }
}
