package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;

/**
 * Base of the wrappers that bind to one of the terminal's system services (mServiceComponent) and
 * forward calls to it. A wrapper needs a context; one that binds at construction also needs the
 * callback that tells when the service is ready.
 */
public abstract class ApiBindBase {

    protected ComponentName mServiceComponent;
    protected Context mContext;
    protected ServiceStatusCallback mServiceStatusCallback;
    protected ServiceConnection mConnection;

    protected void checkContext() {
        if (mContext == null) {
            throw new IllegalArgumentException("context must not be null");
        }
    }

    protected void checkCallback() {
        if (mServiceStatusCallback == null) {
            throw new IllegalArgumentException("service status callback must not be null");
        }
    }

    public abstract void bindService();

    public abstract void unbindService();
}
