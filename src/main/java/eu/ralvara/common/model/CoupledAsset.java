/*
 * Models one node in a graph of assets linked by parent, child and coupled references, with a
 * coupling mode stored alongside the coupled link. Links are set one by one through setters and
 * may point back at each other, so the graph can contain cycles. getCopy and getStateString both
 * walk that graph from this asset, each carrying an identity-keyed map or set through the
 * recursion. Each asset is therefore handled once per walk, and a cycle ends instead of recursing
 * forever.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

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
    /**
     * Null until setCoupled is called; it is set in the same call as coupledAsset, so the two
     * change together.
     */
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
        return getCopy(new IdentityHashMap<CoupledAsset, CoupledAsset>());
    }

    private CoupledAsset getCopy(Map<CoupledAsset, CoupledAsset> copies)
    {
        // The map is keyed by identity, not equals, so an asset already copied in this walk is
        // reused. This keeps a shared asset shared in the copy and stops endless recursion when,
        // for example, A's child is B and B's parent is A.
        CoupledAsset existing = copies.get(this);
        if (existing != null)
            return existing;
        CoupledAsset copy = new CoupledAsset(ownAsset, assetName, assetId, assetType, assetTypeString, isTruck);
        // Registered before any link is followed, so a link back to this asset finds this copy
        // instead of starting a new one.
        copies.put(this, copy);
        copy.parentAsset = parentAsset != null ? parentAsset.getCopy(copies) : null;
        copy.childAsset = childAsset != null ? childAsset.getCopy(copies) : null;
        copy.coupledAsset = coupledAsset != null ? coupledAsset.getCopy(copies) : null;
        copy.couplingMode = couplingMode;
        return copy;
    }

    /**
     * For example "T1(TRUCK) parent[...] child[...] coupled(ON_DEMAND)[...]".
     */
    public String getStateString()
    {
        return getStateString(Collections.newSetFromMap(new IdentityHashMap<CoupledAsset, Boolean>()));
    }

    private String getStateString(Set<CoupledAsset> visited)
    {
        StringBuilder sb = new StringBuilder();
        // Falls back to the raw type string when the enum type is null.
        sb.append(assetName).append('(').append(assetType != null ? assetType.name() : assetTypeString).append(')');
        // The name and type are appended before the visited check, so an asset met a second time
        // prints as just "Name(TYPE)" without its links. Example: T1 whose child A1 has T1 as
        // parent gives "T1(TRUCK) child[A1(X) parent[T1(TRUCK)]]".
        if (!visited.add(this))
            return sb.toString();
        if (parentAsset != null)
            sb.append(" parent[").append(parentAsset.getStateString(visited)).append(']');
        if (childAsset != null)
            sb.append(" child[").append(childAsset.getStateString(visited)).append(']');
        if (coupledAsset != null)
            sb.append(" coupled(").append(couplingMode).append(")[").append(coupledAsset.getStateString(visited)).append(']');
        return sb.toString();
    }
}
