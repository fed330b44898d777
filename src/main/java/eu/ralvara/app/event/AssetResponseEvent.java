package eu.ralvara.app.event;

import eu.ralvara.common.model.AssetResponse;

/**
 * Posted on the EventBus: the service's answer to an asset request.
 */
public class AssetResponseEvent {

    private final AssetResponse assetResponse;

    public AssetResponseEvent(AssetResponse assetResponse) {
        this.assetResponse = assetResponse;
    }

    public AssetResponse getAssetResponse() {
        return assetResponse;
    }
}
