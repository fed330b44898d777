/*
 * Gives access to the known temperature ranges and to the range chosen for each sensor of an
 * asset, addressed by asset name and sensor index and set by range id.
 */
package com.solmetor.lib.proxy.common.temperatureranges;

import eu.ralvara.common.model.TemperatureRange;

import java.util.List;

/**
 * Local temperature ranges per asset sensor ("TempRanges").
 */
public interface ITemperatureRanges {
    List<TemperatureRange> getRanges();

    TemperatureRange getTemperatureRange(String assetName, int temperatureIndex);

    void setTemperatureRange(String assetName, int temperatureIndex, String temperatureRangeId);
}
