package eu.ralvara.app.event;

/**
 * Posted on the EventBus: asks the asset screens to refresh after a delay in ms (0: now).
 */
public class RefreshAssetEvent {

    private final int refreshDelay;

    public RefreshAssetEvent(int refreshDelay) {
        this.refreshDelay = refreshDelay;
    }

    public int getRefreshDelay() {
        return refreshDelay;
    }
}
