package com.torlerel.lib.fleet;

import android.content.Context;

/**
 * The Android service that hosts the runtime, as the runtime thread and components see it.
 */
public interface IFleetService {

    Context getContext();

    /** @return true while a client is bound to the service */
    boolean isBound();

    /** Stops the service. */
    void stop();

    /** Called on the runtime thread once loadComponents() has returned. */
    void onComponentsLoaded();
}
