package com.torlerel.android.comp;

import com.torlerel.android.comp.comm.ICommunication;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Helpers of the component tests: a client that listens to services, and a "Comm" that keeps what it is given. */
public class CompTestSupport {

    /** A recorder subscribed to the given services. */
    public static TestRuntime.Recorder client(String name, String... services) {
        return new TestRuntime.Recorder(name, c -> {
            for (String service : services) {
                Messaging.addSubscriber(1, new AppEventSubscriber(service, c.getCompId(), 0L));
            }
        });
    }

    /** Waits (up to ms) for the n-th event (1-based) of this element and event. */
    public static AppEvent await(TestRuntime.Recorder r, String element, String event, int n, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int count = 0;
            for (AppEvent e : r.events) {
                if (e.mElement.equals(element) && e.mEvent.equals(event) && ++count == n) {
                    return e;
                }
            }
        }
        return null;
    }

    public static AppEvent await(TestRuntime.Recorder r, String element, String event) throws InterruptedException {
        return await(r, element, event, 1, 5000);
    }

    /** Stands in for the "Comm" component: keeps each message it is asked to send. */
    public static class FakeComm extends Component implements ICommunication {
        public final List<FvDataList> sent = new CopyOnWriteArrayList<>();

        public FakeComm() {
            super("Comm");
        }

        @Override
        public boolean sendMessage(IFvData fvData) {
            sent.add((FvDataList) fvData);
            return true;
        }

        public FvDataList awaitMessage(int n, long ms) throws InterruptedException {
            for (long end = System.currentTimeMillis() + ms; sent.size() < n && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            return sent.size() >= n ? sent.get(n - 1) : null;
        }

        @Override
        public void trigger(ETFMessage msg) {
        }

        @Override
        public void onTimer(int timerId) {
        }
    }
}
