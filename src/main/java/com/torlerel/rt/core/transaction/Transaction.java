/*
 * Runs a fixed list of actions one after another and collects their outcomes in a single context
 * tree. start() builds a "Transaction" list holding Name, a copy of the parameters under "Params",
 * and an "Actions" list; nextAction() then adds one entry per action, holding that action's
 * parameters and a "Results" list the action fills. The caller forwards events to onResult() and
 * clock ticks to onTimer(), and both reach only the current action. The run ends in success(),
 * failure() or timeout(), each of which puts a Status on top of the context, notifies the listener
 * and the future if present, and then calls end().
 */
package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.SettableFuture;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

public class Transaction {
    public static final String TAG = "Transaction";

    private final String mName;
    private final String mGroup;
    private final List<Action> mActions;
    private final Listener mListener;

    /**
     * Both lists are replaced on each start(), so a reference taken during an earlier run keeps
     * that run's data.
     */
    private FvDataList mParameters;
    private FvDataList mContext;

    /**
     * Set only by startWithFuture(). It completes with the context on every outcome, failure and
     * timeout included, so a caller of get() must read the top "Status" entry to tell them apart.
     */
    private SettableFuture<FvDataList> mPromise;

    /**
     * Non-null exactly while a run is in progress; isRunning() relies on this.
     */
    private Iterator<Action> mActionIterator;
    private Action mCurrentAction;
    private FvDataList mCurrentActionCtx;
    /**
     * Same list object the action fills, and it is also stored inside mCurrentActionCtx, so
     * results an action inserts appear in the context without copying.
     */
    private FvDataList mCurrentActionResults;


    private Transaction(String name, String group, Listener listener, List<Action> actions) {
        this.mName = name;
        this.mGroup = group;
        this.mListener = listener;
        this.mActions = actions;
    }

    public FvDataList getParameters() {
        return this.mParameters;
    }

    String getName() {
        return this.mName;
    }
    String getGroup() {
        return this.mGroup;
    }

    FvDataList getContext() {
        return this.mContext;
    }

    void start(FvDataList parameters) {
        // A second start() while running is logged and ignored, and the current run continues.
        if (this.isRunning()) {
            Trace.e(TAG, "start(): already running!");
            return;
        }

        // Init context
        this.mContext = new FvDataList("Transaction");

        // Insert transaction info
        this.mContext.insertItem(new FvDataString("Name", this.mName));

        // Insert parameters
        this.mParameters = new FvDataList("Params");
        this.mParameters.insertAll(parameters);
        this.mContext.insertItem(this.mParameters);

        // Create storage for action contexts
        this.mContext.insertItem(new FvDataList("Actions"));

        // Start action iterator
        this.mActionIterator = this.mActions.iterator();
        // Actions whose start() returns true finish at once, so the whole transaction can complete
        // before start() returns.
        this.nextAction();
    }

    Future<FvDataList> startWithFuture(FvDataList parameters) {
        // The promise is assigned before start() because a run whose actions all finish
        // synchronously calls success() inside start() and must already find it.
        this.mPromise = new SettableFuture<>();
        this.start(parameters);
        return this.mPromise;
    }

    void onResult(AppEvent event) {
        // Null when no run is active, so late events after an end are dropped.
        if (this.mCurrentAction != null) {
            try {
                // true means the action is done. false keeps it as the current action for later
                // events.
                if (this.mCurrentAction.onResult(event, this, this.mCurrentActionResults)) {
                    this.mCurrentActionCtx.insertItem(new FvDataString("Status", "Success"));
                    this.nextAction();
                }
            } catch (ActionFailedException e) {
                this.mCurrentActionCtx.insertItem(new FvDataString("Status", "Failure"));
                this.failure(e);
            }
        }
    }

    void onTimer(int currentTimeSeconds) {
        if (this.mCurrentAction != null) {
            // A true result from triggerTimer() is treated as a timeout of the current action and
            // ends the whole transaction.
            if (this.mCurrentAction.triggerTimer(currentTimeSeconds)) {
                // Ups, timeout... We failed
                this.mCurrentActionCtx.insertItem(new FvDataString("Status", "Timeout"));
                this.timeout();
            }
        }
    }

