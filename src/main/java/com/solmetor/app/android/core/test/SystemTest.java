package com.solmetor.app.android.core.test;

import android.app.Activity;

import java.io.Serializable;

/**
 * A system test as CompSystemTests keeps it and the UI shows it: run() runs it without user,
 * runUiTest() with the user's screen; UI tests are left out of "run all tests", and so are tests
 * that ask for it (skipInAllTests).
 */
public abstract class SystemTest implements Serializable {

    public abstract String getId();

    public abstract String getDescription();

    public abstract String getPreconditions();

    public abstract boolean isUiTest();

    public abstract boolean isAdvancedUiTest();

    public abstract boolean skipInAllTests();

    public abstract SystemTest getCopy();

    public abstract SystemTestResult run();

    public abstract SystemTestResult runUiTest(Activity activity);

    /** Runs the test and keeps its result as the last one. */
    public abstract SystemTestResult runAndSaveResult();

    public abstract void setResult(SystemTestResult result);

    public abstract SystemTestResult getLastResult();
}
