package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.solmetor.app.android.core.helper.LocationHelper;

public class SystemTestLocationNet extends SystemTestBase {

    private final transient Context mContext;

    public SystemTestLocationNet(Context context) {
        mContext = context;
        id = "LocationNet";
        description = "test will check that the location provider " + LocationManager.NETWORK_PROVIDER + " is there and enabled.";
        preconditions = "location permission must be granted.";
    }

    @Override
    public SystemTestLocationNet getCopy() {
        final SystemTestLocationNet ret = new SystemTestLocationNet(mContext);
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
        LocationManager locationManager = LocationHelper.getLocationManager(mContext);
        if (locationManager == null) {
            return SystemTestResult.createError(msgBuilder.build("no location manager"));
        }
        if (!locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            return SystemTestResult.createError(msgBuilder.build("provider missing: " + LocationManager.NETWORK_PROVIDER));
        }
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return SystemTestResult.createError(msgBuilder.build("provider disabled: " + LocationManager.NETWORK_PROVIDER));
        }
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.OK);
        ret.setMessage(msgBuilder.build("provider enabled: " + LocationManager.NETWORK_PROVIDER));
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        // The same check as run(); the user sees the message.
        return run();
    }
}
