/*
 * Reads the box serial number and asset name from the first element of the reply's "list", which
 * sits under R[0].D for legacy data. In SL-app mode only the name is emitted, as
 * "int_asset_name_slapp". Otherwise the current "int_asset_name_cache" list is fetched from the
 * DataMgr, the entry keyed by this serial number is replaced or inserted, and the whole cache is
 * emitted, so names build up across replies. Any exception is logged and leaves "output" empty.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserAssetName implements IJsonToSignalParser {

	private static final String TAG = "AssetName";

	/**
	 * Set once by the constructor; picks between the single-name signal and the serial-number
	 * cache.
	 */
	private boolean mIsSlApp = false;

	public JsonToSignalParserAssetName(boolean slApp) {
		mIsSlApp = slApp;
	}

	/**
	 * @see com.solmetor.lib.proxy.common.remoterequest.IJsonToSignalParser#getWhitelistEntries(boolean)
	 */
	@Override
	public Set<String> getWhitelistEntries(boolean legacyData) {
		Set<String> whitelistEntries = new HashSet<String>();

		whitelistEntries.add("ASSET_BOX_SERIAL_NUMBER");
		whitelistEntries.add("ASSET_NAME");

		return whitelistEntries;
	}

	@Override
	public FvDataList parseJsonToFvSignals(JSONObject jsonRoot, boolean legacyData) {
		FvDataList output = new FvDataList("output");

		try {
			JSONObject first = null;

			JSONArray jsonArray = null;
			if (legacyData) {
				jsonArray = jsonRoot.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
			} else {
				jsonArray = jsonRoot.getJSONArray("list");
			}

			// Only the first list element is read; an empty list throws and is logged by the
			// catch.
			first = jsonArray.getJSONObject(0);

			JSONObject assetObject = first.getJSONObject("ASSET");
			String boxSerialNumber = assetObject.getString("BOX_SERIAL_NUMBER");
			String assetName = assetObject.getString("NAME");

			Trace.d(TAG, "boxSerialNumber:" + boxSerialNumber + ", assetName:" + assetName);

			if (mIsSlApp) {
				// An empty name is skipped here but would still be stored in cache mode.
				if (assetName != null && assetName.length() > 0) {
					FvDataString signal = new FvDataString("int_asset_name_slapp", assetName);
					output.insertItem(signal);
				}
			} else {
				// The entry is added to a clone, not to the list taken from the signal. The
				// updated cache is returned as output rather than written to the DataMgr here.
				FvDataList assetNameCache = (FvDataList) getAssetNameCacheSignal().clone();
				FvDataString assetEntry = new FvDataString(boxSerialNumber, assetName);
				assetNameCache.replaceOrInsertItem(assetEntry);

				Trace.d(TAG, "Setting asset name cache: " + assetNameCache);

				if (assetNameCache != null) {
					output.insertItem(assetNameCache);
				}
			}
		} catch (Exception ex) {
			Trace.w(TAG, "Could not extract asset name info from JSON data: " + jsonRoot, ex);
		}

		return output;
	}

	/**
	 * Fetches the current asset name cache state from the signal tree. Returns a non-null empty FvDataList if the asset name cache had not been initialized yet.
	 * 
	 * @return the asset name cache signal
	 */
	private FvDataList getAssetNameCacheSignal() {
		// read the asset name cache from the datamgr signal
		FvDataList currentAssetNameCache = null;

		// Falls back to a new empty list when the DataMgr component is absent, the signal is not
		// VALID, or its value is not a list.
		IDataMgr mDataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
		if (mDataMgr != null) {
			Signal currentAssetNameCacheSignal = mDataMgr.getSignal("int_asset_name_cache");
			if (currentAssetNameCacheSignal.getStatus() == SignalStatus.VALID) {
				IFvData fv = currentAssetNameCacheSignal.getValue();
				if (fv instanceof FvDataList) {
					currentAssetNameCache = (FvDataList) fv;
				}
			}
		}

		if (currentAssetNameCache == null) {
			currentAssetNameCache = new FvDataList("int_asset_name_cache");
		}

		return currentAssetNameCache;
	}
}
