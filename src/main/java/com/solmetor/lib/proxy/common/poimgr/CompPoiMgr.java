/*
 * Keeps a list of points of interest in memory, restores it at load from SharedPreferences and
 * refreshes it through the REST component registered as "CompRestConnMgr". onLoad restores the
 * cache and schedules the first automatic refresh, onTimer starts a request once that time has
 * passed, and updatePoiList starts one on demand when the manual delay allows it. OnRestResponse
 * swaps in changed data and rewrites the cache, or only stamps the request time, then schedules
 * the next refresh; failures push an overdue refresh back by five minutes. The requestActive flag,
 * set on sending and cleared in every callback path, keeps timer refreshes from overlapping.
 */
package com.solmetor.lib.proxy.common.poimgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.rest.IRestConnCallback;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.common.rest.RestResponse;

import eu.ralvara.common.model.PoiData;

import java.util.Date;

public class CompPoiMgr extends Component implements IPoiMgr, IRestConnCallback{

	private static final String TAG = "CompPoiMgr";
	/**
	 * Seconds handed to reqPoi as the request timeout.
	 */
	private static final Long TIMEOUT_POI_REQUEST_SECONDS = 30L;
	/**
	 * Milliseconds (5 minutes) added to now when an overdue automatic refresh fails or returns
	 * unparseable data.
	 */
	private static final Long RETRY_AFTER_FAILED_REQUEST = 300000L;

	private PoiData mPoiData = null;
	/**
	 * Epoch milliseconds when the next timer refresh is due; null means no automatic refresh.
	 */
	private Long nextAutoUpdate = null;
	private boolean requestActive = false;
	private Context mContext = null;
	/**
	 * Both delays are milliseconds added to epoch times; null disables the matching kind of
	 * refresh.
	 */
	private Long autoRefreshDelay = null;
	private Long manualRefreshDelay = null;
	
    //****** Standard component stuff ********************************************************************************************************************    
	public CompPoiMgr(String name, Context context, Long autoRefreshDelay, Long manualRefreshDelay) {
		super(name);
		mContext = context;
		this.autoRefreshDelay = autoRefreshDelay;
		this.manualRefreshDelay = manualRefreshDelay;
	}
	
	@Override
	public void onLoad() {
		Log.i(TAG, "loaded");
		// Placeholder only: loadCachedPoiList replaces it with the parsed cache, which is null
		// when nothing is cached.
		mPoiData = new PoiData();
		loadCachedPoiList();		
		// A cached last-update time may already have set nextAutoUpdate; only without one is the
		// first refresh put 30 s out, e.g. loaded at 1000000 gives 1030000.
		if (nextAutoUpdate == null && autoRefreshDelay != null){
			nextAutoUpdate = new Date().getTime() + 30000; // *** start first auto update 30 seconds from now
			traceNextAutoUpdate();
		}
	}
		
	@Override
	public void trigger(ETFMessage msg) {
	}
	
	@Override
	public void onTimer(int timerId){
		try {
			
			// Only timer id 1 counts, and only strictly after the due time; a request still in
			// flight is not repeated.
			if (timerId == 1 && nextAutoUpdate != null && (new Date().getTime()) > nextAutoUpdate){
				if (! requestActive){
					Trace.d(TAG, "auto PoiData refresh request triggered");
					requestPoiDataUpdateInternal();
				}
			}
				
		} catch (Exception e) {
			Trace.e(TAG, "Unexpected exception in onTimer", e);
		}
	}
	
	@Override
	public void onShutdown(){
	}
	
	private void requestPoiDataUpdateInternal(){
		// If the component is absent nothing is sent and requestActive stays false, so the next
		// timer tick tries again.
		IRestConnMgr rest = (IRestConnMgr)com.torlerel.rt.core.Runtime.getComponent("CompRestConnMgr");
		if (rest != null){    					
			// Stamping the request time on fresh data makes isManualRefreshAllowedNow block manual
			// refreshes for manualRefreshDelay from now.
			if (mPoiData == null){
				mPoiData = new PoiData();
				mPoiData.setTimestampLastUpdatedRequest(new Date().getTime());
			}
			
			requestActive = true;
			rest.reqPoi("GEOFENCE_NAME,GEOFENCE_CONTACT,GEOFENCE_TYPE,GEOFENCE_ZIP,GEOFENCE_CITY,GEOFENCE_COUNTRY,GEOFENCE_STREET,GEOFENCE_LONGITUDE,GEOFENCE_LATITUDE,GEOFENCE_POLYGON_VERTICES",null, this, TIMEOUT_POI_REQUEST_SECONDS);
		}
	}
	
	//****** IPoiMgr ********************************************************************************************************************    	
	@Override
	public synchronized PoiData getPoiData(){
		// Callers get a copy, told whether a manual refresh is currently allowed.
		return (mPoiData != null ? mPoiData.getCopy(isManualRefreshAllowedNow()) : null);		
	}

	private boolean isManualRefreshAllowedNow(){
		long now = new Date().getTime();
		// && binds before ||, so a null request time allows a refresh. With a 60000 ms delay and
		// last request at 1000000, now 1050000 is denied (1060000 >= now) and 1060001 is allowed.
		if (manualRefreshDelay == null || mPoiData == null || mPoiData.getTimestampLastUpdatedRequest() != null && mPoiData.getTimestampLastUpdatedRequest() + manualRefreshDelay >= now)
			return false;
		return true;
	}
	
