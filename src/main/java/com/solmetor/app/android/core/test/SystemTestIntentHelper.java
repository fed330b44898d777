/*
 * Checks IntentHelper.findAppMainEntryComponent against this app's own package name. A null
 * component gives NOK. A found one gives OK, and the message shows it in flattened package/class
 * form.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelper extends SystemTestBase {

    /**
     * Transient, so a copy made by serialization holds null here, and run() then returns NOK "test
     * is broken" instead of throwing on getPackageName().
     */
    private final transient Context mContext;

    public SystemTestIntentHelper(Context context) {
        mContext = context;
        id = "IntentHelper";
        description = "test will look up the main entry of this app.";
        preconditions = "";
    }

    @Override
    public SystemTestIntentHelper getCopy() {
        // The copy shares this test's context object and carries over the last state and message.
        final SystemTestIntentHelper ret = new SystemTestIntentHelper(mContext);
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
        ComponentName component = IntentHelper.findAppMainEntryComponent(mContext, mContext.getPackageName());
        if (component == null) {
            return SystemTestResult.createError(msgBuilder.build("no main entry found for " + mContext.getPackageName()));
        }
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.OK);
        ret.setMessage(msgBuilder.build("main entry: " + component.flattenToString()));
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        // The same check as run(); the user sees the message.
        return run();
    }
}
