package eu.ralvara.app.activity;

import android.os.Message;

/**
 * Called with each reply of the proxy service whose arg2 echoes the id a request was sent with
 * (see ServiceConnectedActivity.sendMessage).
 */
public interface ResponseListener {

    void onResponse(Message response);
}
