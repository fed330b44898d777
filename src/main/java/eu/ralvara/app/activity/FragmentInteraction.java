package eu.ralvara.app.activity;

import android.os.Message;

/**
 * What the fragments ask of their hosting activity: the drawer toggle and sending messages to the
 * proxy service.
 */
public interface FragmentInteraction {

    void setDrawerIndicatorEnabled(boolean enable);

    void sendMessage(Message message, ResponseListener listener, long startTime);

    void sendMessage(Message message, ResponseListener listener, long startTime, boolean queue);
}
