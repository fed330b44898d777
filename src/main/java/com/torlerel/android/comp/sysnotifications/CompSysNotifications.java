/*
 * Stores system notifications in the SQLite table SysNotes and answers requests that arrive as
 * AppEvents on the "SysNotifications" service. onLoad registers the subscription, trigger routes
 * each message by element and event to one handler, and each handler uses the shared
 * DatabaseHelper, then replies to the originating message with an event ending in _IND. The
 * handlers share one set of state codes: new rows get 1 ("Received"), a read note gets 2 ("Read"),
 * and the count query and bulk update rely on the same numbers. Receiving notes and changing a
 * state also publish a public event, so other subscribers learn about the change; deletes only
 * reply.
 */
package com.torlerel.android.comp.sysnotifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlerel.android.util.DbToFv;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Iterator;

public class CompSysNotifications extends Component {
    private static final String DELETE_SQL = "delete from SysNotes where id=? ";
    private final static String TAG = "CompSysNotifications";

    /**
     * One helper per component; every handler asks it for a writable database on each request, and
     * onShutdown closes it.
     */
    private final DatabaseHelper mDbHelper;

    public CompSysNotifications(String compId, Context context) {
        super(compId);

        // Create the database helper
        mDbHelper = new DatabaseHelper(context);
    }

    @Override
    public void onShutdown() {
        // Close the database
        mDbHelper.close();
    }

