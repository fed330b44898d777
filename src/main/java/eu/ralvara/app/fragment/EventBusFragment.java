package eu.ralvara.app.fragment;

import android.os.Message;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.activity.ResponseListener;
import eu.ralvara.app.activity.ServiceConnectedActivity;

/**
 * A fragment that receives its onEvent* callbacks while it is started: it registers on the
 * default EventBus in onStart and unregisters in onStop.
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
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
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
