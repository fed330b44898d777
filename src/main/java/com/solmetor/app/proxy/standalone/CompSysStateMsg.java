/*
 * Reports app and device state as text macro messages 126 and 127 through GatsMacroSender. On the
 * first tick of timer 1, it sends the short M127 version message once per instance. Every
 * SEND_CHECK_INTERVAL ticks it sends the full M126, if one was requested by a SysState/M126/REQ
 * event or more than 24 hours have passed since the last one. The time of the last send is kept in
 * the default shared preferences under "LastDate126" and loaded in onLoad. A
 * SysState/Debug/SendM126 event sends M126 at once, without updating that time.
 */
package com.solmetor.app.proxy.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.devids.AssetIdSupplier;
import com.solmetor.app.android.devids.helper.DeviceIdHelper;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.solmetor.lib.proxy.common.ICompUpdaterCom;
import com.solmetor.lib.proxy.common.SysStateHelper;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.driver.util.SygicProxyHelper;

import java.util.Date;

/**
 * TODO:refactor send m126 and m127
 */
public class CompSysStateMsg  extends Component {

    public static final String TAG = "SYSMSG";

    /**
     * Counted in ticks of timer 1, not in time: a check happens every 600 ticks.
     */
    private static final int SEND_CHECK_INTERVAL = 10*60;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, compared with Date times in milliseconds.
     */
    private static final long mResendDelayM126 = 24*60*60*1000;      // 24h

    /**
     * Ticks since the last send check; it is set to 0 only after a check completes.
     */
    private int mCommCounter = 0;
    private long mLastDate126 = 0;
    /**
     * Set by an M126 REQ event and cleared once M126 has been sent.
     */
    private boolean mRequestedM126 = false;
    /**
     * Starts as true, so the first tick of timer 1 sends M127 and then clears it.
     */
    private boolean mSendM127;
    private SharedPreferences mSharedPref = null;
    private Context mContext;

    public CompSysStateMsg(String mCompId, Context context) {
        super(mCompId);
        mContext=context;
        mSendM127=true;
    }

    @Override
    public void onLoad() {
        // When no value is stored, the default 0 makes the first check send M126, because the
        // current time minus 0 is far beyond 24 hours.
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(mSharedPref != null) {
            mLastDate126 = mSharedPref.getLong("LastDate126", 0);
        }
        // Subscribes this component to "SysState" app events, which trigger() receives.
        Messaging.addSubscriber(1, new AppEventSubscriber("SysState", mCompId, 0));
        return;
    }

    @Override
    public void onShutdown() {
        return;
    }

    @Override
    public void trigger(ETFMessage pMsg) {
        // The payload is cast to AppEvent without a type check.
        AppEvent event = (AppEvent)pMsg.getPayload();

        if (event.mService.equals("SysState")) {
            if (event.mElement.equals("Debug")) {
                if (event.mEvent.equals("SendM126")) {
                    // debug request: send M126 immediately
                    sendM126();
                }
            }
            else if (event.mElement.equals("M126")) {
                if (event.mEvent.equals("REQ")) {
                    // M126 requested, send it with next send check
                    mRequestedM126 = true;
                    // Setting the counter to the interval makes the next tick (counter 601 ≥ 600)
                    // run the check, instead of waiting up to 600 ticks.
                    mCommCounter = SEND_CHECK_INTERVAL;   // trigger send
                    // send back response
                    sendReplyMessage(pMsg, event.mService, event.mElement, "RESP", null);
                }
            }
        }
    }

    @Override
    public void onTimer(int pTimerId) {
        // Only timer 1 drives the counter and the sends; other timer ids are ignored.
        if(pTimerId == 1) {
            mCommCounter++;
            if (mSendM127 == true) {
                sendM127();
                mSendM127 = false;
            }
            if(mCommCounter >= SEND_CHECK_INTERVAL) {
                try {
                    // Example: a last send at time t and a check at t + 25 h gives 90,000,000 >
                    // 86,400,000 ms, so M126 is sent; at t + 23 h it is not.
                    if (mRequestedM126 || (new Date().getTime() - mLastDate126 > mResendDelayM126)) {
                        sendM126();
                        mRequestedM126 = false;
                        // The time is taken after sending and saved with commit(), so the 24-hour
                        // window continues across restarts.
                        mLastDate126 = new Date().getTime();
                        if (mSharedPref != null) {
                            SharedPreferences.Editor prefEditor = mSharedPref.edit();
                            prefEditor.putLong("LastDate126", mLastDate126);
                            prefEditor.commit();
                        }
                    }
                    // If sendM126 throws, this line is skipped and the counter stays at or above
                    // the interval, so the check runs again on the next tick.
                    mCommCounter = 0;
                }
                catch(Exception ex) {
                    Trace.e(TAG, "Exception in M126 SendCheck", ex);
                }
            }
        }
    }


