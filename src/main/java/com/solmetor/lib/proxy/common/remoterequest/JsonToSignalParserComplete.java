package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.JsonUtils;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 *
 * Simple implementation of an {@link IJsonToSignalParser}: it copies the JSON fields to an FVList, which is streamed as XML and returned wrapped in a "CompleteReply" list.
 *
 */
public class JsonToSignalParserComplete implements IJsonToSignalParser {

	/**
	 * @see IJsonToSignalParser#getWhitelistEntries(boolean)
	 */
	@Override
	public Set<String> getWhitelistEntries(boolean legacyData) {
		// This parser declares no whitelist entries in either mode.
		return new HashSet<String>();
	}

	@Override
	public FvDataList parseJsonToFvSignals(JSONObject jsonRoot, boolean legacyData) {
		FvDataList fvList = JsonUtils.JsonToFvGeneric(jsonRoot);

		FvDataXmlStreamer.streamLight(fvList);

		jsonRoot.length();

		FvDataList output = new FvDataList("CompleteReply");
		// The converted fields go directly under "CompleteReply", one level below the output root.
		output.insertAll(fvList);

		return output;
	}
}