	@Override
	public void updatePoiList(){
		if (isManualRefreshAllowedNow()){
			Trace.d(TAG, "manual PoiData refresh request triggered");
			requestPoiDataUpdateInternal();
		}
		else
			Trace.d(TAG, "manual PoiData refresh request denied");
	}
	

	//****** IRestConnCallback ********************************************************************************************************************    	
	@Override
	public void OnRestResponse(RestResponse resp){
		if (resp.getCode() == RestResponse.ResponseCode.OK){
			Long now = new Date().getTime();
			// The parse time serves as both the last-request and the data timestamp.
			PoiData read = PoiDataHelper.getPoiDataFromJsonObj(resp.getData(),now,now);
			if (read != null){
				Trace.d(TAG, "read new PoiData -> entries:" + (read.getPois() != null ? read.getPois().size() : 0));
				// mPoiData may be null here when no cache existed.
				boolean changeDetected = read.changeDetectedInData(mPoiData);
				
				if (changeDetected){
					Trace.d(TAG, "read new PoiData -> changed data detected");
					mPoiData = read;
					// Stores the raw JSON so the next onLoad starts from this data.
					savePoiData2Cache(resp.getData().toString(), now);
				}
				else{
					Trace.d(TAG, "read new PoiData -> no change in data -> just set update time");
					// Cached JSON stays as is; only the last-updated key moves, so after a restart
					// the next refresh is computed from this response.
					mPoiData.setTimestampLastUpdatedRequest(now);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					if (prefs != null)
						prefs.edit().putLong("cache.poi_data_last_udpated", now).apply();
				}

				// Reschedules from the response time, not from the previous due time.
				if (autoRefreshDelay != null)
					nextAutoUpdate = now + autoRefreshDelay;
				else
					nextAutoUpdate = null;
				traceNextAutoUpdate();
				requestActive = false;
				// Listeners are notified only when a response was parsed.
				sendPublicAppEventMessage(TAG, "Update", "IND", null);
			}
			else{
				Trace.d(TAG, "read new PoiData -> data could not be parsed");
				// Only an overdue schedule is pushed back, e.g. due 1000000, now 1200000 gives
				// 1500000; a due time still ahead is kept.
				if (nextAutoUpdate != null && now > nextAutoUpdate){
					nextAutoUpdate = now + RETRY_AFTER_FAILED_REQUEST;
					traceNextAutoUpdate();
				}
				requestActive = false;
			}
		}
		else{
			Trace.d(TAG, "OnResponse failed" + ":" + resp.getCode().toString());
			Long now = new Date().getTime();
			if (nextAutoUpdate != null){
				if (now > nextAutoUpdate){
					nextAutoUpdate = new Date().getTime() + RETRY_AFTER_FAILED_REQUEST;
					traceNextAutoUpdate();
				}
			}
			requestActive = false;
		}
	}
	
	/**
	 * Both timestamps get the same value, matching what OnRestResponse put in memory.
	 */
	private void savePoiData2Cache(String jsonStr, Long timestamp){
		if (jsonStr != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			if (prefs != null)
				prefs.edit()
					.putString("cache.poi_data", jsonStr)
					.putLong("cache.poi_data_timestamp", timestamp)
					.putLong("cache.poi_data_last_udpated", timestamp)
					.apply();
		}
	}
	
	private synchronized void loadCachedPoiList(){
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			String json = null;
			Long timestamp = null;
			Long lastUpdate = null;
			if (prefs != null){
				// The empty default makes the helper return null, so mPoiData becomes null.
				json = prefs.getString("cache.poi_data", "");
				// -1 marks a missing key and is turned into null.
				timestamp = prefs.getLong("cache.poi_data_timestamp", -1);
				if (timestamp == -1)
					timestamp = null;
				lastUpdate = prefs.getLong("cache.poi_data_last_udpated", -1);
				if (lastUpdate == -1)
					lastUpdate = null;
				else{
					// E.g. last update 1000000 with a 3600000 ms delay gives 4600000; if that is
					// already past, the first timer tick refreshes.
					if (autoRefreshDelay != null)
						nextAutoUpdate = lastUpdate + autoRefreshDelay;
					else
						nextAutoUpdate = null;
					traceNextAutoUpdate();
				}
		
			}
			// Parameter order is (json, last request time, data timestamp).
			mPoiData = PoiDataHelper.getPoiDataFromJsonString(json,lastUpdate,timestamp);
			if (mPoiData != null)
				Trace.d(TAG, "read PoiData from cache -> entries:" + (mPoiData.getPois() != null ? mPoiData.getPois().size() : 0));
			else
				Trace.d(TAG, "no PoiData saved");
		
		} catch (Exception e) {
			Trace.e(TAG, "Unexpected exception in loadCachedPoiList", e);
		}
	}
	
	private void traceNextAutoUpdate(){
		if (nextAutoUpdate != null){
			// Negative when the refresh is overdue.
			Trace.d(TAG, "seconds until next poi auto update: " + ((nextAutoUpdate - (new Date().getTime()))/1000L));
		}
	}
}
