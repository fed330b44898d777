/*
 * Base of the provider tests. run() checks, in turn, that the context is set, that LocationHelper
 * yields a LocationManager, that the provider is listed and that it is enabled. It returns NOK at
 * the first step that fails and OK only after all four pass. The UI variant runs the same check.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.solmetor.app.android.core.helper.LocationHelper;

/** Checks that one location provider is there and enabled. */
abstract class SystemTestLocationProvider extends SystemTestBase {

    /**
     * Transient, so serialization skips it; a deserialized test holds null here and run() returns
     * NOK "test is broken".
     */
    protected final transient Context mContext;
    private final String mProvider;

    SystemTestLocationProvider(Context context, String testId, String provider) {
        mContext = context;
        mProvider = provider;
        id = testId;
        // The provider name goes into the text, e.g. GPS_PROVIDER gives "…the location provider
        // gps is there and enabled."
        description = "test will check that the location provider " + provider + " is there and enabled.";
        preconditions = "location permission must be granted.";
    }

    @Override
    public SystemTestResult run() {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        if (mContext == null) {
            return SystemTestResult.createError(msgBuilder.build("test is broken:context==null"));
        }
        LocationManager locationManager = LocationHelper.getLocationManager(mContext);
        if (locationManager == null) {
            return SystemTestResult.createError(msgBuilder.build("no location manager"));
        }
        // Checking the list first lets a missing provider and a disabled one give different
        // messages.
        if (!locationManager.getAllProviders().contains(mProvider)) {
            return SystemTestResult.createError(msgBuilder.build("provider missing: " + mProvider));
        }
        if (!locationManager.isProviderEnabled(mProvider)) {
            return SystemTestResult.createError(msgBuilder.build("provider disabled: " + mProvider));
        }
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.OK);
        ret.setMessage(msgBuilder.build("provider enabled: " + mProvider));
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        // The same check as run(); the user sees the message.
        return run();
    }
}
