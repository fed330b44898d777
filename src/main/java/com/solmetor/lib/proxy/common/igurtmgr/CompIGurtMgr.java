/*
 * Tracks nearby Bluetooth LE tension sensors and reports them over the app's messaging bus. A
 * periodic timer starts or stops a low-power scan as the adapter is switched on or off. The scan
 * callback decodes each matching advertisement into a fresh IGurtProxy and replaces the stored
 * entry for that device address. It then raises one-shot low-tension alarms to "AlarmMgr" and
 * publishes "View"/"Update_IND" messages when a reading changes enough. The device map and the
 * alarm flags are shared between the scan callback, the timer and message handlers, which take the
 * component's own monitor around map access.
 */
package com.solmetor.lib.proxy.common.igurtmgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keyed by device address, mapIGurts holds only the latest proxy per device, so each advertisement
 * replaces the previous one rather than mutating it.
 */
public class CompIGurtMgr extends Component implements IIGurtMgr {
    private static final String TAG = "CompIGurtMgr";

    //Fields necessary for BLE
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Fetched lazily by setupBTLE once the adapter is enabled; it stays null until then.
     */
    private BluetoothLeScanner mBluetoothLeScanner = null;
    /**
     * Tracks whether a scan is meant to be running, and the timer uses it to decide between
     * starting and stopping.
     */
    private boolean mScanning = false;

    //known iGurts by device address
    private Map<String, IGurtProxy> mapIGurts;

    /**
     * Used only to look up the localized alarm text.
     */
    private Context mContext;
    /**
     * Counts timer ticks from 0, so the first tick runs both the scan check and the timeout check.
     */
    private int timerCounter;

    private boolean alarmAlreadyTriggered = false;

    //used to indicate if we are globally enabled for alarms
    private boolean alarmsEnabled = true;

    //used to indicate if an alarm check needs to be run
    private boolean bRunAlarmsCheck = false;
    /**
     * Created once by setupBleCallback and reused for every start and stop, so stopScan receives
     * the same callback object that startScan registered.
     */
    private ScanCallback mLeScanCallback = null;

    /**
     * Persists the global alarm switch under "IGurtAlarmsEnabled" as the strings "true" or
     * "false".
     */
    private SharedPreferences mSharedPreferences;

    public CompIGurtMgr(String name, Context context) {
        super(name);
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key defaults to "true"; any stored value other than exactly "true" disables
        // alarms.
        String val = mSharedPreferences.getString("IGurtAlarmsEnabled", "true");
        alarmsEnabled = val.equals("true");
        // When alarms start enabled, this requests a full alarm check on the first timer tick.
        bRunAlarmsCheck = alarmsEnabled;
    }

    @Override
    public void onLoad() {
        // Registers for application events addressed to the "IGurtMgr" service, which then arrive
        // through trigger.
        Messaging.addSubscriber(1, new AppEventSubscriber("IGurtMgr", mCompId, 0L));

        // The map exists only after onLoad, and the readers below check for null before using it.
        mapIGurts = new HashMap<String, IGurtProxy>();

        Log.i(TAG, "loaded.");
    }

    @Override
    public void onShutdown() {
        // Any failure here, such as a scanner that was never created, is caught and logged inside
        // scanLeDevice.
        scanLeDevice(false);
    }

    @Override
    public void trigger(ETFMessage message) {
        // The cast assumes every delivered payload is an AppEvent, since the subscription in
        // onLoad only requests application events.
        AppEvent appEvent = (AppEvent) message.getPayload();
        if (appEvent.mService.equals("IGurtMgr")) {
            if (appEvent.mElement.equals("View")) {
                if (appEvent.mEvent.equals("All_REQ")) {
                    onIGurtViewAllReq(message, appEvent);
                }
            } else if (appEvent.mElement.equals("Localize")) {
                if (appEvent.mEvent.equals("REQ")) {
                }
            } else if (appEvent.mElement.equals("Remove")) {
                if (appEvent.mEvent.equals("REQ")) {
                }
            } else if (appEvent.mElement.equals("AlarmToggle")) {
                if (appEvent.mEvent.equals("AlarmToggle")) {
                    onIGurtToggleReceived(message, appEvent);
                }
            }
        }
    }

