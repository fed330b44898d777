package com.solmetor.app.android.core.test;

import android.app.Activity;

public class SystemTestScanTirecheckSensorId extends SystemTestBase {

    public SystemTestScanTirecheckSensorId() {
        id = "ScanSensorId";
        description = "Test will try to open ScanViewHelper and return a result.";
        preconditions = "Must have 8-hex Sensor Id.";
        mIsUiTest = true;
        // Both UI flags are set, so runAllTests leaves null in this test's slot.
        mIsAdvancedUiTest = true;
    }

    @Override
    public SystemTestScanTirecheckSensorId getCopy() {
        final SystemTestScanTirecheckSensorId ret = new SystemTestScanTirecheckSensorId();
        // Only the result state and message are copied; the id and texts come from the
        // constructor.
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
        // The outcome waits for the user, who has to confirm the scanned id against the expected
        // eight hex digits.
        return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
    }
}
