/*
 * Pairs this device's own coupled asset with the coupling request currently in progress, if there
 * is one.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class CouplingState implements Serializable {

    private CoupledAsset ownAsset;
    private CouplingRequest couplingRequest = null;


    /**
     * Replaces a null asset with a new CoupledAsset of type DEVICE. updateAsset stores null as
     * given, which is why getCopy and getStateString still check for it.
     */
    public CouplingState(CoupledAsset ownAsset) {

        this.ownAsset = ownAsset;
        if (ownAsset == null)
            this.ownAsset = new CoupledAsset(true, null, null, BaseAsset.AssetType.DEVICE, null, null);
    }

    public void updateAsset(CoupledAsset asset)
    {
        this.ownAsset = asset;
    }

    public void setRequest(CouplingRequest request) {

        this.couplingRequest = request;
    }

    public CoupledAsset getOwnAsset() { return ownAsset; }

    public CouplingRequest getCouplingRequest() { return couplingRequest; }

    /**
     * Copies through each part's own getCopy; a null request stays null in the copy.
     */
    public CouplingState getCopy() {

        CouplingState copy = new CouplingState(ownAsset != null ? ownAsset.getCopy() : null);
        if (couplingRequest != null) copy.setRequest(couplingRequest.getCopy());
        return copy;
    }

    public String getStateString() {

        return ownAsset != null ? ownAsset.getStateString() : null;
    }
}
