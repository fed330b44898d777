package com.solmetor.app.android.core.test;

import android.app.Activity;

public class SystemTestCreatePdf extends SystemTestBase {

    public SystemTestCreatePdf() {
        id = "CreatePdf";
        description = "Test will create a temperature log report as PDF and show it. User must check the report.";
        preconditions = "A PDF viewer must be installed.";
        mIsUiTest = true;
        // As a UI test it is left out of "run all tests"; it is also flagged as advanced.
        mIsAdvancedUiTest = true;
    }

    @Override
    public SystemTestCreatePdf getCopy() {
        final SystemTestCreatePdf ret = new SystemTestCreatePdf();
        // Carries the last state and message over to the copy, the same as copyResultTo does.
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
        return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
    }
}
