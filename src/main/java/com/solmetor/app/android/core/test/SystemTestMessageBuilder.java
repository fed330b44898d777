package com.solmetor.app.android.core.test;

/**
 * Builds a test result's message: a line naming the test, the lines added while it ran, and the
 * closing line given to build().
 */
public class SystemTestMessageBuilder {

    private final StringBuilder mText = new StringBuilder();

    public SystemTestMessageBuilder(SystemTestBase test) {
        mText.append("test: ").append(test != null ? test.getId() : "-");
    }

    public void addLine(String line) {
        mText.append('\n').append(line);
    }

    public String build(String lastLine) {
        return mText.toString() + '\n' + lastLine;
    }
}
