package eu.ralvara.app.fragment;

import android.os.Message;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.activity.ResponseListener;
import eu.ralvara.app.activity.ServiceConnectedActivity;

/**
 * A fragment that receives its onEvent* callbacks from its first start (its views exist then) until
 * onDestroy, so a screen kept in the back stack keeps up with the service: it registers on the
 * default EventBus in onStart and unregisters in onDestroy.
 */
public class EventBusFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // A fragment restored into the back stack may end without having been started.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Sends through the hosting ServiceConnectedActivity; dropped when the fragment is detached.
     */
    public void sendMessage(Message message) {
        ServiceConnectedActivity.sendMessageFromActivity(getActivity(), message);
    }

    public void sendMessage(Message message, ResponseListener listener, long startTime) {
        ServiceConnectedActivity.sendMessageFromActivity(getActivity(), message, listener, startTime);
    }
}
