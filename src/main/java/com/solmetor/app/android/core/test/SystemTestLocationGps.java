package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.solmetor.app.android.core.helper.LocationHelper;

public class SystemTestLocationGps extends SystemTestBase {

    private final transient Context mContext;

    public SystemTestLocationGps(Context context) {
        mContext = context;
        id = "LocationGps";
        description = "test will check that the location provider " + LocationManager.GPS_PROVIDER + " is there and enabled.";
        preconditions = "location permission must be granted.";
    }

    @Override
    public SystemTestLocationGps getCopy() {
        final SystemTestLocationGps ret = new SystemTestLocationGps(mContext);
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
        if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return SystemTestResult.createError(msgBuilder.build("provider missing: " + LocationManager.GPS_PROVIDER));
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return SystemTestResult.createError(msgBuilder.build("provider disabled: " + LocationManager.GPS_PROVIDER));
        }
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.OK);
        ret.setMessage(msgBuilder.build("provider enabled: " + LocationManager.GPS_PROVIDER));
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        // The same check as run(); the user sees the message.
        return run();
    }
}
