/*
 * Holds the device's system tests in an ordered list and runs them, with each test addressed by
 * its list index. onLoad fills the list with fourteen built-in tests, so index-based calls find
 * them only after loading. addTest appends further tests after any already present. getAllTests
 * hands out copies, while runTest, setUserResult and addCallBackMsg work on the stored tests so
 * that their last results persist. runAllTests returns a list whose positions line up with the
 * test indices.
 */
package com.solmetor.app.android.core.test;

import android.content.Context;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CompSystemTests extends Component implements ISystemTests {

    private static final String TAG = "CompSystemTests" ;

    /**
     * Passed to the tests that need a context, such as the intent-helper and location tests.
     */
    private Context mContext = null ;
    /**
     * The order of this list defines the indices used by every index-based method.
     */
    private ArrayList<SystemTest> mTests = new ArrayList<>();

    public CompSystemTests(String shortName, Context context) {
        super(shortName);
        mContext = context ;
    }

    @Override
    public void onLoad() {
        buildTests();
        Log.i(TAG, "loaded.");
    }

    @Override
    public ArrayList<SystemTest> getAllTests() {
        //copy of tests : no one should change our unit tests directly and present a wrong result!
        if (mTests!=null) {
            ArrayList<SystemTest> copies = new ArrayList<>();
            for (SystemTest test : mTests) {
                // In the subclasses shown, getCopy builds a fresh instance and copies only the
                // result state and message.
                copies.add(test.getCopy());
            }
            return copies;
        }else
            return null;
    }

    @Override
    public SystemTestResult runTest(int index) {
        // An index at or beyond the list size, or a null entry, gives a null result.
        if (mTests!=null && (mTests.size()>index)) {
            SystemTest test = mTests.get(index);
            if (test!=null){
                return test.runAndSaveResult();
            }
        }
        return null;
    }

    @Override
    public SystemTestResult setUserResult(int index, SystemTestResult result) {
        if (mTests!=null && (mTests.size()>index)) {
            SystemTest test = mTests.get(index);
            if (test!=null){
                test.setResult(result);
                // Returns whatever the test holds after setResult, not the argument itself.
                return test.getLastResult();
            }
        }
        return null;
    }


    @Override
    public SystemTestResult addCallBackMsg(int index, String msg){
        if (mTests!=null && (mTests.size()>index)) {
            SystemTest test = mTests.get(index);
            if (test!=null){
                SystemTestResult result = test.getLastResult();
                if (result==null){
                    result = new SystemTestResult(SystemTestResult.resultstate.TODO);
                }
                String old = result.getMessage();
                // An empty earlier message is replaced by placeholder text, so the appended line
                // always follows some header.
                if (StringUtils.isEmpty(old)) old = "callback on empty test" ;
                // The timestamp uses pattern yyyy-MM-dd_HH:mm:ss with Locale.US, so the digits
                // stay ASCII on any device locale.
                result.setMessage(old+"\nreceived callback: time: "+ new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(new Date()) + " content: "+msg);
                test.setResult(result);
                return test.getLastResult();
            }
        }
        return null;

    }

    @Override
    public ArrayList<SystemTestResult> runAllTests() {
        if (mTests!=null){
            ArrayList<SystemTestResult> results = new ArrayList<>();
            for (SystemTest test : mTests){
                // UI tests and tests flagged to skip are not run. With the fourteen built-ins, for
                // example, ScanCode at index 9 is a UI test, so slot 9 holds null.
                if(test!=null && !test.isUiTest() && !test.skipInAllTests()) {
                    results.add(test.runAndSaveResult());
                }else{
                    results.add(null); //list must be the same length as tests (for index-compatibility), therefore add null
                }
            }
            return results;
        }else{
            return null ;
        }
    }


    private void buildTests(){
        // mTests is already initialised at its declaration, so this check only guards against a
        // list that has been cleared to null.
        if (mTests==null){
            mTests = new ArrayList<>();
        }
        // Indices 0 to 13 follow this order, and callers that pass indices depend on it.
        mTests.add(new SystemTestFileAccess());
        mTests.add(new SystemTestIntentHelper(mContext));
        mTests.add(new SystemTestIntentHelperAppSettings());
        mTests.add(new SystemTestIntentHelperPlayStore());
        mTests.add(new SystemTestIntentHelperOpenApp());
        mTests.add(new SystemTestLocationNet(mContext));
        mTests.add(new SystemTestLocationGps(mContext));
        mTests.add(new SystemTestLocationEnabled(mContext));
        mTests.add(new SystemTestLocationDisabled(mContext));
        mTests.add(new SystemTestScanCode());
        mTests.add(new SystemTestScanTirecheckSensorId());
        mTests.add(new SystemTestScanOcr());
        mTests.add(new SystemTestCaptureImage());
        mTests.add(new SystemTestCreatePdf());
    }

    @Override
    public void addTest(SystemTest systemTest){
        if (mTests==null){
            mTests = new ArrayList<>();
        }
        mTests.add(systemTest);
    }

    @Override
    public void onTimer(int timerId) {
        //no timers
    }

    @Override
    public void trigger(ETFMessage message) {
    }
}
