package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelperAppSettings extends SystemTestBase {

    public SystemTestIntentHelperAppSettings() {
        id = "IntentHelperAppSettings";
        description = "test will open the settings screen of this app.";
        preconditions = "";
        // As a UI test it is not part of "run all tests".
        mIsUiTest = true;
    }

    @Override
    public SystemTestIntentHelperAppSettings getCopy() {
        final SystemTestIntentHelperAppSettings ret = new SystemTestIntentHelperAppSettings();
        ret.result.setValue(this.result.getResultState());
        ret.result.setMessage(this.result.getMessage());
        return ret;
    }

    @Override
    public SystemTestResult run() {
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.TODO);
        ret.setMessage("Test must be run by user!");
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        if (activity == null) {
            return SystemTestResult.createError(msgBuilder.build("test is broken:activity==null"));
        }
        // The "package" scheme URI with the app's own package name selects whose details screen
        // opens. A false from startActivity means the context was null or no activity took the
        // intent.
        if (!IntentHelper.startActivity(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))) {
            return SystemTestResult.createError(msgBuilder.build("failed to open the app settings"));
        }
        return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
    }
}
