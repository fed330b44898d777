package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureAsset;

/**
 * Follows whether an asset's temperature data is up to date.
 */
public interface IAssetStateMachine {
    /** @return true if the asset's data has just become outdated */
    boolean update(TemperatureAsset asset);
}