    void onCancel() {
        Trace.i(TAG, "Transaction canceled: "+this.mName);
        // Cancelling only clears the run state. No listener callback is made and the promise is
        // not set.
        this.end();
    }

    boolean isRunning() {
        return (this.mActionIterator != null);
    }

    private void nextAction() {
        // An empty action list goes straight to success, and Status "Success" is the only entry
        // added.
        if (!this.mActionIterator.hasNext()) {
            // No actions left: We succeeded!
            this.success();
            return;
        }

        this.mCurrentAction = this.mActionIterator.next();

        // Create new result list for this action
        this.mCurrentActionResults = new FvDataList("Results");

        // Add action context to general transaction context
        this.mCurrentActionCtx = (FvDataList) this.mContext.getItem("Actions", FvDataList.class)
                .insertAndReturnItem(new FvDataList.Builder(this.mCurrentAction.getName())
                        .insertList(this.mCurrentAction.getParameters())
                        .insertList(this.mCurrentActionResults)
                        .toFvList());

        try {
            // A synchronously finished action recurses into nextAction(), so a chain of such
            // actions nests one call per action.
            if (this.mCurrentAction.start(this, this.mCurrentActionResults)) {
                this.mCurrentActionCtx.insertItem(new FvDataString("Status", "Success"));
                // Action finished successfully. Proceed with next action...
                this.nextAction();
            }
        } catch (ActionFailedException e) {
            this.mCurrentActionCtx.insertItem(new FvDataString("Status", "Failure"));
            this.failure(e);
        }
    }

    private void success() {
        // insertItemOnTop puts the overall Status ahead of Name, Params and Actions in the
        // context.
        this.mContext.insertItemOnTop(new FvDataString("Status", "Success"));

        if (this.mListener != null) {
            this.mListener.onTransactionSuccess(this.mName, this.mContext);
        }
        if (this.mPromise != null) {
            this.mPromise.set(this.mContext);
        }

        this.end();
    }

    private void failure(ActionFailedException e) {
        this.mContext.insertItemOnTop(new FvDataString("Status", "Failure"));

        if (this.mListener != null) {
            this.mListener.onTransactionFailed(this.mName, this.mContext, e);
        }
        if (this.mPromise != null) {
            this.mPromise.set(this.mContext);
        }

        this.end();
    }

    private void timeout() {
        this.mContext.insertItemOnTop(new FvDataString("Status", "Timeout"));

        if (this.mListener != null) {
            this.mListener.onTransactionTimeout(this.mName, this.mContext);
        }
        if (this.mPromise != null) {
            this.mPromise.set(this.mContext);
        }

        this.end();
    }

    private void end() {
        // Clear transaction data
        this.mActionIterator = null;
        this.mCurrentAction = null;
        this.mCurrentActionCtx = null;
        this.mCurrentActionResults = null;
    }

    //* Interfaces ***************************************************************************************************

    public interface Listener {
        void onTransactionSuccess(String transactionName, FvDataList context);
        void onTransactionFailed(String transactionName, FvDataList context, ActionFailedException e);
        void onTransactionTimeout(String transactionName, FvDataList context);
    }

    //* Nested classes ***************************************************************************************************


    public static class Builder {
        private String mName;
        /**
         * Group defaults to the empty string, not null.
         */
        private String mGroup = "";
        private Listener mListener;
        /**
         * This list is passed to the Transaction as is, so actions added after create() also run
         * in that transaction.
         */
        private final List<Action> mActions = new LinkedList<>();

        public Builder() {
        }

        public Builder setName(String name) {
            this.mName = name;
            return this;
        }

        public Builder setGroup(String group) {
            this.mGroup = group;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.mListener = listener;
            return this;
        }

        public Builder addAction(Action action) {
            this.mActions.add(action);
            return this;
        }

        public Transaction create() {
            if (this.mName == null) {
                throw new NullPointerException("Name required for Transaction");
            }
            return new Transaction(this.mName, this.mGroup, this.mListener, this.mActions);
        }
    }
}
