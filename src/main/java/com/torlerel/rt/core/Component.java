package com.torlerel.rt.core;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.IMessageReceiver;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.msg.MessagingThread;

/**
 * Base of every runtime component. Runtime.load gives it a component id and registers it with
 * Messaging; from then on it gets its messages in trigger() and the timer ticks in onTimer().
 * AppEvents travel as ETFMessages with message id 1.
 */
public abstract class Component implements IMessageReceiver, IAppEventSender {
    public static final int MSG_ID_APP_EVENT = 1;

    protected int mCompId;
    private final String mName;

    public Component(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getCompId() {
        return mCompId;
    }

    void setCompId(int compId) {
        mCompId = compId;
    }

    public void onLoad() {
    }

    public void onShutdown() {
    }

    @Override
    public abstract void trigger(ETFMessage message);

    @Override
    public abstract void onTimer(int timerId);

    /** An AppEvent to every component that subscribed to it. */
    @Override
    public void sendPublicAppEventMessage(String service, String element, String event, IFvData data) {
        Messaging.trigger(ETFMessage.subscribedMessage(mCompId, currentThreadId(), new AppEvent(service, element, event, data)));
    }

    /** An AppEvent back to the component and thread that sent the request. */
    public void sendReplyMessage(ETFMessage request, String service, String element, String event, IFvData data) {
        Messaging.trigger(new ETFMessage(MSG_ID_APP_EVENT, 0, mCompId, request.mSrcCompId, currentThreadId(),
                request.mSrcThreadId, new AppEvent(service, element, event, data)));
    }

    /** An AppEvent to one component, on the given thread (0: the framework thread). */
    public void sendPrivateAppEventMessage(String service, String element, String event, IFvData data,
                                           int destCompId, long destThreadId) {
        Messaging.trigger(new ETFMessage(MSG_ID_APP_EVENT, 0, mCompId, destCompId, currentThreadId(),
                destThreadId, new AppEvent(service, element, event, data)));
    }

    /** An AppEvent to every other loaded component. */
    public void sendBroadcastAppEventMessage(String service, String element, String event, IFvData data) {
        Messaging.trigger(new ETFMessage(MSG_ID_APP_EVENT, 0, mCompId, Messaging.ETF_MSGING_ID_ETF_BROADCAST,
                currentThreadId(), Messaging.ETF_MSGING_ETFTASKID, new AppEvent(service, element, event, data)));
    }

    private static long currentThreadId() {
        Thread thread = Thread.currentThread();
        return (thread instanceof MessagingThread) ? thread.getId() : Messaging.ETF_MSGING_ETFTASKID;
    }

    @Override
    public String toString() {
        return mName + "(" + mCompId + ")";
    }
}
