/*
 * Keeps one on/off activation flag for the truck ID group on top of GWProConfigCategoryBase. The
 * flag is set either from user input through applyParamChange or from the p_mod_BLE parameter
 * through setConfigFromOBU. The category reports no sub-item changes and always reports itself
 * complete.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

public class TruckIdConfig extends GWProConfigCategoryBase {

    public TruckIdConfig() {
    }


    public void init(TruckIdConfig src, OBU selectedOBU) {
        super.init(src, selectedOBU);
    }

    public TruckIdConfig getCopy() {
        TruckIdConfig copyCat = new TruckIdConfig();
        copyCat.init(this, this.mObu);
        return copyCat;
    }


    public void clearValues(String subCat) {
        // A null or empty subcategory, or either group name, clears this category; any other name
        // leaves it untouched.
        if((subCat == null) || (subCat.length() == 0) || (GWProConfigCategories.UserInputFields.GROUP_TRUCKID.toString().equals(subCat)) || (GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(subCat))) {
            super.clearValues();
            this.init(null, mObu);
        }
    }

    @Override
    public boolean applyParamChange(String paramLabel, String paramValue) {
        boolean bRet = false;
        if(GWProConfigCategories.UserInputFields.GROUP_TRUCKID.toString().equals(paramLabel)) {
            // Only the exact string "true" activates; null, "TRUE" or any other value deactivates.
            this.isActivated = ("true".equals(paramValue) ? true : false);
            bRet = true;
        }
        return bRet;
    }

    public void setConfigFromOBU(GWProParams gwProParams, GWProSignals gwProSignals, boolean bSendMsg, boolean bForceSendWithoutCheck) {
        OBUParam paramModuleBLE = null;
        if (gwProParams != null) {
            paramModuleBLE = gwProParams.getParam("p_mod_BLE", gwProParams.getParams());
            // Active only when p_mod_BLE is present with the value "3". When gwProParams is null,
            // the flag keeps its previous value.
            this.isActivated = ((paramModuleBLE != null) && (paramModuleBLE.getValue() != null) && "3".equals(paramModuleBLE.getValue()) ? true : false);
        }
    }

    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase otherCat) {
        return false;
    }

    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase otherObj) {
        return true;
    }

}
