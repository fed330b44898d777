/*
 * Stores incoming alarm messages in a local SQLite table and serves them to the rest of the app
 * through request/indication events on the "AlarmMgr" service. trigger() routes each event by
 * element and event name to one handler, which opens the shared DatabaseHelper, runs a query or
 * write, and answers the sender with a Success_IND/Failed_IND or a view result. Received alarms
 * are filtered by an accepted-type list, start in state 1, and move to 2 ("Read") or 3
 * ("AckSent"); some types send an acknowledgement to the backend on the move to 3. A timer replays
 * a sound while state-1 rows remain.
 */
package com.torlerel.android.comp.alarmmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runtime component whose handlers all share one DatabaseHelper; the helper is created in the
 * constructor and closed in onShutdown, so no handler should run after shutdown.
 */
public class CompAlarmMgr extends Component {
    private static final String DELETE_SQL = "delete from Alarm where id=? ";
    private static final String TAG = "CompAlarmMgr";
    static final String VIEW_ACKINFO_SQL = "select DocContext, Type, Asset, Content, CreationTime from Alarm where ID=? ";
    static final String VIEW_ALL_SQL = "select *, ID as DBID from Alarm order by CreationTime desc";
    static final String VIEW_RECEIVED_CNTNEW_SQL = "select count (*) as cnt from Alarm where State=1";
    /**
     * Whitelist of numeric alarm types; insertMessage rejects every message when this is null.
     */
    private final ArrayList<Integer> mAcceptedAlarmTypes;
    /**
     * Number of timer-1 ticks between sound checks; zero or a negative value turns the sound
     * replay off.
     */
    private final int mAlarmNotificationSoundInterval;
    private final Context mContext;
    private final DatabaseHelper mDbHelper;
    /**
     * Ticks counted since the last sound check; only onTimer reads or resets it.
     */
    int cntConspAlarmCheckSec = 0;

    public CompAlarmMgr(String compId, Context context, ArrayList<Integer> acceptedAlarmTypes, int alarmNotificationSoundInterval) {
        super(compId);
        this.mAcceptedAlarmTypes = acceptedAlarmTypes;
        this.mContext = context;
        this.mDbHelper = new DatabaseHelper(context);
        this.mAlarmNotificationSoundInterval = alarmNotificationSoundInterval;
    }

