package com.solmetor.app.proxy.standalone.appmgr;
import android.os.Messenger;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.zendazo.interfaces.IBtSignalStore;
import com.zendazo.interfaces.IBtTempLogStore;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.interfaces.IFleetDevMgr;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.TempLogBLE;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CompAppMgr extends CompAppMgrBase {

    /**
     * Log entries from this class carry the base class's tag.
     */
    private final static String TAG = "CompAppMgrBase";

    /**
     * Selects demo variants. It is taken modulo 5 for licence dates and modulo 4 for system notes.
     */
    private int mDemoState = 0;

    //////////////////////////////////////////////////////////////////////////
    // Log objects
    ////////////////////////////////////////////////////////////////////////////
    protected void logObject(final String prefix, Serializable msg)
    {

    }

    /**
     * A null request gets no reply. Without a DevBtConn component the reply still succeeds, but
     * reports BLE_NOT_AVAILABLE with a longer update interval. Any exception becomes a failure
     * reply.
     */
    protected void handleRequestBleData(Messenger mClient, RequestData reqData, int nDataSetId)
    {
        if (reqData != null) {
            try {
                BleData bleData = null;
                IDevBtConnection btConnection = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
                if (btConnection != null) {
                    // Get the connected fleetdevice and bleError
                    FleetDev fleetDev = btConnection.getConnectedDevice();
                    // The device's own BLE error code is used only while a device is present and
                    // connected. Otherwise the reply reports NOT_CONNECTED, even when a device
                    // object exists.
                    FleetDev.ble_error_code errCode = (fleetDev != null) && fleetDev.isConnected()
                            ? fleetDev.getBleErrorCode() : FleetDev.ble_error_code.NOT_CONNECTED;
                    BleAuth bleAuth = btConnection.getBleAuth();

                    ArrayList<BtSignal> btSignals = null;
                    TempLogBLE templog = null;
                    // get appropriate data (depending on requested data type)
                    if (BleData.DataReqType.GWPRO_DASHBOARD.toString().equals(reqData.getId())) {
                        IBtSignalStore signalStore = btConnection.getSignalStore();
                        if (signalStore != null) {
                            btSignals = new ArrayList<BtSignal>();
                            BtSignal dataRec;
                            if ((dataRec = signalStore.getSignal("imei")) != null) {
                                btSignals.add(dataRec);
                            }
                            if ((dataRec = signalStore.getSignal("rtc")) != null) {
                                btSignals.add(dataRec);
                            }
                        }
                    }
                    else if (BleData.DataReqType.TEMPLOG.toString().equals(reqData.getId())) {
                        IBtSignalStore signalStore = btConnection.getSignalStore();
                        if (signalStore != null) {
                            btSignals = new ArrayList<BtSignal>();
                            BtSignal dataRec;
                            if ((dataRec = signalStore.getSignal("imei")) != null) {
                                btSignals.add(dataRec);
                            }
                        }
                        IBtTempLogStore tempStore = btConnection.getTempLogStore();
                        if (tempStore != null) {
                            templog = tempStore.getTempLog();
                        }
                    }
                    else if (BleData.DataReqType.STATEDATA.toString().equals(reqData.getId())) {
                    }

                    // create object to return
                    bleData = new BleData(btSignals, errCode, templog, fleetDev, bleAuth);
                    bleData.setUpdateInterval(5);
                }
                else {
                    // Interval 10 here against 5 when the component exists.
                    bleData = new BleData(null, FleetDev.ble_error_code.BLE_NOT_AVAILABLE, null, null, null);
                    bleData.setUpdateInterval(10);
                }
                sendReplySuccess(mClient, bleData, nDataSetId);
            } catch (Exception e) {
                com.torlerel.rt.core.Trace.e(TAG, "handleRequestBleData: failed to get data", e);
                sendReplyFailure(mClient);
            }
        }
    }


    // DeviceMgr
    //
    protected void handleRequestDevMgrData(Messenger mClient, RequestData reqData, int nDataSetId)
    {
        try {
            IFleetDevMgr devMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
            // A missing FleetDevMgr is answered as success with a null payload, not as a failure.
            sendReplySuccess(mClient, devMgr != null ? devMgr.getDevConnData() : null, nDataSetId);
        } catch (Exception e) {
            com.torlerel.rt.core.Trace.e(TAG, "handleRequestBtDevConnData: failed to get data", e);
            sendReplyFailure(mClient);
        }
    }

    /**
     * Commands are routed by id prefix, "DEV_" or "BLE_DATA_". Any other id, a null action, or a
     * missing component sends no reply at all.
     */
    protected void handleActionDevConn(Messenger mClient, DriverAction action, int nReqId)
    {
        if (action != null) {
            if (action.getId().startsWith("DEV_")) {
                // DeviceMgr actions (e.g. search, connect, disconnect, ...)
                IFleetDevMgr devMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
                if (devMgr != null) {
                    if (DevConnData.Cmd.DEV_CONNECT.toString().equals(action.getId())) {
                        devMgr.connectDevice(action.getValue1(), action.getValue2(), null);
                    } else if (DevConnData.Cmd.DEV_DISCONNECT.toString().equals(action.getId())) {
                        devMgr.disconnectDevice(action.getValue1(), action.getValue2(), null);
                    } else if (DevConnData.Cmd.DEV_SEARCH_START.toString().equals(action.getId())) {
                        devMgr.enableSearch(true);
                    } else if (DevConnData.Cmd.DEV_SEARCH_STOP.toString().equals(action.getId())) {
                        devMgr.enableSearch(false);
                    } else if (DevConnData.Cmd.DEV_LIST_RESET.toString().equals(action.getId())) {
                        devMgr.resetFoundDevices();
                        // no reply after a list reset
                        return;
                    }
                    // Every DEV_ command except list reset ends here, including unrecognised DEV_
                    // ids, so the client always gets the current manager state. Nothing is sent if
                    // that state is null.
                    DevMgrData dmData = devMgr.getDevConnData();
                    if (dmData != null) {
                        sendReplySuccess(mClient, dmData, nReqId);
                    }
                }
            }
            else if (action.getId().startsWith("BLE_DATA_")) {
                // BLE data actions
                // get the accompanying data object
                IDevBtConnection btConnection = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
                if (btConnection != null) {
                    TempLogBLE tempLog = null;
                    if (BleData.Cmd.BLE_DATA_ENTER_PIN.toString().equals(action.getId())) {             // "Save" Pin command
                        btConnection.enterBleDataPin(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString().equals(action.getId())) {  // "Save" Qr Data
                        btConnection.setAuthQrCode(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_CHECK_QR.toString().equals(action.getId())) {  // "Check" Qr Data
                        btConnection.checkAuthQrCode(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SERVICES.toString().equals(action.getId())) {  // "Request services" command
                        btConnection.runAuthServices(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_PIN.toString().equals(action.getId())) {  // "Change Pin" command
                        btConnection.runPinChange(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString().equals(action.getId())) {  // "Reset Pin/Check status" command
                        btConnection.resetPinChange();
                    }
                    else if (BleData.Cmd.BLE_DATA_REQ_TEMPLOG.toString().equals(action.getId())) { // "TempLog" command
                        // get tempLogStore
                        IBtTempLogStore tempLogStore = btConnection.getTempLogStore();
                        if (tempLogStore != null) {
                            try {
                                // A missing start or end value becomes 0. If parsing or the store
                                // request throws, the reply carries the last stored temp log
                                // instead, so a bad range never suppresses the reply.
                                long startTime = (action.getValue1() != null) ? Long.parseLong(action.getValue1()) : 0;
                                long endTime = (action.getValue2() != null) ? Long.parseLong(action.getValue2()) : 0;
                                tempLog = tempLogStore.requestTempLog(startTime, endTime);
                            } catch (Exception e) {
                                Trace.e(TAG, "handleActionDevConn: failed to parse templog request", e);
                                tempLog = tempLogStore.getTempLog();
                            }
                        }
                    }
                    // get current data
                    // Get the connected fleetdevice and bleError
                    FleetDev fleetDev = btConnection.getConnectedDevice();
                    FleetDev.ble_error_code errCode = (fleetDev != null) && fleetDev.isConnected()
                            ? fleetDev.getBleErrorCode() : FleetDev.ble_error_code.NOT_CONNECTED;
                    BleAuth bleAuth = btConnection.getBleAuth();
                    // create object to return
                    BleData bleData = new BleData(null, errCode, tempLog, fleetDev, bleAuth);
                    bleData.setUpdateInterval(5);
                    sendReplySuccess(mClient, bleData, nReqId);
                }
            }
        }
    }

    /**
     * These handlers have empty bodies, so the matching requests and actions get no reply from
     * this class.
     */
    protected void handleActionDeviceConfigReportMgr(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleActionDeviceConfigMgr(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleActionMaintenance(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleNewManualVehicle(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleRequestVehicle(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestChamber(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestEcoresponse(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestDeviceConfigUi(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestDeviceConfigReportUi(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceParamsData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceConfigData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceSignalsData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceDiagnosticsData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceTRCalibrationData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestRestMacro(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Demo only - private inner classes for different data sets
    //
    ////////////////////////////////////////////////////////////////////////////
    private class DemoMessages {
        // message list
        private int mLastNewId = 1336;
        private ArrayList<eu.ralvara.common.model.Message> messages;

        DemoMessages() {
            messages = new ArrayList<eu.ralvara.common.model.Message>();
            resetMessages();
        }

        public void resetMessages() {
            mLastNewId = 1336;
            messages.clear();
            long now = new Date().getTime();
            // Seeded ages are 24 h (86400000 ms), 18 h (64800000 ms) and 6 min (360000 ms) before
            // now.
            messages.add(eu.ralvara.common.model.Message.createInstance("42","sender","you", 1, 4, new Date(now - 86400000L), new Date(), new Date(), "Zugmaschine heute Abend vor Werkstatt abstellen.", 55));
            messages.add(eu.ralvara.common.model.Message.createInstance("43","you","sender", 1, 4, new Date(now - 64800000L), new Date(), new Date(), "Wurde erledigt", 55));
            messages.add(eu.ralvara.common.model.Message.createInstance("44","sender","you", 1, 1, new Date(now - 360000L), new Date(), new Date(), "Bitte schnellstmöglich in der Zentrale melden!", 55));

        }

        public ArrayList<eu.ralvara.common.model.Message> getMessages() {
            return messages;
        }

        /**
         * Handler for the message based requests.
         *
         * @param action the action string for the message request
         * @param value the value for the message request
         */
        void handleMessageReq(String action, DriverAction value) {
            if (!StringUtils.isEmpty(action)) {
                switch (action) {

                    case "newmsg":
                        // new message request (send)
                        messages.add(eu.ralvara.common.model.Message.createInstance(Integer.toString(mLastNewId++),"you","sender", 1, 4, new Date(), new Date(), new Date(), value.getValue1(), 55));
                        break;


                    case "setState":
                        // message state change request
                        int state = Integer.parseInt(value.getValue2());
                        if (state == 4) {
                            // find record
                            eu.ralvara.common.model.Message msg = findMessage(value.getId());
                            if (msg != null) {
                                msg.setState(state);
                            }
                        }
                        break;

                    case "delete":
                        // message delete request
                        for (String nextId : StringUtils.splitAtChar(value.getValue1(), ',', 0)) {
                            eu.ralvara.common.model.Message nextMsg = findMessage(nextId);
                            if (nextMsg != null) {
                                messages.remove(nextMsg);
                            }
                        }
                        break;

                    case "deleteAll":
                        messages.clear();
                        break;

                }
            }
        }

        /**
         * Returns the first message with the given unique id, or null if there is none.
         */
        private eu.ralvara.common.model.Message findMessage(String uniqueId) {
            if (messages.size() > 0) {
                for (eu.ralvara.common.model.Message msg : messages) {
                    if (msg.getUniqueId().equals(uniqueId)) {
                        return msg;
                    }
                }
            }
            return null;
        }

        /**
         * Counts messages in state 1.
         */
        int getNumNewMessages() {
            int ret = 0;
            if (messages.size() > 0) {
                for (eu.ralvara.common.model.Message msg : messages) {
                    if (msg.getState() == 1) {
                        ret++;
                    }
                }
            }
            return ret;
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Demo only - private inner class for demo parameters
    //
    ////////////////////////////////////////////////////////////////////////////

    private static class DemoDriverParameters {
        final int workStatus;
        final int workStatusHourOffset;
        final int workStatusMinuteOffset;

        private DemoDriverParameters(int workStatus, int workStatusHourOffset, int workStatusMinuteOffset) {
            this.workStatus = workStatus;
            this.workStatusHourOffset = workStatusHourOffset;
            this.workStatusMinuteOffset = workStatusMinuteOffset;
        }
    }

    private class DemoDrivingLicenceData {
        private DrivingLicenceCheck drivingLicenceCheck;
        private eu.ralvara.common.model.DrivingLicenceCheck.State mCurState;

        DemoDrivingLicenceData() {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -20);
            mCurState = DrivingLicenceCheck.State.REQUEST_TAG; // initial demo state
            drivingLicenceCheck = DrivingLicenceCheck.createDrivingLicenceCheck("3100000005474000",
                    cal.getTime(),
                    "12345",
                    mCurState,
                    14);
        }

        /**
         * Uses the outer demo state modulo 5 to set the last control date. 0 clears it, 1 gives 5
         * days ago, 2 gives 12, 3 gives 14 and 4 gives 20. This overwrites the date set in the
         * constructor and mutates the one shared object on every call.
         */
        DrivingLicenceCheck getDrivingLicenceData() {
            Calendar cal = Calendar.getInstance();
            if (mDemoState%5 == 1) {
                cal.add(Calendar.DAY_OF_YEAR, -5);
            } else if (mDemoState%5 == 2) {
                cal.add(Calendar.DAY_OF_YEAR, -12);
            } else if (mDemoState%5 == 3) {
                cal.add(Calendar.DAY_OF_YEAR, -14);
            } else if (mDemoState%5 == 4) {
                cal.add(Calendar.DAY_OF_YEAR, -20);
            }
            if (mDemoState%5 != 0) {
                drivingLicenceCheck.setLastControl(cal.getTime());
            } else {
                drivingLicenceCheck.setLastControl(null);
            }
            drivingLicenceCheck.setControlState(mCurState);

            return drivingLicenceCheck;
        }

        /**
         * The action is not read. Each call moves to the next of five states in a fixed cycle,
         * with ERROR_WRONG_TAG wrapping back to REQUEST_TAG.
         */
        public void handleDrivingLicenceDataAction(DriverAction action) {
            if (mCurState == DrivingLicenceCheck.State.REQUEST_TAG) {
                mCurState = DrivingLicenceCheck.State.CHECK_DATA;
            } else if (mCurState == DrivingLicenceCheck.State.CHECK_DATA) {
                mCurState = DrivingLicenceCheck.State.CONTROL_SUCCESSFUL;
            } else if (mCurState == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL) {
                mCurState = DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED;
            } else if (mCurState == DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED) {
                mCurState = DrivingLicenceCheck.State.ERROR_WRONG_TAG;
            } else if (mCurState == DrivingLicenceCheck.State.ERROR_WRONG_TAG) {
                mCurState = DrivingLicenceCheck.State.REQUEST_TAG;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Demo only - private inner class for system notes data
    //
    ////////////////////////////////////////////////////////////////////////////
    private class DemoSysNotes {
        private final SysNotifications sysnotes = new SysNotifications();

        DemoSysNotes() {
            resetSysNotes();
        }

        public void resetSysNotes() {
            sysnotes.clearSysNotes();
            long now = new Date().getTime();
            // The critical note "1" exists only when the demo state modulo 4 is 3. Ages are 10 min
            // for note 1, then 1 h, 70 min and 5 h.
            if (mDemoState%4 == 3) {
                sysnotes.addSysNote(SystNotification.createInstance("1", "1", 1, 1, "Auftragsänderung", "Der aktive Auftrag wurde storniert.", new Date(now - 600000L), "critical"));
            }
            sysnotes.addSysNote(SystNotification.createInstance("2", "2", 1, 1, "Auftragsänderung", "Der Auftrag Nr. 12345 wurde storniert.", new Date(now - 3600000L), "standard"));
            sysnotes.addSysNote(SystNotification.createInstance("3", "3", 1, 1, "Auftragsänderung", "Die Tour TH01245 wurde storniert.", new Date(now - 4200000L), "standard"));
            sysnotes.addSysNote(SystNotification.createInstance("4", "4", 1, 2, "Auftragsänderung", "Der Auftrag Nr. 54321 wurde storniert.", new Date(now - 18000000L), "standard"));
        }

        SysNotifications getSysNotes() {
            return sysnotes;
        }

        /**
         * Counts notes in state 1, i.e. every note not set to "Read".
         */
        int getNumNewSysNotes() {
            int ret = 0;
            for (SystNotification sysNote : sysnotes.getSysNotes()) {
                if (sysNote.getState() == 1) {
                    ret++;
                }
            }
            return ret;
        }

        /**
         * Handler for the less complicated system notification action events.
         *
         * @param actionData the <code>DriverAction</code> that triggered it
         */
        void handleSysNoteReq(DriverAction actionData) {
            String action = actionData.getValue1();
            if (!StringUtils.isEmpty(action)) {
                switch (action) {

                    case "setState":
                        String newState = actionData.getValue2();
                        if (!StringUtils.isEmpty(newState)) {
                            // state change of one notification
                            SystNotification note = findSysNote(actionData.getId());
                            if (note != null) {
                                note.setState(ack2State(newState));
                                // Only a single state change notifies the driver update.
                                // setStateAll and delete change the list silently.
                                sendDriverUpdateNotification();
                            }
                        }
                        break;

                    case "setStateAll":
                        // replace one state by another in all notifications
                        String stateToReplace = actionData.getValue3();
                        int oldStatus = ack2State(stateToReplace);
                        int newStatus = ack2State(actionData.getValue2());
                        if ((sysnotes.getSysNotes() != null) && sysnotes.getSysNotes().size() > 0) {
                            for (SystNotification sysNote : sysnotes.getSysNotes()) {
                                if (sysNote.getState() == oldStatus) {
                                    sysNote.setState(newStatus);
                                }
                            }
                        }
                        break;

                    case "delete":
                        // explicit delete of one notification
                        SystNotification note = findSysNote(actionData.getId());
                        if (note != null) {
                            sysnotes.getSysNotes().remove(note);
                        }
                        break;

                    case "deleteAll":
                        sysnotes.clearSysNotes();
                        break;

                }
            }
        }

        // "Read" maps to state 2, anything else to state 1
        private int ack2State(String state) {
            int ret = 1;
            switch (state) {
                case "Read": ret = 2; break;
            }
            return ret;
        }

        /**
         * Returns the first note with the given database id, or null if there is none.
         */
        private SystNotification findSysNote(String dbId) {
            for (SystNotification note : sysnotes.getSysNotes()) {
                if (note.getDbId().equals(dbId)) {
                    return note;
                }
            }
            return null;
        }

    }


}
