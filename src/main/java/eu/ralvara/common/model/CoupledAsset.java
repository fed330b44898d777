package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * An asset in the coupling tree of the own device: its parent (the asset it is fixed to), its
 * child, and the asset coupled to it with the coupling mode.
 */
public class CoupledAsset extends BaseAsset implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CouplingMode { UNKOWN, ON_DEMAND, AUTOMATIC, FIXED }

    private final boolean ownAsset;
    private final Boolean isTruck;
    private CoupledAsset parentAsset = null;
    private CoupledAsset childAsset = null;
    private CoupledAsset coupledAsset = null;
    private CouplingMode couplingMode = null;

    public CoupledAsset(boolean ownAsset, String assetName, String assetId, AssetType assetType,
                        String assetTypeString, Boolean isTruck)
    {
        super(assetName, assetId, assetType, assetTypeString);
        this.ownAsset = ownAsset;
        this.isTruck = isTruck;
    }

    public void setParent(CoupledAsset parent)
    {
        this.parentAsset = parent;
    }

    public void setChild(CoupledAsset child)
    {
        this.childAsset = child;
    }

    public void setCoupled(CoupledAsset coupled, CouplingMode mode)
    {
        this.coupledAsset = coupled;
        this.couplingMode = mode;
    }

    public CoupledAsset getParentAsset()
    {
        return parentAsset;
    }

    public CoupledAsset getCoupledAsset()
    {
        return coupledAsset;
    }

    public CouplingMode getCouplingMode()
    {
        return couplingMode;
    }

    /**
     * Deep copy of this asset and its linked assets.
     */
    public CoupledAsset getCopy()
    {
        CoupledAsset copy = new CoupledAsset(ownAsset, assetName, assetId, assetType, assetTypeString, isTruck);
        copy.parentAsset = parentAsset != null ? parentAsset.getCopy() : null;
        copy.childAsset = childAsset != null ? childAsset.getCopy() : null;
        copy.coupledAsset = coupledAsset != null ? coupledAsset.getCopy() : null;
        copy.couplingMode = couplingMode;
        return copy;
    }

    /**
     * For example "T1(TRUCK) parent[...] child[...] coupled(ON_DEMAND)[...]".
     */
    public String getStateString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(assetName).append('(').append(assetType != null ? assetType.name() : assetTypeString).append(')');
        if (parentAsset != null)
            sb.append(" parent[").append(parentAsset.getStateString()).append(']');
        if (childAsset != null)
            sb.append(" child[").append(childAsset.getStateString()).append(']');
        if (coupledAsset != null)
            sb.append(" coupled(").append(couplingMode).append(")[").append(coupledAsset.getStateString()).append(']');
        return sb.toString();
    }
}
