package eu.ralvara.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The proxy service as the screens see it, bound through Robolectric: answers each RequestData
 * with a Response (what 9, arg2 = the request's arg1) and records the DriverActions.
 */
public class FakeProxy extends Handler {

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    public final List<RequestData> requests = new ArrayList<>();
    public final List<DriverAction> actions = new ArrayList<>();
    private final Function<RequestData, Serializable> mAnswers;
    public Messenger client;

    public FakeProxy(Function<RequestData, Serializable> answers) {
        super(Looper.getMainLooper());
        mAnswers = answers;
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(new ComponentName("com.solmetor.app.proxy.standalone",
                        "com.solmetor.app.proxy.standalone.ProxyService"), new Messenger(this).getBinder());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            client = msg.replyTo;
        } else if (msg.what == 5) {
            actions.add((DriverAction) MessageHelper.extractData(msg));
        } else if (msg.what == 7) {
            RequestData request = (RequestData) MessageHelper.extractData(msg);
            requests.add(request);
            Serializable answer = mAnswers.apply(request);
            if (answer != null) {
                send(msg.replyTo, MessageHelper.createMessage(new Response(true, answer)), msg.arg1);
            }
        }
    }

    /**
     * A message the service sends by itself (status notification, alert ...).
     */
    public void push(Serializable data) {
        send(client, MessageHelper.createMessage(data), 0);
    }

    private static void send(Messenger to, Message reply, int requestId) {
        reply.arg2 = requestId;
        try {
            to.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the activity (created, started, resumed); closeAll ends it.
     */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /**
     * Ends the screens a test opened, so that none of them is left on the process-wide EventBus
     * when the next test runs.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            controller.pause().stop().destroy();
        }
        OPENED.clear();
    }
}
