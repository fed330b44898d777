/*
 * Keeps a local SQLite store of jobs and acknowledgements and serves it to other components
 * through app-event messages. trigger routes each Orders, Comm and SystemCtrl event to a handler.
 * Imports insert job trees parsed from XML. Ack requests change a job's state and queue an Ack
 * row. Archive, cleanup, cancel and delete requests prune the Job table, and after many writes
 * onDbContentChanged refreshes, or marks stale, the per-view contexts whose models are built from
 * SQL in asset configs. onTimer drives the outgoing side: it stamps queued Acks with a location,
 * then hands them to the Comm component, whose Sent and Failed indications update each Ack's
 * SendState.
 */
package com.torlerel.android.comp.orders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ParseException;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torlerel.android.comp.comm.ICommunication;
import com.torlerel.android.comp.location.ILocation;
import com.torlerel.android.comp.systemctrl.ISystemCtrl;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.DbHelper;
import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.LayoutBinder;
import com.torlerel.android.util.StringPrinter;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.solmetor.lib_string_res.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * onLoad subscribes and loads the ack groups, trigger and onTimer do all the work, and onShutdown
 * closes the database helper; every handler below reaches the database through mDbHelper.
 */
public class CompOrders extends Component {
    public static final String TAG = "CompOrders";
    private static final boolean DEBUG_VIEWS = false;
    private static final boolean WAIT_FOR_ACCEPTABLE_LOCATION = false;

    /**
     * Smallest number of index-1 timer ticks between two ack passes; onTimer runs a pass when the
     * tick counter is a multiple of mProcessInterval, so with 10 every tenth tick does the work.
     */
    private static final int MIN_PROCESS_INTERVAL = 10;

    private static final long TIME_THR_1 = 120000;
    private static final long TIME_THR_2 = 300000;
    private static final long TIME_THR_3 = 600000;

    /**
     * Copies the job's current StateID, UniqueID, EquipmentID, AckUri, AckNamespace and DocContext
     * into a new Ack row. Only the ack time, the serialized Doc and the job ID are bound, in that
     * order. Because StateID is read from Job, insertAckIntoDb must run this after updating the
     * job's state. ProcessedFlag and SendState start at 0, so processAcks and then sendAcks pick
     * the row up.
     */
    private static final String INSERT_ACK_SQL = "insert into Ack" +
            " (JobID,ProcessedFlag,SendState,StateID,UniqueID,EquipmentID,AckDateTime,AckUri,AckNamespace,DocContext,Doc)" +
            " select ID,0,0,StateID,UniqueID,EquipmentID,?,AckUri,AckNamespace,DocContext,?" +
            "  from Job where ID=?";

    static final String VIEW_SHIPMENT_BY_ID_SQL = "select * from Job where ID=?";

    /**
     * Matches unarchived top-level jobs in state 15, 2 or 16 whose ModificationTime, stored in
     * milliseconds and divided by 1000 into Unix seconds, lies before the start of the day three
     * days ago, computed in UTC.
     */
    private static final String ARCHIVE_SELECTION = "ArchiveFlag=0 and (StateID=15 or StateID=2 or StateID=16) and ParentID is null" +
            " and datetime((ModificationTime / 1000), 'unixepoch') < datetime('now', 'start of day', '-3 days')";
    /**
     * Takes the first 23 characters of StartDateTime as SQLite date text and compares them with
     * local midnight today, so any unarchived top-level job starting before today matches,
     * whatever its state.
     */
    private static final String ARCHIVE_OLD = "ArchiveFlag=0 and ParentID is null" +
            " and datetime(substr(StartDateTime ,1,23)) < datetime('now', 'localtime','start of day')";
    /**
     * Every unarchived top-level job; like the two selections above, it requires ParentID to be
     * null, so child rows are never flagged by an archive request.
     */
    private static final String ARCHIVE_ALL_SELECTION = "ArchiveFlag=0 and ParentID is null";
    /**
     * Archived top-level jobs last modified before the start of the day seven days ago;
     * onOrdersCleanupReq extends these with all their descendants before deleting.
     */
    private static final String CLEANUP_SELECTION = "ParentID is null " +
            " and ArchiveFlag =1 " +
            " and datetime((ModificationTime / 1000), 'unixepoch') < datetime('now', 'start of day', '-7 days') ";

    private static final String[] JOBTYP_ID_PROJECTION =
            new String[]{"JobtypID"};
    /**
     * ID must stay the first column because processLocationData reads it with getString(0).
     */
    private static final String[] PROCESS_PROJECTION =
            new String[]{"ID", "AckDateTime"};
    /**
     * sendAck reads ID by index 0 and every other column by name, so these names must match the
     * Ack table's columns.
     */
    private static final String[] SEND_PROJECTION =
            new String[]{"ID", "StateID", "UniqueID", "EquipmentID", "AckDateTime", "AckUri", "AckNamespace",
                    "LocationLat", "LocationLon", "LocationDateTime", "DocContext", "Doc"};

    private final Context mContext;

    private final StringPrinter mStringPrinter;
    private final LayoutBinder mLayoutBinder;

    /**
     * Parsed view configs keyed by view name, loaded from assets on first use and kept for the
     * component's lifetime.
     */
    private final DatabaseHelper mDbHelper;
    /**
     * Last built ViewCtx per view name, holding the ViewConfig, the request's ViewParameters,
     * AckGroups, ViewModel, the ack config and ViewData; onDbContentChanged walks all of them.
     */
    private final Map<String, FvDataList> mViewConfigs;
    private final Map<String, FvDataList> mViewContexts;

    /**
     * Ack group config from Ackgroups.xml that getStatePrio searches for priorities; it stays null
     * when loading fails, and then no SeqNo is ever derived.
     */
    private FvDataList mAckGroups;

    /**
     * Counts index-1 timer ticks; together with mProcessInterval it decides when onTimer runs the
     * ack passes. The interval changes only in onTimer and updateProcessInterval.
     */
    private int mProcessCounter = 0;
    private int mProcessInterval = MIN_PROCESS_INTERVAL;

    /**
     * True rebuilds every cached view on each database change; false only marks cached parameters
     * dirty, and the rebuild waits for the next Update_REQ of that view.
     */
    private boolean mImmediateViewUpdate = true;

    public CompOrders(String compId, Context context) {
        super(compId);
        mContext = context;

        mDbHelper = new DatabaseHelper(context);
        mViewConfigs = new HashMap<>();
        mViewContexts = new HashMap<>();

        // One StringPrinter is shared with the LayoutBinder, so query arguments and view bindings
        // are printed by the same instance.
        mStringPrinter = new StringPrinter(mContext, null, null);
        mLayoutBinder = new LayoutBinder(mContext, null, null, mStringPrinter);
    }

