package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.cargofleet.standin.ActivationStandIn;
import com.cargofleet.standin.GatsGatewayStandIn;
import com.cargofleet.standin.TccRestStandIn;
import com.torlerel.android.comp.config.CompConfig;

import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Response;

import java.io.Serializable;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts ProxyService as the UI does (intent com.zendazo.action.START_PROXY, bind, register a
 * Messenger), with the backends' stand-ins on loopback: the GATS gateway (config items p_ServerName
 * and p_ServerPort), the TCC REST backend and the activation server.
 */
class ProxyServiceHarness {
    static final long TIMEOUT_MS = 20000;

    final Application app = RuntimeEnvironment.getApplication();
    GatsGatewayStandIn gateway;
    TccRestStandIn tcc;
    ActivationStandIn activation;
    ServiceController<ProxyService> controller;
    ProxyService service;
    private Messenger serviceMessenger;
    private HandlerThread clientThread;
    private Messenger client;
    private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    private int nextId = 1;
    /** the main screen openMain opened */
    ActivityController<MainActivity> mainScreen;

    void start() throws Exception {
        gateway = new GatsGatewayStandIn();
        tcc = new TccRestStandIn().pointAppAtIt();
        activation = new ActivationStandIn().pointAppAtIt();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation.hostid", "A!TESTHOST").commit();
        CompConfig config = new CompConfig("Config", app);
        config.setConfigItem("CPARAMS", "p_ServerName", gateway.host());
        config.setConfigItem("CPARAMS", "p_ServerPort", (long) gateway.port());
        config.onShutdown();

        // what a device always has: its SSAID and the battery state (a sticky broadcast)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        Intent intent = new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName());
        controller = Robolectric.buildService(ProxyService.class, intent).create();
        service = controller.get();
        serviceMessenger = new Messenger(service.onBind(intent));

        clientThread = new HandlerThread("client");
        clientThread.start();
        client = new Messenger(new Handler(clientThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                inbox.add(copy);
            }
        });
        send(MessageHelper.createMessage(1));
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!service.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("components loaded", service.isReady());
        idle();
    }

    void stop() throws Exception {
        // the screen lets go of the service before the service stops
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
            idle();
        }
        if (controller != null) {
            controller.destroy();
            service.mRuntimeThread.join(TIMEOUT_MS);
        }
        if (clientThread != null) {
            clientThread.quitSafely();
        }
        gateway.close();
        tcc.close();
        activation.close();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A config item (CPARAMS) as the backend sets it, before the service starts. */
    ProxyServiceHarness config(String name, long value) {
        CompConfig config = new CompConfig("Config", app);
        config.setConfigItem("CPARAMS", name, value);
        config.onShutdown();
        return this;
    }

    /** MainActivity as openMain() opens it, in the session of the driver with this id. */
    MainActivity openMain(String sessionDriverId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(eu.ralvara.app.Application.Preferences.SESSION_DRIVER_ID, sessionDriverId).commit();
        return openMain();
    }

    /** MainActivity, bound to the started service as the UI binds it. */
    MainActivity openMain() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app.getPackageName(), ProxyService.class.getName()),
                service.onBind(new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName())));
        mainScreen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        return mainScreen.get();
    }

    /**
     * Advances the screens' clock a second at a time (they poll) and gives the service real time
     * too, until done; fails after the timeout.
     */
    void awaitScreen(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    /** Sends as the UI does (replyTo, request id in arg1); returns the request id. */
    int send(Message msg) throws Exception {
        int id = nextId++;
        msg.replyTo = client;
        msg.arg1 = id;
        serviceMessenger.send(msg);
        idle();
        return id;
    }

    /** The next message to the client that matches, or null after the timeout. */
    Message await(Predicate<Message> match) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            Message msg = inbox.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null && match.test(msg)) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Sends a DriverAction or RequestData and returns the service's reply (what 9): its value on
     * success (arg2 = request id), the Response itself on failure (no id).
     */
    Serializable request(Serializable data) throws Exception {
        int id = send(MessageHelper.createMessage(data));
        Message reply = await(m -> m.what == 9 && (m.arg2 == id || m.arg2 == 0));
        assertNotNull("reply to " + data, reply);
        Response response = (Response) MessageHelper.extractData(reply);
        return reply.arg2 == id ? response.getValue() : response;
    }

    /** The next StatusNotification (what 6) to the registered client that matches. */
    Serializable awaitNotification(Predicate<Serializable> match) throws InterruptedException {
        Message msg = await(m -> m.what == 6 && match.test(MessageHelper.extractData(m)));
        return msg != null ? MessageHelper.extractData(msg) : null;
    }
}
