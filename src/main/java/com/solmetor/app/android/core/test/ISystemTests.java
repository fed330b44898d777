/*
 * Defines the contract for a component that lists, runs and records system tests by list index,
 * including attaching a callback message or a user-chosen result to a single test.
 */
package com.solmetor.app.android.core.test;

import java.util.ArrayList;

public interface ISystemTests {

    /**
     * Has the same value as the log tag in CompSystemTests.
     */
    String SHORT_NAME = "CompSystemTests";

    String RUN_ALL_TESTS = "BRING_ME_EVERYONE";
    String ADD_CALLBACK_MSG = "ITS_AN_OLDER_CODE";
    String SET_USER_RESULT = "FINE_ILLDOITMYSELF";

    ArrayList<SystemTest> getAllTests();

    ArrayList<SystemTestResult> runAllTests();

    SystemTestResult runTest(int index);

    SystemTestResult addCallBackMsg(int index, String msg);

    SystemTestResult setUserResult(int index, SystemTestResult stbResult);

    void addTest(SystemTest systemTest);
}
