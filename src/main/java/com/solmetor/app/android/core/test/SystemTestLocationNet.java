/*
 * Provider test for the network provider under the id "LocationNet"; getCopy builds a new instance
 * on the same context and carries the last result over.
 */
package com.solmetor.app.android.core.test;

import android.content.Context;
import android.location.LocationManager;

public class SystemTestLocationNet extends SystemTestLocationProvider {

    public SystemTestLocationNet(Context context) {
        super(context, "LocationNet", LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public SystemTestLocationNet getCopy() {
        return copyResultTo(new SystemTestLocationNet(mContext));
    }
}
