package com.solmetor.app.android.core.test;

import android.app.Activity;

public class SystemTestCaptureImage extends SystemTestBase {


    public SystemTestCaptureImage() {
        id = "CaptureImage";
        description = "Test will try to open camera app to capture an image and display it. If camera permission is not granted, test will try to request permission. Then user must retest.";
        preconditions = "Camera app must be installed.";
        // Being a UI test keeps it out of runAllTests, which leaves null in its slot.
        mIsUiTest = true;
        mIsAdvancedUiTest = true;
    }

    @Override
    public SystemTestCaptureImage getCopy() {
        // Only the result state and message carry over; id and texts come from the constructor.
        final SystemTestCaptureImage ret = new SystemTestCaptureImage();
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
        // The outcome stays open until the user picks a result.
        return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
    }
}
