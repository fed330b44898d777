package com.quanotra.api.libs;

/**
 * Called back by an ApiBindBase wrapper once its system service is bound and can be called.
 */
public interface ServiceStatusCallback {

    void ready();
}