    @Override
    public void onLoad() {
        // Subscribe for all services that are relevant for this component
        AppEventSubscriber subscSysNotifications = new AppEventSubscriber("SysNotifications", mCompId, 0);
        // Without this subscription trigger is never called for SysNotifications events, so every
        // request below would go unanswered.
        Messaging.addSubscriber(1, subscSysNotifications);

        Log.i(TAG, "loaded.");
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public void trigger(ETFMessage etfMessage) {
        // The payload is cast without a check, so any message routed here must carry an AppEvent.
        final AppEvent appEvent = (AppEvent)(etfMessage.getPayload());
        
        // Combinations of service, element and event that match no branch are dropped without a
        // reply.
        if(appEvent.mService.equals("SysNotifications")) {
            if(appEvent.mElement.equals("View")) {
                if(appEvent.mEvent.equals("All_REQ")) {
                    onSysNotesViewAllReq(etfMessage, appEvent);
                }
                if(appEvent.mEvent.equals("Received_REQ")) {
                    onSysNotesViewReceivedReq(etfMessage, appEvent);
                }
                if(appEvent.mEvent.equals("ReceivedCntNew_REQ")) {
                    onSysNotesViewReceivedCntNewReq(etfMessage, appEvent);
                }
            }
            else if(appEvent.mElement.equals("Received")) {
                if(appEvent.mEvent.equals("REQ")) {
                    onSysNoteReceivedReq(etfMessage, appEvent);
                }
            }
            else if(appEvent.mElement.equals("SetState")) {
                if(appEvent.mEvent.equals("REQ")) {
                    onSysNoteSetStateReq(etfMessage, appEvent);
                }
            }
            else if(appEvent.mElement.equals("SetStateAll")) {
                if(appEvent.mEvent.equals("REQ")) {
                    onSysNoteSetStateAllReq(etfMessage, appEvent);
                }
            }
            else if(appEvent.mElement.equals("Delete")) {
                if(appEvent.mEvent.equals("REQ")) {
                    onSysNoteDeleteReq(etfMessage, appEvent);
                }
            }
            else if(appEvent.mElement.equals("DeleteAll")) {
                if(appEvent.mEvent.equals("REQ")) {
                    onSysNoteDeleteAllReq(etfMessage);
                }
            }
        }
    }
    
    /**
     * Returns every column plus ID again under the name DBID, newest CreationTime first.
     */
    static final String VIEW_ALL_SQL = "select *, ID as DBID from SysNotes order by CreationTime desc";

    /**
     * Counts only rows still in state 1, the state insertMessage gives every new note; the single
     * result column is named cnt.
     */
    static final String VIEW_RECEIVED_CNTNEW_SQL = "select count (*) as cnt from SysNotes where State=1";
    
    /**
     * Data that is not an FvDataList gets no reply at all. Otherwise the reply holds the request's
     * Ctx (or "n/a" when absent), so the requester can match it, followed by all notes as returned
     * by DbToFv.query under the name "SysNotes".
     */
    private void onSysNotesViewAllReq(ETFMessage etfMessage, AppEvent appEvent) {
        if(appEvent.mData instanceof FvDataList) {
            FvDataList requestData = (FvDataList)(appEvent.mData);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            FvDataList fvmSysNotes = new FvDataList("List");
            fvmSysNotes.insertItem(new FvDataString("Ctx", requestData.getValueAsString("Ctx", "n/a")));

            fvmSysNotes.insertItem(DbToFv.query(db, VIEW_ALL_SQL, null, "SysNotes"));

            sendReplyMessage(etfMessage, "SysNotifications", "View", "All_IND", fvmSysNotes);
        }
    }

    /**
     * Runs the same all-notes query as the All_REQ handler and differs only in answering with
     * Received_IND.
     */
    private void onSysNotesViewReceivedReq(ETFMessage etfMessage, AppEvent appEvent) {
        if(appEvent.mData instanceof FvDataList) {
            FvDataList requestData = (FvDataList)(appEvent.mData);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            FvDataList fvmDataRoot = new FvDataList("List");
            fvmDataRoot.insertItem(new FvDataString("Ctx", requestData.getValueAsString("Ctx", "n/a")));

            fvmDataRoot.insertItem(DbToFv.query(db, VIEW_ALL_SQL, null, "SysNotes"));

            sendReplyMessage(etfMessage, "SysNotifications", "View", "Received_IND", fvmDataRoot);
        }
    }

    /**
     * Same reply layout as the view handlers above, but the list under "SysNotes" holds the single
     * cnt row instead of the notes.
     */
    private void onSysNotesViewReceivedCntNewReq(ETFMessage etfMessage, AppEvent appEvent) {
        if(appEvent.mData instanceof FvDataList) {
            FvDataList requestData = (FvDataList)(appEvent.mData);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            FvDataList fvmDataRoot = new FvDataList("List");
            fvmDataRoot.insertItem(new FvDataString("Ctx", requestData.getValueAsString("Ctx", "n/a")));

            fvmDataRoot.insertItem(DbToFv.query(db, VIEW_RECEIVED_CNTNEW_SQL, null, "SysNotes"));

            sendReplyMessage(etfMessage, "SysNotifications", "View", "ReceivedCntNew_IND", fvmDataRoot);
        }
    }

    /**
     * Each FvDataList child of the request is one note; other child types are skipped. All inserts
     * run in one transaction.
     */
    private void onSysNoteReceivedReq(ETFMessage etfMessage, AppEvent appEvent) {
        if(appEvent.mData instanceof FvDataList) {
            FvDataList requestData = (FvDataList)(appEvent.mData);

            boolean success = false;

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                Iterator<IFvData> iterator = requestData.iterator();
                while (iterator.hasNext()) {
                    IFvData item = iterator.next();
                    if (item instanceof FvDataList) {
                        FvDataList message = ((FvDataList) (item));

                        long id = insertMessage(message, db);
                        boolean rowInserted = (id != -1);
                        // A row whose insert returns -1 is left out, but the rest are still kept.
                        // For example, with three notes where only the second fails, the other two
                        // are committed and Success_IND is sent.
                        success |= rowInserted;       // Set success to true if one item is successfully inserted.
                    }
                }
                // If no child was inserted, for example on an empty request, the transaction is
                // ended without being marked successful, so it rolls back and Failed_IND is sent.
                if(success) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // Any exception, such as a non-numeric EventTime in one note, discards the whole
                // batch, including notes already inserted in this transaction.
                success = false;
                Log.e(TAG, "onSysNoteReceivedReq: Failed to insert messages", e);
            } finally {
                db.endTransaction();
            }

            String strEvent;
            if(success) {
                strEvent = "Success_IND";
            } else {
                strEvent = "Failed_IND";
            }

            FvDataList reply = new FvDataList.Builder("List")
                    .insertString("Ctx", requestData.getValueAsString("Ctx", "n/a"))
                    .toFvList();

            // The result, carrying only the request's Ctx, goes back to the requester (the
            // backend's remote server request waits for it) and is published to the subscribers
            // (the app manager tells the screens).
            sendReplyMessage(etfMessage, "SysNotifications", "Received", strEvent, reply);
            sendPublicAppEventMessage("SysNotifications", "Received", strEvent, reply);
        }
    }

