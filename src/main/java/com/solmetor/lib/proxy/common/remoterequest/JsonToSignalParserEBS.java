/*
 * Converts a trailer brake REST response, in one of two JSON layouts chosen by legacyData, into an
 * FvDataList of signals, and reports which response keys the parser consumes. Three static key
 * tables drive both parts: getWhitelistEntries turns them into key names, and parseJsonToFvSignals
 * feeds them through JsonToSignalParserHelper.parseSingleKey for the first list entry that carries
 * EBS or EBPMS data. findMasterTimestamp runs before any key is parsed, because every parsed key
 * receives the timestamp it returns. The returned list always holds an int_trailerdata_ebs sublist
 * with a signal_state item: 0 when parsed, 1 when nothing was usable, 2 when input was missing or
 * parsing failed.
 */
package com.solmetor.lib.proxy.common.remoterequest;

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

public class JsonToSignalParserEBS implements IJsonToSignalParser {

	public static final String TAG = "JsonToSignalParserEBS";
	
	// sample response in the driver app format
	@SuppressWarnings("unused")
	private static final String jsonresponse_driver_app = "{\"R\":[{\"D\":{\"list\":[{\"v\":13,\"EBPMS\":{\"BD_BRAKE_PERFORMANCE\":{\"v\":\"1\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_PERFORMANCE_TREND\":{\"v\":\"2\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_MAINTENANCE\":{\"v\":\"false\",\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EBS\":{\"BD_EBS_OVERLOAD\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AXLE_LOAD_SUM\":{\"v\":7000,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TYPE\":{\"v\":\"Wabco\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TOTAL_VEHICLE_DISTANCE\":{\"v\":296785405,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_LOAD_AXLE\":{\"v\":3500,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_CHASSIS_NUMBER\":{\"v\":\"W09TJW218KKM33119\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AMBER_WARNING_SIGNAL\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_NUMBER_LOADED_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOAD_AXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_RED_WARNING_SIGNAL\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_BRAKE_LINING_SUFFICIENT\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TRAILER_LOAD\":{\"v\":41,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_WHEEL_BASED_VEHICLE_SPEED\":{\"v\":19.71875,\"t\":\"2023-03-01T11:06:36.000+0100\"},\"BD_EBS_OVERLOAD_SUM\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOADED_AXLE\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_MAJOR_ERROR_LIST\":{\"v\":[\"225\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_CRITICAL_ERROR_LIST\":{\"v\":[\"1\",\"163\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_TRIVIAL_ERROR_LIST\":{\"v\":[\"1\",\"42\",\"3431\"],\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"ASSET\":{\"MIN_LOADING_WEIGHT\":{\"v\":3822,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"NAME\":{\"v\":\"Truck-ID BLE\",\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"ID\":{\"v\":4587102,\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_LIFTAXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EVENT\":{\"AD_COUPLED_ASSETS_TIME\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSET_NAMES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_LOADING_WEIGHT\":{\"v\":8900,\"t\":\"2023-03-15T14:38:25.000+0100\"},\"AD_COUPLED_ASSET_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLING_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSETS\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"}}}]}}]}";

	// sample response in the companion app format
	private static final String jsonresponse_companion_app = "{\"list\":[{\"v\":13,\"EBPMS\":{\"BD_BRAKE_PERFORMANCE\":{\"v\":\"1\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_PERFORMANCE_TREND\":{\"v\":\"2\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_MAINTENANCE\":{\"v\":\"false\",\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EBS\":{\"BD_EBS_OVERLOAD\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AXLE_LOAD_SUM\":{\"v\":7000,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TYPE\":{\"v\":\"Wabco\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TOTAL_VEHICLE_DISTANCE\":{\"v\":296785405,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_LOAD_AXLE\":{\"v\":3500,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_CHASSIS_NUMBER\":{\"v\":\"W09TJW218KKM33119\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AMBER_WARNING_SIGNAL\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_NUMBER_LOADED_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOAD_AXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_RED_WARNING_SIGNAL\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_BRAKE_LINING_SUFFICIENT\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TRAILER_LOAD\":{\"v\":41,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_WHEEL_BASED_VEHICLE_SPEED\":{\"v\":19.71875,\"t\":\"2023-03-01T11:06:36.000+0100\"},\"BD_EBS_OVERLOAD_SUM\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOADED_AXLE\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_MAJOR_ERROR_LIST\":{\"v\":[\"225\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_CRITICAL_ERROR_LIST\":{\"v\":[\"1\",\"163\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_TRIVIAL_ERROR_LIST\":{\"v\":[\"1\",\"42\",\"3431\"],\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"ASSET\":{\"MIN_LOADING_WEIGHT\":{\"v\":3822,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"NAME\":{\"v\":\"Truck-ID BLE\",\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"ID\":{\"v\":4587102,\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_LIFTAXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EVENT\":{\"AD_COUPLED_ASSETS_TIME\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSET_NAMES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_LOADING_WEIGHT\":{\"v\":8900,\"t\":\"2023-03-15T14:38:25.000+0100\"},\"AD_COUPLED_ASSET_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLING_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSETS\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"}}}]}";

	/**
	 * Scalar EBS keys; this table feeds both the whitelist and the parse loop, and its order sets
	 * the order in which parsed items are appended to the output list.
	 */
	private static final TccKeyMap[] EBS_KEY_CONFIG = new TccKeyMap[] {
			new TccKeyMap("BD_EBS_TYPE", "ebs_type", false),
			new TccKeyMap("BD_EBS_CHASSIS_NUMBER", "ch_nr", false),
			new TccKeyMap("BD_EBS_TOTAL_VEHICLE_DISTANCE", "veh_dist", false),
			new TccKeyMap("BD_EBS_WHEEL_BASED_VEHICLE_SPEED", "veh_speed"),
			new TccKeyMap("BD_EBS_RED_WARNING_SIGNAL", "red", "BD_EBS_RED_WARNING_SIGNAL_STATE"),
			new TccKeyMap("BD_EBS_AMBER_WARNING_SIGNAL", "amber", "BD_EBS_AMBER_WARNING_SIGNAL_STATE"),
			new TccKeyMap("BD_EBS_POWER_SUPPLY_VOLTAGE", "voltage"),
			new TccKeyMap("BD_EBS_AXLE_LOAD_SUM", "load_sum"),
			new TccKeyMap("BD_EBS_OVERLOAD", "overload_state"),
			new TccKeyMap("BD_EBS_OVERLOADED_AXLE", "overload_axle_state"),
			new TccKeyMap("BD_EBS_OVERLOAD_SUM", "overload_sum"),
			new TccKeyMap("BD_EBS_OVERLOAD_AXLES", "overload_axles"),
			new TccKeyMap("BD_EBS_LOAD_AXLE", "load_axle"),
			new TccKeyMap("BD_EBS_NUMBER_LOADED_AXLES", "num_loaded_axles"),
			new TccKeyMap("BD_EBS_LIFTAXLE1_STATUS", "lift_axle1"),
			new TccKeyMap("BD_EBS_LIFTAXLE2_STATUS", "lift_axle2"),
			new TccKeyMap("BD_EBS_BRAKE_LINING_SUFFICIENT", "sw_state"),
			new TccKeyMap("BD_DTC_MAJOR_ERROR", "major_error"),
			new TccKeyMap("BD_DTC_CRITICAL_ERROR", "critical_error"),
			new TccKeyMap("BD_DTC_TRIVIAL_ERROR", "trivial_error")
	};

	/**
	 * Error-list keys, kept apart from the scalar table because the parse loop passes true as the
	 * last parseSingleKey argument for these and false for the others.
	 */
	private static final TccKeyMap[] EBS_ERROR_LISTS_KEY_CONFIG = new TccKeyMap[] {
			new TccKeyMap("BD_DTC_MAJOR_ERROR_LIST", "error_list_major", true),
			new TccKeyMap("BD_DTC_CRITICAL_ERROR_LIST", "error_list_critical", true),
			new TccKeyMap("BD_DTC_TRIVIAL_ERROR_LIST", "error_list_trivial", true)
	};

	/**
	 * EBPMS keys, read from the EBPMS node and appended to the same EBS output sublist as the EBS
	 * keys.
	 */
	private static final TccKeyMap[] EBPMS_KEY_CONFIG = new TccKeyMap[] {
			new TccKeyMap("BD_BRAKE_PERFORMANCE", "brake_perf"),
			new TccKeyMap("BD_BRAKE_PERFORMANCE_TREND", "brake_trend"),
			new TccKeyMap("BD_BRAKE_MAINTENANCE", "brake_maint_req")
	};

	/**
	 * return white listable entries
	 *
	 * @param legacyData - the adapter (driver app or companion app)
	 * @return the white list
	 */
	@Override
	public Set<String> getWhitelistEntries(boolean legacyData)
	{
		// A HashSet, so an entry produced twice is stored once.
		Set<String> whiteList = new HashSet<>();

		// The legacy layout is whitelisted by whole group names, while the other layout gets one
		// entry per key.
		if (legacyData) {
			whiteList.add("EBS");
			whiteList.add("EBPMS");

		} else {
			// Each entry is the key map's tccKey with the group name and an underscore in front;
			// the error-list table goes under the same EBS_ prefix as the scalar table.
			for (TccKeyMap keyMap : EBS_KEY_CONFIG)
				whiteList.add("EBS_" + keyMap.tccKey);

			for (TccKeyMap keyMap : EBS_ERROR_LISTS_KEY_CONFIG)
				whiteList.add("EBS_" + keyMap.tccKey);

			for (TccKeyMap keyMap : EBPMS_KEY_CONFIG)
				whiteList.add("EBPMS_" + keyMap.tccKey);
		}
		// These asset and event entries are added for both layouts; they cover the name, minimum
		// loading weight and loading weight read by the parser, plus asset id and axle counts that
		// this parser does not read.
		whiteList.add("EVENT_AD_LOADING_WEIGHT");
		whiteList.add("ASSET_NAME");
		whiteList.add("ASSET_ID");
		whiteList.add("ASSET_NUMBER_AXLES");
		whiteList.add("ASSET_NUMBER_LIFTAXLES");
		whiteList.add("ASSET_MIN_LOADING_WEIGHT");
		// wildcard for the coupling related event keys
		whiteList.add("EVENT_AD_COUPL*");

		return whiteList;
	}

	/**
	 * parse json string to fv data
	 * @param root - the rest response
	 * @param legacyData - the adapter (driver app or companion app)
	 * @return fv data list
	 */
	@Override
	public FvDataList parseJsonToFvSignals(JSONObject root, boolean legacyData) {
		// the output list is always returned, the parsed signals go into the ebs sub list
		FvDataList rootOutItemList = new FvDataList("output");

		// The sublist is attached before any parsing, so callers find it even when parsing fails
		// at once.
		FvDataList ebsOutList = new FvDataList("int_trailerdata_ebs");
		rootOutItemList.insertItem(ebsOutList);

		// signal status signal_state: 0 ... signal / data available in this call
		//								1 ... no usable signal / data found
		//								2 ... problem fetching the signal(s) / data
		FvDataString signalState = null;
		try	{
			// A null root skips parsing and goes to the else branch, which reports state 2.
			if (root != null)
			{
				JSONArray jsonArray = null;
				// The legacy layout wraps the list in R, its first element, then D; a missing
				// level makes org.json throw, which the catch turns into state 2.
				if (legacyData)  {
					jsonArray = root.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
				} else {
					jsonArray = root.getJSONArray("list");
				}

				// An empty list skips the loop and ends in state 1.
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonEntry = jsonArray.getJSONObject(i);

					// Each group node is optional; the has checks avoid the exception
					// getJSONObject throws for a missing key.
					JSONObject assetNode = jsonEntry.has("ASSET") ? jsonEntry.getJSONObject("ASSET") : null;
					JSONObject eventNode = jsonEntry.has("EVENT") ? jsonEntry.getJSONObject("EVENT") : null;
					JSONObject ebsNode = jsonEntry.has("EBS") ? jsonEntry.getJSONObject("EBS") : null;
					JSONObject ebpmsNode = jsonEntry.has("EBPMS") ? jsonEntry.getJSONObject("EBPMS") : null;

					// Asset or event data alone is not enough: an entry without EBS and EBPMS adds
					// nothing to the output and the scan moves on.
					if (ebsNode == null && ebpmsNode == null) {
						continue;
					}

					// Defaults to n/a when the asset node, its NAME node or the v field is absent.
					String assetName = "n/a";
					if (assetNode != null && assetNode.has("NAME")) {
						JSONObject nameNode = assetNode.getJSONObject("NAME");
						if (nameNode.has("v")) {
							assetName = nameNode.getString("v");
						}
					}
					// asset_name is appended before the timestamp check, so it stays in the output
					// even when the break below follows.
					ebsOutList.insertItem(new FvDataString("asset_name",assetName));

					// A null timestamp ends the whole scan, not only this entry, and leads to
					// state 1.
					Date masterTimestamp = findMasterTimestamp(ebsNode, ebpmsNode);
					if (masterTimestamp == null) {
						break;
					}

					// The timestamp item is written once per evaluated entry, ahead of all parsed
					// keys.
					ebsOutList.insertItem(new FvDataString("timestamp", DateTimeUtils.formatMachineReadableDateTime(masterTimestamp)));

					// Each group is parsed only when its node exists; the earlier check guarantees
					// at least one of the two does.
					if (ebsNode != null)
					{
						for (TccKeyMap keyMap : EBS_KEY_CONFIG)
							JsonToSignalParserHelper.parseSingleKey(keyMap, ebsNode, ebsOutList, masterTimestamp, false);
						for (TccKeyMap keyMap : EBS_ERROR_LISTS_KEY_CONFIG)
							JsonToSignalParserHelper.parseSingleKey(keyMap, ebsNode, ebsOutList, masterTimestamp, true);
					}

					if (ebpmsNode != null)
					{
						for (TccKeyMap keyMap : EBPMS_KEY_CONFIG)
							JsonToSignalParserHelper.parseSingleKey(keyMap, ebpmsNode, ebsOutList, masterTimestamp, false);
					}

					// The asset and event keys are built inline rather than taken from a table,
					// and share the master timestamp with the group keys.
					if (assetNode != null)
						JsonToSignalParserHelper.parseSingleKey(new TccKeyMap("MIN_LOADING_WEIGHT", "min_load_weight"), assetNode, ebsOutList, masterTimestamp, false);

					if (eventNode != null)
						JsonToSignalParserHelper.parseSingleKey(new TccKeyMap("AD_LOADING_WEIGHT", "loading_weight"), eventNode, ebsOutList, masterTimestamp, false);

					// only the first entry with ebs / ebpms data is evaluated
					signalState = new FvDataString("signal_state", "0");
					// Returning here means later entries in the list are never read, even if they
					// hold data.
					ebsOutList.insertItem(signalState);
					return rootOutItemList;
				}

				// no entry with usable data found
				signalState = new FvDataString("signal_state", "1");
				ebsOutList.insertItem(signalState);
			}
			else {
				// data not present at all
				signalState = new FvDataString("signal_state", "2");
				ebsOutList.insertItem(signalState);
			}
		} catch(Exception e) {
			// The exception is logged; any items already appended before the failure stay in the
			// output.
			Trace.e(TAG, "restDataParserEBS::parseRestData: exception trying to parse restData", e);
			// If a state item is already in the list, its value is changed to 2 instead of
			// appending a second state item.
			if (signalState == null) {
				ebsOutList.insertItem(new FvDataString("signal_state", "2"));
			} else {
				signalState.mValue = "2";
			}
		}

		return rootOutItemList;
	}

	/**
	 * Folds the three key tables into one timestamp: the first call starts with null and each
	 * later call gets the previous result as its third argument, with the EBS tables passed before
	 * the EBPMS table. Either node may be null here, since the caller requires only one of them to
	 * exist; any exception reaches the caller's catch and becomes state 2.
	 */
	private Date findMasterTimestamp(JSONObject ebsNode, JSONObject ebpmsNode) throws Exception
	{
		Date masterTimestamp = JsonToSignalParserHelper.findMasterTimestampForKeyGroup(ebsNode, EBS_KEY_CONFIG, null);
		masterTimestamp = JsonToSignalParserHelper.findMasterTimestampForKeyGroup(ebsNode, EBS_ERROR_LISTS_KEY_CONFIG, masterTimestamp);
		masterTimestamp = JsonToSignalParserHelper.findMasterTimestampForKeyGroup(ebpmsNode, EBPMS_KEY_CONFIG, masterTimestamp);

		return masterTimestamp;
	}

}
