package com.solmetor.lib.proxy.common.poimgr;

import eu.ralvara.common.model.PoiData;

/**
 * POI / geofence list ("CompPoiMgr").
 */
public interface IPoiMgr {
    /** automatic refresh at most every 15 minutes */
    Long AUTO_REFRESH_POI_DATA_MINIMUM_DELAY = 15 * 60 * 1000L;
    /** no manual refresh */
    Long MANUAL_REFRESH_POI_DATA_DISABLED = null;

    PoiData getPoiData();

    void updatePoiList();
}
