package com.solmetor.lib.proxy.common;

import android.os.Message;
import android.os.Messenger;

/**
 * Handles the messages of the UI clients that ProxyService receives (AppMgr).
 */
public interface UiEventHandler {
    void onClientRegistered(Messenger client);

    void onClientUnregistered(Messenger client);

    void handleDriverAction(Message msg);

    void handleRequestData(Message msg);
}
