package com.torlerel.lib.fleet;

import android.util.Log;

import com.torlerel.rt.core.Runtime;

/**
 * The runtime's framework thread: brings the runtime up on itself, loads the components of the
 * app (loadComponents), tells its service that they are loaded and then runs the message loop
 * until Runtime.shutdown().
 */
public abstract class RuntimeMainThread extends Thread {

    private static final String TAG = "RuntimeMainThread";

    /** Set by the service before start(). */
    protected IFleetService mFleetService;

    public RuntimeMainThread() {
        super("RuntimeMainThread");
    }

    public void setFleetService(IFleetService fleetService) {
        mFleetService = fleetService;
    }

    /** Creates and loads (Runtime.load) the components; runs on this thread. */
    protected abstract void loadComponents();

    @Override
    public void run() {
        Log.i(TAG, "starting runtime");
        Runtime.init();
        loadComponents();
        if (mFleetService != null) {
            mFleetService.onComponentsLoaded();
        }
        Runtime.run();
        Log.i(TAG, "runtime stopped");
    }
}