    /**
     * Removes every row from Job and Ack in one transaction; if either delete throws, the
     * transaction is not marked successful and both tables keep their rows. Callers decide whether
     * to refresh views afterwards.
     */
    private void clearDatabase() {
        Trace.w(TAG, "TEST: clear DB");

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("Job", null, null);
            db.delete("Ack", null, null);
            db.setTransactionSuccessful();
            Trace.w(TAG, "TEST: clear DB successful");
        } catch (Exception e) {
            Trace.w(TAG, "TEST: clear DB failed", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Switches between the eager and lazy refresh modes used by onDbContentChanged; views already
     * cached are not touched by the switch itself.
     */
    public void setImmediateViewUpdate(boolean immediateViewUpdate) {
        mImmediateViewUpdate = immediateViewUpdate;
    }

    @Override
    public void onLoad() {
        // Receives every Orders event plus SystemCtrl state indications and Comm message
        // indications; trigger dispatches them.
        Messaging.addSubscriber(1, new AppEventSubscriber("Orders", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("SystemCtrl", "State_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Msg_IND", mCompId, 0L));

        try {
            // loadConfig logs and returns null instead of throwing for a missing or malformed
            // file, so mAckGroups can be null after this line without the error log below.
            mAckGroups = (FvDataList) loadConfig("Ackgroups");
        } catch (Exception e) {
            Trace.e(TAG, "Could not load Ackgroups");
        }

        Trace.i(TAG, "loaded.");
    }

    @Override
    public void onShutdown() {
        // Closes the helper's database.
        mDbHelper.close();
    }

    @Override
    public void onTimer(int index) {
        // Only timer index 1 is handled. processAcks runs before sendAcks because sendAcks only
        // picks Acks that processAcks has already flagged. When processAcks returns true,
        // SystemCtrl is asked to stay active and the interval drops back to the minimum; otherwise
        // updateProcessInterval may lengthen it.
        if (index == 1) {
            ++mProcessCounter;
            if (mProcessCounter % mProcessInterval == 0) {
                if (processAcks()) {
                    Trace.d(TAG, "Process Queue is active");

                    sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
                    mProcessInterval = MIN_PROCESS_INTERVAL;
                } else {
                    Trace.d(TAG, "Process Queue is idle");
                    updateProcessInterval();
                }
                sendAcks();
            }
        }
    }

    @Override
    public void trigger(ETFMessage msg) {
        // Every matched case returns; an unmatched service, element or event falls through without
        // a reply.
        AppEvent ev = (AppEvent) msg.getPayload();

        Trace.d(TAG, "trigger: " + ev.mService + "/" + ev.mElement + "/" + ev.mEvent);

        if (ev.mService.equals("Orders")) {
            if (ev.mElement.equals("View")) {
                if (ev.mEvent.equals("Update_REQ")) {
                    onOrdersViewUpdateReq(ev);
                    return;
                }
            } else if (ev.mElement.equals("Job")) {
                if (ev.mEvent.equals("Ack_REQ")) {
                    onOrdersJobAckReq(ev);
                    return;
                } else if (ev.mEvent.equals("MultipleAck_REQ")) {
                    onOrdersJobMultipleAckReq(ev);
                    return;
                } else if (ev.mEvent.equals("Delete_REQ")) {
                    onOrdersJobDeleteReq(ev);
                    return;
                } else if (ev.mEvent.equals("Import_REQ")) {
                    onOrdersJobImportReq(msg, ev);
                    return;
                } else if (ev.mEvent.equals("Cancel_REQ")) {
                    onOrdersJobCancelReq(msg, ev);
                    return;
                } else if (ev.mEvent.equals("SetAppState_REQ")) {
                    onOrdersJobSetAppStateReq(msg, ev);
                    return;
                } else if (ev.mEvent.equals("Change_REQ")) {
                    onOrdersJobChangeReq(ev);
                    return;
                }
            } else if (ev.mElement.equals("Shipment")) {
                if (ev.mEvent.equals("Change_REQ")) {
                    onOrdersShipmentChangeReq(ev);
                    return;
                } else if (ev.mEvent.equals("ViewById_REQ")) {
                    onOrdersViewShipmentByIdReq(ev);
                    return;
                } else if (ev.mEvent.equals("Ack_REQ")) {
                    onOrdersShipmentAckReq(ev);
                    return;
                } else if (ev.mEvent.equals("Delete_REQ")) {
                    onOrdersShipmentDeleteReq(ev);
                    return;
                }

            } else if (ev.mElement.equals("Archive")) {
                if (ev.mEvent.equals("REQ")) {
                    boolean success = onOrdersArchiveReq();
                    sendReplyMessage(msg, "Orders", "Archive", success ? "Success_IND" : "Failed_IND", null);
                    return;
                }
            } else if (ev.mElement.equals("ArchiveAll")) {
                if (ev.mEvent.equals("REQ")) {
                    boolean success = onOrdersArchiveAllReq();
                    sendReplyMessage(msg, "Orders", "ArchiveAll", success ? "Success_IND" : "Failed_IND", null);
                    return;
                }
            } else if (ev.mElement.equals("ArchiveOld")) {
                // This branch does not check the event name, so any event on the ArchiveOld
                // element archives.
                boolean success = onOldOrdersArchiveReq();
                sendReplyMessage(msg, "Orders", "ArchiveOld", success ? "Success_IND" : "Failed_IND", null);
                return;

            } else if (ev.mElement.equals("Cleanup")) {
                if (ev.mEvent.equals("REQ")) {
                    boolean success = onOrdersCleanupReq();
                    sendReplyMessage(msg, "Orders", "Cleanup", success ? "Success_IND" : "Failed_IND", null);
                    return;
                } else if (ev.mEvent.equals("ClearDB_REQ")) {
                    // Unlike the Debug variant below, this path refreshes the cached views and
                    // replies to the sender.
                    clearDatabase();
                    onDbContentChanged();
                    sendReplyMessage(msg, "Orders", "Cleanup", "ClearDB_IND", null);
                    return;
                }
            } else if (ev.mElement.equals("Debug")) {
                if (ev.mEvent.equals("InitializeDB_REQ")) {
                    // Clears both tables, then reimports from jobs.xml in the root of external
                    // storage. Passing msg means read or parse errors are replied to the
                    // requester, while a successful import is published.
                    clearDatabase();

                    // insert initial job list from jobs.xml in external storage
                    onOrdersJobImportReq(msg,
                            new AppEvent("Orders", "Debug", "InitializeDB_REQ",
                            new FvDataString("Uri", "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/jobs.xml")));
                    onDbContentChanged();
                    sendPrivateAppEventMessage("Orders", "Debug", "InitializedDB_IND", null, msg.mSrcCompId, 0L);
                    return;
                } else if (ev.mEvent.equals("ClearDB_REQ")) {
                    clearDatabase();
                    sendPrivateAppEventMessage("Orders", "Debug", "ClearDB_IND", null, msg.mSrcCompId, 0L);
                    return;
                }
            }
        } else if (ev.mService.equals("Comm")) {
            if (ev.mElement.equals("Msg_IND")) {
                // Comm reports the result of a message handed over by sendAckImpl.
                if (ev.mEvent.equals("Sent")) {
                    onCommMsgSentInd(ev);
                    return;
                } else if (ev.mEvent.equals("Failed")) {
                    onCommMsgFailedInd(ev);
                    return;
                }
            }
        } else if (ev.mService.equals("SystemCtrl")) {
            if (ev.mElement.equals("State_IND")) {
                if (ev.mEvent.equals("Changed")) {
                    // A system state change may shorten or lengthen the ack processing interval.
                    updateProcessInterval();
                    return;
                }
            }
        }
    }

    private boolean onOrdersArchiveReq() {
        return archiveOrdersImpl(ARCHIVE_SELECTION);
    }

    private boolean onOldOrdersArchiveReq() {
        return archiveOrdersImpl(ARCHIVE_OLD);
    }

    private boolean onOrdersArchiveAllReq() {
        return archiveOrdersImpl(ARCHIVE_ALL_SELECTION);
    }

    /**
     * Sets ArchiveFlag to 1 and refreshes ModificationTime on every Job row matching whereClause,
     * so for CLEANUP_SELECTION an archived job's age counts from archiving. Returns true even when
     * nothing matched, and false only when the update throws. Views are refreshed before the
     * transaction ends.
     */
    private boolean archiveOrdersImpl(String whereClause) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("ArchiveFlag", 1);
            values.put("ModificationTime", System.currentTimeMillis());
            int numArchived = db.update("Job",
                    values,
                    whereClause,
                    new String[]{});

            if (numArchived > 0) {
                Trace.i(TAG, "archiveOrdersImpl: Num jobs archived: " + numArchived);
            } else {
                Trace.i(TAG, "archiveOrdersImpl: No jobs to be archived");
            }

            db.setTransactionSuccessful();
            onDbContentChanged();

        } catch (Exception e) {
            Trace.e(TAG, "archiveOrdersImpl: Failed to exec SQL", e);
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Collects archived top-level jobs with all their descendants, then deletes them and their Ack
     * rows in one transaction; any failure rolls back the whole cleanup. Cached views are not
     * refreshed here.
     */
    private boolean onOrdersCleanupReq() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete archived top-level jobs older than seven days together with all their children
            ArrayList<String> toCleanupJobIds = queryChildJobIds(db, CLEANUP_SELECTION, new String[0]);
            deleteJobsByIdImpl(db, toCleanupJobIds);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Trace.e(TAG, "onOrdersCleanupReq: Failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Deletes Job rows and the Ack rows pointing at them in chunks of at most 100 bound IDs. The
     * loop runs size/100+1 times: 250 IDs give chunks of 100, 100 and 50, while 200 IDs give a
     * third chunk over the empty range 200..200, which the size check skips. The caller owns the
     * transaction.
     */
    private void deleteJobsByIdImpl(SQLiteDatabase db, ArrayList<String> jobIdsToDelete) {
        if (jobIdsToDelete.isEmpty()) {
            Trace.i(TAG, "deleteJobsByIdImpl: no jobs to delete");
            return;
        }

        // split the delete into chunks of 100 ids
        int stepSize = 100;
        for (int i = 0; i < jobIdsToDelete.size() / stepSize + 1; i++) {
            List<String> idsToDeleteChunk = jobIdsToDelete.subList(i * stepSize, Math.min((i + 1) * stepSize, jobIdsToDelete.size()));
            if (idsToDeleteChunk.size() > 0) {
                String questionMarks = TextUtils.join(",", Collections.nCopies(idsToDeleteChunk.size(), "?"));
                String[] idsToDeleteChunkStrings = idsToDeleteChunk.toArray(new String[0]);
                db.delete("Job", "ID in (" + questionMarks + ")", idsToDeleteChunkStrings);
                db.delete("Ack", "JobID in (" + questionMarks + ")", idsToDeleteChunkStrings);
            }
        }
        Trace.i(TAG, "deleteJobsByIdImpl: deleted job ids: " + TextUtils.join(",", jobIdsToDelete));
    }

    /**
     * Returns the IDs matching selection first, then their descendants found by recursive ParentID
     * lookups. For job 1 with children 2 and 3, where 2 has child 4, the result is 1, 2, 3, 4.
     * Recursion depth follows the depth of the tree.
     */
    private ArrayList<String> queryChildJobIds(SQLiteDatabase db, String selection, String[] selectionArgs) {
        // recursively find all children of the jobs matching the selection
        ArrayList<String> jobIds = new ArrayList<>();
        Cursor c = db.query("Job",
                new String[]{"ID"},
                selection,
                selectionArgs,
                null,
                null,
                null,
                null);
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                jobIds.add(c.getString(0));
                c.moveToNext();
            }
        } finally {
            c.close();
        }

        ArrayList<String> childeren = new ArrayList<>();

        for (String id : jobIds) {
            ArrayList<String> jobsOfId = queryChildJobIds(db, "ParentID=?", new String[]{id});
            for (String job : jobsOfId) {
                childeren.add(job);
            }
        }

        for (String idOfChild : childeren) {
            jobIds.add(idOfChild);
        }

        return jobIds;
    }

    /**
     * Reads <viewName>.xml from the app assets and parses it with FvDataXmlStreamer. A missing
     * file or a parse failure is logged and yields null rather than an exception; once opened, the
     * reader is closed in every case.
     */
    private IFvData loadConfig(String viewName) {
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(mContext.getAssets().open(viewName + ".xml"));
        } catch (IOException e) {
            Trace.e(TAG, "config file not found: " + viewName);
            return null;
        }

        try {
            return FvDataXmlStreamer.unstream(reader);
        } catch (Exception e) {
            Trace.e(TAG, "could not unstream config: " + viewName, e);
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Carries the name of the event to publish when an import fails, plus optional parameters
     * appended to that indication, such as MinExpected and Actual for version errors.
     */
    private static class ImportException extends Exception {
        String event;
        FvDataList parameters;

        ImportException(String event) {
            this.event = event;
        }

        ImportException(String event, FvDataList parameters) {
            this.event = event;
            this.parameters = parameters;
        }
    }

    /**
     * Accepts three inputs: a bare Uri string, a list with Ctx and a JobContainer that is imported
     * directly, or a list with Ctx and a Uri. The direct path publishes ImportSuccess_IND with the
     * inserted job IDs and RefItemNo, while the Uri path publishes only Ctx. ImportExceptions are
     * published under their own event name. Unreadable data and other exceptions are replied to
     * msg only when msg is not null. Any other payload type is ignored.
     */
    private void onOrdersJobImportReq(ETFMessage msg, AppEvent ev) {
        String srcCtx = "n/a";
        try {
            // get fvDataIn either by Uri or directly from a JobContainer
            IFvData dataIn = ev.mData;
            FvDataList fvDataIn = null;
            String uri;
            String refItemNo = "";

            if (dataIn instanceof FvDataString) {
                uri = dataIn.getValue();
            } else if (dataIn instanceof FvDataList) {
                FvDataList list = (FvDataList) dataIn;
                srcCtx = list.getValueAsString("Ctx", "n/a");

                FvDataList jobContainer = list.getItem("JobContainer", FvDataList.class);
                // RefItemNo comes from the first JobItem under Items. It is echoed in both success
                // and failure indications so the sender can match them to its request.
                if (jobContainer != null) {
                    // try to get RefItemNo that could be used in case of error
                    FvDataList items = jobContainer.getItem("Items", FvDataList.class);
                    if (items != null) {
                        FvDataList item = items.getItem("JobItem", FvDataList.class);
                        if (item != null) {
                            refItemNo = item.getValueAsString("RefItemNo", "");
                        }
                    }

                    try {
                        List<Long> jobIdsInserted = importJobs(jobContainer);
                        FvDataList jobsInserted = new FvDataList("JobsInserted");
                        for (Long jobId : jobIdsInserted) {
                            jobsInserted.insertItem(new FvDataLong("JobId", jobId));
                        }
                        sendPublicAppEventMessage("Orders", "Job",
                                "ImportSuccess_IND",
                                new FvDataList("List")
                                        .insertItem(new FvDataString("Ctx", srcCtx))
                                        .insertItem(new FvDataString("RefItemNo", refItemNo))
                                        .insertItem(jobsInserted));
                    } catch (ImportException e) {
                        sendPublicAppEventMessage("Orders", "Job",
                                e.event, new FvDataList("List")
                                        .insertItem(new FvDataString("Ctx", srcCtx))
                                        .insertItem(new FvDataString("RefItemNo", refItemNo))
                                        .insertAll(e.parameters));
                    }

                    // jobs already inserted using the loop above, bail out here.
                    return;
                }
                // A list without JobContainer must carry Uri; a missing one makes Uri.parse fail,
                // and the exception ends in the generic catch as ImportError_IND.
                uri = list.getValueAsString("Uri", null);
            } else {
                return;
            }

            // Only content, android.resource and file schemes are opened through the
            // ContentResolver; any other scheme leaves fvDataIn null, which ends in
            // ImportError_IND. A Uri without a scheme makes getScheme return null, and the
            // resulting exception also reaches the generic catch.
            Uri jobUri = Uri.parse(uri);
            Trace.d(TAG, "Import job from " + jobUri);
            if (jobUri.getScheme().equals("content")
                    || jobUri.getScheme().equals("android.resource")
                    || jobUri.getScheme().equals("file")) {
                InputStream istream = mContext.getContentResolver().openInputStream(jobUri);
                if (istream != null) {
                    try {
                        // The stream is decoded as UTF-8 and closed even if unstreaming throws;
                        // the cast requires the document root to be a list.
                        fvDataIn = (FvDataList) FvDataXmlStreamer.unstream(new InputStreamReader(istream, StandardCharsets.UTF_8));
                    } finally {
                        istream.close();
                    }
                }
            } else {
                Trace.e(TAG, "onOrdersJobImportReq: Unknown content scheme");
            }

            // insert/stream fvDataIn into DB if set
            try {
                if (fvDataIn != null) {
                    importJobs(fvDataIn);
                    sendPublicAppEventMessage("Orders", "Job", "ImportSuccess_IND",
                            new FvDataList("List")
                                    .insertItem(new FvDataString("Ctx", srcCtx)));
                } else {
                    // unstream failed
                    Trace.d(TAG, "Unable to import job - fvDataIn is null");
                    if (msg != null) {
                        sendReplyMessage(msg, "Orders", "Job",
                                "ImportError_IND",
                                new FvDataList("List")
                                        .insertItem(new FvDataString("Ctx", srcCtx)));
                    }
                }
            } catch (ImportException e) {
                sendPublicAppEventMessage("Orders", "Job",
                        e.event, new FvDataList("List")
                                .insertItem(new FvDataString("Ctx", srcCtx))
                                .insertAll(e.parameters));
            }
        } catch (SecurityException e) {
            Trace.e(TAG, "Problem in android security", e);
            if (msg != null) {
                sendReplyMessage(msg, "Orders", "Job",
                        "SecurityException_IND",
                        new FvDataList("List")
                                .insertItem(new FvDataString("Ctx", srcCtx)));
            }

        } catch (Exception e) {
            Trace.e(TAG, "Unable to import job", e);
            if (msg != null) {
                sendReplyMessage(msg, "Orders", "Job",
                        "ImportError_IND",
                        new FvDataList("List")
                                .insertItem(new FvDataString("Ctx", srcCtx)));
            }
        }
    }

    /**
     * Serves a view by its Name. Cached ViewData is resent only when the request equals the
     * ViewParameters stored with it. A first request, changed parameters, parameters marked dirty
     * by a lazy update, or a cache entry lacking ViewData all rebuild the view through createView.
     */
    private void onOrdersViewUpdateReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        // the trigger is the name of the view
        FvDataList context = (FvDataList) ev.mData;
        String viewName = context.getValueAsString("Name", null);

        // if cached, return cache contents
        FvDataList cachedContext = mViewContexts.get(viewName);

        if (cachedContext == null) {
            createView(context);
            return;
        }

        // In lazy mode onDbContentChanged adds dirty=1 to the stored parameters, so an otherwise
        // identical request fails this comparison and forces a rebuild.
        if (!context.equals(cachedContext.getItem("ViewParameters"))) {
            createView(context);
            return;
        }

        try {
            Trace.d(TAG, "return cached view data");
            IFvData viewData = cachedContext.getItemOrThrow("ViewData");
            sendPublicAppEventMessage("Orders", "View", "Update_IND", viewData);
        } catch (FvDataException e) {
            Trace.e(TAG, "Corrupted view context: ViewData not found", e);
            createView(context);
        }
    }

    /**
     * JobID and Ack are required and AppState is optional. The job update and the Ack insert
     * commit together only when insertAckIntoDb found the job. Only then is SystemCtrl asked to
     * stay active and the views refreshed, so the timer passes pick up the new Ack.
     */
    private void onOrdersJobAckReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String jobId = context.getValueAsString("JobID", null);
        String ackState = context.getValueAsString("Ack", null);
        String appState = context.getValueAsString("AppState", null);

        if (jobId == null || ackState == null) {
            return;
        }

        boolean insertSuccessful = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            insertSuccessful = insertAckIntoDb(context, jobId, ackState, appState, db);
            if (insertSuccessful) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Trace.e(TAG, "onOrdersJobAckReq: Failed to insert Ack", e);
        } finally {
            db.endTransaction();
        }

        if (insertSuccessful) {
            sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
            onDbContentChanged();
        }
    }

