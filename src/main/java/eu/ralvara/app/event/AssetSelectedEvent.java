package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the id of the asset the service selected.
 */
public class AssetSelectedEvent {

    private final String assetId;

    public AssetSelectedEvent(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetId() {
        return assetId;
    }
}
