/*
 * Immutable holder that hands map data to EventBus subscribers; the constructor stores the
 * reference unchecked, null included.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.MapDataFormat;

/**
 * Posted on the EventBus: map data.
 */
public class MapResponseEvent {

    private final MapDataFormat mapData;

    public MapResponseEvent(MapDataFormat mapData) {
        this.mapData = mapData;
    }

    public MapDataFormat getMapData() {
        return mapData;
    }
}