    /**
     * Finds the job to acknowledge by walking up ParentID links from shipmentId until a job's
     * ClassID is at or below ackClassId, which defaults to 2. Example: shipment 30 of class 4
     * under job 20 of class 3 under job 10 of class 2 gives 10 after three lookups. A missing row,
     * or a parentless job still above the class (its ParentID reads as 0), ends with no ID and
     * only a log. Otherwise the ID is added as JobID and handed to onOrdersJobAckReq.
     */
    private void onOrdersShipmentAckReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String shipmentId = context.getValueAsString("shipmentId", null);
        long jobClass = Long.parseLong(context.getValueAsString("ackClassId", "2"));

        String parentId = null;
        if (shipmentId != null && jobClass > 0) {
            try {
                // walk up the parent chain until a job with a class not above the ack class is found
                String id = shipmentId;
                // 99 only forces the first lookup; the loop ends as soon as a fetched ClassID is
                // not greater than the ack class.
                long classId = 99;
                parentId = shipmentId;
                SQLiteDatabase db = mDbHelper.getWritableDatabase();

                while (classId > jobClass) {
                    String nextId;
                    Cursor cur = db.rawQuery("select ParentID, ClassID from Job where ID =?", new String[]{id});
                    try {
                        if (cur.moveToFirst()) {
                            nextId = Long.toString(cur.getLong(0));
                            classId = cur.getLong(1);
                        } else {
                            // job not found: no matching parent
                            parentId = null;
                            break;
                        }
                    } finally {
                        cur.close();
                    }
                    parentId = id;
                    id = nextId;
                }
            } catch (Exception e) {
                Trace.e(TAG, "Exception: Unable to find shipment parent Id", e);
                return;
            }
        }
        if (!StringUtils.isEmpty(parentId)) {
            context.insertItem(new FvDataString("JobID", parentId));
            onOrdersJobAckReq(ev);
        } else {
            Trace.e(TAG, "ERROR: Unable to find shipment parent Id");
        }
    }

    /**
     * Applies each entry that carries JobID and Ack, all in one transaction. It commits if at
     * least one entry matched a job; entries naming unknown jobs change nothing, but any exception
     * rolls back every entry of the request.
     */
    private void onOrdersJobMultipleAckReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;

        boolean insertSuccessful = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Iterator<IFvData> iter = context.iterator(); iter.hasNext(); ) {
                IFvData data = iter.next();

                // sanity check
                if (!(data instanceof FvDataList)) {
                    continue;
                }

                FvDataList item = (FvDataList) data;
                String jobId = item.getValueAsString("JobID", null);
                String ackState = item.getValueAsString("Ack", null);
                String appState = item.getValueAsString("AppState", null);

                if (jobId == null || ackState == null) {
                    continue;
                }

                // Bitwise or keeps evaluating insertAckIntoDb for every entry even after one
                // succeeded.
                insertSuccessful |= insertAckIntoDb(item, jobId, ackState, appState, db);
            }
            if (insertSuccessful) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Trace.e(TAG, "onOrdersJobMultipleAckReq: Failed to insert Acks", e);
        } finally {
            db.endTransaction();
        }

        if (insertSuccessful) {
            sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
            onDbContentChanged();
        }
    }

    /**
     * Updates the job's StateID, ModificationTime and optional AppState, plus SeqNo from
     * getStatePrio for the job's JobtypID and the new state. Only if that update hit a row is an
     * Ack row inserted from the job; the return value says whether that happened. The caller owns
     * the transaction.
     */
    private boolean insertAckIntoDb(FvDataList acks, String jobId, String ackState, String appState, SQLiteDatabase db) {
        String[] jobIdArg = {jobId};

        // get the jobtyp ID of job
        Cursor cursor = db.query("Job",
                JOBTYP_ID_PROJECTION,
                "ID=?",
                jobIdArg,
                null, null, null);
        String jobtypID;
        try {
            jobtypID = cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }

        ContentValues jobValues = new ContentValues();
        jobValues.put("StateID", ackState);

        // An unknown job leaves jobtypID null, so getStatePrio returns null and SeqNo stays
        // unchanged.
        String prio = getStatePrio(ackState, jobtypID);
        if (prio != null) {
            jobValues.put("SeqNo", prio);
        }

        jobValues.put("ModificationTime", System.currentTimeMillis());

        if (appState != null) {
            jobValues.put("AppState", appState);
        }

        long num = db.update("Job",
                jobValues,
                "ID=?",
                jobIdArg);
        if (num > 0) {

            IFvData doc = acks.getItem("Doc");
            String docLightStr = null;
            if (doc != null) {
                docLightStr = FvDataXmlStreamer.streamLight(doc);
            }

            // extEventTime is multiplied by 1000, so it is read as whole seconds: 60 becomes a
            // Date at 60000 ms. A missing or unparsable value falls back to the current time.
            Date eventTime = null;
            FvDataString eventTimeItem = acks.findItem("extEventTime", FvDataString.class);
            if (eventTimeItem != null) {
                try {
                    long eventTimeInMS = Long.valueOf(eventTimeItem.getValue());
                    eventTime = new Date(eventTimeInMS * 1000);
                } catch (Exception ignored) {
                    // ignore
                }
            }

            if (eventTime == null) {
                eventTime = new Date();
            }

            String sql = INSERT_ACK_SQL;
            Trace.d(TAG, sql);
            db.execSQL(sql, new String[]{
                    DateTimeUtils.formatMachineReadableDateTime(eventTime),
                    docLightStr,
                    jobId
            });

            return true;
        } else {
            Trace.e(TAG, "insertAckIntoDb: Failed to update job ID " + jobId);
        }

        return false;
    }

    /**
     * Archives the job instead of deleting it, and only that row, not its children. Delete_IND
     * echoes the request even when JobID is missing; a non-numeric JobID throws out of this
     * handler before anything is sent.
     */
    private void onOrdersJobDeleteReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String jobId = context.getValueAsString("JobID", null);

        if (jobId != null) {
            archiveJob(Long.valueOf(jobId));
            onDbContentChanged();
        }
        sendPublicAppEventMessage("Orders", "Job", "Delete_IND", context);
    }

    /**
     * Deletes only the Job row with that ID; its children and its Ack rows stay. Views are
     * refreshed and Delete_IND is sent even when JobID is missing or the delete failed.
     */
    private void onOrdersShipmentDeleteReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String jobId = context.getValueAsString("JobID", null);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (jobId != null) {
                db.delete("Job", "ID=?", new String[]{jobId});
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Trace.w(TAG, "Clear DB failed", e);
        } finally {
            db.endTransaction();
        }

        onDbContentChanged();
        sendPublicAppEventMessage("Orders", "Shipment", "Delete_IND", context);
    }

    /**
     * Finds every job with the given OrderID, deletes each one with all descendants and their Acks
     * in one transaction, and lists them in Canceled_IND. If any job was removed, a single ack
     * with state 4 is sent straight to Comm using the request's AckUri, AckNamespace and
     * DocContext, bypassing the Ack table. An exception during deletion rolls back and propagates
     * to the caller without a reply.
     */
    private void onOrdersJobCancelReq(ETFMessage msg, AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList data = (FvDataList) ev.mData;
        String orderId = data.getValueAsString("OrderIdOfOrderToCancel", null);

        String[] orderArg = {orderId};

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor jobIdCursor = db.query("Job",
                new String[]{"ID", "ClassID", "ItemNo", "AppState"},
                "OrderID=?",
                orderArg,
                null, null, null);

        FvDataList jobsCanceled = new FvDataList("JobsCanceled");
        db.beginTransaction();
        try {
            jobIdCursor.moveToFirst();
            while (!jobIdCursor.isAfterLast()) {
                String jobId = jobIdCursor.getString(0);
                String classId = jobIdCursor.getString(1);
                String itemNo = jobIdCursor.getString(2);
                String appState = jobIdCursor.getString(3);

                String jobIdArg[] = new String[]{jobId};

                // The list starts with the job itself, followed by its descendants.
                ArrayList<String> deleteJobIds = queryChildJobIds(db, "id=?", jobIdArg);
                deleteJobsByIdImpl(db, deleteJobIds);

                jobsCanceled.insertItem(new FvDataList.Builder("Job")
                        .insertString("JobID", jobId)
                        .insertString("JobClassID", classId)
                        .insertString("JobItemNo", itemNo)
                        .insertString("JobAppState", appState != null ? appState : "")
                        .toFvList());

                jobIdCursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            jobIdCursor.close();
        }


        if (jobsCanceled.getNumItems() > 0) {
            // The ctx cancel lacks the Orders: prefix, so Comm's Sent and Failed indications for
            // this message are ignored by onCommMsgSentInd and onCommMsgFailedInd.
            sendAckImpl("cancel",
                    "4",
                    "",
                    data.getValueAsString("AckUri", null),
                    data.getValueAsString("AckNamespace", null),
                    DateTimeUtils.formatMachineReadableDateTime(new Date()),
                    null,
                    null,
                    null,
                    null,
                    data.getItem("DocContext"));

            Trace.e(TAG, "Cancelled " + jobsCanceled.getNumItems() + " jobs for OrderID: " + orderId);
            onDbContentChanged();
        } else {
            Trace.e(TAG, "No job to cancel found for OrderID: " + orderId);
        }
        sendReplyMessage(msg, "Orders", "Job", "Canceled_IND", jobsCanceled);
    }

    /**
     * JobID and AppState are both required. A missing item, or a job that does not exist
     * (updateAppStateInDb then throws), rolls back and replies SetAppStateFailed_IND with the same
     * Ctx.
     */
    private void onOrdersJobSetAppStateReq(ETFMessage msg, AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String srcCtx = context.getValueAsString("Ctx", "n/a");

        try {
            // get JobID and set AppState for this job
            String jobId = context.getItemOrThrow("JobID", FvDataString.class).mValue;
            String appState = context.getItemOrThrow("AppState", FvDataString.class).mValue;

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                updateAppStateInDb(jobId, appState, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            sendReplyMessage(msg, "Orders", "Job", "SetAppStateSuccess_IND",
                    new FvDataList.Builder("List")
                            .insertString("Ctx", srcCtx)
                            .toFvList());
            onDbContentChanged();

        } catch (Exception e) {
            Trace.e(TAG, "onOrdersJobSetAppStateReq failed", e);
            sendReplyMessage(msg, "Orders", "Job", "SetAppStateFailed_IND",
                    new FvDataList.Builder("List")
                            .insertString("Ctx", srcCtx)
                            .toFvList());
        }
    }

    /**
     * Updates Scancode and SeqNo of one job. From extData only string items named SeqNo are
     * stored; Doc/ entries and all other features are ignored. Nothing is sent unless exactly one
     * row changed, and any exception also ends silently.
     */
    private void onOrdersJobChangeReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String jobId = context.getValueAsString("jobId", null);
        String scanCode2Set = context.getValueAsString("scancode2Set", null);
        FvDataList extData = (FvDataList) context.getItem("extData");

        if (jobId == null) {
            return;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            if (scanCode2Set != null) {
                values.put("Scancode", scanCode2Set);
            }
            if (extData != null) {
                for (int i = 0; i < extData.getNumItems(); ++i) {
                    IFvData item = extData.getItemAt(i);
                    if (!(item instanceof FvDataString)) {
                        continue;
                    }
                    String feature = item.getFeature();
                    if ("SeqNo".equals(feature)) {
                        values.put("SeqNo", item.getValue());
                    } else if (feature.startsWith("Doc/")) {
                        // Doc/ entries are not stored
                    }
                }
            }
            values.put("ModificationTime", System.currentTimeMillis());
            long updatedJobs = db.update("Job",
                    values,
                    "ID=? ",
                    new String[]{jobId});
            if (updatedJobs != 1) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }

        onDbContentChanged();
        sendPublicAppEventMessage("Orders", "Job", "Change_IND", context);
    }

    /**
     * Works like onOrdersJobChangeReq, with an optional state2set parsed as an integer into
     * StateID; a non-numeric state throws inside the try and ends silently. No Ack is queued for
     * this state change.
     */
    private void onOrdersShipmentChangeReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String shipmentId = context.getValueAsString("shipmentId", null);
        String state2Set = context.getValueAsString("state2set", null);

        String scanCode2Set = context.getValueAsString("scancode2Set", null);
        FvDataList extData = (FvDataList) context.getItem("extData");

        if (shipmentId == null) {
            return;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            if (state2Set != null) {
                values.put("StateID", Integer.valueOf(state2Set));
            }
            if (scanCode2Set != null) {
                values.put("Scancode", scanCode2Set);
            }
            if (extData != null) {
                for (int i = 0; i < extData.getNumItems(); ++i) {
                    IFvData item = extData.getItemAt(i);
                    if (!(item instanceof FvDataString)) {
                        continue;
                    }
                    String feature = item.getFeature();
                    if ("SeqNo".equals(feature)) {
                        values.put("SeqNo", item.getValue());
                    } else if (feature.startsWith("Doc/")) {
                        // Doc/ entries are not stored
                    }
                }
            }
            values.put("ModificationTime", System.currentTimeMillis());
            long updatedJobs = db.update("Job",
                    values,
                    "ID=? ",
                    new String[]{shipmentId});
            if (updatedJobs != 1) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        onDbContentChanged();
        sendPublicAppEventMessage("Orders", "Shipment", "Change_IND", context);
    }

    /**
     * Replies with a list holding Ctx and the Shipment query result for the row with that ID. A
     * missing shipmentId or a failing query publishes ViewById_FAILED, which carries no Ctx.
     */
    private void onOrdersViewShipmentByIdReq(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        FvDataList context = (FvDataList) ev.mData;
        String shipmentId = context.getValueAsString("shipmentId", null);
        FvDataList res = new FvDataList("List");
        String ctx = context.getValueAsString("Ctx", "n/a");
        res.insertItem(new FvDataString("Ctx", ctx));

        if (shipmentId != null) {
            SQLiteDatabase mDbHelperWD = mDbHelper.getWritableDatabase();
            boolean queried;
            try {
                res.insertItem(DbToFv.query(mDbHelperWD,
                        VIEW_SHIPMENT_BY_ID_SQL,
                        new String[]{shipmentId},
                        "Shipment"));
                queried = true;
            } catch (Exception ignored) {
                queried = false;
            }
            if (queried) {
                sendPublicAppEventMessage("Orders", "Shipment", "ViewById_IND", res);
                return;
            }
        }
        sendPublicAppEventMessage("Orders", "Shipment", "ViewById_FAILED", null);
    }

    /**
     * Comm echoes the ctx given to sendAckImpl, Orders:<ackId>. Only fleetdev Uris set the Ack's
     * SendState to 2; a ctx without the Orders: prefix is ignored.
     */
    private void onCommMsgSentInd(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        // Send Ack was successful
        // Update SendState in Ack to 2 (sent)
        FvDataList data = (FvDataList) ev.mData;
        try {
            Uri uri = Uri.parse(data.findItemOrThrow("ServiceData/Uri", FvDataString.class).mValue);
            String ctx = data.findItemOrThrow("ServiceData/Ctx", FvDataString.class).mValue;
            if (ctx.startsWith("Orders:")) {
                // The ack ID is the text between the first and second colon, so Orders:17 yields
                // 17.
                String ackId = ctx.split(":")[1];
                if ("fleetdev".equals(uri.getScheme())) {
                    Trace.i(TAG, "Ack sent - ctx: " + ctx);
                    updateAckSendState(ackId, 2 /* sent */);
                }
            }
        } catch (FvDataException e) {
            Trace.e(TAG, "onCommMsgSentInd", e);
        }
    }

    /**
     * For fleetdev Uris only SendState becomes 99. For other Uris the state is read from the
     * message body, the Ack gets SendState 99 and its job's StateIDBackend takes that state, and
     * views are refreshed when the job row changed. A missing item raises FvDataException, which
     * is only logged.
     */
    private void onCommMsgFailedInd(AppEvent ev) {
        if (!(ev.mData instanceof FvDataList)) {
            return;
        }

        // Current send of Ack failed
        // Update SendState in Ack to 99 (failed)
        // Update StateIDBackend in Job on basis of the state of the failed message

        FvDataList data = (FvDataList) ev.mData;
        try {
            Uri uri = Uri.parse(data.findItemOrThrow("ServiceData/Uri", FvDataString.class).mValue);
            String ctx = data.findItemOrThrow("ServiceData/Ctx", FvDataString.class).mValue;
            if (ctx.startsWith("Orders:")) {
                String[] items = ctx.split(":");

                String ackId = items[1];
                if ("fleetdev".equals(uri.getScheme())) {
                    // fleetdev message
                    Trace.i(TAG, "Ack failed - ctx: " + ctx);
                    updateAckSendState(ackId, 99 /* failed */);
                } else {
                    // other message
                    String ack = data.findItemOrThrow("MessageData/Body/fahrzeugRueckmeldung/QuittungTyp_Passomakro_Typ_State", FvDataString.class).mValue;
                    SQLiteDatabase db = mDbHelper.getWritableDatabase();

                    String[] idArg = new String[]{ackId};
                    Cursor cursor = db.query("Ack",
                            new String[]{"JobID"},
                            "ID=?",
                            idArg,
                            null, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            String jobId = cursor.getString(0);
                            String[] jobIdArg = new String[]{jobId};
                            Trace.e(TAG, "Ack failed - ackId: " + ackId + ", state: " + ack);

                            ContentValues ackValues = new ContentValues();
                            ackValues.put("SendState", 99); // failed
                            db.update("Ack",
                                    ackValues,
                                    "ID=?",
                                    idArg);

                            ContentValues jobValues = new ContentValues();
                            jobValues.put("StateIDBackend", Integer.valueOf(ack));
                            jobValues.put("ModificationTime", System.currentTimeMillis());

                            long num = db.update("Job",
                                    jobValues,
                                    "ID=?",
                                    jobIdArg);
                            if (num > 0) {
                                onDbContentChanged();
                            }
                        } else {
                            Trace.e(TAG, "No Ack found in Ack table for ID: " + ackId + ", ack: " + ack);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (FvDataException e) {
            Trace.e(TAG, "onCommMsgFailedInd", e);
        }
    }

    /**
     * Checks first that the Ack exists so that a missing ID is logged. It runs without an explicit
     * transaction and does not refresh views.
     */
    private void updateAckSendState(String ackId, int state) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String[] idArg = new String[]{ackId};
        Cursor cursor = db.query("Ack",
                new String[]{"JobID"},
                "ID=?",
                idArg,
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("SendState", state);
                db.update("Ack",
                        values,
                        "ID=?",
                        idArg);
            } else {
                Trace.e(TAG, "No Ack found in Ack table for ID: " + ackId);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Eager mode rebuilds every cached view; updateViewContext sends Update_IND only for views
     * whose model changed. Lazy mode adds dirty=1 to each stored ViewParameters, so the next
     * Update_REQ no longer equals it and the view is rebuilt through createView.
     */
    private void onDbContentChanged() {
        for (FvDataList viewContext : mViewContexts.values()) {
            if (mImmediateViewUpdate) {
                // update the view contents
                updateViewContext(viewContext);
            } else {
                // use the "lazy" update method
                // update only if update is requested again with the same context
                FvDataList parameters = viewContext.getItem("ViewParameters", FvDataList.class);
                if (parameters != null) {
                    parameters.insertItem(new FvDataLong("dirty", 1));
                }
            }
        }
    }

    /**
     * Returns the first matching job ID, or 0 when none exists or the query fails. importJobs
     * treats any nonzero value as already imported, archived jobs included.
     */
    private long findJobIdByUniqueId(String uuid) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            Cursor cur = db.rawQuery("select ID from Job where UniqueID=?", new String[]{uuid});
            try {
                if (cur.moveToFirst()) {
                    return cur.getLong(0);
                }
            } finally {
                cur.close();
            }
        } catch (Exception e) {
            Trace.e(TAG, "Unable to find job by UUID", e);
        }

        return 0L;
    }

    /**
     * Like findJobIdByUniqueId, but it skips archived jobs and returns 0 for a null key;
     * importJobs passes the SendungNr1, AuftragNr1 or TourNr key here.
     */
    private long findJobIdByItemNo(String orderNumber) {
        if (orderNumber != null) {
            try {
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                Cursor cur = db.rawQuery("select ID from Job where ArchiveFlag <> 1 and ItemNo=?",
                        new String[]{orderNumber});
                try {
                    if (cur.moveToFirst()) {
                        return cur.getLong(0);
                    }
                } finally {
                    cur.close();
                }
            } catch (Exception e) {
                Trace.e(TAG, "Unable to find job by AuftragNr1", e);
            }
        }

        return 0L;
    }

    /**
     * Walks the Catalog and, for each entry, takes the first JobItem in Items with the same
     * UniqueID. Every entry needs the app versionCode to reach MinAppVersionCode. Job_New also
     * needs Version 2 or more and a UniqueID not yet stored. Job_Partial needs Version 1 or more
     * and silently skips a stored UniqueID. Unknown types are only logged. Each job commits in its
     * own transaction, so entries before a failing one stay stored while the exception stops the
     * rest.
     */
    private List<Long> importJobs(FvDataList data) throws Exception {
        List<Long> jobIdsInserted = new ArrayList<>();

        FvDataList catalog = data.getItemOrThrow("Catalog", FvDataList.class);
        // Catalog and Items are both required; a missing one throws FvDataException, which the
        // import handler reports as ImportError_IND to the requester.
        FvDataList contents = data.getItemOrThrow("Items", FvDataList.class);

        for (IFvData catItem : catalog) {
            FvDataList cat = (FvDataList) catItem;
            String type = cat.getValueAsString("Type", "none");
            String uniqueID = cat.getValueAsString("UniqueID", "none");
            String tourNr = cat.getValueAsString("TourNr", null);
            String auftragNr1 = cat.getValueAsString("AuftragNr1", null);
            String sendungNr1 = cat.getValueAsString("SendungNr1", null);
            // Key precedence is SendungNr1, then AuftragNr1, then TourNr; with only TourNr and
            // AuftragNr1 set, AuftragNr1 is used.
            String uniqueKey = (sendungNr1 != null) ? sendungNr1 : ((auftragNr1 != null) ? auftragNr1 : tourNr);
            String updateCheck = cat.getValueAsString("UpdateCheck", "none");

            FvDataLong versionItem = cat.getItem("Version", FvDataLong.class);
            long version = (versionItem != null) ? versionItem.mValue : 0;

            // The versionCode is read for every catalog entry; a failed lookup leaves 0, which
            // fails any MinAppVersionCode above 0.
            int appVersion = 0;
            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                appVersion = pinfo.versionCode;
            } catch (Exception e) {
                Trace.e(TAG, "Unable to get appVersionCode", e);
            }

            FvDataLong minAppVersionItem = cat.getItem("MinAppVersionCode", FvDataLong.class);
            int minAppVersion = (minAppVersionItem != null) ? (int) minAppVersionItem.mValue : 0;
            if (appVersion < minAppVersion) {
                Trace.e(TAG, "AppVersionError: MinExpected " + minAppVersion + " Actual " + appVersion);
                FvDataList params = new FvDataList("List")
                        .insertItem(new FvDataLong("MinExpected", minAppVersion))
                        .insertItem(new FvDataLong("Actual", appVersion));
                throw new ImportException("AppVersionError_IND", params);
            }

            if (type.equals("Job_New")) {
                if (version < 2) {
                    Trace.e(TAG, "VersionError: MinExpected 2 Actual " + version);
                    FvDataList params = new FvDataList("List")
                            .insertItem(new FvDataLong("MinExpected", 2))
                            .insertItem(new FvDataLong("Actual", version));
                    throw new ImportException("VersionError_IND", params);
                }
                if (findJobIdByUniqueId(uniqueID) != 0) {
                    throw new ImportException("AlreadyImported_IND");
                }

                FvDataList item = null;
                for (IFvData entry : contents) {
                    if (!entry.getFeature().equals("JobItem")) {
                        continue;
                    }
                    if (!(entry instanceof FvDataList)) {
                        continue;
                    }
                    FvDataList candidate = (FvDataList) entry;
                    // The first matching JobItem wins; entries with another name or that are not
                    // lists are skipped, and no match raises ImportError_IND.
                    if (candidate.getValueAsString("UniqueID", "n/a").equals(uniqueID)) {
                        item = candidate;
                        break;
                    }
                }

                if (item != null) {
                    jobIdsInserted.add(insertJobs(item));
                } else {
                    throw new ImportException("ImportError_IND");
                }
            } else if (type.equals("Job_Partial")) {
                if (version < 1) {
                    Trace.e(TAG, "VersionError: MinExpected 1 Actual " + version);
                    FvDataList params = new FvDataList("List")
                            .insertItem(new FvDataLong("MinExpected", 1))
                            .insertItem(new FvDataLong("Actual", version));
                    throw new ImportException("VersionError_IND", params);
                }
                if (findJobIdByUniqueId(uniqueID) != 0) {
                    Trace.d(TAG, "Job already imported.");
                } else {
                    long keepJobId = 0L;

                    // A non-archived job whose ItemNo equals the key either becomes the update
                    // target, when UpdateCheck is KeepOrderId, or causes this entry to be skipped.
                    // Example: the key is found as job 12; with KeepOrderId, keepJobId becomes 12
                    // and that job is updated, otherwise continue moves on to the next catalog
                    // entry.
                    if (!StringUtils.isEmpty(uniqueKey)) {
                        long jobIdByItemNo = findJobIdByItemNo(uniqueKey);

                        if (jobIdByItemNo != 0) {
                            keepJobId = updateCheck.equals("KeepOrderId") ? jobIdByItemNo : 0;
                        }

                        if (jobIdByItemNo != 0 && !updateCheck.equals("KeepOrderId")) {
                            Trace.d(TAG, "Job already imported. (matching TourNr or AuftragNr1 or SendungNr1)");
                            continue;
                        }
                    }

                    FvDataList item = null;
                    for (IFvData entry : contents) {
                        if (!entry.getFeature().equals("JobItem")) {
                            continue;
                        }
                        if (!(entry instanceof FvDataList)) {
                            continue;
                        }
                        FvDataList candidate = (FvDataList) entry;
                        if (candidate.getValueAsString("UniqueID", "n/a").equals(uniqueID)) {
                            item = candidate;
                            break;
                        }
                    }

                    if (item != null) {
                        jobIdsInserted.add(insertPartialJob(item, keepJobId));
                    } else {
                        throw new ImportException("ImportError_IND");
                    }


                }
            } else {
                Trace.w(TAG, "Unknown item type: " + type);
            }

        }

        return jobIdsInserted;
    }

    /**
     * Inserts a whole job tree in its own transaction, then refreshes views; an exception rolls
     * back the entire tree and propagates to importJobs.
     */
    private long insertJobs(FvDataList data) throws Exception {
        Trace.d(TAG, "insert job: " + data);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        long jobId = -1L;
        try {
            jobId = insertJobsImpl(db, data, 0L);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        onDbContentChanged();

        return jobId;
    }

    /**
     * A nonzero jobIdToUpdate updates that job in place, otherwise a new job is inserted; either
     * way the change is committed in its own transaction and followed by a view refresh.
     */
    private long insertPartialJob(FvDataList data, long jobIdToUpdate) throws Exception {
        Trace.d(TAG, "insert job: " + data);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        long jobId = -1L;
        try {
            if (jobIdToUpdate != 0) {
                jobId = updatePartialJobImpl(db, data, jobIdToUpdate);
            } else {
                jobId = insertPartialJobImpl(db, data);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        onDbContentChanged();

        return jobId;
    }

    /**
     * Only a Doc list, serialized as light XML, and a SeqNo value are taken from the item. An
     * update is issued after each item with the values gathered so far, so the last one carries
     * all of them; an item with no entries changes nothing.
     */
    private long updatePartialJobImpl(SQLiteDatabase db, FvDataList data, long jobIdToUpdate) {
        // update only the Doc, SeqNo
        ContentValues values = new ContentValues();
        for (IFvData item : data) {
            String name = item.getFeature();
            if (item instanceof FvDataList) {
                if (name.equals("Doc")) {
                    values.put(name, FvDataXmlStreamer.streamLight(item));
                }
            } else if (name.equals("SeqNo")) {
                values.put("SeqNo", item.getValue());
            }
            values.put("ModificationTime", System.currentTimeMillis());
            db.update("Job",
                    values,
                    "ID=?",
                    new String[]{Long.toString(jobIdToUpdate)});
        }
        return jobIdToUpdate;
    }

    /**
     * Builds one Job row from the item. Lists named Doc... are stored as light XML, other lists
     * are dropped, and each scalar becomes a column of its feature name. A non-empty RefItemNo
     * also sets ParentID to an existing job with that ItemNo, narrowed by RefClassID when given.
     * Defaults and timestamps match insertJobsImpl. Returns -1 when the item has no entries.
     */
    private long insertPartialJobImpl(SQLiteDatabase db, FvDataList data) throws Exception {
        ContentValues values = new ContentValues();
        for (IFvData item : data) {
            String name = item.getFeature();
            if (item instanceof FvDataList) {
                if (name.startsWith("Doc")) {
                    values.put(name, FvDataXmlStreamer.streamLight(item));
                }
            } else if (name.equals("UniqueID") && item instanceof FvDataString) {
                values.put("UniqueID", item.getValue());
            } else if (name.equals("RefItemNo") && item instanceof FvDataString && !StringUtils.isEmpty(item.getValue())) {
                values.put("RefItemNo", item.getValue());

                String refItemNo = item.getValue();
                String refClassID = data.getValueAsString("RefClassID", null);

                Cursor cur;
                if (refClassID != null) {
                    cur = db.query("Job",
                            new String[]{"ID"},
                            "ItemNo=? AND ClassID=?",
                            new String[]{refItemNo, refClassID},
                            null, null, null);

                } else {
                    cur = db.query("Job",
                            new String[]{"ID"},
                            "ItemNo=?",
                            new String[]{refItemNo},
                            null, null, null);
                }

                try {
                    if (cur.moveToFirst()) {
                        // With several matching jobs the first returned row is used; with none,
                        // ParentID stays unset until a matching parent is inserted later.
                        values.put("ParentID", cur.getInt(0));
                    }
                } finally {
                    cur.close();
                }
            } else {
                values.put(name, item.getValue());
            }
        }

        if (values.size() > 0) {
            if (!values.containsKey("StateID")) {
                values.put("StateID", 0);
            }
            if (!values.containsKey("StateIDBackend")) {
                values.put("StateIDBackend", 0);
            }
            if (!values.containsKey("SeqNo") && values.containsKey("JobtypID")) {
                values.put("SeqNo", getStatePrio(values.getAsString("StateID"), values.getAsString("JobtypID")));
            }

            long date = System.currentTimeMillis();
            values.put("ArchiveFlag", 0);
            values.put("CreationTime", date);
            values.put("ModificationTime", date);

            long jobId = db.insert("Job", null, values);
            if (jobId >= 0) {
                // Links in the other direction: stored jobs whose RefItemNo equals the new ItemNo,
                // and whose RefClassID is null or equal to the new ClassID, get this job as
                // parent, so parents and children can arrive in either order.
                if (values.containsKey("ItemNo")) {
                    String[] args = new String[]{values.getAsString("ItemNo"),
                            values.getAsString("ClassID")
                    };
                    ContentValues content = new ContentValues();
                    content.put("ParentID", jobId);
                    content.put("ModificationTime", System.currentTimeMillis());

                    db.update("Job",
                            content,
                            "RefItemNo=? AND (RefClassID IS NULL OR RefClassID=?)",
                            args);
                }

                return jobId;
            } else {
                throw new Exception("Unable to insert job: " + values);
            }
        }
        return -1L;
    }

    /**
     * Inserts one job and, recursively, its Jobs children with this job as ParentID. Lists whose
     * name starts with Doc are serialized to light XML; other lists, Jobs included, are not
     * columns. Each scalar is stored under its feature name, so item names must match Job columns
     * or the insert throws. Missing StateID and StateIDBackend default to 0, and SeqNo is derived
     * from the ack groups when JobtypID is present.
     */
    private long insertJobsImpl(SQLiteDatabase db, FvDataList data, long parentId) throws Exception {
        ContentValues values = new ContentValues();
        if (parentId > 0L) {
            values.put("ParentID", parentId);
        }

        for (IFvData item : data) {
            String name = item.getFeature();
            if (item instanceof FvDataList) {
                if (name.startsWith("Doc")) {
                    values.put(name, FvDataXmlStreamer.streamLight(item));
                }
            } else if (name.equals("UniqueID") && item instanceof FvDataString) {
                values.put("UniqueID", item.getValue());
            } else {
                values.put(name, item.getValue());
            }
        }

        // An item with no entries inserts nothing and keeps -1, and because only positive IDs are
        // set as ParentID, its children are then inserted without a parent.
        long jobId = -1L;

        if (values.size() > 0) {
            if (!values.containsKey("StateID")) {
                values.put("StateID", 0);
            }
            if (!values.containsKey("StateIDBackend")) {
                values.put("StateIDBackend", 0);
            }
            if (!values.containsKey("SeqNo") && values.containsKey("JobtypID")) {
                values.put("SeqNo", getStatePrio(values.getAsString("StateID"), values.getAsString("JobtypID")));
            }

            long date = System.currentTimeMillis();
            values.put("ArchiveFlag", 0);
            values.put("CreationTime", date);
            values.put("ModificationTime", date);

            jobId = db.insert("Job", null, values);
            if (jobId < 0L) {
                throw new Exception("Unable to insert job: " + values);
            }
        }

        FvDataList jobs = data.getItem("Jobs", FvDataList.class);
        if (jobs != null) {
            for (Iterator<IFvData> iter = jobs.iterator(); iter.hasNext(); ) {
                insertJobsImpl(db, (FvDataList) iter.next(), jobId);
            }
        }

        return jobId;
    }

    /**
     * Flags only the given row, leaves ModificationTime unchanged unlike archiveOrdersImpl, and
     * runs outside any transaction.
     */
    private void archiveJob(long jobId) {
        Trace.i(TAG, "archive job: " + jobId);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL("update Job set ArchiveFlag=1 where ID=?", new Object[]{jobId});
    }

    /**
     * Looks up <jobtypID>/<state>/Prio in the ack groups, so jobtyp 7 with state 3 reads 7/3/Prio.
     * Returns null when either argument or the config is missing or the path has no item; callers
     * then leave SeqNo unset.
     */
    private String getStatePrio(String state, String jobtypID) {
        if (state == null) {
            Trace.w(TAG, "getStatePrio: state == null");
            return null;
        }
        if (jobtypID == null) {
            Trace.w(TAG, "getStatePrio: jobtypID == null");
            return null;
        }
        if (mAckGroups == null) {
            Trace.w(TAG, "getStatePrio: mAckGroups == null");
            return null;
        }

        IFvData data = null;
        StringBuilder findString = new StringBuilder(jobtypID).append("/").append(state).append("/Prio");
        try {
            data = mAckGroups.findItemOrThrow(findString.toString());
            return data.getValue();
        } catch (FvDataException e) {
            Trace.w(TAG, "getStatePrio: prio not found for jobtypID " + jobtypID + ", state " + state, e);
        }
        return null;
    }

    /**
     * Loads the view's config from assets on first use and caches it, then builds, caches and
     * publishes a fresh context for the request.
     */
    private void createView(FvDataList context) {
        // insert the view into the context
        String viewName = context.getValueAsString("Name", null);

        // load view config
        FvDataList viewConfig = mViewConfigs.get(viewName);
        if (viewConfig == null) {
            try {
                viewConfig = (FvDataList) loadConfig(viewName);
            } catch (Exception e) {
                Trace.e(TAG, "could not unstream config", e);
                return;
            }

            mViewConfigs.put(viewName, viewConfig);
        }

        createViewContext(viewName, viewConfig, context);
    }

    /**
     * Builds the context in dependency order. The config, the request parameters and the ack
     * groups go in first, so query arguments can be printed against them. Next comes the model,
     * then the ack config translated against a context that now includes the model, and finally
     * ViewData. The context is cached and Update_IND published only when every step succeeds; a
     * failure is logged and leaves the previous cache entry in place.
     */
    private void createViewContext(String viewName,
                                   FvDataList viewConfig,
                                   FvDataList context) {
        // create a new view context (view config + query result + simple binding)
        FvDataList viewContext = new FvDataList("ViewCtx");
        try {
            viewContext.insertItem(viewConfig);
            viewContext.insertItem(context);

            if (mAckGroups != null) {
                viewContext.insertItem(mAckGroups);
            }

            FvDataList viewModel = createViewModel(viewConfig, viewContext);
            viewContext.insertItem(viewModel);

            FvDataList ackConfig = createAckConfig(viewConfig, viewContext);
            if (ackConfig != null) {
                viewContext.insertItem(ackConfig);
            }

            FvDataList viewData = createViewData(viewConfig, ackConfig, viewContext);

            String isEmpty = viewModel.getValueAsString("IsEmpty", "false");
            if (isEmpty.equals("true")) {
                viewData.insertItem(new FvDataString("EmptyModel", "true"));
            }
            viewContext.insertItem(viewData);
            mViewContexts.put(viewName, viewContext);

            sendPublicAppEventMessage("Orders", "View", "Update_IND", viewData);
        } catch (Exception e) {
            Trace.e(TAG, "createViewContex: " + viewContext.toString(), e);
        }
    }

    /**
     * Runs each list under the config's Query: its SQL with the rendered Args, storing the result
     * under the statement's feature name. Empty results are left out, and IsEmpty=true is added
     * only when every statement returned no rows. A config without Query throws.
     */
    private FvDataList createViewModel(FvDataList viewConfig, IFvData context)
            throws FvDataException {
        FvDataList model = new FvDataList("ViewModel");
        boolean isEmpty = true;

        FvDataList query = viewConfig.getItemOrThrow("Query", FvDataList.class);
        for (IFvData stmtData : query) {
            if (!(stmtData instanceof FvDataList)) {
                continue;
            }

            FvDataList stmt = (FvDataList) stmtData;

            // get the SQL statement
            String sql = stmt.getValueAsString("SQL", null);

            // get the bind args
            String[] args = null;
            FvDataList argList = stmt.getItem("Args", FvDataList.class);
            if (argList != null) {
                args = new String[argList.getNumItems()];
                int idx = 0;
                for (IFvData arg : argList) {
                    // Each argument value passes through mStringPrinter.print with the context
                    // before binding, in the order listed under Args.
                    args[idx++] = mStringPrinter.print(arg.getValue(), context);
                }
            }

            // query the DB and get the result
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            FvDataList result = DbToFv.query(db,
                    sql,
                    args,
                    stmt.getFeature());
            if (result.getNumItems() > 0) {
                isEmpty = false;
                model.insertItem(result);
            }
        }

        if (isEmpty) {
            model.insertItem(new FvDataString("IsEmpty", "true"));
        }

        return model;
    }

    /**
     * Translates the optional AckConfig against the context; returns null when the config has
     * none.
     */
    private FvDataList createAckConfig(FvDataList viewConfig, IFvData context) {
        FvDataList ackConfig = viewConfig.getItem("AckConfig", FvDataList.class);
        if (ackConfig != null) {
            return (FvDataList) mStringPrinter.translateData(ackConfig, context);
        }
        return null;
    }

    /**
     * Assembles what clients receive: the config's Name as ViewName (n/a if absent), the
     * translated ack config, the bindings from the LayoutBinder and, when present, the translated
     * ActionDef.
     */
    private FvDataList createViewData(FvDataList viewConfig, IFvData ackConfig, FvDataList context) {
        FvDataList viewData = new FvDataList("ViewData");
        viewData.insertItem(new FvDataString("ViewName", viewConfig.getValueAsString("Name", "n/a")));

        if (ackConfig != null) {
            viewData.insertItem(ackConfig);
        }

        FvDataList viewBindings = new FvDataList("ViewBindings");
        mLayoutBinder.translateViewBindings(viewBindings, viewConfig, context);
        viewData.insertItem(viewBindings);

        FvDataList actionDef = viewConfig.getItem("ActionDef", FvDataList.class);
        if (actionDef != null) {
            IFvData action = mStringPrinter.translateData(actionDef, context);
            if (action != null) {
                viewData.insertItem(action);
            }
        }

        return viewData;
    }

    /**
     * Reruns the queries and compares the result with the stored model. Only a changed model
     * rebuilds the ack config and ViewData and publishes Update_IND, so unchanged views send
     * nothing. Failures are logged and keep the old context.
     */
    private void updateViewContext(FvDataList viewContext) {
        try {
            // get the viewconfig and recreate model
            FvDataList viewConfig = viewContext.getItemOrThrow("ViewConfig", FvDataList.class);
            FvDataList newModel = createViewModel(viewConfig, viewContext);
            IFvData oldModel = viewContext.getItem("ViewModel");

            // only if the model has changed, update the view data and notify the client
            if (!newModel.equals(oldModel)) {
                viewContext.replaceOrInsertItem(newModel);

                FvDataList ackConfig = createAckConfig(viewConfig, viewContext);
                if (ackConfig != null) {
                    viewContext.replaceOrInsertItem(ackConfig);
                }

                FvDataList viewData = createViewData(viewConfig, ackConfig, viewContext);

                String isEmpty = newModel.getValueAsString("IsEmpty", "false");
                if (isEmpty.equals("true")) {
                    viewData.insertItem(new FvDataString("EmptyModel", "true"));
                }

                viewContext.replaceOrInsertItem(viewData);

                sendPublicAppEventMessage("Orders", "View", "Update_IND", viewData);
            }
        } catch (Exception e) {
            Trace.e(TAG, "Failed to update view context", e);
        }
    }

    /**
     * Walks unprocessed Acks in ID order. Returns true as soon as one row cannot be processed,
     * leaving that row and later ones for the next pass. Returns false when every row was handled
     * or none was waiting; onTimer uses the result to choose the interval.
     */
    private boolean processAcks() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("Ack",
                PROCESS_PROJECTION,
                "ProcessedFlag=0",
                null,
                null, null, "ID ASC", null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (!processLocationData(cursor, db)) {
                        return true;
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return false;
    }

    /**
     * Marks an Ack processed and attaches the current best location when one is available. An
     * AckDateTime that does not parse returns false and leaves ProcessedFlag at 0, so the row
     * stays queued.
     */
    private boolean processLocationData(Cursor current, SQLiteDatabase db) {
        try {
            String ackId = current.getString(0);
            String ackTime = DbHelper.getEntryOrNullString(current, "AckDateTime");
            try {
                // validate the ack time
                DateTimeUtils.parseMachineReadableDateTime(ackTime);

                ContentValues values = new ContentValues();
                values.put("ProcessedFlag", 1);

                Location location = queryCurrentBestLocation();
                if (location != null) {
                    // %f in Locale.US gives six decimals with a dot separator, so 48.1 is stored
                    // as 48.100000.
                    values.put("LocationLat", String.format(Locale.US, "%f", location.getLatitude()));
                    values.put("LocationLon", String.format(Locale.US, "%f", location.getLongitude()));
                    values.put("LocationDateTime", DateTimeUtils.formatMachineReadableDateTime(new Date(location.getTime())));
                }

                Trace.i(TAG, "processLocationData: update " + values);
                db.update("Ack",
                        values,
                        "ID=" + ackId,
                        null);

                return true;
            } catch (ParseException e) {
                Trace.e(TAG, "processLocationData: unable to parse date/time " + ackTime, e);
                return false;
            }
        } catch (Exception e) {
            Trace.e(TAG, "processLocationData: Unexpected Error", e);
            return false;
        }
    }

    /**
     * Returns null when no component named Location is registered; the Ack is then processed
     * without coordinates.
     */
    private Location queryCurrentBestLocation() {
        ILocation locationService = (ILocation) Runtime.getComponent("Location");
        if (locationService != null) {
            return locationService.getCurrentBestLocation();
        }
        Trace.e(TAG, "queryCurrentBestLocation: Location component not found");
        return null;
    }

    /**
     * Sends every processed Ack that has not yet been handed to Comm, in ID order; rows whose send
     * fails keep SendState 0 and are retried on the next pass.
     */
    private void sendAcks() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("Ack",
                SEND_PROJECTION,
                "ProcessedFlag=1 and SendState=0",
                null,
                null, null, "ID ASC", null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    sendAck(cursor, db);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Unstreams the stored Doc and DocContext and passes Orders:<ackId> as ctx, so Comm's
     * indications can be matched back to this row.
     */
    private void sendAck(Cursor current, SQLiteDatabase db) {
        String ackId = current.getString(0);
        String ackState = DbHelper.getEntryOrNullString(current, "StateID");
        String uniqueID = DbHelper.getEntryOrNullString(current, "UniqueID");
        String ackUri = DbHelper.getEntryOrNullString(current, "AckUri");
        String ackNamespace = DbHelper.getEntryOrNullString(current, "AckNamespace");
        String ackTime = DbHelper.getEntryOrNullString(current, "AckDateTime");
        String locationLat = DbHelper.getEntryOrNullString(current, "LocationLat");
        String locationLon = DbHelper.getEntryOrNullString(current, "LocationLon");
        String locationTime = DbHelper.getEntryOrNullString(current, "LocationDateTime");

        IFvData doc = null;
        int docColIdx = current.getColumnIndex("Doc");
        if (!current.isNull(docColIdx)) {
            doc = FvDataXmlStreamer.unstreamLight(new StringReader(current.getString(docColIdx)));
        }
        IFvData docContext = null;
        int docContextColIdx = current.getColumnIndex("DocContext");
        if (!current.isNull(docContextColIdx)) {
            docContext = FvDataXmlStreamer.unstreamLight(new StringReader(current.getString(docContextColIdx)));
        }

        // SendState 1 marks the hand-off to Comm; the Sent and Failed indications later set 2 or
        // 99.
        if (sendAckImpl("Orders:" + ackId,
                ackState,
                uniqueID,
                ackUri,
                ackNamespace,
                ackTime,
                locationLat,
                locationLon,
                locationTime,
                doc,
                docContext)) {
            ContentValues values = new ContentValues();
            values.put("SendState", 1);
            db.update("Ack",
                    values,
                    "ID=?",
                    new String[]{ackId});
        }
    }

    /**
     * Requires a state and a Uri. For a fleetdev Uri it builds ServiceData and MessageData with
     * the state as Macro, event and position times in milliseconds, the position, the context and
     * the tokens; for any other scheme the list handed to Comm stays empty. Returns true only when
     * Comm accepts the message; a non-numeric state or any other exception returns false.
     */
    private boolean sendAckImpl(String ctx,
                                String ackState,
                                String uniqueID,
                                String ackUri,
                                String ackNamespace,
                                String ackTime,
                                String locationLat,
                                String locationLon,
                                String locationTime,
                                IFvData doc,
                                IFvData docContext) {

        if (ackState != null && ackUri != null) // ackNamespace is not used at the moment
        {
            try {
                FvDataList mainList = new FvDataList("MainList");

                // fleetdev
                Uri uri = Uri.parse(ackUri);
                if ("fleetdev".equals(uri.getScheme())) {
                    mainList
                            .insertItem(new FvDataList("ServiceData")
                                    .insertItem(new FvDataString("Name", "CommSrvFleetDev"))
                                    .insertItem(new FvDataString("Ctx", ctx))
                                    .insertItem(new FvDataString("Uri", ackUri))
                                    .insertItem(new FvDataLong("TTL", 0)));

                    FvDataList msgData = new FvDataList("MessageData");
                    // QuittungTyp_Passomakro_Typ_State
                    msgData.insertItem(new FvDataLong("Macro", Long.valueOf(ackState)));

                    // parse EventTime
                    if (ackTime != null) {
                        try {
                            Date date = DateTimeUtils.parseMachineReadableDateTime(ackTime);
                            msgData.insertItem(new FvDataLong("EventTime", date.getTime()));
                        } catch (Exception e) {
                            Trace.e(TAG, "Failed to set event time", e);
                        }
                    }

                    // parse PosTime
                    if (locationTime != null) {
                        try {
                            Date date = DateTimeUtils.parseMachineReadableDateTime(locationTime);
                            msgData.insertItem(new FvDataLong("PosTime", date.getTime()));
                        } catch (Exception e) {
                            Trace.e(TAG, "Failed to set location time", e);
                        }
                    }

                    // set position lat/lon
                    if (locationLat != null) {
                        msgData.insertItem(new FvDataString("PosLat", locationLat));
                    }
                    if (locationLon != null) {
                        msgData.insertItem(new FvDataString("PosLon", locationLon));
                    }

                    msgData.insertItem(new FvDataLong("MessageType", 4));

                    if (docContext instanceof FvDataList) {
                        msgData.insertItem(new FvDataList("Context").insertAll((FvDataList) docContext));
                    }

                    // Token 160 gets the driver ID (or unknown) and 165 the distance (or 0), each
                    // only when the Doc does not already contain it; the Doc items follow, then an
                    // empty 240.
                    FvDataList tokens = new FvDataList("Tokens");

                    // driver
                    boolean isFahrerPresent = false;
                    boolean isDistancePresent = false;
                    if (doc instanceof FvDataList) {
                        if (((FvDataList) doc).findItem("160") != null) {
                            isFahrerPresent = true;
                        }
                        if (((FvDataList) doc).findItem("165") != null) {
                            isDistancePresent = true;
                        }
                    }
                    if (!isFahrerPresent) {
                        String driverId = DriverIdHelper.getDriver1IdFromDataMgr();
                        if (StringUtils.isEmpty(driverId)) {
                            driverId = "unknown";
                        }
                        tokens.insertItem(new FvDataString("160", driverId));
                    }

                    // distance
                    if (!isDistancePresent) {
                        String distance = "0";
                        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
                        if (dataMgr != null) {
                            Signal signal = dataMgr.getSignal("int_TotalVehDist");
                            if (signal.getStatus() == SignalStatus.VALID) {
                                if (signal.getValue() instanceof FvDataFloat) {
                                    FvDataFloat value = (FvDataFloat) signal.getValue();
                                    // The float distance is floored to a whole number, so 12345.9
                                    // becomes 12345.
                                    distance = String.valueOf((long) Math.floor(value.mValue));
                                }
                            }
                        }
                        tokens.insertItem(new FvDataString("165", distance));
                    }

                    if (doc instanceof FvDataList) {
                        tokens.insertAll((FvDataList) doc);
                    }

                    tokens.insertItem(new FvDataString("240", ""));
                    msgData.insertItem(tokens);

                    mainList.insertItem(msgData);
                }

                ICommunication comm = (ICommunication) Runtime.getComponent("Comm");
                if (comm != null) {
                    if (comm.sendMessage(mainList)) {
                        return true;
                    } else {
                        Trace.e(TAG, "sendAckImpl: comm.sendMessage() failed.");
                    }
                } else {
                    Trace.e(TAG, "sendAckImpl: unable to get reference to communication component");
                }
            } catch (Exception e) {
                Trace.e(TAG, "Unable to send Ack Ctx " + ctx + ": " + e.getMessage());
            }
        } else {
            Trace.e(TAG, "AckState or AckUri not found for Ack Ctx " + ctx);
        }

        return false;
    }

    /**
     * ACTIVE and IDLE_CHARGING reset the interval to the minimum. IDLE_BATTERY doubles it, up to
     * half the shutdown timeout and never above 120. Example with a timeout of 100: 10, 20, 40,
     * then 50. Other states, or a missing SystemCtrl, keep the current interval.
     */
    private void updateProcessInterval() {
        int newInterval = mProcessInterval;

        ISystemCtrl sys = (ISystemCtrl) Runtime.getComponent("SystemCtrl");
        if (sys != null) {
            switch (sys.getCurrentState()) {
                case ACTIVE:
                case IDLE_CHARGING:
                    newInterval = MIN_PROCESS_INTERVAL;
                    break;

                case IDLE_BATTERY:
                    newInterval = mProcessInterval * 2;
                    long shutDownTimeoutS = sys.getShutdownTimeout() / 2;
                    // The halved timeout is capped before the cast, so a timeout of 300 gives 150,
                    // and the cap becomes 120.
                    int maxIntervalS = (int) (shutDownTimeoutS < 120 ? shutDownTimeoutS : 120);
                    if (newInterval > maxIntervalS) {
                        newInterval = maxIntervalS;
                    }
                    break;

                default:
                    break;
            }
        }

        if (newInterval != mProcessInterval) {
            Trace.d(TAG, "Setting process interval to " + newInterval);
            mProcessInterval = newInterval;
        }
    }

    /**
     * Returns the versionCode as a string, or an empty string when the package lookup fails.
     */
    private String getAppVersion() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return "";
    }

    /**
     * Returns an empty string unless READ_PHONE_STATE is granted and the platform supplies a
     * device ID.
     */
    private String getDeviceImei() {
        if (ContextCompat.checkSelfPermission(mContext, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    mContext.getSystemService(Context.TELEPHONY_SERVICE);
            @SuppressLint("HardwareIds") String deviceId = telephonyManager.getDeviceId();
            if (deviceId != null) {
                return deviceId;
            }
        }
        return "";
    }

    /**
     * Uses the part before the first @ of the first Google account name on the device, or an empty
     * string when there is no such account.
     */
    private String getDriverName() {
        final Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        final List<String> possibleEmails = new LinkedList<>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            final String email = possibleEmails.get(0);
            final String[] parts = email.split("@");

            if (parts.length > 0) {
                final String username = parts[0];
                if (username != null) {
                    return username;
                }
            }
        }
        return "";
    }

    /**
     * Posts on channel default with notification ID 1, so a later call replaces the earlier one;
     * the text includes the value from getDeviceImei.
     */
    private void showAckRejectedNotification() {
        Resources res = mContext.getResources();
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "default");
        builder.setSmallIcon(com.torlerel.lib.fleet.R.drawable.ic_statusbar_warning)
                .setContentTitle(res.getString(R.string.orders_ack_rejected_notif_title))
                .setContentText(res.getString(R.string.orders_ack_rejected_notif_text, getDeviceImei()));
        notificationManager.notify(1, builder.build());
    }

    /**
     * ModificationTime is always set, so a null appState still touches the job. Throwing when no
     * row matched makes onOrdersJobSetAppStateReq roll back and reply with failure.
     */
    private void updateAppStateInDb(String jobId, String appState, SQLiteDatabase db) throws Exception {
        String[] jobIdArg = {jobId};
        ContentValues jobValues = new ContentValues();

        jobValues.put("ModificationTime", System.currentTimeMillis());
        if (appState != null) {
            jobValues.put("AppState", appState);
        }

        long num = db.update("Job",
                jobValues,
                "ID=?",
                jobIdArg);
        if (num <= 0) {
            String msg = "updateAppStateInDb: Failed to update AppState in job " + jobId;
            Trace.e(TAG, msg);
            throw new Exception("no rows updated");
        }
    }
}
