/*
 * Turns a tire-pressure-monitoring JSON response into an FvDataList tree: "output" holds
 * "int_trailerdata_tpms". The record list comes from R[0].D.list for real-time data and from a
 * top-level "list" otherwise. Only the first element that has a "TPMS" object is used. From it the
 * code writes the asset name, the global warning and the air-save status, then per-tire values
 * grouped by axle and side. A "signal_state" item records the outcome: "0" parsed, "1" no TPMS
 * element found, "2" null input, empty data or an exception.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserTPMS implements IJsonToSignalParser {
	public static final String TAG = "JsonToSignalParserTPMS";

	/**
	 * Builds a new set on each call; its content does not depend on isRealTime.
	 */
	@Override
	public Set<String> getWhitelistEntries(boolean isRealTime) {
		Set<String> whitelist = new HashSet<String>();	
		whitelist.add("TPMS");
		whitelist.add("ASSET_NAME");
		whitelist.add("ASSET_ID");
		whitelist.add("EVENT_AD_COUPL*");
		return whitelist;
	}


	@Override
	public FvDataList parseJsonToFvSignals(JSONObject jsonData, boolean isRealTime) {
		FvDataList outputList = new FvDataList("output");			
		FvDataList tpmsList = new FvDataList("int_trailerdata_tpms");
		outputList.insertItem(tpmsList);
		FvDataString signalState = null;
		try {
			if (jsonData != null) {
				JSONArray arr = null;
				if (isRealTime) {
					// The real-time envelope wraps the list one level deeper, inside the first "R"
					// element's "D" object.
					JSONObject jsonObj = jsonData.getJSONArray("R").getJSONObject(0);
					arr = jsonObj.getJSONObject("D").getJSONArray("list");						
				} else {
					arr = jsonData.getJSONArray("list");						
				}			
				// Both exits inside the TPMS branch break out of the loop, so any later TPMS
				// elements are ignored.
				for (int i = 0; i < arr.length(); ++i) {
					JSONObject jsonObj = arr.getJSONObject(i);				
					if (jsonObj.has("TPMS")) {
						JSONObject tpmsObj = jsonObj.getJSONObject("TPMS");
						// Stays "n/a" unless ASSET.NAME.v is present.
						String assetName = "n/a";
						if (jsonObj.has("ASSET")) {
							JSONObject assetObj = jsonObj.getJSONObject("ASSET");
							if (assetObj != null && assetObj.has("NAME")) {
								JSONObject nameObj = assetObj.getJSONObject("NAME");
								if (nameObj != null && nameObj.has("v"))
									assetName = nameObj.getString("v");
							}
						}
						String warningGlobal = null;
						String timestamp = null;
						if (tpmsObj.has("BD_TPMS_WARNING_GLOBAL")) {
							JSONObject warningObj = tpmsObj.getJSONObject("BD_TPMS_WARNING_GLOBAL");
							if (warningObj != null) {
								// "v" is read as an int and stored as its decimal string.
								warningGlobal = warningObj.has("v") ? Integer.toString(warningObj.getInt("v")) : null;
								timestamp = warningObj.has("t") ? warningObj.getString("t") : null;
							}
						}
						String airCompressorSaveStatus = null;
						String airCompressorSaveTimestamp = null; 
						if (tpmsObj.has("BD_AIRSAVE_STATUS")) {
							JSONObject airCompressorObj = tpmsObj.getJSONObject("BD_AIRSAVE_STATUS");
							if (airCompressorObj != null) {
								airCompressorSaveStatus = airCompressorObj.has("v") ? Integer.toString(airCompressorObj.getInt("v")) : null;
								airCompressorSaveTimestamp = airCompressorObj.has("t") ? airCompressorObj.getString("t") : null;
							}						
						}
						// check for empty data
						if (timestamp == null && airCompressorSaveTimestamp == null) {
							signalState = new FvDataString("signal_state", "2");
							tpmsList.insertItem(signalState);
							break;
						}
						tpmsList.insertItem(new FvDataString("asset_name", assetName));
						if (warningGlobal != null)
							tpmsList.insertItem(new FvDataString("warning_global", warningGlobal));
						if (timestamp != null)
							tpmsList.insertItem(new FvDataString("timestamp", timestamp));
						if (airCompressorSaveStatus != null)
							tpmsList.insertItem(new FvDataString("air_save_status", airCompressorSaveStatus));
						if (airCompressorSaveTimestamp != null)
							tpmsList.insertItem(new FvDataString("air_save_timestamp", airCompressorSaveTimestamp));							
						// A subgroup is taken only when its own "t" equals the global-warning
						// timestamp string exactly. When that timestamp is null, equals fails and
						// no subgroup is written even if air-save data exists.
						parseTpmsSubGroup("BD_TPMS_PRESSURES", "pressue", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_TEMPERATURES", "temp", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_WARNING_PRESSURE_THRESHOLD_DETECTIONS", "pre_st", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_WARNING_TEMPERATURE_THRESHOLD_DETECTIONS", "temp_st", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_WARNING_COMMUNICATION_LOST_DETECTIONS","clost", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_WARNING_SENSOR_DEFECT_ALERTS","sendef", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_WARNING_LEAKAGE_DETECTIONS","leak", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_WARNING_SENSOR_BATTERY_ALERTS","battery", tpmsObj, tpmsList, timestamp);
						parseTpmsSubGroup("BD_TPMS_WARNINGS", "state", tpmsObj, tpmsList, timestamp);
						signalState = new FvDataString("signal_state", "0");
						tpmsList.insertItem(signalState);
						break;
					}
				}
			} else {
				signalState = new FvDataString("signal_state", "2");
				tpmsList.insertItem(signalState);
			}  
		} catch (Exception e) {
			Trace.e(TAG, "restDataParserTPMS::parseRestData: exception trying to parse restData", e);
			if (signalState == null) {
				signalState = new FvDataString("signal_state", "2");
				tpmsList.insertItem(signalState);
			} else {
				signalState.mValue = "2";
			}
		}
		// Reached when the list is empty or holds no TPMS element.
		if (signalState == null) {
			signalState = new FvDataString("signal_state", "1");
			tpmsList.insertItem(signalState);
		}
		return outputList;
	}

	/**
	 * The first character of the tire code picks the axle and the second picks the side. "0" maps
	 * to "spares", so "21" gives axle2 then "1", and "03" gives spares then "3". Lists are created
	 * on first use and reused afterwards. A code shorter than two characters throws, and the
	 * caller's catch then sets state "2".
	 */
	private FvDataList getTireList(String tireCode, FvDataList tpmsList) {
		if (tpmsList == null || tireCode == null)
			return null;
		String axle = tireCode.substring(0, 1);
		String side = tireCode.substring(1, 2);
		String groupName = axle.equalsIgnoreCase("0") ? "spares" : String.format("axle%s", axle);
		FvDataList axleList = (FvDataList)tpmsList.getItem(groupName);
		if (axleList == null) {
			axleList = new FvDataList(groupName);
			tpmsList.insertItem(axleList);
		}
		if (axleList != null) {
			FvDataList tireList = (FvDataList)axleList.getItem(side);
			if (tireList == null) {
				tireList = new FvDataList(side);
				axleList.insertItem(tireList);
			}
			return tireList;
		}
		return null;
	}

	/**
	 * "v" is an object keyed by tire code. Each value is stringified and stored under fvKey in
	 * that tire's list, so one tire gathers items from several subgroups.
	 */
	private void parseTpmsSubGroup(String tccKey, String fvKey, JSONObject tpmsObj, FvDataList tpmsList, String timestamp) throws Exception {
		if (tpmsObj.has(tccKey)) {
			JSONObject prdWarnPressObj = tpmsObj.getJSONObject(tccKey);
			if (prdWarnPressObj != null && prdWarnPressObj.has("t") && 
					prdWarnPressObj.getString("t").equals(timestamp) && prdWarnPressObj.has("v")) {
				JSONObject sensorPressObj = prdWarnPressObj.getJSONObject("v");
				Iterator<String> iter = sensorPressObj.keys();
				while (iter.hasNext()) {
					String tireCode = iter.next();
					String value = sensorPressObj.get(tireCode).toString();
					FvDataList tireList = getTireList(tireCode, tpmsList);
					if (tireList != null) {
						tireList.insertItem(new FvDataString(fvKey, value));
					}
				} 
			}
		}
	}


}
