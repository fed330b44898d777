package com.torlerel.lib.fleet;

import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;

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
        Trace.i(TAG, "starting runtime");
        Runtime.init();
        loadComponents();
        if (mFleetService != null) {
            mFleetService.onComponentsLoaded();
        }
        Runtime.run();
        Trace.i(TAG, "runtime stopped");
    }
}
