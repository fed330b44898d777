package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * An asset of the fleet backend: name, id and type. The type is null when the backend sent a type
 * that AssetType does not know; that type is then kept as text.
 */
public class BaseAsset implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum AssetType { DEVICE, TRUCK, TRAILER }

    protected String assetName;
    protected String assetId;
    protected AssetType assetType;
    protected String assetTypeString;

    public BaseAsset(String assetName, String assetId, AssetType assetType, String assetTypeString)
    {
        this.assetName = assetName;
        this.assetId = assetId;
        this.assetType = assetType;
        this.assetTypeString = assetTypeString;
    }

    public String getAssetName()
    {
        return assetName;
    }

    public AssetType getAssetType()
    {
        return assetType;
    }
}
