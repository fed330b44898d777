/*
 * Holds the latest live data snapshot for a vehicle: update interval, signal state, a failure flag
 * and an array of per-asset readings. changeInAssetsDetected tells whether a new snapshot's asset
 * list differs in shape or names. updateData merges a new snapshot into this one and carries each
 * asset's expanded flag over.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class VehicleData implements Serializable
{
    private Integer updateInterval;
    private boolean dataFailure;

    private VehicleDataAsset[] mAssets = null;
    private int signal_state;

    public VehicleData()
    {
        // New instances start with signal state 1, not 0.
        signal_state = 1;
    }

    public static VehicleData createInstance()
    {
        VehicleData data = new VehicleData();
        data.setUpdateInterval(5);

        return data;
    }

    public int getSignalState()
    {
        return signal_state;
    }

    public void setSignalState(int signalState)
    {
        signal_state = signalState;
    }

    public boolean getDataFailure()
    {
        return dataFailure;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setDataFailure(Boolean dataFailure)
    {
        this.dataFailure = dataFailure;
    }

    public Integer getUpdateInterval()
    {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    public int getSignal_state()
    {
        return signal_state;
    }

    public void setSignal_state(int signal_state)
    {
        this.signal_state = signal_state;
    }

    public boolean isDataFailure()
    {
        return dataFailure;
    }

    public void setDataFailure(boolean dataFailure)
    {
        this.dataFailure = dataFailure;
    }

    public VehicleDataAsset[] getAssets()
    {
        return mAssets;
    }

    public VehicleDataAsset getAsset(Integer assetIndex)
    {
        // Returns null when there is no array, no index, or the index is past the end; a negative
        // index is not checked and throws ArrayIndexOutOfBoundsException.
        if( mAssets == null || assetIndex == null || mAssets.length <= assetIndex )
            return null;

        return mAssets[assetIndex];
    }

    public void setAssets(VehicleDataAsset[] assets)
    {
        mAssets = assets;
    }

    /**
     * Returns true if either snapshot reports a failure, either array is null, the counts differ,
     * or any name at the same position differs. Any exception, such as from a null vdNew or a null
     * entry, also counts as a change. Example: assets named [A, B] against [B, A] give true.
     */
    public boolean changeInAssetsDetected(VehicleData vdNew)
    {
        try {
            if (dataFailure || vdNew.getDataFailure()) return true;

            VehicleDataAsset[] assetsNew = vdNew.getAssets();

            if (mAssets == null || assetsNew == null || mAssets.length != assetsNew.length)
                return true;

            for (int i = 0; i < mAssets.length; i++)
            {
                if( !mAssets[i].getAssetName().equals(assetsNew[i].getAssetName()))
                    return true;
            }
        }
        catch (Exception e)
        {
            return true;
        }
        return false;
    }

    // Daten die bereits bei Erzeugung der Liste bekannt sind (UI-Darstellung zusammengeklappt/aufgeklappt!) müssen bei Daten-Updates erhalten bleiben
    public void updateData(VehicleData vdNew)
    {
        this.updateInterval = vdNew.updateInterval;
        this.signal_state = vdNew.signal_state;
        this.dataFailure = vdNew.dataFailure;

        VehicleDataAsset[] assetsNew = vdNew.getAssets();

        // Assets are replaced only when both arrays exist with equal length; otherwise the old
        // array and its entries stay as they were.
        if( mAssets != null && assetsNew != null && mAssets.length == assetsNew.length )
        {
            for (int i = 0; i < mAssets.length; i++)
            {
                // The old flag is read before the slot is overwritten. Slots are written into the
                // existing array, so anyone holding the array from getAssets sees the new objects.
                // Example: a collapsed old asset and a new one with default true end up false.
                boolean uiIsExpanded = mAssets[i].getUiIsExpanded();
                this.mAssets[i] = assetsNew[i];
                this.mAssets[i].setUiIsExpanded(uiIsExpanded);
            }
        }
    }



}
