package eu.ralvara.app.event;

/**
 * Posted on the EventBus: new POI data arrived.
 */
public class NewPoiDataEvent {
    public NewPoiDataEvent() {
    }
}
