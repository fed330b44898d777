package com.solmetor.lib.proxy.common.appmgr;

import android.os.Messenger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The registered UI clients. Safe to iterate while clients come and go.
 */
class ClientTable {

	private final Set<Messenger> mClients = new CopyOnWriteArraySet<>();

	void addClient(Messenger client) {
		if (client != null) {
			mClients.add(client);
		}
	}

	void removeClient(Messenger client) {
		mClients.remove(client);
	}

	Iterable<Messenger> clientSet() {
		return mClients;
	}
}
