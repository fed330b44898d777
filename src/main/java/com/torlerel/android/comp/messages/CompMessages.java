/*
 * Stores messages in an SQLite Message table and serves the runtime's "Messages" requests to view,
 * send, receive, mark read, clean up and delete them. trigger routes each AppEvent by service,
 * element and event name to one handler, and most handlers answer the caller with a reply that
 * echoes its Ctx. Send handlers insert a row, derive an order id from its row id, hand the content
 * to GatsMacroSender with the context "Messages:<ID>", and mark the row queued when that hand-off
 * succeeds. Comm Msg_IND Sent and Failed indications return that context, so the row's state can
 * be updated, and a change to state 2 sends an acknowledgement built from the row's stored
 * DocContext. onLoad must run for any events to arrive, and timer 1 drives an hourly purge when
 * the test-mirror flag is set.
 */
package com.torlerel.android.comp.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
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

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <b>Messages view/send/receive</b><br/>
 */
public class CompMessages extends Component {
  private static final String TAG = "CompMessages";

  /**
   * Returns one row with column cnt: the number of messages of the bound Type whose State is 1.
   */
  static final String VIEW_RECEIVED_CNTNEW_SQL =
          "select count (*) as cnt from Message" +
                  " where Type=? and State=1";
  /**
   * Lists the newest messages of the bound Type whose State is 1 or 2, up to the limit given as
   * the second argument.
   */
  static final String VIEW_RECEIVED_SQL =
          "select ID" +
                  ",Recipient" +
                  ",Sender" +
                  ",State" +
                  ",Content" +
                  ",CreationTime " +
                  "from Message " +
                  "where Type=? and (State=1" +
                  " or State=2) order by CreationTime desc limit ?";
  /**
   * The numbered parameters ?1 and ?2 reuse the same two arguments in both directions, so both
   * User-to-Partner and Partner-to-User messages match. The inner query keeps the 100 newest rows
   * of Type 1 or 3, and the outer query puts them back in ascending order. For example, with 150
   * matching rows the caller gets the newest 100, oldest first.
   */
  static final String VIEW_ALL_SQL =
          "select * from (select ID,Type,Recipient,Sender,State,Content," +
                  "CreationTime from Message " +
                  "where (Type=1" +
                  " or Type=3)" +
                  "and ((Sender=?1 and Recipient=?2) or (Sender=?2 and " +
                  "Recipient=?1)) order by CreationTime desc limit 100) order by " +
                  "CreationTime asc";

  /**
   * Deletes the N oldest rows by CreationTime; onMessagesCleanupReq binds N as the row count above
   * MAX_NUM_ROWS.
   */
  private static final String CLEANUP_SQL =
          "delete from Message" +
                  " where id in " +
                  "(select id from Message" +
                  " order by CreationTime asc " +
                  "limit ? )";

  /**
   * Supplies row ids for log messages, which are never stored in the table. The field is static,
   * so all instances share it, and it starts at 1.
   */
  private static long dbIdLogMsg = 1;
  /**
   * Row count above which a Cleanup request trims the oldest messages.
   */
  private static final int MAX_NUM_ROWS = 10000;

  /**
   * Every handler opens its database through this helper, and onShutdown closes it.
   */
  private final DatabaseHelper mDbHelper;
  /**
   * When true, onTimer periodically deletes every message older than
   * OT2I_RESPONSE_CLEANUP_MSG_TTL.
   */
  private final boolean mIsTest_OT2ifreetextmirror;

  private static final long OT2I_RESPONSE_CLEANUP_MSG_TTL = 60*60*1000; // 1h in ms
  /**
   * Number of timer-1 ticks between test purges; mOT2iCleanupCounter counts them.
   */
  private static final int OT2I_RESPONSE_CLEANUP_TIMER = 60;
  private int mOT2iCleanupCounter = 0;