    /**
     * Builds one SysNotes row from a note and returns the row id from SQLiteDatabase.insert, or -1
     * when the insert fails.
     */
    private long insertMessage(FvDataList message, SQLiteDatabase db) {
        String type = message.getValueAsString("Type", String.valueOf(0));

        long dtCurrentTimeMillis = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("Type", type);
        // Every new note starts in state 1, which translateStateString2StateCode maps to
        // "Received" and the unread count query selects.
        values.put("State", 1);
        values.put("CreationTime", dtCurrentTimeMillis);
        values.put("ModificationTime", dtCurrentTimeMillis);

        String title = message.getValueAsString("Title", null);
        values.put("Title", title);

        String content = message.getValueAsString("Content", null);
        values.put("Content", content);

        String strEventTime = message.getValueAsString("EventTime", "0");

        // Throws NumberFormatException when EventTime is not a whole number; the caller's catch
        // then rolls back the batch.
        Long dtEventTime = Long.valueOf(strEventTime);
        values.put("EventTime", dtEventTime);

        values.put("Level", message.getValueAsString("Level", "standard"));

        // The UID is the raw EventTime string joined with the title and content, with a missing
        // part treated as empty. For example, EventTime "1700", Title "Hi" and no Content give
        // "1700Hi", which is then hashed.
        String strUID = strEventTime + (title!=null? title : "") + (content!=null? content : "");
        values.put("UID", getMD5EncryptedString(strUID));

        return db.insert("SysNotes", null, values);
    }

    /**
     * Returns the MD5 digest of the string's bytes as lowercase hex. If no MD5 MessageDigest can
     * be obtained, it returns the input unchanged.
     */
    private String getMD5EncryptedString(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Log.e(TAG, "Exception while encrypting to md5", e);
            return encTarget;
        }
        mdEnc.update(encTarget.getBytes());
        // BigInteger with signum 1 reads the digest as a positive number, but toString(16) drops
        // leading zeros. A digest whose first byte is 0x0f therefore yields 31 digits, and the
        // loop below pads it back to 32.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }

    private void onSysNoteSetStateReq(ETFMessage etfMessage, AppEvent appEvent) {
        if(appEvent.mData instanceof FvDataList) {
            boolean success = false;
            try {
                FvDataList requestData = (FvDataList)(appEvent.mData);

                // A missing SysNoteId or NewState throws FvDataException, which is logged; no
                // event follows and the requester gets Failed_IND.
                String id = requestData.findItemOrThrow("SysNoteId", FvDataString.class).mValue;
                String newState = requestData.findItemOrThrow("NewState", FvDataString.class).mValue;

                Log.i(TAG, "SetStateReq SysNote - id: " + id + " NewState: " + newState);

                // Only "Read" is acted on; an empty or any other NewState leaves success false, so
                // the requester gets Failed_IND and nothing is published.
                if (!StringUtils.isEmpty(newState)) {
                    if (newState.equals("Read")) {      // Read event --> state read
                        // The id string is bound directly into the WHERE clause of the update.
                        success = updateSysNoteState(id, 2);
                        if(success) {
                            // The Update IND carries no data, so listeners learn only that
                            // something changed and must query again.
                            sendPublicAppEventMessage("SysNotifications", "Update", "IND", null);
                        }
                    }

                }
            }
            catch(FvDataException e) {
                Log.e(TAG, "onSysNoteSetStateReq", e);
            }
            // the requester waits for the result, as for a delete
            sendReplyMessage(etfMessage, "SysNotifications", "SetState", success ? "Success_IND" : "Failed_IND", null);
        }
    }

    /**
     * Moves every note in OldState to NewState in one update. Both names go through
     * translateStateString2StateCode, and an empty name on either side rejects the request.
     */
    private void onSysNoteSetStateAllReq(ETFMessage etfMessage, AppEvent appEvent) {
        if(appEvent.mData instanceof FvDataList) {
            boolean success = false;
            try {
                FvDataList requestData = (FvDataList)(appEvent.mData);

                String stateNameOld = requestData.findItemOrThrow("OldState", FvDataString.class).mValue;
                String stateNameNew = requestData.findItemOrThrow("NewState", FvDataString.class).mValue;

                int stateOld = translateStateString2StateCode(stateNameOld);
                int stateNew = translateStateString2StateCode(stateNameNew);

                Log.i(TAG, "SetStateReq SysNote - OldState: " + stateOld + " NewState: " + stateNew);

                // For example, OldState "Received" and NewState "Read" give 1 and 2, turning all
                // unread notes read. An unknown name such as "Unread" gives 0 and is not rejected.
                success = (stateOld != -1 && stateNew != -1);
                if (success) {
                    success = updateSysNoteStateAll(stateOld, stateNew);
                    if(success) {
                        sendPublicAppEventMessage("SysNotifications", "Update", "IND", null);
                    }
                }
            }
            catch(FvDataException e) {
                Log.e(TAG, "onSysNoteSetStateReq", e);
            }
            sendReplyMessage(etfMessage, "SysNotifications", "SetStateAll", success ? "Success_IND" : "Failed_IND", null);
        }
    }

