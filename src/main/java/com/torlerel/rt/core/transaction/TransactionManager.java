package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Runs transactions for a component: it hands them the AppEvents the component gets and the time
 * its timer ticks add up to, and forgets each one when it has ended.
 */
public class TransactionManager {
    public static final String TAG = "TransactionManager";

    private final List<Transaction> mTransactions = new ArrayList<>();
    private int mCurrentTime = 0;

    // Every method holds the manager's lock: an answer to a request that a starting transaction has
    // just sent waits until the transaction is kept here, and is not lost.
    public synchronized void startTransaction(Transaction transaction, FvDataList params) {
        transaction.start(params);
        keepIfRunning(transaction);
    }

    public synchronized Future<FvDataList> startTransactionWithFuture(Transaction transaction, FvDataList params) {
        Future<FvDataList> future = transaction.startWithFuture(params);
        keepIfRunning(transaction);
        return future;
    }

    private void keepIfRunning(Transaction transaction) {
        if (transaction.isRunning() && !mTransactions.contains(transaction)) {
            Trace.d(TAG, "running " + transaction.getName());
            mTransactions.add(transaction);
        }
    }

    public synchronized void onResult(AppEvent event) {
        for (Transaction transaction : new ArrayList<>(mTransactions)) {
            transaction.onResult(event);
        }
        mTransactions.removeIf(t -> !t.isRunning());
    }

    /** elapsed: the time since the last tick, in the unit of the actions' timeouts. */
    public synchronized void onTimer(int elapsed) {
        mCurrentTime += elapsed;
        for (Transaction transaction : new ArrayList<>(mTransactions)) {
            transaction.onTimer(mCurrentTime);
        }
        mTransactions.removeIf(t -> !t.isRunning());
    }
}
