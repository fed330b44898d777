package com.solmetor.app.android.core.test;

import java.io.Serializable;

/**
 * Outcome of a system test: TODO (not run yet, or the user has to judge it), OK or NOK, with a
 * message for the log.
 */
public class SystemTestResult implements Serializable {

    public enum resultstate { TODO, OK, NOK }

    private resultstate value;
    private String message;

    public SystemTestResult(resultstate value) {
        this.value = value;
    }

    public static SystemTestResult createUserTodo(String message) {
        SystemTestResult result = new SystemTestResult(resultstate.TODO);
        result.setMessage(message);
        return result;
    }

    public static SystemTestResult createError(String message) {
        SystemTestResult result = new SystemTestResult(resultstate.NOK);
        result.setMessage(message);
        return result;
    }

    public resultstate getResultState() {
        return value;
    }

    public void setValue(resultstate value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
