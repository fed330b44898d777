/*
 * Location-state test that passes only while location is turned off; a copy keeps the same context
 * and the last result.
 */
package com.solmetor.app.android.core.test;

import android.content.Context;

public class SystemTestLocationDisabled extends SystemTestLocationState {

    public SystemTestLocationDisabled(Context context) {
        super(context, false);
    }

    @Override
    public SystemTestLocationDisabled getCopy() {
        return copyResultTo(new SystemTestLocationDisabled(mContext));
    }
}
