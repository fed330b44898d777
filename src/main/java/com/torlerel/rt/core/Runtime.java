package com.torlerel.rt.core;

import com.torlerel.rt.core.msg.AppEventSubscriptionManager;
import com.torlerel.rt.core.msg.Messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static facade of the runtime: it brings up Messaging on the calling thread, loads and unloads
 * components, and looks them up by name.
 */
public class Runtime {
    public static final String TAG = "Runtime";

    // replaced by each init(): a runtime that is still ending shuts down only the components it loaded
    private static volatile Map<String, Component> sComponents = new ConcurrentHashMap<>();
    private static List<Component> sLoadOrder = new ArrayList<>();
    private static int sNextCompId = 1;

    /** The calling thread becomes the framework thread; AppEvents get their subscription manager. */
    public static synchronized void init() {
        sComponents = new ConcurrentHashMap<>();
        sLoadOrder = new ArrayList<>();
        sNextCompId = 1;
        Messaging.init();
        Messaging.registerSubscription(Component.MSG_ID_APP_EVENT, new AppEventSubscriptionManager());
    }

    public static boolean isInitialized() {
        return Messaging.isInitialized();
    }

    /** Blocks in the framework loop until shutdown(); then shuts every component down. */
    public static void run() {
        List<Component> loaded;
        Map<String, Component> byName;
        synchronized (Runtime.class) {
            loaded = sLoadOrder;
            byName = sComponents;
        }
        Messaging.start();
        List<Component> components;
        synchronized (Runtime.class) {
            components = new ArrayList<>(loaded);
            loaded.clear();
            byName.clear();
        }
        for (int i = components.size() - 1; i >= 0; i--) {
            try {
                components.get(i).onShutdown();
            } catch (RuntimeException e) {
                Trace.e(TAG, "onShutdown of " + components.get(i).getName() + " failed", e);
            }
        }
    }

    public static void load(Component component) {
        if (component == null) {
            return;
        }
        synchronized (Runtime.class) {
            if (sNextCompId == Messaging.ETF_MSGING_ID_ETF_SUBSCRIBE) {
                sNextCompId++;
            }
            component.setCompId(sNextCompId++);
            sComponents.put(component.getName(), component);
            sLoadOrder.add(component);
        }
        Messaging.register(component);
        component.onLoad();
        Trace.d(TAG, "loaded " + component);
    }

    public static void unload(Component component) {
        if (component == null) {
            return;
        }
        synchronized (Runtime.class) {
            if (sComponents.get(component.getName()) == component) {
                sComponents.remove(component.getName());
            }
            sLoadOrder.remove(component);
        }
        Messaging.unregister(component);
        component.onShutdown();
    }

    public static Component getComponent(String name) {
        return name == null ? null : sComponents.get(name);
    }

    public static void shutdown() {
        Messaging.shutdown();
    }
}
