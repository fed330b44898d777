package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;

import com.solmetor.app.android.core.helper.LocationHelper;

/**
 * Checks that location is enabled, or disabled, on this device. Location cannot be both at once:
 * the two checks run only on their own.
 */
abstract class SystemTestLocationState extends SystemTestBase {

    protected final transient Context mContext;
    private final boolean mEnabled;

    SystemTestLocationState(Context context, boolean enabled) {
        mContext = context;
        mEnabled = enabled;
        String state = enabled ? "enabled" : "disabled";
        id = enabled ? "LocationEnabled" : "LocationDisabled";
        description = "test will check that location is " + state + " on this device.";
        preconditions = "user must have " + state + " location in the settings before.";
        mSkipInAllTests = true;
    }

    @Override
    public SystemTestResult run() {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        if (mContext == null) {
            return SystemTestResult.createError(msgBuilder.build("test is broken:context==null"));
        }
        String state = mEnabled ? "enabled" : "disabled";
        if (LocationHelper.locationIsEnabled(mContext) != mEnabled) {
            return SystemTestResult.createError(msgBuilder.build("location is not " + state));
        }
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.OK);
        ret.setMessage(msgBuilder.build("location is " + state));
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        // The same check as run(); the user sees the message.
        return run();
    }
}
