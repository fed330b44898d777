package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureAsset;

import java.util.Date;

/**
 * An asset's data is outdated when its timestamp is older than its temperatures timeout
 * (seconds). update() reports the change from up to date to outdated once.
 */
public class AssetStateMachine implements IAssetStateMachine {

    private boolean mOutdated = false;

    @Override
    public boolean update(TemperatureAsset asset) {
        Integer timeout = asset.getTemperaturesTimeout();
        Date timestamp = asset.getTimestamp();
        boolean outdated = timeout != null && timestamp != null
                && (new Date().getTime() - timestamp.getTime()) > timeout * 1000L;
        boolean changed = outdated && !mOutdated;
        mOutdated = outdated;
        return changed;
    }
}
