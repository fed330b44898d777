/*
 * Builds the "int_trailerdata_bbv" brake-pad tree from the first "list" element that has a "BPW"
 * object; for legacy data the list sits under R[0].D. The two hub application-state timestamps set
 * the entry's reference time. Each value copied in must carry its own hub's timestamp, so readings
 * from other measurements are dropped. parseBrakePad expands one wheel into four keys, and
 * parseSingleKeyBBV does the timestamp check and the lining-warning override. "signal_state" is
 * "0" when an entry is parsed and "1" when no element has "BPW". It is "2" for a null root, an
 * entry without hub times, or an exception.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserBBV implements IJsonToSignalParser {

	public static final String TAG = "JsonToSignalParserBBV";

	/**
	 * @see IJsonToSignalParser#getWhitelistEntries(boolean)
	 */
	@Override
	public Set<String> getWhitelistEntries(boolean legacyData) {
		Set<String> whitelistEntries = new HashSet<String>();

		whitelistEntries.add("BPW");
		whitelistEntries.add("ASSET_NAME");
		whitelistEntries.add("ASSET_ID");
		whitelistEntries.add("EVENT_AD_COUPL*");

		return whitelistEntries;
	}
	
	/**
	 * @see IJsonToSignalParser#parseJsonToFvSignals(JSONObject, boolean)
	 */
	@Override
	public FvDataList parseJsonToFvSignals(JSONObject jsonRoot, boolean legacyData) {
		FvDataList output = new FvDataList("output");

		FvDataList intOutput = new FvDataList("int_trailerdata_bbv");
		output.insertItem(intOutput);

		FvDataString signalStateEntry = null;
		try {
			if (jsonRoot != null)
			{
				JSONArray jsonArray = null;
				if (legacyData) {
					jsonArray = jsonRoot.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
				}
				else {
					jsonArray = jsonRoot.getJSONArray("list");
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject entry = jsonArray.getJSONObject(i);
					if (entry.has("BPW")) {
						// Stays "n/a" unless ASSET.NAME.v exists.
						String assetName = "n/a";
						if (entry.has("ASSET")) {
							JSONObject jsonObjAsset = entry.getJSONObject("ASSET");
							if (jsonObjAsset != null && jsonObjAsset.has("NAME")) {
								JSONObject jsonObjAssetName = jsonObjAsset.getJSONObject("NAME");
								if (jsonObjAssetName != null && jsonObjAssetName.has("v")) {
									assetName = jsonObjAssetName.getString("v");
								}
							}
						}

						JSONObject jsonObjBpw = entry.getJSONObject("BPW");

						String hub1State = null;
						String hub1Time = null;
						String hub1TimeString = null;
						if (jsonObjBpw.has("BD_HUB1_APPLICATION_STATE")) {
							JSONObject jsonObjBpwHub1State = jsonObjBpw.getJSONObject("BD_HUB1_APPLICATION_STATE");
							if (jsonObjBpwHub1State != null && jsonObjBpwHub1State.has("t")) {
								hub1TimeString = jsonObjBpwHub1State.getString("t");

								// The hub's "t" string is used as its state, as its comparison
								// time and as the time each value of that hub must match.
								hub1State = hub1TimeString;
								hub1Time = hub1TimeString;
							}
						}

						String hub2State = null;
						String hub2Time = null;
						String hub2TimeString = null;
						if (jsonObjBpw.has("BD_HUB2_APPLICATION_STATE")) {
							JSONObject jsonObjBpwHub2State = jsonObjBpw.getJSONObject("BD_HUB2_APPLICATION_STATE");
							if (jsonObjBpwHub2State != null && jsonObjBpwHub2State.has("t")) {
								hub2TimeString = jsonObjBpwHub2State.getString("t");

								hub2State = hub2TimeString;
								hub2Time = hub2TimeString;
							}
						}

						//choose the timestamp of this entry: the earlier one if both hubs have a parsable time, hub2 on a tie
						String stateString = null;
						if (hub1Time == null && hub2Time == null) {
							stateString = null;
						}
						else {
							Date hub1TimeDate = null;
							Date hub2TimeDate = null;

							if (hub1Time != null) {
								hub1TimeDate = DateTimeUtils.parseMachineReadableDateTime(hub1Time);
							}

							if (hub2Time != null) {
								hub2TimeDate = DateTimeUtils.parseMachineReadableDateTime(hub2Time);
							}

							// When hub1's time is missing or parses to null, hub2's raw string is
							// taken even if it is null or unparsable. So hub1 with an unparsable
							// time and no hub2 gives null and state "2".
							if (hub1TimeDate == null) {
								stateString = hub2Time;
							}
							else if (hub2TimeDate == null) {
								stateString = hub1Time;
							}
							else {
								if (hub1TimeDate.getTime() >= hub2TimeDate.getTime()) {
									stateString = hub2Time;
								}
								else {
									stateString = hub1Time;
								}
							}
						}

						//Fill the fv signal list
						if (stateString != null) {
							FvDataString assetEntry = new FvDataString("asset_name", assetName);
							intOutput.insertItem(assetEntry);

							FvDataString lastState = new FvDataString("timestamp", stateString);
							intOutput.insertItem(lastState);

							if (hub1State != null) {
								FvDataString assetTimeDiff = new FvDataString("timestamp1", hub1State);
								intOutput.insertItem(assetTimeDiff);
							}

							// Hub2's axles are walked only when its timestamp exists, but hub1's
							// always are. With only hub2 present, hub1's axles get empty left and
							// right lists, because a null measureTime matches no "t".
							int hubCount = 1;
							if (hub2State != null) {
								hubCount = 2;
								FvDataString assetTimeDiff = new FvDataString("timestamp2", hub2State);
								intOutput.insertItem(assetTimeDiff);
							}

							parseSingleKeyBBV("BD_HUB1_APPLICATION_STATE", "app_state", jsonObjBpw, intOutput, hub1TimeString, null);
							parseSingleKeyBBV("BD_HUB1_INITIAL_OPERATION", "init_state", jsonObjBpw, intOutput, hub1TimeString, null);
							// Called even without a hub2 time; a null measureTime never equals a
							// "t" value, so nothing is added.
							parseSingleKeyBBV("BD_HUB2_APPLICATION_STATE", "app_state2", jsonObjBpw, intOutput, hub2TimeString, null);
							parseSingleKeyBBV("BD_HUB2_INITIAL_OPERATION", "init_state2", jsonObjBpw, intOutput, hub2TimeString, null);

							for (int hubCounter = 1; hubCounter <= hubCount; hubCounter++) {
								for (int axleCounter = 1; axleCounter <= 3; axleCounter++)  {

									// Hub2 continues the numbering: hubCounter 2 with axleCounter
									// 3 gives axle6. parseBrakePad still builds the JSON key with
									// the per-hub index, BD_HUB2_AXLE3_...
									int axleNumber = axleCounter + ((hubCounter - 1) * 3);

									String axleString = String.format("axle%d", axleNumber);
									FvDataList axleEntry = new FvDataList(axleString);
									intOutput.insertItem(axleEntry);

									{
										FvDataList leftEntry = new FvDataList("left");
										axleEntry.insertItem(leftEntry);

										parseBrakePad(axleCounter, "LEFT", jsonObjBpw, leftEntry, (hubCounter == 1) ? hub1TimeString : hub2TimeString, hubCounter);
									}

									{
										FvDataList rightEntry = new FvDataList("right");
										axleEntry.insertItem(rightEntry);

										parseBrakePad(axleCounter, "RIGHT", jsonObjBpw, rightEntry, (hubCounter == 1) ? hub1TimeString : hub2TimeString, hubCounter);
									}
								}
							}

							signalStateEntry = new FvDataString("signal_state", "0");
							intOutput.insertItem(signalStateEntry);

							// Only the first element with "BPW" is used, whether or not it had a
							// timestamp; later elements are ignored.
							break;
						}
						else {
							signalStateEntry = new FvDataString("signal_state", "2");
							intOutput.insertItem(signalStateEntry);

							break;
						}
					}
				}

				// No element had "BPW", which is reported as "1", separate from the error state
				// "2".
				if (signalStateEntry == null) {
					FvDataString newSignalStateEntry = new FvDataString("signal_state", "1");
					intOutput.insertItem(newSignalStateEntry);
				}
			} else {
				signalStateEntry = new FvDataString("signal_state", "2");
				intOutput.insertItem(signalStateEntry);
			}
		} catch (Exception ex) {
			Trace.e(TAG, "restDataParserBBV::parseRestData: exception trying to parse restData", ex);
			if (signalStateEntry == null) {
				signalStateEntry = new FvDataString("signal_state", "2");
				intOutput.insertItem(signalStateEntry);
			} else {
				signalStateEntry.mValue = "2";
			}
		}

		return output;
	}

	/**
	 * hubCount here is the hub index, 1 or 2; hub 1, axle 2, side "LEFT" reads keys starting
	 * "BD_HUB1_AXLE2_LEFT_". Only lining has a warning key that can suppress its value.
	 */
	private void parseBrakePad(int axleNumber, String side, JSONObject jsonObjBpw, FvDataList entry, String measureTime, int hubCount) throws Exception{
		String strNamePrefix = String.format("BD_HUB%d_AXLE%d_%s_", hubCount, axleNumber, side);

		//LINING
		String strName = strNamePrefix + "LINING";
		String strNameWarning = strNamePrefix + "LINING_WARNING";

		parseSingleKeyBBV(strName, "lining", jsonObjBpw, entry, measureTime, strNameWarning);

		//CLEARANCE
		strName = strNamePrefix + "CLEARANCE_WARNING";
		parseSingleKeyBBV(strName, "clearance", jsonObjBpw, entry, measureTime, null);

		//MOBILITY
		strName = strNamePrefix + "MOBILITY_WARNING";
		parseSingleKeyBBV(strName, "mobility", jsonObjBpw, entry, measureTime, null);

		//SENSORSTATE
		strName = strNamePrefix + "SENSORSTATE";
		parseSingleKeyBBV(strName, "sensor", jsonObjBpw, entry, measureTime, null);

	}

	/**
	 * A non-null lining names a warning key. If that warning has the same "t" as measureTime and a
	 * non-empty "v", the main value is dropped; otherwise, or when the warning is absent, the main
	 * key is read. A value is added under fvKey only when the key's own "t" equals measureTime and
	 * it has "v". LINING {t:T, v:"5"} with LINING_WARNING {t:T, v:"1"} adds nothing; with warning
	 * v "" or another t it adds lining="5".
	 */
	private void parseSingleKeyBBV(String key, String fvKey, JSONObject jsonObj, FvDataList parentFvSignalList, String measureTime, String lining) throws Exception {
		if (jsonObj.has(key)) {
			JSONObject jsonKey = null;

			//_LINING_WARNING
			if (lining != null) {
				JSONObject jsonKeyWarn = null;
				if (jsonObj.has(lining) && (jsonKeyWarn = jsonObj.getJSONObject(lining)) != null && jsonKeyWarn.has("t")) {
					if (jsonKeyWarn.getString("t").equals(measureTime))	{
						//valeur sur meme timestamp

						if (jsonKeyWarn.has("v") && !StringUtils.isEmpty(jsonKeyWarn.getString("v"))) {
							// a warning value exists for this timestamp, so the key itself is not used
						}
						else {
							jsonKey = jsonObj.getJSONObject(key);
						}
					}
					else {
						//valeur sur autre timestamp
						jsonKey = jsonObj.getJSONObject(key);
					}
				}
				else {
					jsonKey = jsonObj.getJSONObject(key); //si absent alors utiliser champ LINING
				}
			}
			else {
				jsonKey = jsonObj.getJSONObject(key);  //si pas de _LIINING_WARNING alors utiliser champ clearance/mobilit/sensor
			}

			if (jsonKey != null && jsonKey.has("t") && jsonKey.getString("t").equals(measureTime)) {
				if (jsonKey.has("v")) {
					String value = jsonKey.getString("v");
					FvDataString fvItem = new FvDataString(fvKey, value);
					parentFvSignalList.insertItem(fvItem);
				}
			}
		}
	}

}