    @Override
    public void onTimer(int timerId) {
        // All periodic work is driven by timer id 1, and other ids are ignored.
        if (timerId == 1) {
            try {
                // The flag is set by the constructor or by an alarms-on toggle, and
                // checkAndSendAllAlarms clears it, so a full check runs once per request.
                if (bRunAlarmsCheck) {
                    checkAndSendAllAlarms();
                }

                // Every 10th tick reconciles scanning with the adapter state, for example ticks 0,
                // 10, 20.
                if ((timerCounter % 10) == 0) {
                    Trace.i(TAG, "mScanning:" + mScanning);
                    // Stops scanning when the adapter is switched off; it restarts on a later tick
                    // once setupBTLE succeeds again.
                    if (mScanning && !mBluetoothAdapter.isEnabled()) {
                        Trace.i(TAG, "BT Adapter is disabled => stop scanning");
                        scanLeDevice(false);
                    } else if (!mScanning && setupBTLE()) {
                        Trace.i(TAG, "BT Adapter is enabled => start scanning");
                        scanLeDevice(true);
                    }
                }

                // Every 30th tick looks for devices that have gone silent.
                if ((timerCounter % 30) == 0) {
                    runTimoutCheck();
                }

                // The whole body is wrapped so that one failing tick is logged and the next tick
                // still runs.
                timerCounter++;
            } catch (Exception e) {
                Trace.e(TAG, "Unexpected exception in onTimer", e);
            }
        }
    }

