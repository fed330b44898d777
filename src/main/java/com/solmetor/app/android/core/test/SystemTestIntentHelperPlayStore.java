package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelperPlayStore extends SystemTestBase {

    public SystemTestIntentHelperPlayStore() {
        id = "IntentHelperPlayStore";
        description = "test will open the store page of this app.";
        preconditions = "a store app must be installed.";
        mIsUiTest = true;
    }

    @Override
    public SystemTestIntentHelperPlayStore getCopy() {
        final SystemTestIntentHelperPlayStore ret = new SystemTestIntentHelperPlayStore();
        // Carries the last result's state and message over to the new instance, as copyResultTo()
        // does.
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
        // The page's id is the running package name; this is false when no installed app handles
        // the market view intent.
        if (!IntentHelper.startActivity(activity, Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))) {
            return SystemTestResult.createError(msgBuilder.build("failed to open the store"));
        }
        return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
    }
}
