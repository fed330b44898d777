/*
 * Holds the CAN2 settings of a gateway configuration: the chosen CAN2 device type, the activation
 * flag and two raw signal-list strings read from device parameters. The type comes either from
 * user input through applyParamChange or from setConfigFromOBU. setConfigFromOBU reads two string
 * parameters, checks the additional-inputs string for a fixed set of required signal names, and
 * maps both results to a type. init copies another instance's CAN2 fields, and getCopy and
 * clearValues both rely on it. Change detection compares only the chosen type.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

public class CAN2Config extends GWProConfigCategoryBase {

	/**
	 * Each of these names must appear as a whole comma-separated entry in the additional-inputs
	 * string for the Baer Cargolift check to pass; order and extra entries do not matter.
	 */
	public static final String[] requiredSignalNamesBCL = {
    		"int_TailLiftNextMaintenanceTime",
    		"arr_TailLiftIdentity",
    		"arr_TailLiftState",
    		"int_DM1InCh1SrcB0Fixed",
	};

	public enum can2_type {
		UNKNOWN,
		NONE,
		FB_FK13,
		FB_FK25_FK35I,
    	FB_FK13_W_TRAILER,
		FB_FK25_FK35I_W_TRAILER,
    	BAER_CARGOLIFT,
    	DAIKIN_ZANOTTI_UNO,
	}

	/**
	 * Null after a reset, while NONE means no CAN2 device is selected.
	 */
	private can2_type can2type;
	private String strAddDis;
    private String signalListString=null;

	/**
	 * With a null source the three CAN2 fields are set to null after the base init; otherwise they
	 * are taken from e.
	 */
	public void init(CAN2Config e, OBU obu) {
		super.init(e, obu);

		if (e != null) {
			this.strAddDis = e.getAddDis();
			this.can2type = e.getType();
			this.signalListString = e.getSignalListString();
		} else {
			this.strAddDis = null;
			this.can2type = null;
			this.signalListString = null;
		}

	}

	public can2_type getType(){
		return this.can2type;
	}

	public void setType(can2_type type){
		this.can2type = type;
	}

	/**
	 * A null type matches no constant, so the result is false.
	 */
	public boolean isFrigoBlockTypeSelected(){
		if (can2type == can2_type.FB_FK13 ||
			can2type == can2_type.FB_FK25_FK35I ||
			can2type == can2_type.FB_FK13_W_TRAILER ||
			can2type == can2_type.FB_FK25_FK35I_W_TRAILER) {
			return true;
		} else {
			return false;
		}
	}
    public boolean isBaerTypeSelected(){
		boolean boret = false;
		can2_type type = getType();
		// Returned early because a switch on a null enum throws NullPointerException.
		if(type == null)
			return boret;
		
		switch (type) {
		case BAER_CARGOLIFT:
			boret = true;
			break;
		default:
			boret = false;
			break;
		}

		return boret;
	}

    public boolean isDaikinTypeSelected(){
		boolean boret = false;
		can2_type type = getType();

		if(type == null)
			return boret;

		switch(type){
			case DAIKIN_ZANOTTI_UNO:
				boret = true;
				break;
			default:
				boret = false;
				break;
		}

		return boret;
	}

    public String getSignalListString() {
        return signalListString;
    }

    public void setSignalListString(String signalListString) {
        this.signalListString = signalListString;
    }

    public String getAddDis() {
		return strAddDis;
	}
	
    /**
     * Builds a fresh instance and fills it through init from this one, keeping the same OBU
     * reference.
     */
    public CAN2Config getCopy(){
    	CAN2Config e = new CAN2Config();
    	e.init(this, this.mObu);
    	
    	return e;
    }


	public void clearValues(String sGroup) {

		// Only a null or empty group, GROUP_CAN2 or GROUP_ALL clears this category; any other
		// group name leaves it untouched.
		if (sGroup == null  || sGroup.length() == 0 ||
				GWProConfigCategories.UserInputFields.GROUP_CAN2.toString().equals(sGroup) ||
				GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(sGroup)
			)  {

			super.clearValues();
			init(null, this.mObu);
		}
	}


	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase ce) {

		boolean changed = false;
		CAN2Config can2Config = (CAN2Config) ce;
		// A null type on the other side never counts as a change; a non-null type counts only when
		// it differs from this one.
		if (can2Config.getType() != null && can2type != can2Config.getType()) {
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean applyParamChange(String pName, String pValue) {
		boolean ok = true;
		
		if (GWProConfigCategories.UserInputFields.GROUP_CAN2.toString().equals(pName)){
			// Any value other than exactly "true" deactivates the category.
			isActivated = "true".equals(pValue);

		} else if(GWProConfigCategories.UserInputFields.CAN2_TYPE.toString().equals(pName)){
			// UNKNOWN cannot be set by name; an unrecognised value returns false and leaves the
			// current type unchanged.
			if (can2_type.FB_FK13.toString().equals(pValue)){
				can2type = can2_type.FB_FK13;
			} else if (can2_type.FB_FK25_FK35I.toString().equals(pValue)){
				can2type = can2_type.FB_FK25_FK35I;
			} else if (can2_type.FB_FK13_W_TRAILER.toString().equals(pValue)){
				can2type = can2_type.FB_FK13_W_TRAILER;
			} else if (can2_type.FB_FK25_FK35I_W_TRAILER.toString().equals(pValue)){
				can2type = can2_type.FB_FK25_FK35I_W_TRAILER;
			} else if (can2_type.BAER_CARGOLIFT.toString().equals(pValue)){
				can2type = can2_type.BAER_CARGOLIFT;
			} else if (can2_type.DAIKIN_ZANOTTI_UNO.toString().equals(pValue)){
				can2type = can2_type.DAIKIN_ZANOTTI_UNO;
			} else if (can2_type.NONE.toString().equals(pValue)){
				can2type = can2_type.NONE;
			} else {
				ok = false;
			}
		} else {
			ok = false;
		}

		return ok;
	}

	/**
	 * Nothing changes when gParams is null, and each parameter is used only if its original type
	 * is STRING.
	 */
	public void setConfigFromOBU(GWProParams gParams, GWProSignals gSignals, boolean bOvwrtWithEmptyValues, boolean bRetainOldValues) {
		String strMOMsgAddMod3DIs = null;
		String addDis = null;

		if(gParams!=null){

			can2_type type = can2_type.NONE;
			
			OBUParam param = gParams.getParam("p_MOMsgAddMod3DIs", gParams.getParams());
			if(param!=null && param.getOrgType()== OBUParam.fv_type.STRING){
			    strMOMsgAddMod3DIs = param.getValue();
			}
			
			param = gParams.getParam("p_MOMsgAddDIs", gParams.getParams());
			if(param!=null && param.getOrgType()== OBUParam.fv_type.STRING){
				addDis = param.getValue();
			}

			
			// Only overwrite-with-empty without retain clears the stored strings, but in both
			// branches the type and activation are derived from the freshly read values.
			if( bOvwrtWithEmptyValues  && !bRetainOldValues ){
                this.signalListString = null;
                this.strAddDis = null;
			}else {
                this.signalListString = strMOMsgAddMod3DIs;
                this.strAddDis = addDis;
			}
			type = getCan2HubTypeFromParams(strMOMsgAddMod3DIs, isBaerCargoliftEnabledInConfigString(addDis));
			// UNKNOWN also activates the category; only NONE deactivates it.
			if(type != can2_type.NONE)
				isActivated = true;
			else
				isActivated = false;

			
			this.can2type = type;
		}
	}

	/**
	 * Frigoblock wins over Daikin when both appear. Example: "x,arr_FrigoblockFk13Id32,y" finds
	 * the entry, cuts it at the next comma to "arr_FrigoblockFk13Id32" and yields
	 * FB_FK13_W_TRAILER.
	 */
	private can2_type getCan2HubTypeFromParams(String strMOMsgAddMod3DIs, Boolean isBaerCargoliftEnabledInConfigString){
		//this function returns the can2_type based on the CAN2 params combination

		//it is expected that all "found" combinations will be received in the strMOMsgAddMod3DIs parameter

		can2_type type = can2_type.NONE;

		if(strMOMsgAddMod3DIs != null){
			String lookfVal = "arr_Frigoblock";
			int idxf = strMOMsgAddMod3DIs.indexOf(lookfVal);
			lookfVal = "arr_Daikin";
			int idxd = strMOMsgAddMod3DIs.indexOf(lookfVal);
			if( idxf >=0){

				int idx_end = strMOMsgAddMod3DIs.indexOf(",", idxf);
				// A Frigoblock entry at the end of the string has no comma after it, so the cut
				// runs to the string's end.
				int endOfString = (idx_end == -1) ? strMOMsgAddMod3DIs.length() : idx_end;
				String fVal2check = strMOMsgAddMod3DIs.substring(idxf, endOfString);
				// The cut entry must match exactly, so any other text up to the comma, including
				// spaces, gives UNKNOWN.
				if("arr_FrigoblockFk13Id30".equals(fVal2check)){
					type = can2_type.FB_FK13;
				}else if( "arr_FrigoblockFk25i35iId30".equals(fVal2check)){
					type = can2_type.FB_FK25_FK35I;
				}else if( "arr_FrigoblockFk13Id32".equals(fVal2check)){
					type = can2_type.FB_FK13_W_TRAILER;
				}else if( "arr_FrigoblockFk25i35iId32".equals(fVal2check)){
					type = can2_type.FB_FK25_FK35I_W_TRAILER;
				}else{
					type = can2_type.UNKNOWN;
				}
			}else if(idxd >=0){
				type = can2_type.DAIKIN_ZANOTTI_UNO;
			}
		}
		// Baer Cargolift replaces only UNKNOWN or NONE, never a recognised Frigoblock or Daikin
		// type.
		if(isBaerCargoliftEnabledInConfigString == Boolean.TRUE){
			boolean processBCL = false;
			if(type == can2_type.UNKNOWN || type == can2_type.NONE)
				processBCL = true;
			
			// an unknown or missing type is treated as Baer Cargolift compatible
			if(processBCL)
				type = can2_type.BAER_CARGOLIFT;
		}

		return type;
	}

	/**
	 * Returns true only when addDis is non-null, splits into at least as many entries as required
	 * names, and each required name equals one entry. The split trims spaces around commas, so "a
	 * , b" yields "a" and "b", but leading space before the first entry is kept.
	 */
	private boolean isBaerCargoliftEnabledInConfigString(String addDis){
        boolean isEnabled = true;
        String[] splitDis = null;
        String[] reqSigNames = requiredSignalNamesBCL;

        if(addDis != null) {
            splitDis = addDis.split("\\s*,\\s*");
        }

        // The length test rejects short lists early, but the per-name lookup still has to match
        // every required name.
        if( reqSigNames != null && splitDis != null && splitDis.length >= reqSigNames.length ){
            for(String reqSigName : reqSigNames){
                boolean sigNameMaped = false;
                for(String strAddDis : splitDis){
                    if( reqSigName.equals(strAddDis)){
                        sigNameMaped = true;
                        break;
                    }
                }
                if( sigNameMaped ){
                    continue;
                }else{
                    isEnabled = false;
                    break;
                }
            }
        }else
            isEnabled = false;

        return isEnabled;
    }
	
	/**
	 * Reports CAN2 as always complete, whatever the argument.
	 */
	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase ce) {
		//not needed here
		return true;
	}
}
