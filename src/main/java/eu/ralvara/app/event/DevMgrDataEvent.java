package eu.ralvara.app.event;

import eu.ralvara.common.model.DevMgrData;

/**
 * Posted on the EventBus: device manager data.
 */
public class DevMgrDataEvent {

    private final DevMgrData devMgrData;

    public DevMgrDataEvent(DevMgrData devMgrData) {
        this.devMgrData = devMgrData;
    }

    public DevMgrData getDevMgrData() {
        return devMgrData;
    }
}
