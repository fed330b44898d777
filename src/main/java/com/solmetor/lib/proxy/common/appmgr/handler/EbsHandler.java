/*
 * Builds an Ebs model from the "int_trailerdata_ebs" signal held by the runtime "DataMgr"
 * component, optionally turning DTC error codes into text using a separately fetched options list.
 * The constructor sets up a polling REST client for the latest asset data and, if enabled, a
 * second client for options data. queryEbs drives the polling client, reads the EBS and options
 * signals back from the data manager, and hands them to createEbsFromSignal. That method maps each
 * field through small opt*FromFv helpers that yield null for absent or unusable values. The last
 * options language and request time are shared state, read and written only by updateOptionsCheck.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.content.Context;
import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.JsonParserOptions;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserEBS;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics;
import eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EbsHandler {

    /**
     * Thrown by queryEbs around any exception and by createEbsFromSignal when its input list is
     * null. The constructors are package-private, so only code in this package creates it.
     */
    public static class QueryFailedException extends Exception {
        QueryFailedException(String msg) {super(msg);}
        QueryFailedException(String msg, Throwable cause) { super(msg, cause); }
    }

    private final static String TAG = "EbsHandler";

    /**
     * Upper bound handed to optIntegerFromFv for weight fields; a parsed value above it is
     * replaced by null, so 70000 becomes null while 65023 is kept.
     */
    private final static int EBS_MAX_WEIGHT_KG = 65023;
    /**
     * Bound for the loaded-axle count; 254 or more becomes null.
     */
    private final static int EBS_MAX_NUM_LOADED_AXLES = 253;
    /**
     * Set to the largest int, so bound checks using this and EBS_MAX_SPEED accept every int value.
     */
    private final static int EBS_MAX_MILAGE = Integer.MAX_VALUE;
    private final static int EBS_MAX_SPEED = Integer.MAX_VALUE;
    /**
     * Used as the polling interval when the constructor receives null; it is passed to the client
     * unchanged.
     */
    private final static int DEFAULT_REMOTE_REQ_INTERVAL = 300;

    /**
     * Re-applied to the EBS client before every update in queryEbs.
     */
    private int m_nRequestInterval = DEFAULT_REMOTE_REQ_INTERVAL;
    /**
     * Null when the "CompRestConnMgr" component is not available, in which case queryEbs skips the
     * polling step.
     */
    private final IRemoteRequestClient mRemoteReqEbs;
    /**
     * Non-null only when options were enabled in the constructor and the REST manager exists; its
     * presence also switches DTC translation on in queryEbs.
     */
    private final IRemoteRequestClient mRemoteReqOptions;
    /**
     * Language of the last options request; null means the next updateOptionsCheck sends a new
     * request.
     */
    private String mLastOptionsLanguage = null;
    /**
     * Wall-clock time in milliseconds of the last options request, used for the retry delay.
     */
    private long mLastOptionsRequest = 0;
    /**
     * 15 * 60 * 1000 = 900000 ms between options requests while the language stays the same.
     */
    private static final long MINIMUM_DELAY_LAST_OPTIONS_RETRY = 15 * 60 * 1000; // 15 Minutes

    public EbsHandler(Integer requestInterval, Boolean removeOptionsData) {
        if(requestInterval != null)
            m_nRequestInterval = requestInterval.intValue();

        JsonToSignalParserEBS aJsonParserEbs = new JsonToSignalParserEBS();
        // The whitelist comes from the EBS parser and is comma-joined, giving a query of the form
        // "?fmt=DP&whitelist=a,b,c".
        String query = "?fmt=DP&whitelist=" + TextUtils.join(",", aJsonParserEbs.getWhitelistEntries(false));
        IRestConnMgr mRestConnMgr = (IRestConnMgr) Runtime.getComponent("CompRestConnMgr");
        if(mRestConnMgr != null) {
            mRemoteReqEbs = mRestConnMgr.createRemoteRestRequestClient("EBS", new RestRequest("ReqEbs", "/REST/v1/assets/latestData/" + query), null);
            mRemoteReqEbs.addReplyParser(aJsonParserEbs);
        }
        else {
            mRemoteReqEbs = null;
        }

        // Compared by reference to Boolean.TRUE; null or false leaves the options client null.
        if(removeOptionsData == Boolean.TRUE) {
            JsonParserOptions mJsonParser = new JsonParserOptions();
            if(mRestConnMgr != null) {
                // The options client starts with the same EBS query, but updateOptionsCheck later
                // sends its own request with a language parameter.
                mRemoteReqOptions = mRestConnMgr.createRemoteRestRequestClient("EBS_OPT", new RestRequest("EBS_OPT","/REST/v1/assets/latestData/" + query), null);
                mRemoteReqOptions.addReplyParser(mJsonParser);
            }
            else {
                mRemoteReqOptions = null;
            }
        }
        else {
            mRemoteReqOptions = null;
        }
    }

    /**
     * Returns the options list held in the data manager, or null, and sends a new options request
     * when one is due. If a valid, non-empty list exists and the language matches the last
     * request, the list is returned with no request. Otherwise, a language change sends a request
     * at once. The same language sends one only after 15 minutes: for example, with no data 10
     * minutes after an "en" request nothing is sent, and at 16 minutes a new request goes out. The
     * returned list may still hold the previous language until the reply arrives.
     */
    private FvDataList updateOptionsCheck(IDataMgr aCompDataMgr) {
        if(mRemoteReqOptions == null || aCompDataMgr == null)
            return null;

        FvDataList aDataOptions = null;
        Signal aSignal = aCompDataMgr.getSignal("int_latestdata_options");
        if(aSignal != null && aSignal.getStatus() == SignalStatus.VALID ) {
            // Assumes the signal value is an FvDataList; any other type throws ClassCastException,
            // which queryEbs wraps.
            aDataOptions = (FvDataList)aSignal.getValue();
        }

        // check if language has changed
        if( aDataOptions != null && aDataOptions.getNumItems()  >= 1 ) {
            if(mLastOptionsLanguage != null && mLastOptionsLanguage.equals(Locale.getDefault().getLanguage()))
                return aDataOptions;
        }
        long mNow = new Date().getTime();
        if(mLastOptionsLanguage != null) {
            if(mLastOptionsLanguage.equals(Locale.getDefault().getLanguage())) {
                // same language... retry in 15 minutes
                if((mNow - mLastOptionsRequest) > MINIMUM_DELAY_LAST_OPTIONS_RETRY) {
                    mLastOptionsLanguage = null;
                }
            }
            else {
                // language changed... retry immediately
                mLastOptionsLanguage = null;
            }
        }

        // Also true on the first call, so the first check always sends a request.
        if(mLastOptionsLanguage == null){
            mLastOptionsLanguage = Locale.getDefault().getLanguage();
            mLastOptionsRequest = mNow;

            // For example "?lang=en&whitelist=..." using the static whitelist of the options
            // parser.
            String query = "?lang=" + mLastOptionsLanguage + "&whitelist=" + TextUtils.join(",", JsonParserOptions.getWhitelistEntriesStatic(false));
            mRemoteReqOptions.requestAtServer(new RestRequest("EBS_OPT", "/REST/v1/assets/latestData/" + query, "OPTIONS", null), null, null);
        }
        return aDataOptions;
    }

    /**
     * Update interval 10 with the failure flag set; returned when the data manager or a valid EBS
     * signal is missing.
     */
    private static Ebs createDataFailureEbs() {
        Ebs ebs = new Ebs();
        ebs.setUpdateInterval(10);
        ebs.setDataFailure(true);
        return ebs;
    }

    /**
     * Runs the polling update before reading the signal, then builds the model from whatever the
     * data manager currently holds. Any exception, including a QueryFailedException from
     * createEbsFromSignal, is wrapped in a new QueryFailedException.
     */
    public Ebs queryEbs(Context context) throws QueryFailedException {
        try {
            if(mRemoteReqEbs != null) {
                mRemoteReqEbs.setRequestInterval(m_nRequestInterval);
                mRemoteReqEbs.update();
            }

            IDataMgr aCompDataMgr = (IDataMgr)Runtime.getComponent("DataMgr");
            if(aCompDataMgr == null)
                return createDataFailureEbs();


            FvDataList intTrailerdataEbs = null;
            Signal aSignal = aCompDataMgr.getSignal("int_trailerdata_ebs");

            // An absent or non-VALID signal gives the failure Ebs without touching options, so no
            // options request is made in that case.
            if(aSignal != null && aSignal.getStatus() == SignalStatus.VALID) {
                intTrailerdataEbs = (FvDataList)aSignal.getValue();
            }
            else {
                return createDataFailureEbs();
            }

            FvDataList optionsData = updateOptionsCheck(aCompDataMgr);

            // Translation is enabled exactly when an options client exists.
            return createEbsFromSignal(intTrailerdataEbs, optionsData, (mRemoteReqOptions != null), context);
        }
        catch(Exception e) {
            throw new QueryFailedException("Unexpected exception", e);
        }
    }

    /**
     * Variant without options or context, so DTC lists keep their raw comma-separated codes.
     */
    public static Ebs createEbsFromSignal(FvDataList intTrailerdataEbs) throws QueryFailedException {
        return createEbsFromSignal(intTrailerdataEbs, null, false, null);
    }

    /**
     * The model starts flagged as a data failure, so an exception part-way leaves that flag set. A
     * missing "signal_state" counts as 1. Any non-zero state returns early with only the state set
     * and the failure flag cleared, since only state 0 carries EBS fields. Any exception, such as
     * a non-numeric "signal_state", is logged and the state is set to 2.
     */
    public static Ebs createEbsFromSignal(FvDataList intTrailerdataEbs, FvDataList optionsData, boolean translate, Context context) throws QueryFailedException {
        if(intTrailerdataEbs == null) {
            throw new QueryFailedException("intTrailerdataEbs is null");
        }

        Ebs ebs = new Ebs();
        ebs.setUpdateInterval(10);
        ebs.setDataFailure(true);

        try {
            String sSignalState = intTrailerdataEbs.getValueAsString("signal_state", null);
            int nSignalState = (sSignalState != null)?Integer.valueOf(sSignalState):1;
            ebs.setSignalState(nSignalState);

            // only signal state 0 carries EBS data
            if(nSignalState != 0) {
                ebs.setDataFailure(false);
                return ebs;
            }

            ebs.setAssetName(intTrailerdataEbs.getValueAsString("asset_name", ""));

            Date d = optDateFromFv("timestamp", intTrailerdataEbs);
            ebs.setTimestamp(d);

            ebs.setType(intTrailerdataEbs.getValueAsString("ebs_type", null));
            ebs.setChassisNumber(intTrailerdataEbs.getValueAsString("ch_nr", null));

            // Integer division truncates, so 123456 gives 123; no bound is applied before the
            // division.
            Integer mileageM = optIntegerFromFv("veh_dist", intTrailerdataEbs, null);
            Integer mileageKM = null;
            if (mileageM != null)
                mileageKM = mileageM / 1000;
            if(mileageKM != null && mileageKM > EBS_MAX_MILAGE)
                mileageKM = null;
            ebs.setMileage(mileageKM);

            // Each opt helper returns null when the key is absent, so the setters receive null for
            // missing fields.
            Integer speed = optIntegerFromFv("veh_speed", intTrailerdataEbs, EBS_MAX_SPEED);
            ebs.setSpeed(speed);

            Double voltage = optDoubleFromFv("voltage", intTrailerdataEbs);
            ebs.setVoltageOut(voltage);

            Boolean ecls_red = optBooleanFromFv("red", intTrailerdataEbs);
            ebs.setControlLampRed(ecls_red);
            Boolean ecls_yellow = optBooleanFromFv("amber", intTrailerdataEbs);
            ebs.setControlLampYellow(ecls_yellow);

            // The weight bound is also used for overload_axles.
            Integer min_loading_weight = optIntegerFromFv("min_load_weight", intTrailerdataEbs, EBS_MAX_WEIGHT_KG);
            ebs.setMinLoadingWeight(min_loading_weight);
            Integer loading_weight = optIntegerFromFv("loading_weight", intTrailerdataEbs, EBS_MAX_WEIGHT_KG);
            ebs.setLoadingWeight(loading_weight);
            Boolean overload_state = optBooleanFromFv("overload_state", intTrailerdataEbs);
            ebs.setOverloadState(overload_state);
            Boolean overload_axle_state = optBooleanFromFv("overload_axle_state", intTrailerdataEbs);
            ebs.setOverloadAxleState(overload_axle_state);
            Integer overload_sum = optIntegerFromFv("overload_sum", intTrailerdataEbs, EBS_MAX_WEIGHT_KG);
            ebs.setOverloadSum(overload_sum);
            Integer overload_axles = optIntegerFromFv("overload_axles", intTrailerdataEbs, EBS_MAX_WEIGHT_KG);
            ebs.setOverloadAxles(overload_axles);
            Integer load_sum = optIntegerFromFv("load_sum", intTrailerdataEbs, EBS_MAX_WEIGHT_KG);
            ebs.setAxleLoadSum(load_sum);
            Integer load_axle = optIntegerFromFv("load_axle", intTrailerdataEbs, EBS_MAX_WEIGHT_KG);
            ebs.setLoadAxle(load_axle);
            Integer num_loaded_axles = optIntegerFromFv("num_loaded_axles", intTrailerdataEbs, EBS_MAX_NUM_LOADED_AXLES);
            ebs.setNumLoadedAxles(num_loaded_axles);
            EBSDiagnostics.lift_axle_states lift_axle1_state = optLiftAxleStateFromFv("lift_axle1", intTrailerdataEbs);
            ebs.setLiftAxle1State(lift_axle1_state);
            EBSDiagnostics.lift_axle_states lift_axle2_state = optLiftAxleStateFromFv("lift_axle2", intTrailerdataEbs);
            ebs.setLiftAxle2State(lift_axle2_state);
            EBSDiagnostics.sw_sensor_states sw_state = optSwStateFromFv(intTrailerdataEbs);
            ebs.setSwState(sw_state);

            Boolean major_error = optBooleanFromFv("major_error", intTrailerdataEbs);
            ebs.setMajorError(major_error);
            Boolean critical_error = optBooleanFromFv("critical_error", intTrailerdataEbs);
            ebs.setCriticalError(critical_error);
            Boolean trivial_error = optBooleanFromFv("trivial_error", intTrailerdataEbs);
            ebs.setTrivialError(trivial_error);

            // Each severity list is translated with its own options subkey ("transl_major",
            // "transl_critical", "transl_trivial").
            ebs.setDtcErrorListMajor(translateDtcErrorList2String(intTrailerdataEbs.getValueAsString("error_list_major", null), optionsData, "transl_major", translate, context));
            ebs.setDtcErrorListCritical(translateDtcErrorList2String(intTrailerdataEbs.getValueAsString("error_list_critical", null), optionsData, "transl_critical", translate, context));
            ebs.setDtcErrorListTrivial(translateDtcErrorList2String(intTrailerdataEbs.getValueAsString("error_list_trivial", null), optionsData, "transl_trivial", translate, context));

            //EbpmsLight
            EbpmsLightStatus.ebpmsPerformance performance = optEbpmsPerformanceFromFv(intTrailerdataEbs);
            ebs.setEbpmsPerformance(performance);
            EbpmsLightStatus.ebpmsPerformanceTrend performanceTrend = optEbpmsPerformanceTrendFromFv(intTrailerdataEbs);
            ebs.setEbpmsPerformanceTrend(performanceTrend);
            Boolean maintenanceRequired = optBooleanFromFv("brake_maint_req", intTrailerdataEbs);
            ebs.setEbpmsMaintenanceRequired(maintenanceRequired);

            ebs.setDataFailure(false);
            return ebs;
        }
        catch (Exception ex) {
            Trace.e(TAG, "handleRequestTPMS: exception trying to parse data", ex);
            // The failure flag stays true from the initial setup, so callers see both state 2 and
            // a data failure.
            ebs.setSignalState(2);
        }

        return ebs;
    }

    /**
     * Converts a comma-separated code list into text, or returns null when the list is null.
     * Without translation, each code is copied unchanged. With translation, each code is looked up
     * in the map under options "EBS" and the subkey; a code with no entry becomes "unknown
     * (code)". For example, "12,99" with map {12:"X"} gives "X,unknown (99)". An empty list splits
     * into one empty entry, giving "" untranslated or "unknown ()" translated.
     */
    private static String translateDtcErrorList2String(String dtcList, FvDataList optionsData, String optSubkey, boolean doTranslate, Context ctx) {
        if(dtcList == null)
            return null;

        FvDataList mOptionsEbs = null;
        if(optionsData != null && doTranslate) {
            mOptionsEbs = (FvDataList)optionsData.getItem("EBS");
        }
        Map<Integer, String> transationMap = null;
        if(mOptionsEbs != null)
            transationMap = buildTranslationMapFromFvList((FvDataList)mOptionsEbs.getItem(optSubkey));

        String result = null;
        // String.split drops trailing empty strings, so "12," yields only "12".
        String[] list = dtcList.split(",");
        if(list != null && list.length > 0){
            for(String l : list){
                // do translation
                String translated = null;
                try {
                    // A code that does not parse as an int, such as " 12" with a space, is left
                    // untranslated and reported as unknown.
                    if(transationMap != null)
                        translated = transationMap.get(Integer.parseInt(l));
                } catch(Exception ex) {
                    // could not parse or translate
                }

                if(doTranslate) {
                    if(StringUtils.isEmpty(translated)) {
                        String unknown = "unknown";
                        if(ctx != null) {
                            // Uses the localized "unknown" resource when a context is given,
                            // otherwise the literal English word.
                            unknown = ctx.getResources().getString(R.string.unknown);
                        }
                        translated = unknown + " (" + l + ")";
                    }
                }
                else {
                    translated = l;
                }

                if(result == null)
                    result = translated;
                else
                    result = result + "," + translated;
            }
        }
        return result;
    }

    /**
     * Maps each item's feature, parsed as an int, to its string value; with duplicate features the
     * later one wins. A null or empty list gives null. A non-numeric feature throws, and the
     * exception reaches the catch in createEbsFromSignal, which sets state 2.
     */
    private static Map<Integer, String> buildTranslationMapFromFvList(FvDataList mOptionsEbs) {
        if(mOptionsEbs == null || mOptionsEbs.getNumItems() <= 0)
            return null;

        Map<Integer, String> map = new HashMap<>();
        for(int i = 0; i < mOptionsEbs.getNumItems(); ++i) {
            FvDataString aItem = (FvDataString)mOptionsEbs.getItemAt(i);
            map.put(Integer.parseInt(aItem.getFeature()), aItem.getValue());
        }
        return map;
    }

    /**
     * Absent key gives null. "0" gives lowered, "1" raised and "2" error. "3" and any other text
     * give the not-available state.
     */
    private static EBSDiagnostics.lift_axle_states optLiftAxleStateFromFv(String subkey, FvDataList data)
    {
        String value = data.getValueAsString(subkey, null);
        if(value != null)
        {
            int nSwState = -1;
            switch(value)
            {
                case "0":
                    nSwState = 0;
                    break;
                case "1":
                    nSwState = 1;
                    break;
                case "2":
                    nSwState = 2;
                    break;
                case "3":
                    nSwState = 3;
                    break;
                default:
                    nSwState = -1;
                    break;
            }

            switch(nSwState)
            {
                case 0:
                    return EBSDiagnostics.lift_axle_states.LIFT_AXLE_LOWERED;
                case 1:
                    return EBSDiagnostics.lift_axle_states.LIFT_AXLE_RAISED;
                case 2:
                    return EBSDiagnostics.lift_axle_states.LIFT_AXLE_ERROR;
                default:
                    return EBSDiagnostics.lift_axle_states.LIFT_AXLE_NA;
            }
        }
        return null;
    }

    /**
     * Only the exact strings "true" and "false" are accepted, mapping to sufficient and
     * insufficient lining; any other value or a missing key gives null.
     */
    private static EBSDiagnostics.sw_sensor_states optSwStateFromFv(FvDataList data)
    {
        String key = data.getValueAsString("sw_state", null);
        if(key != null)
        {
            boolean bSwState = true;
            switch(key)
            {
                case "false":
                    bSwState = false;
                    break;
                case "true":
                    bSwState = true;
                    break;
                default:
                    return null;
            }

            if(bSwState)
                return EBSDiagnostics.sw_sensor_states.BRAKE_LINING_SUFFICIENT;
            return EBSDiagnostics.sw_sensor_states.BRAKE_LINING_NOT_SUFFICIENT;
        }
        return null;
    }

    /**
     * Absent key gives null, while an unrecognized code gives UNKNOWN, so callers can tell a
     * missing field from a bad one.
     */
    private static EbpmsLightStatus.ebpmsPerformance optEbpmsPerformanceFromFv(FvDataList data)
    {
        String key = data.getValueAsString("brake_perf", null);
        if(key != null)
        {
            switch( key )
            {
                case "0": return EbpmsLightStatus.ebpmsPerformance.NOT_RATED;
                case "1": return EbpmsLightStatus.ebpmsPerformance.OK;
                case "2": return EbpmsLightStatus.ebpmsPerformance.BAD;
                case "3": return EbpmsLightStatus.ebpmsPerformance.AGGRESSIVE;
                default:  return EbpmsLightStatus.ebpmsPerformance.UNKNOWN;
            }
        }
        return null;
    }

    /**
     * Same pattern as the performance mapping: codes "0" to "5" map to named trends, other text
     * gives UNKNOWN, and absence gives null.
     */
    private static EbpmsLightStatus.ebpmsPerformanceTrend optEbpmsPerformanceTrendFromFv(FvDataList data)
    {
        String key = data.getValueAsString("brake_trend", null);
        if(key != null)
        {
            switch( key )
            {
                case "0": return EbpmsLightStatus.ebpmsPerformanceTrend.NOT_RATED;
                case "1": return EbpmsLightStatus.ebpmsPerformanceTrend.FALLING;
                case "2": return EbpmsLightStatus.ebpmsPerformanceTrend.CRASHING;
                case "3": return EbpmsLightStatus.ebpmsPerformanceTrend.CONSISTENT;
                case "4": return EbpmsLightStatus.ebpmsPerformanceTrend.RISING;
                case "5": return EbpmsLightStatus.ebpmsPerformanceTrend.STRONGLY_RISING;
                default:  return EbpmsLightStatus.ebpmsPerformanceTrend.UNKNOWN;
            }
        }
        return null;
    }

    /**
     * Only the exact lowercase "true" gives TRUE; values such as "TRUE" or "1" give FALSE, and a
     * missing key gives null.
     */
    private static Boolean optBooleanFromFv(String subkey, FvDataList in)
    {
        String key = in.getValueAsString(subkey, null);
        if(key != null)
            return Boolean.valueOf(key.equals("true"));
        return null;
    }

    /**
     * A parse failure is logged and yields null; only ParseException is caught here, so other
     * exceptions reach the caller.
     */
    private static Date optDateFromFv(String subkey, FvDataList in) {
        String timestampStr =  in.getValueAsString(subkey, null);
        if(timestampStr != null)
            try {
                return DateTimeUtils.parseMachineReadableDateTime(timestampStr);
            } catch (ParseException e) {
                Trace.e(TAG, "timestamp not found in feature " + subkey + " in data: " + in, e);
            }
        return null;
    }

    /**
     * The double is narrowed with intValue, which truncates toward zero: "12.9" gives 12 and
     * "-3.7" gives -3, and huge values saturate at the int range. NaN and infinities give null.
     * With a bound, a value above it becomes null, so "65023.9" survives as 65023 while "65024"
     * does not. Negative values are never rejected.
     */
    private static Integer optIntegerFromFv(String sSubkey, FvDataList data, Integer nMaxVal) {
        Double dpVal = optDoubleFromFv(sSubkey, data);
        Integer val = null;
        if(dpVal != null && !dpVal.isInfinite() && !dpVal.isNaN())
            val = dpVal.intValue();
        if(nMaxVal != null) {
            if(val == null || val > nMaxVal)
                val = null;
        }

        return val;
    }

    private static Double optDoubleFromFv(String subkey, FvDataList data)
    {
        String key = data.getValueAsString(subkey, null);
        if(key != null)
            try
            {
                // parseDouble also accepts "NaN" and "Infinity", which optIntegerFromFv filters
                // out.
                return Double.parseDouble(key);
            }
            catch(Exception ex)
            {
                Trace.e(TAG, "could not parse double from feature " + subkey + " in data: " + data, ex);
            }
        return null;
    }

    /**
     * Marks the EBS signal invalid, so later queryEbs calls return the failure Ebs until the
     * signal is valid again.
     */
    public void invalidateTrailerData(String tag) {
        IDataMgr aCompDataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (aCompDataMgr != null)
            aCompDataMgr.setSignalStatusInvalid("int_trailerdata_ebs", "invalidateTrailerData");
    }
}
