/*
 * Turns vehicle JSON into an FvDataList tree: "output" holds "int_vehicledata", which holds one
 * "asset_N" list per qualifying record. Records come from R[0].D.list for real-time data or from a
 * top-level "list" otherwise. Three static key tables map the ASSET, FMS and EVENT fields. For
 * each record the newest FMS or EVENT timestamp becomes the master timestamp. Each field then
 * passes through JsonToSignalParserHelper.parseSingleKey, which drops readings more than 30
 * minutes older than the master. "signal_state" records the outcome: "0" at least one populated
 * asset, "1" none, "2" null input or an exception.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import static com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserHelper.findMasterTimestampForKeyGroup;
import static com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserHelper.parseSingleKey;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserHelper.TccKeyMap;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserVehicleData implements IJsonToSignalParser {
	public static final String TAG = "JsonToSignalParserVehicleData";

	/**
	 * Built with the check turned off, so these fields neither set the master timestamp nor face
	 * the age filter. They are still emitted only when they carry a "t".
	 */
	private static final TccKeyMap[]  VEHDAT_ASSET_KEY_CONFIG = {
		new TccKeyMap("NAME", "asset_name", false),
		new TccKeyMap("VIN", "vin", false),
		new TccKeyMap("LICENSE_PLATE", "licplate", false),
		new TccKeyMap("BOX_SERIAL_NUMBER", "obu_sn", false),
		new TccKeyMap("BOX_TYPE", "obu_type", false)
	};

	/**
	 * The two-argument constructor keeps the check on, so these entries both define and obey the
	 * master timestamp.
	 */
	private static final TccKeyMap[]  VEHDAT_FMS_KEY_CONFIG = {
		new TccKeyMap("BD_FMS_TACHO_SPEED", "fms_speed"),
		new TccKeyMap("BD_FMS_TOTAL_VEHICLE_DISTANCE", "fms_odo"),
		new TccKeyMap("BD_FMS_COMBINATION_VEHICLE_WEIGHT", "comb_weight"),
		new TccKeyMap("BD_FMS_PTO_STATE", "pto_state"),
		new TccKeyMap("BD_FMS_FUEL_LEVEL", "fuel_level"),
		new TccKeyMap("BD_FMS_ADBLUE_LEVEL", "adblue_level"),
		new TccKeyMap("BD_FMS_OPERATING_HOURS", "oper_hours")
	};

	private static final TccKeyMap[]  VEHDAT_EVENT_KEY_CONFIG = {
		new TccKeyMap("BD_EMOB_DIST_REMAIN", "emob_dist_rem"),
		new TccKeyMap("BD_EMOB_SOC", "emob_soc"),
		new TccKeyMap("BD_EMOB_CHARGE_STATE", "emob_charge_st"),
		new TccKeyMap("BD_EMOB_POWER_USED_TOTAL", "emob_pwr_used"),
		new TccKeyMap("BD_EMOB_POWER_USED_TOTAL_AVG", "emob_pwr_used_avg"),
		new TccKeyMap("AD_MOVING_STATE", "drive_stop_state"),
		new TccKeyMap("AD_IGNITION", "ignition"),
		new TccKeyMap("AD_MILEAGE", "best_odo"),
		new TccKeyMap("BD_MILEAGE", "gps_odo"),
		new TccKeyMap("AD_VOLTAGE", "pwr")
	};


	/**
	 * Builds a new set on each call; its content does not depend on isRealTime.
	 */
	@Override
	public Set<String> getWhitelistEntries(boolean isRealTime) {
		Set<String> whitelist = new HashSet<String>();	
		whitelist.add("FMS");
		whitelist.add("ASSET");
		whitelist.add("EVENT_AD_MOVING_STATE");
		whitelist.add("EVENT_AD_IGNITION");
		whitelist.add("EVENT_AD_VOLTAGE");
		whitelist.add("EVENT_AD_MILEAGE");
		whitelist.add("EVENT_BD_MILEAGE");
		whitelist.add("EVENT_BD_EMOB_*");
		whitelist.add("EVENT_AD_COUPL*");
		return whitelist; 
	}


	@Override
	public FvDataList parseJsonToFvSignals(JSONObject jsonData, boolean isRealTime) {
		FvDataList outputList = new FvDataList("output");			
		FvDataList vehicleList = new FvDataList("int_vehicledata");
		outputList.insertItem(vehicleList);        		
		FvDataString signalState = null;

		try {		
			// Returns at once with only signal_state "2".
			if (jsonData == null) {
				signalState = new FvDataString("signal_state", "2");
				vehicleList.insertItem(signalState);
				return outputList;				
			}

			JSONArray arr = null;
			if (isRealTime) {
				JSONObject desc = jsonData.getJSONArray("R").getJSONObject(0);
				arr = desc.getJSONObject("D").getJSONArray("list");						
			} else {
				arr = jsonData.getJSONArray("list");						
			}			

			// Advanced only when an asset list is created, so group names stay contiguous
			// (asset_0, asset_1, ...) even when records are skipped.
			int assediIndex = 0;
			for (int i = 0; i < arr.length(); ++i) {
				JSONObject jsonObj = arr.getJSONObject(i);				
				JSONObject fmsObj = jsonObj.has("FMS") ? jsonObj.getJSONObject("FMS") : null;
				JSONObject eventObj = jsonObj.has("EVENT") ? jsonObj.getJSONObject("EVENT") : null;
				JSONObject assetObj = jsonObj.has("ASSET") ? jsonObj.getJSONObject("ASSET") : null;
				// A record without BOX_TYPE also falls through both branches and produces nothing.
				if (assetObj == null || (fmsObj == null && eventObj == null))
					continue; // no assets found
				else if (assetObj.has("BOX_TYPE")) {
					JSONObject obuTypeObj = assetObj.getJSONObject("BOX_TYPE");
					String obuType = (obuTypeObj != null && obuTypeObj.has("v")) ? obuTypeObj.getString("v") : null;
					// The comparison ignores case, so "APP_STANDARD" is skipped too.
					if (obuType == null || obuType.equalsIgnoreCase("app_standard")) {
						continue; // missing or ignored Obu Type
					} else {
						String groupName = String.format("asset_%d", assediIndex);
						FvDataList assetList = new FvDataList(groupName);
						// The list is inserted before the master timestamp is known. If no FMS or
						// EVENT entry has a "t", it stays empty and does not count toward state
						// "0".
						vehicleList.insertItem(assetList);
						assediIndex++;
						Date masterTstamp = findMasterTimestamp(fmsObj, eventObj);
						if (masterTstamp != null) {
							String formattedMasterTstamp = DateTimeUtils.formatMachineReadableDateTime(masterTstamp);
							assetList.insertItem(new FvDataString("timestamp", formattedMasterTstamp));
							if (assetObj != null) {
								// Asset fields use the same master, though their own age is not
								// checked.
								for (TccKeyMap keyMap : VEHDAT_ASSET_KEY_CONFIG) {
									parseSingleKey(keyMap, assetObj, assetList, masterTstamp, false);
								}
							} 
							if (fmsObj != null) {
								for (TccKeyMap keyMap : VEHDAT_FMS_KEY_CONFIG) {
									parseSingleKey(keyMap, fmsObj, assetList, masterTstamp, false);
								}
							} 
							if (eventObj != null) {
								for (TccKeyMap keyMap : VEHDAT_EVENT_KEY_CONFIG) {
									parseSingleKey(keyMap, eventObj, assetList, masterTstamp, false);
								}
							} 
							// Inserted once, at the first populated asset; later assets leave it
							// unchanged.
							if (signalState == null) {
								signalState = new FvDataString("signal_state", "0");
								vehicleList.insertItem(signalState);
							}
						}
					} 
				}
			}	
			// Covers an empty list and the case where every record was skipped or left empty.
			if (signalState == null)  {
				signalState = new FvDataString("signal_state", "1");
				vehicleList.insertItem(signalState);
				return outputList;
			}
		} catch (Exception e) {
			Trace.e(TAG, "restDataParserVehicleData::parseRestData: exception trying to parse restData", e);
			if (signalState == null) {
				signalState = new FvDataString("signal_state", "2");
				vehicleList.insertItem(signalState);
			} else {
				signalState.mValue = "2";
			}
		}
		return outputList;
	}


	/**
	 * Checks FMS first and then EVENT, keeping the newer of the two. The helper skips a null
	 * group, and the result is null when neither group has a checked timestamp.
	 */
	private Date findMasterTimestamp(JSONObject fmsObj, JSONObject eventObj) throws Exception {
		Date masterTstamp = findMasterTimestampForKeyGroup(fmsObj, VEHDAT_FMS_KEY_CONFIG, null);
		masterTstamp = findMasterTimestampForKeyGroup(eventObj, VEHDAT_EVENT_KEY_CONFIG, masterTstamp);
		return masterTstamp;
	}

}