    @Override
    public void onLoad() {
        // Both subscriptions are keyed by mCompId, so matching events arrive in trigger().
        Messaging.addSubscriber(1, new AppEventSubscriber("AlarmMgr", this.mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Msg_IND", this.mCompId, 0L));
        Log.i("CompAlarmMgr", "loaded.");
    }

    @Override
    public void onShutdown() {
        this.mDbHelper.close();
    }

    @Override
    public void onTimer(int timerId) {
        // Replays the alarm sound every mAlarmNotificationSoundInterval ticks while unread alarms exist
        if (1 == timerId && this.mAlarmNotificationSoundInterval > 0) {
            // With an interval of 5 the counter runs 0 to 5, so the first check happens on the
            // sixth tick; after that it is reset to 0 and immediately incremented to 1, giving a
            // check on every fifth tick.
            if (this.cntConspAlarmCheckSec >= this.mAlarmNotificationSoundInterval) {
                if (getNumActiveAlarms() > 0) {
                    sendConspicuousAlarmMsg();
                }
                this.cntConspAlarmCheckSec = 0;
            }
            this.cntConspAlarmCheckSec++;
        }
    }

    private int getNumActiveAlarms() {
        // Counts rows still in state 1, the state insertMessage gives every new alarm.
        FvDataList numActive = DbToFv.query(this.mDbHelper.getWritableDatabase(), VIEW_RECEIVED_CNTNEW_SQL, null, "Alarms");
        try {
            // The count comes back as the string item cnt of the first result row; a missing item
            // yields 0 rather than failing the timer.
            return Integer.parseInt(numActive.findItemOrThrow("row0/cnt", FvDataString.class).mValue);
        } catch (FvDataException e) {
            Log.e(TAG, "getNumActiveAlarms", e);
            return 0;
        }
    }

    private void sendConspicuousAlarmMsg() {
        // Each call builds a new player; create may return null when the sound cannot be opened,
        // in which case nothing plays.
        Uri alarmSound = RingtoneManager.getDefaultUri(2);
        MediaPlayer mediaPlayer = MediaPlayer.create(this.mContext, alarmSound);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing on completion frees the player, since no reference to it is kept
                    // after start().
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
    }

    @Override
    public void trigger(ETFMessage msg) {
        // Assumes every subscribed payload is an AppEvent; only events whose service is "AlarmMgr"
        // are acted on.
        AppEvent appEvent = (AppEvent) msg.getPayload();
        if (appEvent.mService.equals("AlarmMgr")) {
            if (appEvent.mElement.equals("View")) {
                if (appEvent.mEvent.equals("All_REQ")) {
                    onAlarmsViewAllReq(msg, appEvent);
                }
                if (appEvent.mEvent.equals("Received_REQ")) {
                    onAlarmsViewReceivedReq(msg, appEvent);
                }
                if (appEvent.mEvent.equals("ReceivedCntNew_REQ")) {
                    onAlarmsViewReceivedCntNewReq(msg, appEvent);
                }
            } else if (appEvent.mElement.equals("Received")) {
                if (appEvent.mEvent.equals("REQ")) {
                    onAlarmsReceivedReq(msg, appEvent);
                }
            } else if (appEvent.mElement.equals("SetState")) {
                if (appEvent.mEvent.equals("REQ")) {
                    onAlarmsSetStateReq(msg, appEvent);
                }
            } else if (appEvent.mElement.equals("Delete")) {
                if (appEvent.mEvent.equals("REQ")) {
                    onAlarmsDeleteReq(msg, appEvent);
                }
            } else if (appEvent.mElement.equals("DeleteAll") && appEvent.mEvent.equals("REQ")) {
                onAlarmsDeleteAllReq(msg);
            }
        }
    }

    private void onAlarmsViewAllReq(ETFMessage msg, AppEvent appEvent) {
        // Requests whose data is not a list get no reply at all.
        if (appEvent.mData instanceof FvDataList) {
            FvDataList request = (FvDataList) appEvent.mData;
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            FvDataList queryResult = new FvDataList("List");
            // The caller's Ctx value is echoed back so it can match the reply to its request;
            // "n/a" is sent when none was given.
            queryResult.insertItem(new FvDataString("Ctx", request.getValueAsString("Ctx", "n/a")));
            queryResult.insertItem(DbToFv.query(db, VIEW_ALL_SQL, null, "Alarms"));
            sendReplyMessage(msg, "AlarmMgr", "View", "All_IND", queryResult);
        }
    }

    private void onAlarmsViewReceivedReq(ETFMessage msg, AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            FvDataList request = (FvDataList) appEvent.mData;
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            FvDataList queryResult = new FvDataList("List");
            queryResult.insertItem(new FvDataString("Ctx", request.getValueAsString("Ctx", "n/a")));
            queryResult.insertItem(DbToFv.query(db, VIEW_ALL_SQL, null, "Alarms"));
            sendReplyMessage(msg, "AlarmMgr", "View", "Received_IND", queryResult);
        }
    }

    private void onAlarmsViewReceivedCntNewReq(ETFMessage msg, AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            FvDataList request = (FvDataList) appEvent.mData;
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            FvDataList queryResult = new FvDataList("List");
            queryResult.insertItem(new FvDataString("Ctx", request.getValueAsString("Ctx", "n/a")));
            // The reply carries the single-row count result, for example row0/cnt = "3" when three
            // alarms are unread.
            queryResult.insertItem(DbToFv.query(db, VIEW_RECEIVED_CNTNEW_SQL, null, "Alarms"));
            sendReplyMessage(msg, "AlarmMgr", "View", "ReceivedCntNew_IND", queryResult);
        }
    }

