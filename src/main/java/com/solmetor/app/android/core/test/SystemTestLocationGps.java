/*
 * Provider test for the GPS provider under the id "LocationGps"; getCopy builds a new instance on
 * the same context and carries the last result over.
 */
package com.solmetor.app.android.core.test;

import android.content.Context;
import android.location.LocationManager;

public class SystemTestLocationGps extends SystemTestLocationProvider {

    public SystemTestLocationGps(Context context) {
        super(context, "LocationGps", LocationManager.GPS_PROVIDER);
    }

    @Override
    public SystemTestLocationGps getCopy() {
        return copyResultTo(new SystemTestLocationGps(mContext));
    }
}
