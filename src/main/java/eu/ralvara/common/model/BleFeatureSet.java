/*
 * Bundles a feature-set id with the requirements it needs and checks that the pair is usable.
 */
package eu.ralvara.common.model;

public class BleFeatureSet {

    public enum BleFeatureSetId{
        SERVICE_APP_LEGACY_ENABLE_WIFI_ONLY,
        SERVICE_APP_FULL_BLE_COMMUNICATION,
        CONNECT_APP_TEMPLOG_LEGACY
    }

    private BleFeatureSetId featureSetId;
    private BleRequirement[] requirements;

    public BleFeatureSet(BleFeatureSetId featureSetId, BleRequirement[] requirements){
        this.featureSetId = featureSetId;
        this.requirements = requirements;
    }

    /**
     * Valid only with a non-null id, at least one requirement, and isValidReq returning true for
     * every requirement; the first check that fails ends the scan.
     */
    public boolean isValidSet(){
        if(featureSetId == null)
            return false;
        if((requirements == null) || (0 >= requirements.length))
            return false;

        for(BleRequirement req : requirements){
            if(!req.isValidReq())
                return false;
        }
        return true;
    }

    public BleFeatureSetId getFeatureSetId(){
        return featureSetId;
    }

    public BleRequirement[] getRequirements(){
        return requirements;
    }


}
