package com.solmetor.app.android.core.test;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer to the UI about the system tests: the tests, the results of a run and, when the run was
 * of one test, that test's index (else -1).
 */
public class SystemTestsData implements Serializable {

    private ArrayList<SystemTest> tests;
    private ArrayList<SystemTestResult> results;
    private int oneResultIndex = -1;

    public ArrayList<SystemTest> getTests() {
        return tests;
    }

    public void setTests(ArrayList<SystemTest> tests) {
        this.tests = tests;
    }

    public ArrayList<SystemTestResult> getResults() {
        return results;
    }

    public void setResults(ArrayList<SystemTestResult> results) {
        this.results = results;
    }

    public int getOneResultIndex() {
        return oneResultIndex;
    }

    public void setOneResultIndex(int oneResultIndex) {
        this.oneResultIndex = oneResultIndex;
    }
}