    /**
     * Maps "Received" to 1 and "Read" to 2, any other non-empty name to 0, and an empty name, as
     * judged by StringUtils.isEmpty, to -1, which callers treat as invalid.
     */
    private int translateStateString2StateCode(String stateName) {
        int retState;

        if(!StringUtils.isEmpty(stateName)) {
            if (stateName.equals("Received")) {
                retState = 1;
            } else if (stateName.equals("Read")) {
                retState = 2;
            } else {
                retState = 0;
            }
        } else {
            retState = -1;
        }
        return retState;
    }

    /**
     * Also refreshes ModificationTime. It returns true whenever update does not throw, even if no
     * row has that ID.
     */
    private boolean updateSysNoteState(String id, int state) {
        boolean success;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("State", state);
            values.put("ModificationTime", System.currentTimeMillis());
            db.update("SysNotes", values, "ID=? ", new String[] { id } );
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "updateSysNoteState", e);
            success = false;
        }

        return success;
    }

    /**
     * The count of changed rows is only logged. A match of zero rows still counts as success and
     * still triggers the public Update IND in the caller.
     */
    private boolean updateSysNoteStateAll(int oldState, int newState) {
        boolean success;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("State", newState);
            values.put("ModificationTime", System.currentTimeMillis());

            int numModified = db.update("SysNotes", values, "State=? ", new String[] {Integer.toString(oldState)});

            Log.i(TAG, "updateSysNoteStateAll updated " + numModified + " rows.");

            success = true;
        } catch (Exception e) {
            Log.e(TAG, "updateSysNoteStateAll", e);
            success = false;
        }

        return success;
    }

    /**
     * The transaction is opened before the data type is checked, so a request without an
     * FvDataList still gets a Failed_IND reply, unlike the other handlers, which stay silent.
     */
    private void onSysNoteDeleteReq(ETFMessage etfMessage, AppEvent appEvent) {
        boolean success;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (appEvent.mData instanceof FvDataList) {
                FvDataList requestData = (FvDataList) (appEvent.mData);

                // A missing SysNoteId throws here; the generic catch then reports Failed_IND and
                // the transaction rolls back.
                String id = requestData.findItemOrThrow("SysNoteId", FvDataString.class).mValue;

                Log.i(TAG, "sysnote to delete - id: " + id);

                db.execSQL(DELETE_SQL, new String[]{id});
                // Success means only that the statement ran; an id that matches no row still
                // yields Success_IND.
                success = true;
                    db.setTransactionSuccessful();
            } else {
                success =false;
            }
        } catch (Exception e) {
            success =false;
            Log.e(TAG, "onSysNoteDeleteReq: Failed to delete sysnote", e);
        } finally {
            db.endTransaction();
        }

        String strEvent;
        if(success) {
            strEvent = "Success_IND";
        } else {
            strEvent = "Failed_IND";
        }
        sendReplyMessage(etfMessage, "SysNotifications", "Delete", strEvent, null);
    }

    /**
     * Deleting with a null WHERE clause removes every row of SysNotes. The request data is not
     * read at all.
     */
    private void onSysNoteDeleteAllReq(ETFMessage etfMessage) {
        boolean success;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Log.i(TAG, "deleting all sysnotes");
            db.delete("SysNotes", null, null);
            success = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success =false;
            Log.e(TAG, "onSysNoteDeleteAllReq: Failed to delete all sysnotes", e);
        } finally {
            db.endTransaction();
        }

        String strEvent;
        if(success) {
            strEvent = "Success_IND";
        } else {
            strEvent = "Failed_IND";
        }
        sendReplyMessage(etfMessage, "SysNotifications", "DeleteAll", strEvent, null);
    }

}
