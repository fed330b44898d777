package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.fvdata.FvDataList;

import org.json.JSONObject;

import java.util.Set;

/**
 * Turns the JSON answer of a REST request into DataMgr signals.
 * legacyData: true for answers that came as macro 125, false for direct TCC REST answers.
 */
public interface IJsonToSignalParser {

    /** the whitelist entries the request needs so the answer holds the data of this parser */
    Set<String> getWhitelistEntries(boolean legacyData);

    /** @return the signals to set in DataMgr */
    FvDataList parseJsonToFvSignals(JSONObject jsonRoot, boolean legacyData);
}
