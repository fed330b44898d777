/*
 * A future completed once through a latch with a count of one: whichever of set() or cancel() runs
 * first counts it down, and any later call of either does nothing. get() blocks on the latch, then
 * throws CancellationException if cancel() won, or returns the stored value.
 */
package com.torlerel.rt.core.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A Future whose value is set once by whoever produces it. */
public class SettableFuture<V> implements Future<V> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile V mValue;
    private volatile boolean mCancelled;

    /**
     * Synchronized with cancel() so that only one of them counts the latch down; a set() after
     * completion or cancellation is ignored.
     */
    public synchronized void set(V value) {
        if (mDone.getCount() > 0) {
            mValue = value;
            mDone.countDown();
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Returns false once a value is set or a cancel has already happened.
        if (mDone.getCount() == 0) {
            return false;
        }
        // The flag is written before countDown, so a thread released by await sees it.
        mCancelled = true;
        mDone.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isDone() {
        return mDone.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        mDone.await();
        if (mCancelled) {
            throw new CancellationException();
        }
        return mValue;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time runs out before set() or cancel().
        if (!mDone.await(timeout, unit)) {
            throw new TimeoutException();
        }
        if (mCancelled) {
            throw new CancellationException();
        }
        return mValue;
    }
}
