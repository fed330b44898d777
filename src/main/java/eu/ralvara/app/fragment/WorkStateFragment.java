package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralvara.app.R;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.helper.Common;

/**
 * The driver's current work state with the time spent in it (the dashboard's top right corner);
 * the time advances every second while the screen shows.
 */
public class WorkStateFragment extends EventBusFragment {

    private ViewGroup mRoot;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            Common.populateWorkstateTimer(mRoot);
            mRoot.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.fragment_workstate, container, false);
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTick.run();
    }

    @Override
    public void onPause() {
        mRoot.removeCallbacks(mTick);
        super.onPause();
    }

    public void onEventMainThread(DriverUpdatedEvent event) {
        Common.populateWorkstateTimer(mRoot);
    }
}
