package com.solmetor.lib.proxy.common.appmgr.handler;

import eu.ralvara.common.model.Temperatures;

/**
 * Gives the current temperatures of the assets.
 */
public interface IQueryTemperatures {
    /** @param assetIndex the asset to query, or null for all */
    Temperatures queryTemperatures(Integer assetIndex) throws TemperaturesHandler.QueryFailedException;
}
