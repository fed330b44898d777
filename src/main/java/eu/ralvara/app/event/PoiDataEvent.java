package eu.ralvara.app.event;

import eu.ralvara.common.model.PoiData;

/**
 * Posted on the EventBus: the POI data.
 */
public class PoiDataEvent {

    private final PoiData poiData;

    public PoiDataEvent(PoiData poiData) {
        this.poiData = poiData;
    }

    public PoiData getPoiData() {
        return poiData;
    }
}
