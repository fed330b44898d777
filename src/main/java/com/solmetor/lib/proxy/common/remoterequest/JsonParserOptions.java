/*
 * Turns a JSON reply into an FV tree under "output" and "int_latestdata_options". The tree holds
 * an optional "EBS" list of error lists and a "signal_state" string. getWhitelistEntriesStatic
 * names the JSON keys to request, and parseJsonToFvSignals reads the same three keys back from the
 * "EBS" object, handing each to parseSingleOptionsKey. The state is "0" when parsing finishes and
 * "2" for a null root or any exception; EBS entries already inserted before an exception stay in
 * the tree.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParserOptions implements IJsonToSignalParser {
	public static final String TAG = "JsonParserOptions";

	/**
	 * The keys that are contained within the JSON EBS object.
	 */
	private static class OptionsKeys {
		/**
		 * The key of the object holding these error lists in the TCC JSON data.
		 */
		final String tccKey;

		/**
		 * the key which is used to save these error lists into the FV tree.
		 */
		final String fvKey;

		private OptionsKeys(String tccKey, String fvKey) {
			this.tccKey = tccKey;
			this.fvKey = fvKey;
		}
	}

	/**
	 * The whitelist and the parser both loop over this array, so an added pair is requested and
	 * parsed with no other change.
	 */
	private static final OptionsKeys[] EBS_ERROR_LISTS_OPTIONS_KEYS = {
			new OptionsKeys("BD_DTC_MAJOR_ERROR_LIST", "transl_major"),
			new OptionsKeys("BD_DTC_CRITICAL_ERROR_LIST", "transl_critical"),
			new OptionsKeys("BD_DTC_TRIVIAL_ERROR_LIST", "transl_trivial") };
	
	/**
	 * @see IJsonToSignalParser#getWhitelistEntries(boolean)
	 */
	@Override
	public Set<String> getWhitelistEntries(boolean legacyData) {	
		return getWhitelistEntriesStatic(legacyData);
	}
	
	public static Set<String> getWhitelistEntriesStatic(boolean legacyData) {
		
		Set<String> whitelistEntries = new HashSet<String>();
		// Legacy requests ask for the whole "EBS" object; others ask for each list by a prefixed
		// key, e.g. "EBS_BD_DTC_MAJOR_ERROR_LIST".
		if (legacyData) {
			whitelistEntries.add("EBS");
		}
		else {
			for (OptionsKeys entry : EBS_ERROR_LISTS_OPTIONS_KEYS) {
				String modifiedKey = "EBS_" + entry.tccKey;
				whitelistEntries.add(modifiedKey);
			}
		}
		return whitelistEntries;
	}

	/**
	 * @see IJsonToSignalParser#parseJsonToFvSignals(JSONObject, boolean)
	 */
	@Override
	public FvDataList parseJsonToFvSignals(JSONObject jsonRoot, boolean legacyData) {
		FvDataList fvRoot = new FvDataList("output");

		FvDataList intRoot = new FvDataList("int_latestdata_options");
		fvRoot.insertItem(intRoot);

		FvDataString signalState = null;

		try {
			if (jsonRoot != null) {
				if (legacyData) {
					// Legacy payloads sit under R[0].D; a missing level throws into the catch and
					// sets state "2".
					jsonRoot = jsonRoot.getJSONArray("R").getJSONObject(0).getJSONObject("D");
				}

				JSONObject jsonEbsObj = null;
				if (jsonRoot != null && jsonRoot.has("EBS")) {
					jsonEbsObj = jsonRoot.getJSONObject("EBS");
				}

				if (jsonEbsObj != null) {
					FvDataList ebsRoot = new FvDataList("EBS");
					intRoot.insertItem(ebsRoot);

					for (OptionsKeys entry : EBS_ERROR_LISTS_OPTIONS_KEYS) {
						parseSingleOptionsKey(entry, jsonEbsObj, ebsRoot);
					}
				}

				signalState = new FvDataString("signal_state", "0");
				intRoot.insertItem(signalState);
				
			} else {
				signalState = new FvDataString("signal_state", "2");
				intRoot.insertItem(signalState);
			}
		} catch (Exception ex) {
			Trace.e(TAG, "parseJsonToFv: exception trying to parse restData", ex);
			if (signalState == null) {
				FvDataString newSignalState = new FvDataString("signal_state", "2");
				intRoot.insertItem(newSignalState);
			} else {
				signalState.mValue = "2";
			}
		}
		return fvRoot;
	}

	/**
	 * Parses the "range" string as comma-separated "code:text" pairs, adding one string per valid
	 * pair; the list is attached only if at least one pair was valid.
	 */
	private void parseSingleOptionsKey(OptionsKeys key, JSONObject jsonObj, FvDataList parentFvData) throws Exception {
		if (jsonObj.has(key.tccKey)) {
			JSONObject jsonObjKey = jsonObj.getJSONObject(key.tccKey);

			FvDataList fvList = new FvDataList(key.fvKey);

			String range = null;
			if (jsonObjKey != null && jsonObjKey.has("range")) {
				range = jsonObjKey.getString("range");
			}

			boolean foundAnyValidEntry = false;
			if (range != null) {
				String[] resultsByRange = range.split("\\s*,\\s*");
				if (resultsByRange != null && resultsByRange.length > 0) {
					for (final String thisEntry : resultsByRange) {
						String[] resultsBySemicolon = thisEntry.split(":");
						// "C:1:2" gives three parts and "A1:" gives one, because split drops the
						// trailing empty string, so both are skipped.
						if (resultsBySemicolon != null && resultsBySemicolon.length == 2 && !(StringUtils.isEmpty(resultsBySemicolon[0]))) {
							String value = null;
							// "A1:x - Brake" yields A1="Brake", while "B2:Low" keeps "Low".
							int indexSpaceMinusSpace = resultsBySemicolon[1].indexOf(" - ");
							if (indexSpaceMinusSpace >= 0) {
								value = resultsBySemicolon[1].substring(indexSpaceMinusSpace + 3);
							} else {
								value = resultsBySemicolon[1];
							}

							FvDataString fvItem = new FvDataString(resultsBySemicolon[0], value);
							fvList.insertItem(fvItem);
							foundAnyValidEntry = true;
						}
					}
				}
			}

			if (foundAnyValidEntry == true) {
				parentFvData.insertItem(fvList);
			}
		}
	}

	/**
	 * Joins elements with commas, each prefixed with leadingString, using "BADFORMAT" where
	 * getString throws; ["a","b"] with "x" gives "xa,xb", and null input or an empty array gives
	 * null.
	 */
	private String parseJsonArrayToString(JSONArray ary, String leadingString) {
		String str = null;
		if (ary != null && leadingString != null) {
			for (int i = 0 ; i < ary.length() ; i++) {
				try {
					str = ((str != null) ? (str + ",") : "") + leadingString + ary.getString(i); 
				} catch (Exception ex) {
					str = ((str != null) ? (str + ",") : "") + "BADFORMAT"; 
				}
			}
		}
		return str;
	}

}
