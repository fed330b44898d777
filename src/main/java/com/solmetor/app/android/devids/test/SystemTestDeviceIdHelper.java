package com.solmetor.app.android.devids.test;

import android.app.Activity;

import com.solmetor.app.android.core.test.SystemTestBase;
import com.solmetor.app.android.core.test.SystemTestMessageBuilder;
import com.solmetor.app.android.core.test.SystemTestResult;
import com.solmetor.app.android.devids.helper.DeviceIdHelper;

public class SystemTestDeviceIdHelper extends SystemTestBase {

    /**
     * Fills the SystemTestBase fields that describe the test and sets both UI flags, so the test
     * is treated as needing an activity.
     */
    public SystemTestDeviceIdHelper() {
        super();
        id = "DeviceIdHelper";
        description = "test will try to request and display device ids.";
        preconditions = "app must be installed.";
        mIsUiTest = true;
        this.mIsAdvancedUiTest=true;
    }

    /**
     * The new instance gets the constructor's metadata again, and only the result state and the
     * message are copied onto it.
     */
    @Override
    public com.solmetor.app.android.devids.test.SystemTestDeviceIdHelper getCopy(){
        com.solmetor.app.android.devids.test.SystemTestDeviceIdHelper copy = new com.solmetor.app.android.devids.test.SystemTestDeviceIdHelper();
        copy.result.setValue(this.result.getResultState());
        copy.result.setMessage(this.result.getMessage());
        return copy;
    }

    @Override
    public SystemTestResult run() {
        SystemTestResult res=new SystemTestResult(SystemTestResult.resultstate.TODO);
        res.setMessage("Test must be run by user!");
        return res;
    }

    @Override
    public SystemTestResult runUiTest(Activity pActivity) {
        // Collects the lines added below; build(...) combines them with the closing text into the
        // result message.
        SystemTestMessageBuilder msgbuilder=new SystemTestMessageBuilder(this);
        // Every lookup except the MAC one needs a Context, so a null activity is reported as a
        // broken test instead of attempting them.
        if (pActivity==null){

            //error
            return SystemTestResult.createError(msgbuilder.build("test is broken:activity==null"));
        }


        try{
            // getImei returns null when READ_PHONE_STATE is not granted or there is no telephony
            // service, so the line reads "getImei: null" and the test does not fail.
            String _data_getimei= DeviceIdHelper.getImei(pActivity);
            msgbuilder.addLine("getImei: "+_data_getimei);
        }catch (Exception ex){
            return SystemTestResult.createError(msgbuilder.build("exception trying top get imei"));

        }
        try{
            // With false, getSerial does not wait for the permission on API 26–27. On API 28 and
            // later it returns the same value as getSSAID below.
            String _data_getserial= DeviceIdHelper.getSerial(pActivity,false);
            msgbuilder.addLine("getSerial: "+_data_getserial);
        }catch (Exception ex){
            return SystemTestResult.createError(msgbuilder.build("exception trying top get serial"));

        }
        try{
            String _data_getssaid= DeviceIdHelper.getSSAID(pActivity);
            msgbuilder.addLine("getSSAID: "+_data_getssaid);
        }catch (Exception ex){
            return SystemTestResult.createError(msgbuilder.build("exception trying top get ssaid"));

        }
        try{
            // Returns "" when wlan0 has no hardware address, and the placeholder
            // "02:00:00:00:00:00" when no wlan0 interface is listed.
            String _data_getwifimac= DeviceIdHelper.getWifiMacAddress();
            msgbuilder.addLine("getWifiMacAddress: "+_data_getwifimac);
        }catch (Exception ex){
            return SystemTestResult.createError(msgbuilder.build("exception trying top get wifi mac"));

        }
        try{
            // Takes the IMEI, then the serial or android id, then the MAC, and prefixes the result
            // with "A!". For example, with no IMEI, serial "UNKNOWN" and no wlan0, it gives
            // "A!02:00:00:00:00:00", because the placeholder is not empty.
            String _data_getbestdevice= DeviceIdHelper.getBestDeviceId(pActivity,false);
            msgbuilder.addLine("getBestDeviceId: "+_data_getbestdevice);
        }catch (Exception ex){
            return SystemTestResult.createError(msgbuilder.build("exception trying top get best device id for assetid supplier"));

        }
        try{
            String _data_getsiminfo= DeviceIdHelper.getSimCardID(pActivity);
            msgbuilder.addLine("getSimCardID: "+_data_getsiminfo);
        }catch (Exception ex){
            msgbuilder.addLine("exception trying top get sim card id");
            return SystemTestResult.createUserTodo(msgbuilder.build("user must select result"));

        }
        // The test never passes by itself; the user judges the ids that are listed.
        return SystemTestResult.createUserTodo(msgbuilder.build("user must select result"));
    }


}