    private void onAlarmsReceivedReq(ETFMessage msg, AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            FvDataList data = (FvDataList) appEvent.mData;
            boolean success = false;
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                Iterator<IFvData> iterator = data.iterator();
                while (iterator.hasNext()) {
                    IFvData fvItem = iterator.next();
                    // Only nested lists are treated as alarms; other items such as the Ctx string
                    // are skipped.
                    if (fvItem instanceof FvDataList) {
                        if (insertMessage((FvDataList) fvItem, db) != -1) {
                            success = true;
                        }
                    }
                }
                // The transaction commits when at least one alarm was stored, so rejected alarms
                // are dropped while accepted ones in the same request are kept. Any exception, for
                // example a non-numeric EventTime, skips the commit and rolls back every insert of
                // the request.
                if (success) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                success = false;
                Log.e(TAG, "onAlarmsReceivedReq: Failed to insert messages", e);
            } finally {
                db.endTransaction();
            }
            // The result goes back to the requester (the backend's remote server request waits for
            // it) and is published to the subscribers (the app manager tells the screens). An
            // empty list, or one with no accepted alarm, reports Failed_IND.
            FvDataList reply = new FvDataList.Builder("List").insertString("Ctx", data.getValueAsString("Ctx", "n/a")).toFvList();
            sendReplyMessage(msg, "AlarmMgr", "Received", success ? "Success_IND" : "Failed_IND", reply);
            sendPublicAppEventMessage("AlarmMgr", "Received", success ? "Success_IND" : "Failed_IND", reply);
        }
    }

    private long insertMessage(FvDataList fvMsg, SQLiteDatabase db) {
        // A missing Type defaults to "0", which is stored only if 0 is in the accepted list.
        String typeAsString = fvMsg.getValueAsString("Type", String.valueOf(0));
        Integer alarmType = null;
        if (typeAsString != null) {
            try {
                alarmType = Integer.valueOf(typeAsString);
            } catch (Exception e) {
                // not a number: the alarm type stays unknown and the message is rejected
            }
        }
        // Returns -1, the same value db.insert gives on failure, so the caller treats a rejected
        // type and a failed insert alike.
        if (this.mAcceptedAlarmTypes == null || alarmType == null || !this.mAcceptedAlarmTypes.contains(alarmType)) {
            return -1;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The type is stored as the original string, so "07" is accepted as 7 but saved as "07";
        // updateAlarmState parses it back to 7.
        values.put("Type", typeAsString);
        values.put("State", Integer.valueOf(1));
        values.put("CreationTime", Long.valueOf(now));
        values.put("ModificationTime", Long.valueOf(now));
        values.put("Asset", fvMsg.getValueAsString("Asset", null));
        values.put("Content", fvMsg.getValueAsString("Content", null));
        // Long.valueOf throws on a non-numeric value, which aborts the whole received batch.
        Long eventTime = Long.valueOf(fvMsg.getValueAsString("EventTime", "0"));
        values.put("EventTime", eventTime);
        FvDataList docContext = fvMsg.getItem("DocContext", FvDataList.class);
        // DocContext is stored as XML text and later read back by the ack path; alarms without it
        // get no UID.
        if (docContext != null) {
            String xmlDocContext = FvDataXmlStreamer.streamLight(docContext);
            values.put("DocContext", xmlDocContext);
            // The UID is a hash of the DocContext XML followed by the Content text; when Content
            // is missing, Java string concatenation appends the text "null".
            String alarmUid = getMD5EncryptedString(xmlDocContext + fvMsg.getValueAsString("Content", null));
            values.put("UID", alarmUid);
            Log.d("Alarm.UID:", alarmUid);
        }
        return db.insert("Alarm", null, values);
    }

    private String getMD5EncryptedString(String encTarget) {
        String md5;
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            Log.e(TAG, "Exception while encrypting to md5", ex);
            // Without MD5 support the input text itself is returned and stored as the UID.
            return encTarget;
        }
        mdEnc.update(encTarget.getBytes());
        // BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints 31 hex
        // characters; the loop pads it back to 32.
        md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    private void onAlarmsSetStateReq(ETFMessage msg, AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            boolean success = false;
            try {
                FvDataList fvData = (FvDataList) appEvent.mData;
                // A missing AlarmId or NewState item goes to the catch, and the requester gets
                // Failed_IND.
                String id = fvData.findItemOrThrow("AlarmId", FvDataString.class).mValue;
                String newState = fvData.findItemOrThrow("NewState", FvDataString.class).mValue;
                Log.i("CompAlarmMgr", "SetStateReq Alarm - id: " + id + " NewState: " + newState);
                // Only "Read" (state 2) and "AckSent" (state 3) are recognised; any other value
                // replies Failed_IND without touching the database.
                if (!StringUtils.isEmpty(newState)) {
                    if (newState.equals("Read")) {
                        if (updateAlarmState(id, 2)) {
                            success = true;
                            // The public Update event is sent only after a successful change, so
                            // listeners reload the list just when it changed.
                            sendPublicAppEventMessage("AlarmMgr", "Update", "IND", null);
                        }
                    } else if (newState.equals("AckSent") && updateAlarmState(id, 3)) {
                        success = true;
                        sendPublicAppEventMessage("AlarmMgr", "Update", "IND", null);
                    }
                }
            } catch (FvDataException fde) {
                Log.e("CompAlarmMgr", "onAlarmsSetReadReq", fde);
            }
            // the requester waits for the result, as for a delete
            sendReplyMessage(msg, "AlarmMgr", "SetState", success ? "Success_IND" : "Failed_IND", null);
        }
    }

    private boolean updateAlarmState(String alarmId, int newState) {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        try {
            // The acknowledgement is attempted before the state is written; an exception while
            // reading the alarm row lands in the catch, so the row keeps its old state and false
            // is returned.
            if (newState == 3) {
                int typeNum;
                FvDataList ackInfoReq = new FvDataList("List");
                FvDataList ackInfo = DbToFv.query(db, VIEW_ACKINFO_SQL, new String[]{alarmId}, "Alarms");
                String alarmType = ackInfo.findItemOrThrow("row0/Type", FvDataString.class).getValue();
                if (alarmType != null) {
                    // A non-numeric stored type throws here and the state change is abandoned.
                    typeNum = Integer.parseInt(alarmType);
                } else {
                    typeNum = 0;
                }
                // Only alarm types 1 and 7 need an acknowledgement message; other types move to
                // state 3 with only the database update.
                if (ackMsgRequiredOnAckState(typeNum)) {
                    ackInfo.findItemOrThrow("row0/DocContext", FvDataList.class);
                    // sendAckForAlarm catches its own errors, so a failed send still lets the
                    // state change go ahead.
                    sendAckForAlarm(ackInfo);
                }
            }
            ContentValues cv = new ContentValues();
            cv.put("State", Integer.valueOf(newState));
            // ModificationTime records the moment of the change, while CreationTime keeps the
            // receive time set by insertMessage.
            cv.put("ModificationTime", Long.valueOf(System.currentTimeMillis()));
            db.update("Alarm", cv, "ID=? ", new String[]{alarmId});
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "updateAlarmState", ex);
            return false;
        }
    }

    private void onAlarmsDeleteReq(ETFMessage msg, AppEvent appEvent) {
        // The transaction opens before the data check, so a non-list payload still ends it and
        // replies Failed_IND.
        boolean success = false;
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (appEvent.mData instanceof FvDataList) {
                FvDataList fvData = (FvDataList) appEvent.mData;
                String id = fvData.findItemOrThrow("AlarmId", FvDataString.class).mValue;
                Log.i("CompAlarmMgr", "Alarm to delete - id: " + id);
                // execSQL does not report a row count, so deleting an id that matches no row still
                // replies Success_IND.
                db.execSQL(DELETE_SQL, new String[]{id});
                success = true;
                db.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onAlarmsDeleteReq: Failed to delete alarm", ex);
        } finally {
            db.endTransaction();
        }
        sendReplyMessage(msg, "AlarmMgr", "Delete", success ? "Success_IND" : "Failed_IND", null);
    }

    private void onAlarmsDeleteAllReq(ETFMessage msg) {
        boolean success = false;
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Log.i("CompAlarmMgr", "deleting all alarms");
            // Passing no where clause removes every row of the Alarm table.
            db.delete("Alarm", null, null);
            success = true;
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "onAlarmsDeleteAllReq: Failed to delete all alarms", ex);
        } finally {
            db.endTransaction();
        }
        sendReplyMessage(msg, "AlarmMgr", "DeleteAll", success ? "Success_IND" : "Failed_IND", null);
    }

    private void sendAckForAlarm(FvDataList alarm) {
        try {
            if (alarm == null) {
                throw new IllegalArgumentException("alarm data not found");
            }
            // Every field is required; a missing one goes to the catch and no acknowledgement is
            // sent.
            FvDataList docContext = alarm.findItemOrThrow("row0/DocContext", FvDataList.class);
            FvDataString type = alarm.findItemOrThrow("row0/Type", FvDataString.class);
            FvDataString asset = alarm.findItemOrThrow("row0/Asset", FvDataString.class);
            FvDataString content = alarm.findItemOrThrow("row0/Content", FvDataString.class);
            FvDataString creationTime = alarm.findItemOrThrow("row0/CreationTime", FvDataString.class);
            FvDataList ackTokens = new FvDataList("Tokens");
            String driverId = DriverIdHelper.getDriver1IdFromDataMgr();
            if (StringUtils.isEmpty(driverId)) {
                // Falls back to "unknown" so the token is never sent empty.
                driverId = "unknown";
            }
            // Stays "0" when the data manager is absent or the distance signal is not valid.
            String gv_TotalVehDist = "0";
            IDataMgr dm = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
            if (dm != null) {
                Signal intTotalVehDistSignal = dm.getSignal("int_TotalVehDist");
                if (intTotalVehDistSignal.getStatus() == SignalStatus.VALID && (intTotalVehDistSignal.getValue() instanceof FvDataFloat)) {
                    // The distance is rounded up to a whole number, for example 1234.2 becomes
                    // "1235".
                    gv_TotalVehDist = String.valueOf((long) Math.ceil(((FvDataFloat) intTotalVehDistSignal.getValue()).mValue));
                }
            }
            ackTokens.insertItem(new FvDataString("160", driverId));
            ackTokens.insertItem(new FvDataString("165", gv_TotalVehDist));
            ackTokens.insertItem(new FvDataString("170", "Ack_AlarmType_" + type.getValue()));
            ackTokens.insertItem(new FvDataString("171", content.getValue()));
            ackTokens.insertItem(new FvDataString("172", asset.getValue()));
            ackTokens.insertItem(new FvDataString("174", creationTime.getValue()));
            ackTokens.insertItem(new FvDataString("240", ""));
            // A send failure is only logged; the caller is not told and continues with the state
            // update.
            if (!GatsMacroSender.sendGatsMessageToBackend(1L, 4L, "AlarmAck:", docContext, ackTokens)) {
                Log.e("CompAlarmMgr", "sendAckForAlarm: sendGatsMessageToBackend() failed.");
            }
        } catch (Exception ex) {
            Log.e("CompAlarmMgr", "Unable to send Ack: " + ex.getMessage());
        }
    }

    private boolean ackMsgRequiredOnAckState(int alarmType) {
        // Case list used by updateAlarmState when an alarm moves to state 3.
        return alarmType == 1 || alarmType == 7;
    }
}