    /**
     * Builds M126 as ";KEY=VALUE" pairs: build info, info from the navigation, updater and
     * device-build helpers, MAC, device id, SIM id, the alarm flag, and, when their components
     * exist, the update channel and REST errors. Missing ids appear as "n/a".
     */
    private void sendM126() {

        String txt = " * VERSION=" + BuildConfig.VERSION_NAME
                + "(" + Integer.toString(BuildConfig.VERSION_CODE) + ")"
                + BuildConfig.FLAVOR
                + ";TOURRENDERER=" + BuildConfig.TOUR_RENDERER
                + ";DRIVERTASKS=" + BuildConfig.DRIVER_TASKS
                + ";APPID=" + BuildConfig.APPLICATION_ID
                +";BUILDTYPE="+ BuildConfig.BUILD_TYPE;

        // These stay null when the Config component or an item is missing, and are passed as null
        // to getAlkInfo.
        String navlic_alk_maps=null;
        String navlic_alk_truck=null;
        String navlic_alk_traffic=null;

        // A failure while reading config is only logged, and M126 is still sent without the
        // license values.
        try{
        //TODO:replace Config by constant (check circular dependencies first)
        CompConfig mCompConfig=(CompConfig)com.torlerel.rt.core.Runtime.getComponent("Config");
        if (mCompConfig==null){
            //config missing -> ignore
        }else{
            // Each value is taken only when its lookup returns ConfigErrorCodes.OK.
            IConfig.ConfigResult result=mCompConfig.getConfigItem("CPARAMS","p_navlicALK_maps");
            if (result.mResultCode== ConfigErrorCodes.OK) {
                navlic_alk_maps = result.mFvConfigItem.getValue();
            }
            result=mCompConfig.getConfigItem("CPARAMS","p_navlicALK_truck");
            if (result.mResultCode== ConfigErrorCodes.OK) {
                navlic_alk_truck = result.mFvConfigItem.getValue();
            }
            result=mCompConfig.getConfigItem("CPARAMS","p_navlicALK_traffic");
            if (result.mResultCode== ConfigErrorCodes.OK) {
                navlic_alk_traffic = result.mFvConfigItem.getValue();
            }


        }}catch (Exception ex){
            Trace.e(TAG, "Exception in M126 navictrl_alk licenseinfo", ex);
        }



        PackageManager packageManager = mContext.getPackageManager();

        txt += SysStateHelper.getAlkInfo(packageManager,navlic_alk_maps,navlic_alk_truck,navlic_alk_traffic,mContext);
        txt += SygicProxyHelper.getSygicInfo(packageManager, mContext);
        txt += SysStateHelper.getTomTomInfo(packageManager, mContext);
        txt += SysStateHelper.getUpdaterInfo(packageManager, BuildConfig.FLAVOR);
        txt += SysStateHelper.getDeviceBuildInfo();


        //mac address
        String macaddress=null;
        try{
            macaddress=DeviceIdHelper.getWifiMacAddress();
        }catch(Exception ex){
            Trace.e(TAG,"Error getting wifi MAC address",ex);
        }
        // Removes the colons; for example "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and the
        // no-wlan0 placeholder becomes "020000000000".
        txt += ";MAC_ADDR=" + (macaddress!=null?macaddress.replace(":",""):"n/a");

        //add device id
        //TODO:move to helper for Slave & Standalone
        String deviceid=AssetIdSupplier.getBestDeviceId(mContext);
        // "n/a" when the supplier returns null.
        txt += ";DEVICE_ID=" + (deviceid!=null?deviceid:"n/a");

        String simcardid=null;
        try{
            // A failure is logged only at debug level, and SIMCARD_ID is then "n/a".
            simcardid=DeviceIdHelper.getSimCardID(mContext);
        }catch(Exception ex){
            Trace.d(TAG,"Error getting SimCardID ",ex);
        }
        txt += ";SIMCARD_ID=" + (simcardid!=null?simcardid:"n/a");

        //add flag for alarm receiver support
        //TODO:replace by constant from license
        txt += ";APP_ALARM_RECEIVER=" + (FlavorConfig.isAlarmsEnabled()?"true":"false");

        //add remote update channel
        ICompUpdaterCom mCompUpdaterCom=(ICompUpdaterCom)com.torlerel.rt.core.Runtime.getComponent("CompUpdaterCom");
        // Unlike the id fields, this key is left out entirely when the component is not
        // registered.
        if (mCompUpdaterCom!=null){
            txt += ";REMOTE_UPDATE_CHANNEL=" + mCompUpdaterCom.getUpdateChannel();
        }

        //add list of unsent rest errors
        //TODO:use loose connection instead of hard dependency (check circular dependencies first)
        //TODO:replace RestConnMgr by constant (check circular dependencies first)
        IRestConnMgr mRestConnMgr=(IRestConnMgr)com.torlerel.rt.core.Runtime.getComponent("CompRestConnMgr");
        if (mRestConnMgr!=null){
            String rest_errors="";
            // Each entry is written as feature:value and the entries are joined with commas, so
            // two items give "f1:3,f2:1".
            FvDataList fvl_errors=mRestConnMgr.getAndResetRestErrors();
            if (fvl_errors!=null){
                try{
                    if (fvl_errors.getNumItems()>0){
                        for (int i=0;i<fvl_errors.getNumItems();i++){
                            // Assumes every item is an FvDataLong. Any exception in the loop
                            // replaces the whole list with "error".
                            FvDataLong fvitem=(FvDataLong)fvl_errors.getItemAt(i);
                            rest_errors+=(rest_errors.length()>0?",":"")+fvitem.getFeature()+":"+fvitem.mValue;
                        }
                    }
                }catch(Exception ex){
                    rest_errors = "error";
                }
            }
            // Left empty when the manager exists but returns no list or an empty one.
            txt += ";REST_ERRORS=" + rest_errors;
        }




        // send the M126
        GatsMacroSender.sendTextMacroMsg(126, txt + ";ð",0);
    }

    /**
     * Sends only the version, code and flavor, with no separator before the flavor; with the
     * values in BuildConfig this gives " * VERSION=3.62.1(111)fsk;" followed by the same closing
     * character as M126.
     */
    private void sendM127() {
        String txt = " * VERSION=" + BuildConfig.VERSION_NAME
                + "(" + Integer.toString(BuildConfig.VERSION_CODE) + ")"
                + BuildConfig.FLAVOR + ";"
                + "ð";
        GatsMacroSender.sendTextMacroMsg(127, txt,0);
    }
}