  /**
   * Constructor.
   *
   * @param id component id
   */
  public CompMessages(String id, Context context, boolean istest_OT2ifreetextmirror) {
    super(id);
    mIsTest_OT2ifreetextmirror = istest_OT2ifreetextmirror;
    mDbHelper = new DatabaseHelper(context);
  }

  @Override
  public void onLoad() {
    // register for events of interest
    AppEventSubscriber subscriber = new AppEventSubscriber("Messages", mCompId, 0);
    // This subscription matches the Messages service by service name alone, so every element and
    // event of that service reaches trigger.
    Messaging.addSubscriber(1, subscriber);
    // This subscription is narrowed to the Comm Msg_IND element, which carries the Sent and Failed
    // indications for messages handed to the backend.
    subscriber = new AppEventSubscriber("Comm", "Msg_IND", mCompId, 0);
    Messaging.addSubscriber(1, subscriber);

    Log.i(TAG, "loaded.");
  }

  @Override
  public void onShutdown() {
    mDbHelper.close();
  }

  @Override
  public void trigger(ETFMessage msg) {
    // The payload is cast without a check, so any message delivered here must carry an AppEvent.
    AppEvent event = (AppEvent) msg.getPayload();

    // Combinations that match no branch are ignored without a reply. The View checks are separate
    // ifs, but because the event names differ, at most one of them can match.
    if (event.mService.equals("Messages")) {
      if (event.mElement.equals("View")) {
        if (event.mEvent.equals("All_REQ")) {
          onMessagesViewAllReq(msg, event);
        }

        if (event.mEvent.equals("Received_REQ")) {
          onMessagesViewReceivedReq(msg, event);
        }

        if (event.mEvent.equals("ReceivedCntNew_REQ")) {
          onMessagesViewReceivedCntNewReq(msg, event);
        }
      } else if (event.mElement.equals("Send")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesSendReq(msg, event);
        }
      } else if (event.mElement.equals("SendExt")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesSendExtReq(msg, event);
        }
      } else if (event.mElement.equals("SendLogMsg")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesSendLogMsgReq(msg, event);
        }
      } else if (event.mElement.equals("Received")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesReceivedReq(msg, event);
        }
      } else if (event.mElement.equals("SetRead")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesSetReadReq(event);
        }
      } else if (event.mElement.equals("Cleanup")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesCleanupReq(msg);
        }
      } else if (event.mElement.equals("Delete")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesDeleteReq(event);
        }
      } else if (event.mElement.equals("DeleteAll")) {
        if (event.mEvent.equals("REQ")) {
          onMessagesDeleteAllReq();
        }
      }
    } else if (event.mService.equals("Comm")) {
      if (event.mElement.equals("Msg_IND")) {
        if (event.mEvent.equals("Sent")) {
          onCommMsgSentInd(event);
        }else if (event.mEvent.equals("Failed")) {
          onCommMsgFailedInd(event);
        }
      }
    }
  }

  @Override
  public void onTimer(int timer) {
    // Ticks are counted only for timer 1. The purge runs on every 60th tick, and only in
    // test-mirror mode, which also resets the counter.
    if (timer == 1) {
      mOT2iCleanupCounter++;
      if (mIsTest_OT2ifreetextmirror && (mOT2iCleanupCounter >= OT2I_RESPONSE_CLEANUP_TIMER)) {
        deleteOldOT2iTestMessagesFromDb();
        mOT2iCleanupCounter = 0;
      }
    }
  }

  private void onMessagesViewAllReq(ETFMessage msg, AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      // execute SQL statement
      String args[] = new String[2];
      // Defaults to "99" when User is missing and to "1" when Partner is missing; both values bind
      // to ?1 and ?2 in VIEW_ALL_SQL.
      args[0] = list.getValueAsString("User", "99");
      args[1] = list.getValueAsString("Partner", "1");

      FvDataList reply = new FvDataList("List");
      // The caller's Ctx is echoed back so it can match this reply to its request.
      reply.insertItem(new FvDataString("Ctx", list.getValueAsString("Ctx", "n/a")));
      reply.insertItem(DbToFv.query(db, VIEW_ALL_SQL, args, "Messages"));

      // send reply to caller
      sendReplyMessage(msg, "Messages", "View", "All_IND", reply);
    }
  }

  private void onMessagesViewReceivedReq(ETFMessage msg, AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      // execute SQL statement
      String args[] = new String[2];
      // Type defaults to 1 and the limit to 10 when the request omits them.
      args[0] = list.getValueAsString("Type", String.valueOf(1));
      args[1] = list.getValueAsString("Limit", "10");

      FvDataList reply = new FvDataList("List");
      reply.insertItem(new FvDataString("Ctx", list.getValueAsString("Ctx", "n/a")));
      reply.insertItem(DbToFv.query(db, VIEW_RECEIVED_SQL, args, "Messages"));

      // send reply to caller
      sendReplyMessage(msg, "Messages", "View", "Received_IND", reply);
    }
  }

  private void onMessagesViewReceivedCntNewReq(ETFMessage msg, AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      // execute SQL statement
      String args[] = new String[1];
      // Type defaults to 1, the same default the Received view uses.
      args[0] = list.getValueAsString("Type", String.valueOf(1));

      FvDataList reply = new FvDataList("List");
      reply.insertItem(new FvDataString("Ctx", list.getValueAsString("Ctx", "n/a")));
      reply.insertItem(DbToFv.query(db, VIEW_RECEIVED_CNTNEW_SQL, args, "Messages"));

      // send reply to caller
      sendReplyMessage(msg, "Messages", "View", "ReceivedCntNew_IND", reply);
    }
  }

  private void onMessagesSendReq(ETFMessage msg, AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      // Each element gets its own transaction and its own reply, so a failure in one element rolls
      // back only that element's insert. A list of three messages produces up to three Send
      // replies.
      for (IFvData el : list) {
        db.beginTransaction();
        try {
          if(el instanceof FvDataList){
            // SQLiteDatabase.insert returns -1 when the row cannot be written; the code then skips
            // the send and replies Failed_IND.
            long rowId = insertMessage((FvDataList) el, db, DatabaseHelper.MESSAGE_STATE_INITIAL, DatabaseHelper.MESSAGE_TYPE_CHAT);
            if (rowId != -1) {
              // The order id is written back to the row before sending, so the stored row and the
              // backend message carry the same value.
              long orderId = createOrderId(rowId);
              ContentValues cv = new ContentValues();
              cv.put("OrderId", orderId);
              db.update("Message", cv, "ID=?",
                      new String[]{String.valueOf(rowId)});
              // The context "Messages:<rowId>" comes back in later Comm indications, and
              // onCommMsgSentInd and onCommMsgFailedInd use it to find this row.
              sendMessageToBackend((FvDataList) el, "Messages" + ":" + rowId, orderId, db);
              // A failed hand-off does not throw; it leaves State unchanged, and the row is still
              // committed here.
              db.setTransactionSuccessful();
            }
            // Success_IND reports only that the insert succeeded, not the backend hand-off. If an
            // exception occurs before this line, no reply is sent for the element.
            sendReplyMessage(msg, "Messages", "Send", rowId != -1 ? "Success_IND" : "Failed_IND",
                    new FvDataList.Builder("List")
                            .insertString("Ctx", list.getValueAsString("Ctx", "n/a")).toFvList());
          }
        } catch (Exception ex) {
          Log.e(TAG, "onMessagesSendReq: Failed to insert messages", ex);
        } finally {
          // Commits only when the transaction was marked successful; otherwise the insert and the
          // OrderId update roll back together.
          db.endTransaction();
        }
      }
    }
  }

  private void onMessagesSendLogMsgReq(ETFMessage msg, AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;
      // The file-send component may be absent; the null check below then skips sending files.
      IFileSendMgr fiSeMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");

      for (IFvData el : list) {
        try {
          if (el instanceof FvDataList) {
            // Post-increment, so the first log message uses id 1 and each later one uses the next
            // value.
            long rowId = dbIdLogMsg++;
              long orderId = createOrderId(rowId);
              // Passing no database makes sendExtMessageToBackend skip the state update, because
              // log messages have no row.
              boolean success = sendExtMessageToBackend((FvDataList) el, "LogMsg", orderId, null);

            // Attached files are requested whether or not the message hand-off succeeded.
            String refIdFilter = ((FvDataList) el).getValueAsString("RefIdFilter", "");
            if (fiSeMgr != null && !StringUtils.isEmpty(refIdFilter)) {
              fiSeMgr.sendFiles(refIdFilter);
            }

              // Unlike the chat and external send handlers, this reply reports the backend
              // hand-off result, because no row is inserted.
              sendReplyMessage(msg, "Messages", "Send",
                      success ? "Success_IND" : "Failed_IND",
                      new FvDataList.Builder("List")
                              .insertString("Ctx", list.getValueAsString("Ctx", "n/a"))
                              .toFvList());
          }
        }catch (Exception ex) {
          Log.e(TAG, "onMessagesSendReq: Failed to insert messages", ex);
        }
      }
    }
  }

  private void onMessagesSendExtReq(ETFMessage msg, AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;
      IFileSendMgr fiSeMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      for (IFvData el : list) {
        db.beginTransaction();
        try {
          if(el instanceof FvDataList){
            // The element's own Type overrides the external-message default when present.
            long rowId = insertMessage((FvDataList) el, db, DatabaseHelper.MESSAGE_STATE_INITIAL, DatabaseHelper.MESSAGE_TYPE_EXT_MESSAGE);
            if (rowId != -1) {
              long orderId = createOrderId(rowId);
              ContentValues cv = new ContentValues();
              cv.put("OrderId", orderId);
              db.update("Message", cv, "ID=?",
                      new String[]{String.valueOf(rowId)});
              // The returned success flag is ignored, so the reply below reflects only the insert.
              sendExtMessageToBackend((FvDataList) el, "Messages" + ":" + rowId, orderId, db);

              // Files are requested inside the open transaction, before it is marked successful.
              String refIdFilter = ((FvDataList) el).getValueAsString("RefIdFilter", "");
              if (fiSeMgr != null && !StringUtils.isEmpty(refIdFilter)) {
                fiSeMgr.sendFiles(refIdFilter);
              }

              db.setTransactionSuccessful();
            }
            sendReplyMessage(msg, "Messages", "Send", rowId != -1 ? "Success_IND" : "Failed_IND",
                    new FvDataList.Builder("List")
                    .insertString("Ctx", list.getValueAsString("Ctx", "n/a")).toFvList());
          }
        } catch (Exception ex) {
          Log.e(TAG, "onMessagesSendReq: Failed to insert messages", ex);
        } finally {
          db.endTransaction();
        }
      }
    }
  }

  private void sendMessageToBackend(FvDataList el, String ctx, long orderId, SQLiteDatabase db){
    // The content is encoded as ISO-8859-1 bytes; String.getBytes replaces characters that charset
    // cannot represent with '?'.
    boolean success = GatsMacroSender.sendGatsMessageToBackend(0, 7, ctx, 1,
            orderId, new FvDataArray("Content", el.getValueAsString("Content", "").getBytes(
                    StandardCharsets.ISO_8859_1)));
    if (success) {
      // On success, the row id is parsed from ctx by taking the text after the first colon, and
      // the row is marked queued.
      ContentValues cv = new ContentValues();
      cv.put("State", DatabaseHelper.MESSAGE_STATE_QUEUED);
      // ctx is "Messages:<ID>"
      db.update("Message", cv, "ID=?",
              new String[]{ctx.substring(ctx.indexOf(':') + 1)});
    } else {
      Log.e(TAG, "sendMessageToBackend: sendGatsMessageToBackend() failed.");
    }
  }

  /**
   * Returns whether the backend accepted the tokens. When db is given, it also marks the row named
   * by ctx as queued.
   */
  private boolean sendExtMessageToBackend(FvDataList el, String ctx, long orderId, SQLiteDatabase db){
    boolean success = false;
    try {
        // The keys "160", "165" and "170" carry the driver id, the rounded distance and the
        // message content.
        FvDataList fvl = new FvDataList("Tokens");
        String driver1IdFromDataMgr = DriverIdHelper.getDriver1IdFromDataMgr();
        if(StringUtils.isEmpty(driver1IdFromDataMgr)){
            driver1IdFromDataMgr = "unknown";
        }

        // Stays "0" unless DataMgr exists and the signal is valid and holds a float. The float is
        // rounded up, so 1234.2 becomes "1235".
        String totalVehDist = "0";
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
        Signal signal = dataMgr.getSignal("int_TotalVehDist");
          if (signal.getStatus() == SignalStatus.VALID) {
            if (signal.getValue() instanceof FvDataFloat) {
              double dist = ((FvDataFloat) signal.getValue()).mValue;
              totalVehDist = String.valueOf(((long) Math.ceil(dist)));
            }
          }
        }
      fvl.insertItem(new FvDataString("160", driver1IdFromDataMgr));
      fvl.insertItem(new FvDataString("165", totalVehDist));
      fvl.insertItem(new FvDataString("170", el.getValueAsString("Content", "")));

      success = GatsMacroSender.sendGatsMessageToBackend(130, 7, ctx, 1,
            orderId, fvl);
      Log.d(TAG, "sendExtMessageToBackend: send m130 success:" + success);

    } catch (Exception ex) {
      // Any exception while building or sending, including a failed signal lookup, is reported as
      // failure.
      success = false;
    }

    // Without a database there is no row to update; with log messages, this branch logs an error
    // even after a successful send.
    if (success && db != null) {
      ContentValues cv = new ContentValues();
      cv.put("State", DatabaseHelper.MESSAGE_STATE_QUEUED);
      // ctx is "Messages:<ID>"
      db.update("Message", cv, "ID=?",
              new String[]{ctx.substring(ctx.indexOf(':') + 1)});
    } else {
      Log.e(TAG, "sendExtMessageToBackend: sendGatsMessageToBackend() failed.");
    }
    return success;
  }

  private void onMessagesReceivedReq(ETFMessage msg, AppEvent event) {
    if (event.mData instanceof  FvDataList) {
      FvDataList list = (FvDataList) event.mData;
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      boolean oneValid = false;
      // One transaction covers every element, unlike the send handlers. An insert that returns -1
      // does not throw, so the rows that did insert are still committed.
      db.beginTransaction();
      try {
        for (IFvData el : list) {
          if (el instanceof FvDataList) {
            long rowId = insertMessage((FvDataList) el, db, DatabaseHelper.MESSAGE_STATE_RECEIVED, DatabaseHelper.MESSAGE_TYPE_CHAT);

            oneValid |= rowId != -1;
          }
        }
        // With no successful insert, the transaction is left unmarked and endTransaction rolls it
        // back.
        if(oneValid){ db.setTransactionSuccessful(); }
      }catch (Exception ex) {
        Log.e(TAG, "onMessagesReceivedReq: Failed to insert messages", ex);
      }finally {
        db.endTransaction();
      }
      // send reply if even only one message could be inserted
      sendReplyMessage(msg, "Messages", "Received",
          oneValid ? "Success_IND" : "Failed_IND",
          new FvDataList.Builder("List")
              .insertString("Ctx", list.getValueAsString("Ctx", "n/a"))
              .toFvList());
      // and tell the subscribers (the app manager tells the screens), as AlarmMgr does
      if (oneValid) {
        // Sent with a null payload, and only when at least one message was stored.
        sendPublicAppEventMessage("Messages", "Received", "Success_IND", null);
      }
    }
  }

  /**
   * Returns the new row id, or -1 from SQLiteDatabase.insert. Sender, Recipient and Content are
   * stored as null when absent. DocContext is stored as a light XML string only when it is present
   * as a list; updateMessageState later reads it back to build an acknowledgement.
   */
  private long insertMessage(FvDataList el, SQLiteDatabase db, int state, int defaultType){
    String type = el.getValueAsString("Type", String.valueOf(defaultType));
    long current = System.currentTimeMillis();

    // prepare values
    ContentValues cv = new ContentValues();
    cv.put("Type", type);
    cv.put("State", state);
    cv.put("CreationTime", current);
    cv.put("ModificationTime", current);
    cv.put("Sender", el.getValueAsString("Sender", null));
    cv.put("Recipient", el.getValueAsString("Recipient", null));
    FvDataList docCtxList = el.getItem("DocContext", FvDataList.class);
    if(docCtxList != null) {
      cv.put("DocContext", FvDataXmlStreamer.streamLight(docCtxList));
    }
    cv.put("Content", el.getValueAsString("Content", null));

    // insert into table
    return db.insert("Message", null, cv);
  }

  /**
   * Keeps the low 8 bits of the row id in the low byte and puts the current epoch seconds above
   * it. It then sets bit 31 and keeps 32 bits, so every result lies between 0x80000000 and
   * 0xFFFFFFFF. For example, with seconds 1000 and rowId 300: 256000 + 44 = 256044, and setting
   * bit 31 gives 2147739692. Row ids 256 apart in the same second produce the same id.
   */
  private long createOrderId(long rowId){
    long uniqueid = (rowId&0x00000000000000FFL);
    long seconds = (System.currentTimeMillis() / 1000);
    seconds = (seconds<<8);
    long rv = seconds+uniqueid;
    /* Set MSB and keep the lower 32 bit */
    rv = (rv|0x0000000080000000L)&0x00000000FFFFFFFFL;
    return rv;
  }

  private void onMessagesSetReadReq(AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;

      try {
        // A missing MessageId, or one that is not a string, throws FvDataException, which is
        // logged below.
        String messageId = list.findItemOrThrow("MessageId", FvDataString.class).mValue;
        Log.i(TAG, "Message read - id: " + messageId);

        // Listeners are told only when a row actually changed state.
        if (updateMessageState(messageId, DatabaseHelper.MESSAGE_STATE_READ)) {
          sendPublicAppEventMessage("Messages", "Update", "IND", null);
        }
      } catch (FvDataException e) {
        Log.e(TAG, "onMessagesSetReadReq", e);
      }
    }
  }

  private void onMessagesCleanupReq(ETFMessage msg) {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    boolean valid = false;

    db.beginTransaction();
    try {
      // The count and the delete run in one transaction, so the delete works from the count taken
      // here.
      int numRows = getNumRows(db);
      Log.i(TAG, "onMessagesCleanupReq: table size: " + numRows);

      // For example, 10250 rows gives 250, and the 250 oldest rows are deleted.
      if (numRows > MAX_NUM_ROWS) {
        int numRowsToDelete = numRows - MAX_NUM_ROWS;
        Log.i(TAG, "onMessagesCleanupReq: num rows to delete: " + numRowsToDelete);

        db.execSQL(CLEANUP_SQL, new Object[] {numRowsToDelete});
      } else{
        Log.i(TAG, "onMessagesCleanupReq: no cleanup");
      }

      // A run with nothing to delete still counts as success.
      valid = true;
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      Log.e(TAG, "onMessagesCleanupReq: Failed to cleanup messages", ex);
    } finally {
      db.endTransaction();
    }

    sendReplyMessage(msg, "Messages", "Cleanup", valid ? "Success_IND" : "Failed_IND", null);
  }

  private int getNumRows(SQLiteDatabase db) {
    int numRows = 0;
    // The count is by id, because CLEANUP_SQL selects rows by id.
    String numRowsQuery = "select count(id) from Message";
    Cursor cursor = db.rawQuery(numRowsQuery, null);

    try {
      // If the cursor has no first row, the count stays 0.
      if (cursor.moveToFirst()) {
        numRows = cursor.getInt(0);
      }
    } finally {
      cursor.close();
    }

    return numRows;
  }

  private void onMessagesDeleteReq(AppEvent event) {
    // The payload is cast without a type check. Only direct string children named MessageId are
    // collected; everything else is skipped.
    FvDataList list = (FvDataList) event.mData;
    List<Object> msgIds = new ArrayList<>();

    for (IFvData el : list) {
      if(el instanceof FvDataString && el.getFeature().equals("MessageId")){
        msgIds.add(el.getValue());
      }
    }

    // create expression
    String[] msgIdsStr = msgIds.toArray(new String[0]);

    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      // Builds one placeholder per id, so three ids give "id in (?,?,?)", each bound from
      // msgIdsStr. No reply or public event follows the delete.
      db.delete("Message",
              "id in (" + TextUtils.join(",", Collections.nCopies(msgIdsStr.length, "?")) + ")", msgIdsStr);
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      Log.e(TAG, "onMessagesCleanupReq: Failed to cleanup messages", ex);
    } finally {
      db.endTransaction();
    }
  }

  private void onMessagesDeleteAllReq() {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();

    db.beginTransaction();
    try {
      // A null where clause deletes every row, of every type and state.
      db.delete("Message", null, null);
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      Log.e(TAG, "onMessagesCleanupReq: Failed to cleanup all messages", ex);
    } finally {
      db.endTransaction();
      // This runs in finally, so the DeleteAll notification is published even when the delete
      // fails.
      sendPublicAppEventMessage("Messages", "DeleteAll", "IND", null);
    }
  }

  private void onCommMsgSentInd(AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;

      try {
        // Reads Ctx nested under ServiceData; if it is missing, FvDataException is caught and
        // logged.
        FvDataString ctxStr = list.findItemOrThrow("ServiceData/Ctx", FvDataString.class);
        String ctx = ctxStr.mValue;

        // Only contexts made by the chat and external send handlers name a row; "LogMsg" and
        // "MessageAck:" contexts are ignored here.
        if (ctx.startsWith("Messages:")) {
          // The second colon-separated part is the row id that the send handlers put after the
          // prefix.
          String messageId = ctx.split(":")[1];
          Log.i(TAG, "Message sent - ctx: " + ctx);

          if (updateMessageState(messageId, DatabaseHelper.MESSAGE_STATE_SENT)) {
            sendPublicAppEventMessage("Messages", "Update", "IND", null);
          }
        }
      } catch (FvDataException e) {
        Log.e(TAG, "onCommMsgSentInd", e);
      }
    }
  }

  private void onCommMsgFailedInd(AppEvent event) {
    if (event.mData instanceof FvDataList) {
      FvDataList list = (FvDataList) event.mData;

      try {
        FvDataString ctxStr = list.findItemOrThrow("ServiceData/Ctx", FvDataString.class);
        String ctx = ctxStr.mValue;

        if (ctx.startsWith("Messages:")) {
          String messageId = ctx.split(":")[1];
          Log.i(TAG, "Message send failed - ctx: " + ctx);

          // Same handling as a Sent indication, but the row moves to the failed state and no
          // acknowledgement is sent.
          if (updateMessageState(messageId, DatabaseHelper.MESSAGE_STATE_FAILED)) {
            sendPublicAppEventMessage("Messages", "Update", "IND", null);
          }
        }
      } catch (FvDataException e) {
        Log.e(TAG, "onCommMsgFailedInd", e);
      }
    }
  }

  /**
   * Returns true only when a row with this ID exists and is not already in newState. Because of
   * the State<>? filter, a repeated indication changes nothing and sends no second event or
   * acknowledgement. DocContext is read from the same cursor so the acknowledgement can reuse it.
   */
  private boolean updateMessageState(String messageId, int newState) {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();

    Cursor messageCursor = db.query("Message",
            new String[] {"ID", "DocContext"},
            "ID=? and State<>?", new String[] {messageId, String.valueOf(newState)},
            null, null, null);
    try {
      if (messageCursor.moveToFirst()) {
        IFvData fvData = null;
        ContentValues values = new ContentValues();
        values.put("State", newState);
        values.put("ModificationTime", System.currentTimeMillis());
        db.update("Message", values, "ID=?", new String[] {messageId});

        // Only a change to state 2 triggers an acknowledgement.
        if (newState == 2){
          int colIdx = messageCursor.getColumnIndex("DocContext");
          if(!messageCursor.isNull(colIdx)){
            String colStr = messageCursor.getString(colIdx);
            fvData = FvDataXmlStreamer.unstreamLight(new StringReader(colStr));
          }
          // Called even when DocContext is null; sendAckForMessage then logs the error and sends
          // nothing.
          sendAckForMessage("MessageAck:" + messageId, fvData);
        }
        return true;
      } else {
        Log.w(TAG, "No Message found in Message table for ID: " +
                messageId + " and state: " + newState);
      }
    } finally {
      messageCursor.close();
    }
    return false;
  }

  /**
   * Sends the acknowledgement tokens with the stored DocContext, which must be a list. Every
   * failure, including a missing context, is caught and logged here, so callers never see it.
   */
  private void sendAckForMessage(String ctx, IFvData docCtx) {
    try {
      if (!(docCtx instanceof FvDataList)) {
        throw new IllegalArgumentException("GATS Context not found");
      }

      FvDataList user = new FvDataList("Tokens");
      String driver1IdFromDataMgr = DriverIdHelper.getDriver1IdFromDataMgr();
      if(StringUtils.isEmpty(driver1IdFromDataMgr)){
        driver1IdFromDataMgr = "unknown";
      }

      // Distance is derived the same way as in sendExtMessageToBackend: "0" unless a valid float
      // signal exists, and otherwise rounded up.
      String totalVehDist = "0";
      IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
      if (dataMgr != null) {
        Signal signal = dataMgr.getSignal("int_TotalVehDist");
        if (signal.getStatus() == SignalStatus.VALID) {
          if (signal.getValue() instanceof FvDataFloat) {
            double dist = ((FvDataFloat) signal.getValue()).mValue;
            totalVehDist = String.valueOf(((long) Math.ceil(dist)));
          }
        }
      }
      user.insertItem(new FvDataString("160", driver1IdFromDataMgr));
      user.insertItem(new FvDataString("165", totalVehDist));

      user.insertItem(new FvDataString("240", ""));
      // Unlike the other sends, this call passes the stored DocContext as well as the token list
      // and takes no order id.
      boolean success = GatsMacroSender.sendGatsMessageToBackend(1, 4, ctx, (FvDataList)docCtx, user);
      if (!success) {
        Log.e(TAG, "sendAckForMessage: sendGatsMessageToBackend() failed.");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Unable to send Ack: " + ex.getMessage());
    }
  }

  /**
   * Deletes every message whose CreationTime is more than one hour old, whatever its type or
   * state. For example, at time T it removes rows with CreationTime below T - 3600000.
   */
  public void deleteOldOT2iTestMessagesFromDb(){
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String compTimeStr = String.valueOf(System.currentTimeMillis() - OT2I_RESPONSE_CLEANUP_MSG_TTL);

    // create expression
    String[] compTime = new String[] {compTimeStr};

    db.beginTransaction();
    try {
      db.delete("Message", "CreationTime < ?", compTime);
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      Log.e(TAG, "deleteOldMessagesFromDb: Failed to delete old messages", ex);
    } finally {
      db.endTransaction();
    }
  }

}
