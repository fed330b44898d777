package com.solmetor.app.android.core.test;

import android.app.Activity;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelperOpenApp extends SystemTestBase {

    /**
     * The package handed to IntentHelper.openApp.
     */
    private final static String IDEM_UPDATE_PACKAGE_NAME = "com.zendazo.remoteupdate" ;

    public SystemTestIntentHelperOpenApp( ) {
        id = "IntentHelperOpenApp";
        description = "test will try to open the idem update app.";
        preconditions = "idem update app must be installed";
        // Marked as a UI test only, so runAllTests records null for it.
        mIsUiTest = true;
    }

    @Override
    public SystemTestIntentHelperOpenApp getCopy() {
        final SystemTestIntentHelperOpenApp ret = new SystemTestIntentHelperOpenApp();
        // The fresh copy takes over the result state and message, and nothing else.
        ret.result.setValue(this.result.getResultState());
        ret.result.setMessage(this.result.getMessage());
        return ret;
    }

    @Override
    public SystemTestResult run() {
        // Without an activity nothing can be launched, so the automatic run only reports that the
        // user has to run it.
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.TODO);
        ret.setMessage("Test must be run by user!");
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        // A null activity is reported as an error before any launch is attempted.
        if (activity != null) {
            if (!IntentHelper.openApp(activity, IDEM_UPDATE_PACKAGE_NAME)) {
                return SystemTestResult.createError(msgBuilder.build("failed to switch to idem update app"));
            }
            // A launch that returns true still needs the user to confirm that the right app
            // appeared.
            return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
        }else{
            return SystemTestResult.createError(msgBuilder.build("test is broken:activity==null"));
        }
    }
}
