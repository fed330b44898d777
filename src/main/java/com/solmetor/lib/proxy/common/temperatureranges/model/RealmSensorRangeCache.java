package com.solmetor.lib.proxy.common.temperatureranges.model;

/**
 * Row of table_sensor_range_cache: the range chosen for one sensor of one asset.
 */
public class RealmSensorRangeCache {
    /** id_database of the RealmTemperRange */
    public int temperatureRangeFK;
    public int temperatureIndex;
    public String assetName;
}
