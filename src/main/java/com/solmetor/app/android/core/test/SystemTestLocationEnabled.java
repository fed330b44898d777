/*
 * Location-state test that passes only while location is turned on; a copy keeps the same context
 * and last result.
 */
package com.solmetor.app.android.core.test;

import android.content.Context;

public class SystemTestLocationEnabled extends SystemTestLocationState {

    public SystemTestLocationEnabled(Context context) {
        super(context, true);
    }

    @Override
    public SystemTestLocationEnabled getCopy() {
        return copyResultTo(new SystemTestLocationEnabled(mContext));
    }
}