    /**
     * Synchronized so the flag changes and the preference write are not interleaved with the alarm
     * checks, which hold the same monitor.
     */
    private synchronized void onIGurtToggleReceived(ETFMessage message, AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();

            // Any value other than the two recognised requests leaves the state unchanged,
            // although apply still runs with an empty edit.
            String s = ((FvDataList) appEvent.mData).getValueAsString("AlarmToggle", "n/a");
            if (s.equals("request_alarms_off")) {
                alarmsEnabled = false;
                mEditor.putString("IGurtAlarmsEnabled", "false");
            } else if (s.equals("request_alarms_on")) {
                // Only an off-to-on transition schedules a full check, so devices that are already
                // low raise their alarm on the next timer tick.
                if (!alarmsEnabled) {
                    bRunAlarmsCheck = true;
                }
                alarmsEnabled = true;
                mEditor.putString("IGurtAlarmsEnabled", "true");
            }
            // apply writes the preference asynchronously, while the in-memory flag has already
            // changed.
            mEditor.apply();
        }
    }

    /**
     * Answers a "View"/"All_REQ" with "All_IND" containing the echoed context, every known device
     * and the global alarm setting.
     */
    private void onIGurtViewAllReq(ETFMessage message, AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            FvDataList srcData = (FvDataList) appEvent.mData;
            // Send back the current iGurt list and alarm setting
            FvDataList responseData = new FvDataList("List");
            // The requester's "Ctx" value is echoed back, or "n/a" if it is absent, so the reply
            // can be matched to its request.
            responseData.insertItem(new FvDataString("Ctx", srcData.getValueAsString("Ctx", "n/a")));

            FvDataList curList = getCurrentList();
            responseData.insertItem(curList);
            responseData.insertItem(
                    new FvDataString("alarmsEnabled", alarmsEnabled ? "true" : "false")
            );
            sendReplyMessage(message, "IGurtMgr", "View", "All_IND", responseData);
        }
    }

    /**
     * Builds one child list per device under the monitor, so the map cannot be replaced during
     * iteration; an empty or unloaded map yields an empty "iGurts" list.
     */
    private synchronized FvDataList getCurrentList() {
        FvDataList iGurtsList = new FvDataList("iGurts");
        if (mapIGurts != null && mapIGurts.size() > 0) {
            for (IGurtProxy iGurt : mapIGurts.values()) {
                FvDataList iList = createIGurtFv(iGurt);
                if (iList != null) {
                    iGurtsList.insertItem(iList);
                }
            }
        }

        return iGurtsList;
    }

    /**
     * Returns a list named by the device address, with optional fields left out when null.
     */
    private synchronized FvDataList createIGurtFv(IGurtProxy iGurt) {
        FvDataList iGurtFv = null;

        try {
            // If a later step throws, the partly filled list is still returned; null is returned
            // only when this constructor itself fails.
            iGurtFv = new FvDataList(iGurt.getAdr());

            iGurtFv.insertItem(new FvDataString("id", iGurt.getId()));
            if (iGurt.getActualTension() != null) {
                iGurtFv.insertItem(new FvDataString("value", iGurt.getActualTension().toString()));
            }
            if (iGurt.getTargetTension() != null) {
                iGurtFv.insertItem(new FvDataString("target", iGurt.getTargetTension().toString()));
            }
            if (iGurt.getSignalStrength() != null) {
                iGurtFv.insertItem(new FvDataString("signal", iGurt.getSignalStrength().toString()));
            }
            if (iGurt.getBattery() != null) {
                iGurtFv.insertItem(new FvDataString("battery", iGurt.getBattery().toString()));
            }
            iGurtFv.insertItem(new FvDataString("alarm", iGurt.isAlarmActive() ? "true" : "false"));
            iGurtFv.insertItem(new FvDataString("timestamp", Long.toString(iGurt.timestamp.getTime())));
            if (iGurt.getTimestampTarget() != null) {
                iGurtFv.insertItem(new FvDataString("timeTargetValue", Long.toString(iGurt.getTimestampTarget().getTime())));
            }
        } catch (Exception e) {
            // For example, a proxy without a timestamp throws at the "timestamp" entry, and the
            // returned list then stops after "alarm".
            Trace.e(TAG, "exception in createIGurtFv", e);
        }

        return iGurtFv;
    }

    /**
     * Publishes one "Update_IND" per device whose last reading is older than five minutes.
     */
    private synchronized void runTimoutCheck() {
        Date d = new Date();
        // The limit is 1000 * 60 * 5 = 300000 ms before now; a reading at now minus 301000 ms
        // counts as timed out.
        long timoutLimitMs = d.getTime() - 1000 * 60 * 5;

        if (mapIGurts != null && mapIGurts.size() > 0) {
            for (IGurtProxy iGurt : mapIGurts.values()) {
                // The timeout flag lives on the proxy and is never copied by updateIGurt, so a new
                // advertisement resets it and a later silence is reported again.
                if (!iGurt.isTimeoutTriggered() && iGurt.getTimestamp().getTime() < timoutLimitMs) {
                    iGurt.setTimeoutTriggered(true);
                    FvDataList publicFvlist = new FvDataList("List");
                    FvDataList iList = createIGurtFv(iGurt);
                    if (iList != null) {
                        publicFvlist.insertItem(iList);
                    }
                    sendPublicAppEventMessage("IGurtMgr", "View", "Update_IND", publicFvlist);
                }
            }
        }
    }

    /**
     * Lazily acquires the adapter, the LE scanner and the callback, and returns true only when all
     * three are ready and the adapter is enabled.
     */
    private boolean setupBTLE() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            if (mBluetoothLeScanner != null) {
                // The callback is created once and kept across adapter on/off cycles.
                if (mLeScanCallback == null) {
                    setupBleCallback();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Start/stop BLE scanning
     */
    public void scanLeDevice(final boolean enable) {
        // Stopping clears mScanning before stopScan, so even a failing stop leaves the flag false
        // and lets the timer restart scanning later.
        try {
            if (enable) {
                // Low-power mode with an empty filter list delivers every advertisement, and the
                // callback does its own filtering by flags and name.
                ScanSettings sett = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build();

                ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();

                // mScanning is set before startScan; a start that throws resets it in the catch
                // below, so the adapter check tries again.
                mScanning = true;
                Log.i(TAG, "Scanning-start");
                mBluetoothLeScanner.startScan(filters, sett, mLeScanCallback);
            } else {
                Log.i(TAG, "Scanning-stop");
                mScanning = false;
                mBluetoothLeScanner.stopScan(mLeScanCallback);
            }
        } catch (Exception e) {
            if (enable) {
                mScanning = false;
            }
            Log.i(TAG, "exception in scanLeDevice: ", e);
        }
    }

    /**
     * defines callback for scanning results
     */
    private void setupBleCallback() {
        if (mLeScanCallback == null) {
            mLeScanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            result.getScanRecord().getBytes();
                            String devicename = result.getScanRecord().getDeviceName();
                            int adv = result.getScanRecord().getAdvertiseFlags();
                            // Only advertisements whose flags equal 6 are examined; all others are
                            // dropped silently.
                            if (adv == 6) {
                                byte[] buf = result.getScanRecord().getBytes();
                                // Matching is by exact advertised name "iGurt", and every other
                                // device is only logged.
                                if (StringUtils.isEmpty(devicename) || !"iGurt".equals(devicename)) {
                                    String s = "";
                                    for (int i = 0; i < buf.length; i++) {
                                        s += " " + Byte.toString(buf[i]);
                                    }
                                    Log.i(TAG, " -other- bytes: " + s + " len: " + buf.length);
                                } else {
                                    String s = "";
                                    for (int i = 0; i < buf.length; i++) {
                                        s += " " + Byte.toString(buf[i]);
                                    }
                                    Log.i(TAG, " -IGURT- bytes: " + s + " len: " + buf.length);

                                    // The decoding below reads indices 17 through 30, so at least
                                    // 31 bytes are required.
                                    if (buf.length < 31) {
                                        return;
                                    }

                                    // The Bluetooth device address is the map key, so repeated
                                    // advertisements from one device update a single entry.
                                    String iGurtAdr = result.getDevice().getAddress();

                                    // Each advertisement builds a new proxy; state that must
                                    // survive, such as the alarm flag and target time, is copied
                                    // from the old one by updateIGurt.
                                    IGurtProxy iGurt = new IGurtProxy();
                                    iGurt.setAdr(iGurtAdr);

                                    // Three bytes become upper-case hex joined by dashes, for
                                    // example 0x0A, 0xFF, 0x01 gives "0A-FF-01"; "& 0xFF" makes
                                    // each byte unsigned.
                                    String iGurtId = new String(String.format("%02X-%02X-%02X",
                                            buf[17] & 0xFF, buf[18] & 0xFF, buf[19] & 0xFF));
                                    iGurt.setId(iGurtId);

                                    // Two bytes are read big-endian, for example buf[20]=0x01 and
                                    // buf[21]=0x2C give 256 + 44 = 300; the same layout applies to
                                    // the target in bytes 22 and 23.
                                    int actualTension = (buf[21] & 0xFF) | ((buf[20] & 0xFF) << 8);
                                    iGurt.setActualTension(actualTension);

                                    int targetTension = (buf[23] & 0xFF) | ((buf[22] & 0xFF) << 8);
                                    iGurt.setTargetTension(targetTension);
                                    Log.i("iGurtVal", " -iGurt ID: " + iGurt.getId() + " isValue=" + actualTension + " setValue=" + targetTension);

                                    // The raw byte is stored first, then rescaled to a percentage
                                    // of 255 with truncation, for example 200 * 100 / 255 = 78.43,
                                    // stored as 78.
                                    iGurt.setBattery(buf[24] & 0xFF);
                                    //convert battery value to a percentage number
                                    iGurt.setBattery((int) (((double) iGurt.getBattery() * 100) / 0xFF));

                                    // Two 24-bit big-endian values are decoded here but only
                                    // logged, and they are not stored on the proxy.
                                    int iADC = (buf[27] & 0xFF) | ((buf[26] & 0xFF) << 8) | ((buf[25] & 0xFF) << 16);
                                    int iCnt = (buf[30] & 0xFF) | ((buf[29] & 0xFF) << 8) | ((buf[28] & 0xFF) << 16);
                                    Log.i("iGurt", " -iGurt ID: " + iGurt.getId() + " iGurtAdr=" + iGurt.getAdr() + " iADC=" + iADC + " iCnt=" + iCnt + " Battery=" + iGurt.getBattery());
                                    // The RSSI is shifted by 127, so -60 dBm is stored as 67.
                                    iGurt.setSignalStrength(result.getRssi() + 127);

                                    Date now = new Date();
                                    // The timestamp must be set before updateIGurt, which copies
                                    // it into timestampTarget when the target changes.
                                    iGurt.setTimestamp(now);

                                    IGurtProxy oldIGurt = null;
                                    // This takes the same monitor as the synchronized readers, so
                                    // the remove-and-put swap is never seen halfway through.
                                    synchronized (CompIGurtMgr.this) { // the lock of the map's readers
                                        if (mapIGurts.containsKey(iGurtAdr)) {
                                            oldIGurt = mapIGurts.get(iGurtAdr);
                                            mapIGurts.remove(iGurtAdr);
                                        }
                                        // Must run before put and after the old entry is captured,
                                        // because it inherits the old alarm flag and target time.
                                        iGurt.updateIGurt(oldIGurt);

                                        mapIGurts.put(iGurtAdr, iGurt);
                                    }

                                    // check alarm status and send alarm if needed
                                    if (alarmsEnabled) {
                                        // Runs outside the block above, but checkAndSendAlarm is
                                        // synchronized on the same monitor.
                                        checkAndSendAlarm(iGurt);
                                    }

                                    // The old proxy, which is null for a first sighting, is passed
                                    // so the update decision can compare readings.
                                    checkAndSendUiUpdate(iGurt, oldIGurt);
                                }
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                            Log.i(TAG, "BLE-error: " + errorCode);
                            // Stopping clears mScanning, so the next 10-tick check calls setupBTLE
                            // and tries to start again.
                            scanLeDevice(false);
                        }
                    };
        }
    }

    /**
     * Publishes an update for a first sighting, an alarm-flag change, a tension change of at least
     * 5, a change in target, or a gap of at least 30 s since the previous stored reading.
     */
    private void checkAndSendUiUpdate(IGurtProxy newIGurt, IGurtProxy oldIGurt) {
        boolean sendMsg = false;
        if (newIGurt == null) {
            sendMsg = false;
        } else if (oldIGurt == null) {
            sendMsg = true;
        } else if (oldIGurt.isAlarmTriggered() != newIGurt.isAlarmTriggered()) {
            sendMsg = true;
        } else if (Math.abs(oldIGurt.getActualTension() - newIGurt.getActualTension()) >= 5) {
            sendMsg = true;
        } else if ((oldIGurt.getTargetTension() == null && newIGurt.getTargetTension() != null) ||
                (oldIGurt.getTargetTension() != null && newIGurt.getTargetTension() == null)) {
            sendMsg = true;
        } else if (oldIGurt.getTargetTension() != null && newIGurt.getTargetTension() != null
                && oldIGurt.getTargetTension().intValue() != newIGurt.getTargetTension().intValue()) {
            sendMsg = true;
        } else if (oldIGurt.getTimestamp().getTime() + 1000 * 30 <= newIGurt.getTimestamp().getTime()) {
            sendMsg = true;
        }

        // The message carries only this one device, wrapped in a "List" like the full view reply.
        if (sendMsg) {
            FvDataList publicFvlist = new FvDataList("List");
            FvDataList iList = createIGurtFv(newIGurt);
            if (iList != null) {
                publicFvlist.insertItem(iList);
            }
            sendPublicAppEventMessage("IGurtMgr", "View", "Update_IND", publicFvlist);
        }
    }

    /**
     * Synchronized so the map is not swapped while it is being iterated.
     */
    private synchronized void checkAndSendAllAlarms() {
        // The request is cleared even when alarms are disabled, so a later disable-then-enable
        // toggle is what requests the next full check.
        bRunAlarmsCheck = false;
        if (alarmsEnabled) {
            //loop through iGurts and check for alarm status
            if (mapIGurts != null && mapIGurts.size() > 0) {
                for (IGurtProxy iGurt : mapIGurts.values()) {
                    checkAndSendAlarm(iGurt);
                }
            }
        }
    }

    /**
     * Each alarm is sent once: the triggered flag suppresses repeats until updateIGurt clears it
     * on a target change.
     */
    private synchronized void checkAndSendAlarm(IGurtProxy iGurt) {
        if (!iGurt.isAlarmTriggered() && iGurt.isAlarmActive()) {
            iGurt.setAlarmTriggered(true);
            sendIGurtAlarmNotification(iGurt);
        }
    }

    /**
     * Sends the alarm as an "AlarmMgr"/"Received"/"REQ" event whose "Content" is a JSON string
     * describing the device.
     */
    private void sendIGurtAlarmNotification(IGurtProxy igurt) {
        String content = "";
        try {
            // The message text comes from the localized string resource, so it follows the device
            // locale.
            JSONObject alarmJson = new JSONObject();
            alarmJson.put("igurtID", igurt.getId());
            alarmJson.put("msg", mContext.getResources().getString(R.string.igurt_alarm_msg));
            alarmJson.put("igurtAdr", igurt.getAdr());
            alarmJson.put("curTension", igurt.getActualTension());
            alarmJson.put("tarTension", igurt.getTargetTension());
            alarmJson.put("timestamp", igurt.getTimestamp());
            content = alarmJson.toString();
        } catch (Exception e) {
            Trace.e(TAG, "sendNotification: Exception trying to create alarm data " + e);
            // If building the JSON fails, the notification is still sent, but with empty content.
            content = "";
        }

        // The event time is the reading's timestamp in epoch milliseconds, written both in
        // "DocContext" and at message level.
        sendPublicAppEventMessage("AlarmMgr", "Received", "REQ", new FvDataList.Builder("List")
                .insertList(new FvDataList.Builder("message")
                        .insertString("Type", "7") //7 = iGurt
                        .insertList(new FvDataList.Builder("DocContext")
                                .insertString("EventTime", "" + igurt.getTimestamp().getTime()))
                        .insertString("Content", content)
                        .insertString("EventTime", "" + igurt.getTimestamp().getTime())
                )
                .toFvList()
        );
    }

    /**
     * Class that represents iGurt
     */
    public class IGurtProxy {
        /**
         * The id is the dash-separated hex string decoded from the advertisement, distinct from
         * the address in Adr.
         */
        private String id;
        private Integer actualTension;
        private Integer targetTension;

        private Integer battery;
        private Integer signalStrength;
        private Date timestamp;
        private Date timestampTarget;

        private String Adr;
        /**
         * Set when an alarm has been sent for this device, and carried from proxy to proxy by
         * updateIGurt.
         */
        private boolean alarmTriggered = false;
        /**
         * Marks that the five-minute timeout was already published for this proxy.
         */
        private boolean timeoutTriggered = false;

        /**
         * Active when the actual tension is at most half the target, for example 150 / 300 = 0.5
         * is active and 151 / 300 is not; a missing or zero target never alarms, which also avoids
         * division by zero.
         */
        public boolean isAlarmActive() {
            boolean ret = false;
            if (actualTension != null && targetTension != null && targetTension != 0) {
                double quota = actualTension.doubleValue() / targetTension.doubleValue();
                if (quota <= 0.5d) {
                    ret = true;
                }
            }
            return ret;
        }

        public boolean isAlarmTriggered() {
            return alarmTriggered;
        }

        public void setAlarmTriggered(boolean alarmTriggered) {
            this.alarmTriggered = alarmTriggered;
        }

        public boolean isTimeoutTriggered() {
            return timeoutTriggered;
        }

        public void setTimeoutTriggered(boolean timeoutTriggered) {
            this.timeoutTriggered = timeoutTriggered;
        }

        public String getAdr() {
            return Adr;
        }

        public void setAdr(String iGurtAdr) {
            this.Adr = iGurtAdr;
        }

        public String getId() {
            return id;
        }

        public void setId(String iGurtId) {
            this.id = iGurtId;
        }

        public Integer getActualTension() {
            return actualTension;
        }

        public void setActualTension(Integer actualTension) {
            this.actualTension = actualTension;
        }

        public Integer getTargetTension() {
            return targetTension;
        }

        public void setTargetTension(Integer targetTension) {
            this.targetTension = targetTension;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }

        public void setSignalStrength(Integer signalStrength) {
            this.signalStrength = signalStrength;
        }

        public Integer getBattery() {
            return battery;
        }

        public void setBattery(Integer battery) {
            this.battery = battery;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public Date getTimestampTarget() {
            return timestampTarget;
        }

        /**
         * Merges state from the previous proxy for the same address: it keeps the alarm flag, and
         * keeps the target start time only while the target value is unchanged.
         */
        public void updateIGurt(IGurtProxy oldIGurt) {
            if (oldIGurt != null) {
                // Without this copy, every new advertisement would start with a false flag and
                // resend the alarm.
                this.alarmTriggered = oldIGurt.alarmTriggered;
            }

            Date ts = null;
            // This branch applies only when the old proxy had both a target and its start time;
            // otherwise the fallback below decides.
            if (oldIGurt != null && oldIGurt.getTimestampTarget() != null && oldIGurt.getTargetTension() != null) {
                // An unchanged target keeps the original time, for example old 300 at time T0 and
                // new 300 keep T0.
                if (targetTension != null && targetTension.intValue() == oldIGurt.getTargetTension().intValue()) {
                    ts = oldIGurt.getTimestampTarget();
                } else {
                    // A changed target, for example 300 to 250, restarts the target time at this
                    // reading and clears the alarm so it can fire again against the new target.
                    ts = timestamp;
                    if (ts == null) {
                        ts = new Date();
                    }
                    this.alarmTriggered = false;
                }
            }
            // A first sighting, or an old proxy without target data, gets its target time from
            // this reading and a cleared alarm flag; with a null target the time stays null.
            if (ts == null && targetTension != null) {
                ts = timestamp;
                if (ts == null) {
                    ts = new Date();
                }
                this.alarmTriggered = false;
            }
            timestampTarget = ts;
        }
    }
}
