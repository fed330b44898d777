/*
 * Runs the Runtime for tests as a service thread would. start creates a thread named runtime that
 * initializes the Runtime, loads the given components in order, signals the caller and then blocks
 * in Runtime.run until shutdown. stop shuts the Runtime down and joins that thread. Recorder's
 * lists are filled on the runtime thread and read by test threads.
 */
package com.torlerel.rt.core;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Brings the runtime up on a thread of its own, as the service's runtime thread does, and down again. */
public class TestRuntime {
    private Thread mThread;

    public void start(Component... components) throws InterruptedException {
        // The latch is released after every component has loaded but before run, so start returns
        // once loading is done. It throws if loading takes more than ten seconds.
        CountDownLatch loaded = new CountDownLatch(1);
        mThread = new Thread(() -> {
            Runtime.init();
            for (Component component : components) {
                Runtime.load(component);
            }
            loaded.countDown();
            Runtime.run();
        }, "runtime");
        mThread.start();
        if (!loaded.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("runtime did not start");
        }
    }

    public void stop() throws InterruptedException {
        // Shutdown is skipped when the Runtime is not initialized, for example after a test shut
        // it down itself, but the join below still runs.
        if (Runtime.isInitialized()) {
            Runtime.shutdown();
        }
        // Waits at most ten seconds; a thread still alive after that is left running.
        mThread.join(10000);
    }

    /** A component that records the AppEvents and timer ids it gets and runs a hook on load. */
    public static class Recorder extends Component {
        /**
         * CopyOnWriteArrayList lets test threads iterate while the runtime thread appends, without
         * ConcurrentModificationException.
         */
        public final List<AppEvent> events = new CopyOnWriteArrayList<>();
        public final List<Long> threads = new CopyOnWriteArrayList<>();
        public final List<Integer> timers = new CopyOnWriteArrayList<>();
        /**
         * Volatile so a test thread sees the message most recently passed to trigger, for example
         * to reply to it.
         */
        public volatile ETFMessage last;
        private final Consumer<Recorder> mOnLoad;

        public Recorder(String name, Consumer<Recorder> onLoad) {
            super(name);
            mOnLoad = onLoad;
        }

        @Override
        public void onLoad() {
            if (mOnLoad != null) {
                mOnLoad.accept(this);
            }
        }

        @Override
        public void trigger(ETFMessage message) {
            last = message;
            threads.add(Thread.currentThread().getId());
            // The cast assumes every message delivered here carries an AppEvent payload.
            events.add((AppEvent) message.getPayload());
        }

        @Override
        public void onTimer(int timerId) {
            timers.add(timerId);
        }

        public AppEvent await(String event) throws InterruptedException {
            // Polls up to 200 times with 25 ms sleeps, about five seconds. It returns the first
            // recorded event with that name, or null on timeout.
            for (int i = 0; i < 200; i++) {
                for (AppEvent e : events) {
                    if (e.mEvent.equals(event)) {
                        return e;
                    }
                }
                Thread.sleep(25);
            }
            return null;
        }
    }
}
