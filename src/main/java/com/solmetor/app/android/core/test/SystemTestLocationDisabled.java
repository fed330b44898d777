package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;

import com.solmetor.app.android.core.helper.LocationHelper;

public class SystemTestLocationDisabled extends SystemTestBase {

    private final transient Context mContext;

    public SystemTestLocationDisabled(Context context) {
        mContext = context;
        id = "LocationDisabled";
        description = "test will check that location is disabled on this device.";
        preconditions = "user must have disabled location in the settings before.";
        // Location cannot be enabled and disabled at once: the two checks run only on their own.
        mSkipInAllTests = true;
    }

    @Override
    public SystemTestLocationDisabled getCopy() {
        final SystemTestLocationDisabled ret = new SystemTestLocationDisabled(mContext);
        ret.result.setValue(this.result.getResultState());
        ret.result.setMessage(this.result.getMessage());
        return ret;
    }

    @Override
    public SystemTestResult run() {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        if (mContext == null) {
            return SystemTestResult.createError(msgBuilder.build("test is broken:context==null"));
        }
        if (LocationHelper.locationIsEnabled(mContext) != false) {
            return SystemTestResult.createError(msgBuilder.build("location is not disabled"));
        }
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.OK);
        ret.setMessage(msgBuilder.build("location is disabled"));
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        // The same check as run(); the user sees the message.
        return run();
    }
}
