/*
 * Copies timestamped JSON entries, each an object with a time "t" and a value "v", into an
 * FvDataList as string items. Each TccKeyMap maps one JSON key to one output key.
 * findMasterTimestampForKeyGroup finds the newest "t" across a group of keys. parseSingleKey then
 * uses that master timestamp to drop readings that are too old. Callers must work out the master
 * timestamp before parsing the keys it applies to.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserHelper {

	/**
	 * One mapping row: the JSON key to read, the output item name to write, an optional companion
	 * state key, and whether the entry joins the master-timestamp search and the age filter.
	 */
	public static class TccKeyMap {
		final String tccKey;
		final String fvKey;
		final String stateKey;
		/**
		 * The first two constructors set this to true; only the third can turn it off.
		 */
		final boolean checkMasterTimestamp;
		public TccKeyMap(String tccKey, String fvKey) {
			this.tccKey = tccKey;
			this.fvKey = fvKey;
			this.stateKey = null;
			this.checkMasterTimestamp = true;
		}
		public TccKeyMap(String tccKey, String fvKey, String stateKey) {
			this.tccKey = tccKey;
			this.fvKey = fvKey;
			this.stateKey = stateKey;
			this.checkMasterTimestamp = true;
		}	
		public TccKeyMap(String tccKey, String fvKey, boolean checkMasterTimestamp) {
			this.tccKey = tccKey;
			this.fvKey = fvKey;
			this.stateKey = null;
			this.checkMasterTimestamp = checkMasterTimestamp;
		}
	}

	/**
	 * Returns the newest "t" among the checked entries, or the passed masterTstamp if none is
	 * newer. Passing the previous result back in chains several groups together. Entries without
	 * "t" are skipped.
	 */
	public static Date findMasterTimestampForKeyGroup(JSONObject jsonObject, TccKeyMap[] keyConfig, Date masterTstamp) throws Exception {
		if (keyConfig != null && keyConfig.length > 0 & jsonObject != null)
		for (TccKeyMap keyMapEntry : keyConfig) {
			if (keyMapEntry.checkMasterTimestamp && jsonObject.has(keyMapEntry.tccKey)) {
				JSONObject keyDataObj = jsonObject.getJSONObject(keyMapEntry.tccKey);
				Date tstamp = keyDataObj.has("t") ? DateTimeUtils.parseMachineReadableDateTime(keyDataObj.getString("t")) : null;
				if (tstamp != null && (masterTstamp == null || masterTstamp.before(tstamp)))
					masterTstamp = tstamp;
			}
		}
		return masterTstamp;
	}

	/**
	 * Emits at most one FvDataString. It emits nothing when the key is absent, when "t" is
	 * missing, when the reading is stale or when a newer state entry exists.
	 */
	public static void parseSingleKey(TccKeyMap keyMapEntry, JSONObject jsonObject, FvDataList vehicleList, Date masterTstamp, boolean handleAsArray) throws Exception {

		if (jsonObject.has(keyMapEntry.tccKey)) {
			JSONObject keyDataObj = jsonObject.getJSONObject(keyMapEntry.tccKey);
			String value = null;
			Date valueTstamp = null;
			if (keyDataObj.has("t")) {
				valueTstamp = DateTimeUtils.parseMachineReadableDateTime(keyDataObj.getString("t"));
				// 30 minutes is 1,800,000 ms: a master of 12:40 and a value of 12:05 differ by 35
				// minutes, so the value is skipped. A non-null master is needed when the check is
				// on.
				if (keyMapEntry.checkMasterTimestamp && masterTstamp.getTime() - valueTstamp.getTime() > 30 * 60 * 1000)
					return;
				else if (keyDataObj.has("v")) {
					if (handleAsArray) {
						value = parseJsonArrayToString(keyDataObj.getJSONArray("v")); 
					} else {
						value = keyDataObj.getString("v"); 
					}
				}
			}
			// A state entry stamped at or after the value's own time suppresses the value.
			if (keyMapEntry.stateKey != null && jsonObject.has(keyMapEntry.stateKey)) {
				JSONObject stateObj = jsonObject.getJSONObject(keyMapEntry.stateKey);
				if (stateObj.has("t")) {
					Date stateTstamp = DateTimeUtils.parseMachineReadableDateTime(stateObj.getString("t"));
					if (valueTstamp != null && stateTstamp.getTime() >= valueTstamp.getTime())
						return;
				}
				
			}		
			if (value != null) {
				vehicleList.insertItem(new FvDataString(keyMapEntry.fvKey, value));
			}
		}
	}

	/**
	 * Joins the elements with commas, so ["a","b"] gives "a,b". An element that cannot be read as
	 * a string becomes "BADFORMAT". A null or empty array returns null, so the caller emits
	 * nothing.
	 */
	private static String parseJsonArrayToString(JSONArray jsonArray) {	
		String arrayValue = null;
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); ++i) {
				try {
					arrayValue = (arrayValue != null ? arrayValue + "," : "") + jsonArray.getString(i);
				} catch (Exception e) {
					arrayValue = (arrayValue != null ? arrayValue + "," : "") + "BADFORMAT";
				}
			}
		}
		return arrayValue;
	}

}
