package com.solmetor.app.android.core.test;

/**
 * Common part of the system tests: the test's id, texts and kind (set by each constructor) and its
 * last result, which starts as TODO.
 */
public abstract class SystemTestBase extends SystemTest {

    protected String id;
    protected String description;
    protected String preconditions;
    protected boolean mIsUiTest = false;
    protected boolean mIsAdvancedUiTest = false;
    protected boolean mSkipInAllTests = false;
    protected SystemTestResult result = new SystemTestResult(SystemTestResult.resultstate.TODO);

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPreconditions() {
        return preconditions;
    }

    @Override
    public boolean isUiTest() {
        return mIsUiTest;
    }

    @Override
    public boolean isAdvancedUiTest() {
        return mIsAdvancedUiTest;
    }

    @Override
    public boolean skipInAllTests() {
        return mSkipInAllTests;
    }

    /** An exception of the test makes its result an error. */
    @Override
    public SystemTestResult runAndSaveResult() {
        SystemTestResult ret;
        try {
            ret = run();
        } catch (Exception e) {
            ret = SystemTestResult.createError(new SystemTestMessageBuilder(this).build("test failed with exception: " + e));
        }
        setResult(ret);
        return getLastResult();
    }

    /** The copy, given this test's last result (for getCopy()). */
    <T extends SystemTestBase> T copyResultTo(T copy) {
        copy.result.setValue(this.result.getResultState());
        copy.result.setMessage(this.result.getMessage());
        return copy;
    }

    @Override
    public void setResult(SystemTestResult result) {
        if (result != null) {
            this.result = result;
        }
    }

    @Override
    public SystemTestResult getLastResult() {
        return result;
    }
}
