/*
 * Holds one snapshot of temperature data: an array of assets, range definitions, the update
 * interval, a signal state, a failure flag, display options and a BLE system state.
 * changeInAssetsDetected compares this snapshot with a previous one to decide whether the asset
 * list changed in structure. updateData copies a newer snapshot into this one in place. It
 * replaces assets only when both arrays exist and have the same length, and it carries over each
 * old asset's UI expansion flags. The asset check compares types and names by position, while
 * updateData checks only presence and length.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class Temperatures implements Serializable {
    private static final long serialVersionUID = 9L;


    private TemperatureAsset[] mAssets;

    private Integer updateInterval;

    /**
     * Set to 1 by the constructor and overwritten by updateData.
     */
    private int signal_state;

    private TemperatureRange[] mTemperatureRanges;

    private boolean dataFailure;

    private boolean mShowDetailedTimestamp;


    /**
     * updateData does not change this value, so it keeps whatever was last set here.
     */
    private boolean mUseTccAlarmRanges;

    private BleSystemState mBleSystemState;


    /**
     * updateInterval is left null and dataFailure false.
     */
    public Temperatures() {
        super();
        this.mAssets = null;
        this.mTemperatureRanges = null;
        this.signal_state = 1;
        this.mShowDetailedTimestamp = false;
        this.mUseTccAlarmRanges = false;
        this.mBleSystemState = null;
    }

    /**
     * Builds a snapshot with one dummy asset and an update interval of 5; ranges and the BLE state
     * stay null.
     */
    public static Temperatures createDummy() {
        Temperatures t = new Temperatures();
        t.setUpdateInterval(5);
        t.setDataFailure(false);
        TemperatureAsset[] assets = {TemperatureAsset.createDummy()};
        t.setAssets(assets);
        t.setShowDetailedTimestamp(false);
        return t;
    }


    public TemperatureRange[] getTemperatureRanges(){
        return mTemperatureRanges;
    }

    public void setTemperatureRanges(TemperatureRange[] ranges) {
        mTemperatureRanges = ranges;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    public int getSignalState() {
        return this.signal_state;
    }

    public void setSignalState(int signal_state) {
        this.signal_state = signal_state;
    }

    public TemperatureAsset[] getAssets() {
        return mAssets;
    }
    /**
     * Returns null for a null array, a null index or an index at or beyond the length. Example:
     * with 3 assets, idx 3 gives null, while a negative index is not caught and throws
     * ArrayIndexOutOfBoundsException.
     */
    public TemperatureAsset getAsset(Integer idx) {
        if ((mAssets != null) && (idx != null) && (mAssets.length > idx)) {
            return mAssets[idx];
        } else {
            return null;
        }
    }

    public void setAssets(TemperatureAsset[] assets) {
        this.mAssets = assets;
    }

    public boolean getDataFailure() {
        return dataFailure;
    }

    public void setDataFailure(boolean dataFailure) {
        this.dataFailure = dataFailure;
    }

    public boolean getShowDetailedTimestamp() {
        return mShowDetailedTimestamp;
    }

    public void setShowDetailedTimestamp(boolean showDetailedTimestamp) {
        this.mShowDetailedTimestamp = showDetailedTimestamp;
    }


    /**
     * Returns true if either snapshot has a data failure, if either asset array is null or if the
     * lengths differ. It also returns true if any position differs in asset type or name. Order
     * matters: [A, B] against [B, A] counts as a change. Any exception, for example a null
     * previous or a null element, also yields true.
     */
    public boolean changeInAssetsDetected(Temperatures previous) {
        try {
            if (dataFailure || previous.getDataFailure()) {
                return true;
            }
            TemperatureAsset[] assets = previous.getAssets();
            if ((mAssets == null) || (assets == null)) {
                return true;
            }
            if (mAssets.length != assets.length) {
                return true;
            }
            for (int i = 0; i < mAssets.length; i++) {
                if (!mAssets[i].getAssetType().equals(assets[i].getAssetType()) || !mAssets[i].getAssetName().equals(assets[i].getAssetName())){
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The interval, signal state, failure flag and BLE state are always taken over. Ranges, the
     * detailed-timestamp flag and the alarm-range flag are never taken over.
     */
    public void updateData(Temperatures data) {
        updateInterval = data.updateInterval;
        signal_state = data.signal_state;
        dataFailure = data.dataFailure;
        mBleSystemState = data.getBleSystemState();

        TemperatureAsset[] assets = data.getAssets();
        // When either array is missing or the lengths differ, the current assets are kept
        // unchanged.
        if ((mAssets == null) || (assets == null)) {
            return;
        }
        if (mAssets.length != assets.length) {
            return;
        }
        // take over the new assets but keep the UI expansion state of the old ones
        for (int i = 0; i<mAssets.length; i++) {
            // Both flags are read before the slot is overwritten, because the incoming asset
            // objects are then changed directly to carry them over.
            boolean isExpanded = mAssets[i].getUiIsExpanded();
            boolean coolUnitDataIsExpanded = mAssets[i].getCoolUnitDataUiIsExpanded();
            mAssets[i] = assets[i];
            mAssets[i].setUiIsExpanded(isExpanded);
            mAssets[i].setCoolUnitDataUiIsExpanded(coolUnitDataIsExpanded);
        }
    }

    public boolean useTccAlarmRanges() {
        return mUseTccAlarmRanges;
    }

    public void setUseTccAlarmRanges(boolean useTccAlarmRanges) {
        this.mUseTccAlarmRanges = useTccAlarmRanges;
    }

    /**
     * Returns false for a null or empty array, otherwise true as soon as one non-null asset
     * reports that it has data.
     */
    public boolean getTemperatureDataAvailable() {
        if ((mAssets == null) || (mAssets.length <= 0)) {
            return false;
        }
        for (int i = 0; i < mAssets.length; ++i) {
            TemperatureAsset asset = mAssets[i];
            if ((asset != null) && asset.getTemperatureDataAvailable()) {
                return true;
            }
        }
        return false;
    }

    public BleSystemState getBleSystemState() {
        return mBleSystemState;
    }

    public void setBleSystemState(BleSystemState bleSystemState) {
        this.mBleSystemState = bleSystemState;
    }

}
