/*
 * Models the EBS settings of one configuration category: the configured and detected EBS type,
 * four EBPMS-light parameters, the DTC and EBPMS-transmission flags, a maintenance date and a
 * brake calculation number. Values arrive in three ways: copied from another instance through init
 * or getCopy, set one key at a time from user input by applyParamChange, or derived from device
 * parameters and signals by setConfigFromOBU. isChangeDetectedSubItems and
 * isConfigCompleteSubItmes then compare or check these values against a second instance of the
 * same class. The device type from the base class field mObu decides which parameter names are
 * read and which signal lists must be present.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.ObuSignalNameHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;

public class EBSConfig extends GWProConfigCategoryBase {

	public final static int MAX_LIFT_AXLES = 2;

	/**
	 * The names in each array must all appear in the comma-separated p_MOMsgAddDIs list, either as
	 * the name itself or as its code from ObuSignalNameHelper, for DTCs of that vendor type to be
	 * enabled (see isDtcSignalInAddDis).
	 */
	public static final String[] requiredDtcSignalNamesWabco = new String[]{"int_EbsWabDtcLisCurTim"};
	public static final String[] requiredDtcSignalNamesHaldex = new String[]{"int_EbsHalDtcLisCur", "int_EbsHalDtcLisSto"};
	public static final String[] requiredDtcSignalNamesKnorr = new String[]{"arr_UdsData"};

	/**
	 * setConfigFromOBU maps device codes 0..3 to UNKOWN, BPW_HALDEX_EBP, WABCO_TEBS_E and
	 * KNORR_TEBS_G2, and auto-configure modes 0 and 1 to AUTO_ONCE and AUTO_ALWAYS; NONE marks an
	 * open or reset status.
	 */
	public enum ebsType {
		UNKOWN,
		NONE,
		AUTO_ONCE,
		AUTO_ALWAYS,
		BPW_HALDEX_EBP,
		WABCO_TEBS_E,
		KNORR_TEBS_G2
	}

	/**
	 * typeConfigured comes from the auto-configure parameters or from user input, while
	 * typeDetected comes only from the int_EbsTypeDetected signal or a copy.
	 */
	private ebsType typeConfigured;
	private ebsType typeDetected;
	/**
	 * Raw comma-separated list read from p_MOMsgAddDIs; during a fetch task it is only replaced
	 * when the user config is being overwritten.
	 */
	private String strAddDis;
	/**
	 * In the boxed fields null means "not known". isChangeDetectedSubItems never counts a null in
	 * the other config as a change.
	 */
	private Boolean ebpmsTransmissionEnabled = null;
	/**
	 * Bit field from the extended-function parameter: the low two bits give a type code, and the
	 * bits under mask 0x1c are function flags.
	 */
	private Long ebsExt_obuValue = null;
	private Boolean dtcsEnabled = null;

	private EbpmsLightParam numAxlesEbpms;
	private EbpmsLightParam numLiftAxlesEbpms;
	private EbpmsLightParam minWeightEbpms;
	private EbpmsLightParam maxWeightEbpms;

	private Long lastBrakeMaintenanceDate;

	private String brakeCalculationNumber;

	public ebsType getTypeConfigured() {
		return typeConfigured;
	}

	public void setTypeConfigured(ebsType typeConfigured) {
		this.typeConfigured = typeConfigured;
	}

	public ebsType getTypeDetected() {
		return typeDetected;
	}

	public void setTypeDetected(ebsType typeDetected) {
		this.typeDetected = typeDetected;
	}

	public String getAddDis() {
		return strAddDis;
	}

	public Boolean isEbpmsTransmissionEnabled() {
		return ebpmsTransmissionEnabled;
	}

	public Long getEbsExtObuValue() {
		return ebsExt_obuValue;
	}

	public Boolean isDtcsEnabled() {
		return dtcsEnabled;
	}

	public EbpmsLightParam getNumAxlesEbpms() {
		return numAxlesEbpms;
	}

	public EbpmsLightParam getNumLiftAxlesEbpms() {
		return numLiftAxlesEbpms;
	}

	public EbpmsLightParam getMinWeightEbpms() {
		return minWeightEbpms;
	}

	public EbpmsLightParam getMaxWeightEbpms() {
		return maxWeightEbpms;
	}

	public Long getLastBrakeMaintenanceDate() {
		return lastBrakeMaintenanceDate;
	}

	public String getBrakeCalculationNumber() {
		return brakeCalculationNumber;
	}

	/**
	 * Truncation uses the base class limit, so stored numbers never exceed getMaxLenShortText().
	 */
	public void setBrakeCalculationNumber(String brakeCalculationNumber) {
		this.brakeCalculationNumber = cutString(brakeCalculationNumber, getMaxLenShortText());
	}

	/**
	 * Copies every field after the base init. The EbpmsLightParam objects are duplicated through
	 * getCopy so the two configs do not share them. A null initValue resets both types to NONE and
	 * everything else to null.
	 */
	public void init(EBSConfig initValue, OBU obu) {
		super.init(initValue, obu);
		if (initValue != null) {
			this.strAddDis = initValue.getAddDis();
			this.ebpmsTransmissionEnabled = initValue.isEbpmsTransmissionEnabled();
			this.ebsExt_obuValue = initValue.getEbsExtObuValue();
			this.dtcsEnabled = initValue.isDtcsEnabled();
			this.typeConfigured = initValue.getTypeConfigured();
			this.typeDetected = initValue.getTypeDetected();

			this.numAxlesEbpms = initValue.getNumAxlesEbpms() != null ? initValue.getNumAxlesEbpms().getCopy() : null;
			this.numLiftAxlesEbpms = initValue.getNumLiftAxlesEbpms() != null ? initValue.getNumLiftAxlesEbpms().getCopy() : null;
			this.minWeightEbpms = initValue.getMinWeightEbpms() != null ? initValue.getMinWeightEbpms().getCopy() : null;
			this.maxWeightEbpms = initValue.getMaxWeightEbpms() != null ? initValue.getMaxWeightEbpms().getCopy() : null;


			this.lastBrakeMaintenanceDate = initValue.getLastBrakeMaintenanceDate();

			this.brakeCalculationNumber = initValue.getBrakeCalculationNumber();

		} else {
			this.strAddDis = null;
			this.ebpmsTransmissionEnabled = null;
			this.ebsExt_obuValue = null;
			this.dtcsEnabled = null;
			this.typeConfigured = ebsType.NONE;
			this.typeDetected = ebsType.NONE;
			this.numAxlesEbpms = null;
			this.numLiftAxlesEbpms = null;
			this.minWeightEbpms = null;
			this.maxWeightEbpms = null;
			this.lastBrakeMaintenanceDate = null;
			this.brakeCalculationNumber = null;
		}
	}

	/**
	 * Reuses init, so the copy keeps the same mObu reference and gets duplicated EBPMS params.
	 */
	public EBSConfig getCopy() {
		EBSConfig cpy = new EBSConfig();
		cpy.init(this, mObu);
		return cpy;
	}

	/**
	 * Values are reset only for a null or empty filter, GROUP_EBS or GROUP_ALL; any other group
	 * leaves this category untouched.
	 */
	public void clearValues(String filterGroup) {
		if (filterGroup == null || filterGroup.length() == 0 || GWProConfigCategories.UserInputFields.GROUP_EBS.toString()
				.equals(filterGroup) || GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(filterGroup)) {
			super.clearValues();
			this.typeConfigured = ebsType.NONE;
			this.typeDetected = ebsType.NONE;
			this.ebpmsTransmissionEnabled = null;
			this.ebsExt_obuValue = null;
			this.dtcsEnabled = null;
			this.numAxlesEbpms = null;
			this.numLiftAxlesEbpms = null;
			this.minWeightEbpms = null;
			this.maxWeightEbpms = null;
			this.lastBrakeMaintenanceDate = null;
			this.brakeCalculationNumber = null;
		}
	}

	/**
	 * Treats other as the incoming values. A null field, or a NONE type, in other means "not
	 * given" and is skipped. Otherwise the first difference returns true. For example, other
	 * dtcsEnabled FALSE with this null gives true, but other null with this TRUE gives false. The
	 * cast throws if other is a different category.
	 */
	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase configOthers) {

		EBSConfig other = (EBSConfig)configOthers;
		if (other.getTypeConfigured() != ebsType.NONE && typeConfigured != other.getTypeConfigured()) {
			return true;
		}
		if (other.isEbpmsTransmissionEnabled() != null && (isEbpmsTransmissionEnabled() == null || other.isEbpmsTransmissionEnabled()
				.booleanValue() != isEbpmsTransmissionEnabled().booleanValue())) {
			return true;
		}
		if (other.isDtcsEnabled() != null && (dtcsEnabled == null || other.isDtcsEnabled().booleanValue() != dtcsEnabled.booleanValue())) {
			return true;
		}

		if (other.getNumAxlesEbpms() != null && (this.numAxlesEbpms == null || !other.getNumAxlesEbpms().equals(this.numAxlesEbpms))) {
			return true;
		}
		if (other.getNumLiftAxlesEbpms() != null && (this.numLiftAxlesEbpms == null || !other.getNumLiftAxlesEbpms()
				.equals(this.numLiftAxlesEbpms))) {
			return true;
		}
		if (other.getMinWeightEbpms() != null && (this.minWeightEbpms == null || !other.getMinWeightEbpms().equals(this.minWeightEbpms))) {
			return true;
		}
		if (other.getMaxWeightEbpms() != null && (this.maxWeightEbpms == null || !other.getMaxWeightEbpms().equals(this.maxWeightEbpms))) {
			return true;
		}

		if (other.getLastBrakeMaintenanceDate() != null && (this.lastBrakeMaintenanceDate == null || other.getLastBrakeMaintenanceDate()
				.longValue() != this.lastBrakeMaintenanceDate.longValue())) {
			return true;
		}
		// If this number is null and other's is not, equals returns false and the difference is
		// reported as a change.
		if (other.getBrakeCalculationNumber() != null && !other.getBrakeCalculationNumber().equals(this.brakeCalculationNumber)) {
			return true;
		}

		return false;
	}

	/**
	 * Prefers the passed config's type and falls back to this one's only when that type is null or
	 * NONE. Only UNKOWN makes the category incomplete. For example, a passed AUTO_ONCE returns
	 * true even if this type is UNKOWN.
	 */
	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase config) {
		ebsType cfgType = null;
		if (config != null) {
			cfgType = ((EBSConfig)config).getTypeConfigured();
		}
		if (cfgType == null || cfgType == ebsType.NONE) {
			cfgType = getTypeConfigured();
		}
		if (cfgType == ebsType.UNKOWN) {
			// we found a not supported EBS type
			return false;
		}
		return true;
	}

	/**
	 * Returns false for an unknown key, or for an EBS_TYPE value other than the three vendor
	 * names; typeConfigured is then left unchanged. Boolean keys become true only for the exact
	 * string "true".
	 */
	@Override
	public boolean applyParamChange(String key, String value) {
		if (GWProConfigCategories.UserInputFields.GROUP_EBS.toString().equals(key)) {
			isActivated = "true".equals(value);
		} else if (GWProConfigCategories.UserInputFields.EBS_TYPE.toString().equals(key)) {
			if (ebsType.BPW_HALDEX_EBP.toString().equals(value)) {
				this.typeConfigured = ebsType.BPW_HALDEX_EBP;
			} else if (ebsType.WABCO_TEBS_E.toString().equals(value)) {
				this.typeConfigured = ebsType.WABCO_TEBS_E;
			} else if (ebsType.KNORR_TEBS_G2.toString().equals(value)) {
				this.typeConfigured = ebsType.KNORR_TEBS_G2;
			} else {
				return false;
			}
		} else if (GWProConfigCategories.UserInputFields.EBS_EBPMS_MAINTENANCE_DATE.toString().equals(key)) {
			// An unparsable date keeps the previous value, and the method still returns true.
			try {
				this.lastBrakeMaintenanceDate = Long.parseLong(value);
			} catch (Exception ex) {
			}
		} else if (GWProConfigCategories.UserInputFields.EBS_DTCS.toString().equals(key)) {
			dtcsEnabled = "true".equals(value);
		} else if (GWProConfigCategories.UserInputFields.EBS_EBPMSTRANS.toString().equals(key)) {
			ebpmsTransmissionEnabled = "true".equals(value);
		} else if (GWProConfigCategories.UserInputFields.EBS_EBPMS_CNT_AXLES.toString().equals(key)) {
			numAxlesEbpms = parseEbpmsParamChange(numAxlesEbpms, value);
		} else if (GWProConfigCategories.UserInputFields.EBS_EBPMS_CNT_LIFT_AXLES.toString().equals(key)) {
			numLiftAxlesEbpms = parseEbpmsParamChange(numLiftAxlesEbpms, value);
		} else if (GWProConfigCategories.UserInputFields.EBS_EBPMS_MIN_WEIGHT.toString().equals(key)) {
			minWeightEbpms = parseEbpmsParamChange(minWeightEbpms, value);
		} else if (GWProConfigCategories.UserInputFields.EBS_EBPMS_MAX_WEIGHT.toString().equals(key)) {
			maxWeightEbpms = parseEbpmsParamChange(maxWeightEbpms, value);
		} else if (GWProConfigCategories.UserInputFields.EBS_BRAKE_CALCULATION_NUMBER.toString().equals(key)) {
			this.brakeCalculationNumber = cutString(value, getMaxLenShortText());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Creates the param if it is absent. An empty or null value stores null, and a non-integer
	 * keeps the previous value. The result is never null, so a cleared field becomes a param
	 * holding null rather than a null reference.
	 */
	private EbpmsLightParam parseEbpmsParamChange(EbpmsLightParam sigParam, String value) {
		if (sigParam == null) {
			sigParam = new EbpmsLightParam();
		}

		try {
			if (value == null || value.length() == 0) {
				sigParam.setValue(null);
			} else {
				sigParam.setValue(Integer.parseInt(value));
			}
		} catch (Exception ex) {
		}

		return sigParam;
	}

	public static enum ebs_param {
		BRAKE_CALCULATION_NUMBER;
	}

	/**
	 * Sets isActivated, but beyond that does nothing when params is null. Steps run in order: the
	 * add-DIs list, the auto-configure mode and type, the brake calculation number, a fetch-task
	 * reset, GW_BASIC axle values, the detected-type signal, then the extended-function bits.
	 * autoType carries the type being validated: the explicit type in mode 2, otherwise the
	 * detected type. ebsCfg is the stored config and is used only in the fetch-task check.
	 */
	public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean isFetchTask, EBSConfig ebsCfg, boolean overwriteUserConfig) {

		isActivated = true;
		ebsType autoType = null;
		String val;
		OBUParam obuParam = null;
		OBU.OBUType obuType = null;

		if (mObu != null) {
			obuType = mObu.getType();
		}

		if (params != null) {
			obuParam = params.getParam("p_MOMsgAddDIs", params.getParams());
			if (obuParam != null && obuParam.getOrgType() == OBUParam.fv_type.STRING) {
				val = obuParam.getValue();
			} else {
				val = null;
			}
			// The transmission flag is recomputed from the device value every time, even when
			// strAddDis itself is kept below.
			ebpmsTransmissionEnabled = Boolean.valueOf(isEbpsmTransmissionEnabledInConfigString(val));

			if (!isFetchTask || overwriteUserConfig) {
				this.strAddDis = val;
			}

			OBUParam modeParam = params.getParam("p_EbsAutoConfigureMode", params.getParams());
			OBUParam typeParam = params.getParam("p_EbsAutoConfigureType", params.getParams());
			// A missing or empty mode defaults to 0 (AUTO_ONCE). An unparsable mode stays -1 and
			// ends as UNKOWN. Likewise, a missing type stays -1, so mode 2 then yields UNKOWN.
			int mode = -1;
			int type = -1;
			if (modeParam == null || modeParam.getValue() == null || modeParam.getValue().length() <= 0) {
				mode = 0; // if param does not exist use 0 as default mode value
			} else {
				try {
					mode = Integer.parseInt(modeParam.getValue());
				} catch (Exception ex) {
				}
			}
			if (typeParam != null && typeParam.getValue() != null && typeParam.getValue().length() > 0) {
				try {
					type = Integer.parseInt(typeParam.getValue());
				} catch (Exception ex) {
				}
			}

			if (mode == 0) {
				this.typeConfigured = ebsType.AUTO_ONCE;
			} else if (mode == 1) {
				this.typeConfigured = ebsType.AUTO_ALWAYS;
			} else if (mode == 2) {
				if (type == 0) {
					this.typeConfigured = ebsType.UNKOWN;
				} else if (type == 1) {
					this.typeConfigured = ebsType.BPW_HALDEX_EBP;
				} else if (type == 2) {
					this.typeConfigured = ebsType.WABCO_TEBS_E;
				} else if (type == 3) {
					this.typeConfigured = ebsType.KNORR_TEBS_G2;
				} else {
					this.typeConfigured = ebsType.UNKOWN;
				}
				// autoType is fixed only in mode 2; for the other modes it is filled from the
				// detected-type signal further down.
				autoType = this.typeConfigured;
			} else {
				this.typeConfigured = ebsType.UNKOWN;
			}

			OBUParam maintBrRtParam = params.getParam("p_maint_install", params.getParams());
			String maintInstallJoinedString = null;
			if (maintBrRtParam != null) {
				maintInstallJoinedString = maintBrRtParam.getValue();
			}

			// A BCN entry in p_maint_install sets the brake calculation number and marks the
			// category activated.
			initBrakeCalculationNumber(maintInstallJoinedString);

			// During a fetch that keeps the user config, if the stored config was auto-configured
			// and its detected type equals the newly derived type, both types become NONE so that
			// isChangeDetectedSubItems reports no type change. typeDetected may still be set again
			// from the signal below.
			if (isFetchTask && !overwriteUserConfig && ebsCfg != null &&
				( ebsCfg.getTypeConfigured() == ebsType.AUTO_ONCE || ebsCfg.getTypeConfigured() == ebsType.AUTO_ALWAYS ) &&
				ebsCfg.getTypeDetected() == this.typeConfigured ) {
				// auto detection during a fetch task: keep the EBS type status open (NONE)
				this.typeConfigured = ebsType.NONE;
				this.typeDetected = ebsType.NONE;
			}

			// Each axle value is replaced only when its parameter is present and non-empty;
			// otherwise the previous value stays. maintBrRtParam is reused here for p_MaintBrRt.
			if (obuType == OBU.OBUType.GW_BASIC) {
				OBUParam obuAxleMaxParam = params.getParam("p_AxleLoadSumMax", params.getParams());
				OBUParam obuAxleMinParam = params.getParam("p_AxleLoadSumMin", params.getParams());
				OBUParam obuAxleNumParam = params.getParam("p_AxleNum", params.getParams());
				OBUParam obuAxleLiftNumParam = params.getParam("p_LiftAxleNum", params.getParams());

				maintBrRtParam = params.getParam("p_MaintBrRt", params.getParams());

				if (obuAxleMaxParam != null && obuAxleMaxParam.getValue() != null && obuAxleMaxParam.getValue().length() > 0) {
					this.maxWeightEbpms = new EbpmsLightParam(obuAxleMaxParam.getValue());
				}
				if (obuAxleMinParam != null && obuAxleMinParam.getValue() != null && obuAxleMinParam.getValue().length() > 0) {
					this.minWeightEbpms = new EbpmsLightParam(obuAxleMinParam.getValue());
				}
				if (obuAxleNumParam != null && obuAxleNumParam.getValue() != null && obuAxleNumParam.getValue().length() > 0) {
					this.numAxlesEbpms = new EbpmsLightParam(obuAxleNumParam.getValue());
				}
				if (obuAxleLiftNumParam != null && obuAxleLiftNumParam.getValue() != null && obuAxleLiftNumParam.getValue().length() > 0) {
					this.numLiftAxlesEbpms = new EbpmsLightParam(obuAxleLiftNumParam.getValue());
				}

				if (maintBrRtParam != null && maintBrRtParam.getValue() != null && maintBrRtParam.getValue().length() > 0) {
					// The date is cleared before parsing, so an unparsable device value removes
					// any old date instead of keeping it.
					lastBrakeMaintenanceDate = null;
					try {
						lastBrakeMaintenanceDate = Long.parseLong(maintBrRtParam.getValue());
					} catch (Exception ex) {
					}
				}
			}

			if (signals != null) {
				int typeDetectedSig = 0;
				OBUSignal sig = signals.getSignal("int_EbsTypeDetected", null);
				// Only a VALID, non-empty signal is used. An unparsable value counts as 0
				// (UNKOWN), and codes outside 0..3 give NONE. autoType takes the detected type
				// only if mode 2 did not already set it.
				if (sig != null && sig.getState() == OBUSignal.signalState.VALID && sig.getValue() != null && sig.getValue().length() > 0) {
					typeDetectedSig = 0;
					try {
						typeDetectedSig = Integer.parseInt(sig.getValue());
					} catch (Exception ex) {
					}
					if (typeDetectedSig == 0) {
						typeDetected = ebsType.UNKOWN;
					} else if (typeDetectedSig == 1) {
						typeDetected = ebsType.BPW_HALDEX_EBP;
					} else if (typeDetectedSig == 2) {
						typeDetected = ebsType.WABCO_TEBS_E;
					} else if (typeDetectedSig == 3) {
						typeDetected = ebsType.KNORR_TEBS_G2;
					} else {
						typeDetected = ebsType.NONE;
					}

					if (autoType == null) {
						autoType = typeDetected;
					}
				}
			}

			// The parameter name depends on the device type; any other device type goes to the
			// else branch with no extended value.
			if (obuType == OBU.OBUType.GW_PRO) {
				obuParam = params.getParam("p_EbsExtendedFunctionActivation", params.getParams());
			} else if (obuType == OBU.OBUType.GW_BASIC) {
				obuParam = params.getParam("p_EbsExtFuncActiv", params.getParams());
			} else {
				obuParam = null;
			}
			if (obuParam != null && obuParam.getOrgType() == OBUParam.fv_type.LONG && obuParam.getValue() != null &&
				obuParam.getValue().length() > 0) {

				int typeFromExtValue = 0;
				Boolean isWabOrHalOrKnFuncFlags = null;
				Boolean isKnorrFuncFlagSet = null;

				try {
					ebsExt_obuValue = Long.parseLong(obuParam.getValue());
					// Example: value 0x1d gives type code 1, and 0x1d & 0x1c equals 0x1c, so both
					// flags are true. Value 0x06 gives type code 2, and 0x06 & 0x1c is 0x04, so
					// the Knorr flag is false but the any-flag is true. A parse failure leaves
					// both flags null and the type code 0.
					typeFromExtValue = (int)(ebsExt_obuValue & 0x3);

					isKnorrFuncFlagSet = ((ebsExt_obuValue & 0x1c) == 0x1c ? true : false);
					isWabOrHalOrKnFuncFlags = ((ebsExt_obuValue & 0x1c) != 0x0 ? true : false);

				} catch (Exception ex) {
					isWabOrHalOrKnFuncFlags = isKnorrFuncFlagSet = null;
					typeFromExtValue = 0; // 0 = haldex type
				}

				// Outside a fetch task, KNORR_TEBS_G2 needs all three 0x1c bits, and Haldex or
				// Wabco is rejected if any of them is set. A rejection sets UNKOWN and clears
				// autoType, which forces dtcsEnabled to FALSE below.
				if (!isFetchTask) {
					if (autoType == ebsType.KNORR_TEBS_G2 && isKnorrFuncFlagSet != Boolean.TRUE) {
						autoType = null;
						this.typeConfigured = ebsType.UNKOWN;

					} else if (isWabOrHalOrKnFuncFlags == Boolean.TRUE && (autoType == ebsType.BPW_HALDEX_EBP || autoType == ebsType.WABCO_TEBS_E)) {
						autoType = null;
						this.typeConfigured = ebsType.UNKOWN;
					}
				}

				// DTCs are enabled only when the vendor's required signals are all in the add-DIs
				// list, autoType matches that vendor, and the low-bit code matches it (1 Wabco, 0
				// Haldex, 2 Knorr). For example, a Wabco type with int_EbsWabDtcLisCurTim listed
				// gives TRUE for value 0x1 but FALSE for 0x0.
				boolean isWABCOTypeDisAences = isDtcSignalInAddDis(val, requiredDtcSignalNamesWabco) && autoType == ebsType.WABCO_TEBS_E;
				boolean isHaldexTypeDisAences = isDtcSignalInAddDis(val, requiredDtcSignalNamesHaldex) && autoType == ebsType.BPW_HALDEX_EBP;
				boolean isKnorrTypeDisAences = isDtcSignalInAddDis(val, requiredDtcSignalNamesKnorr) && autoType == ebsType.KNORR_TEBS_G2;

				dtcsEnabled = ( typeFromExtValue == 1 && isWABCOTypeDisAences ||
										 typeFromExtValue == 0 && isHaldexTypeDisAences ||
										 typeFromExtValue == 2 && isKnorrTypeDisAences
					)
					? Boolean.TRUE
					: Boolean.FALSE;
			} else {

				// Without a usable extended value, Knorr is rejected outside fetch tasks. A
				// recognized vendor gets FALSE, and anything else leaves the flag unknown (null).
				if (!isFetchTask && autoType == ebsType.KNORR_TEBS_G2) {
					autoType = null;
					this.typeConfigured = ebsType.UNKOWN;
				}

				if (autoType == ebsType.WABCO_TEBS_E || autoType == ebsType.BPW_HALDEX_EBP || autoType == ebsType.KNORR_TEBS_G2) {
					dtcsEnabled = Boolean.FALSE;
				} else {
					dtcsEnabled = null;
				}
			}
		}
	}

	/**
	 * Parses "name:value" pairs separated by commas, splitting each at its first colon only.
	 * Entries without a colon, or starting with one, are skipped, and "BCN:" yields a null value.
	 * Example: "BCN:12345,X:1" sets the number to "12345" and ignores X.
	 */
	private void initBrakeCalculationNumber(String maintBrRt) {
		if (maintBrRt != null && maintBrRt.length() > 0) {
			String[] sigs = maintBrRt.split(",");
			if (sigs != null) {
				for (String str : sigs) {
					if (str != null && str.length() > 0) {
						int index = str.indexOf(":");
						if (index > 0) {
							// The post-increment cuts the name before the colon, then moves index
							// just past it to where the value begins.
							String name = str.substring(0, index++);
							String val = index < str.length() ? str.substring(index, str.length()) : null;
							if (setParamValue(name, val)) {
								isActivated = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only BCN is recognized. Any exception is swallowed and reported as false, so isActivated is
	 * then not set.
	 */
	private boolean setParamValue(String paramName, String paramValue) {
		try {
			if (paramName.equals("BCN")) {
				setBrakeCalculationNumber(paramValue);
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * True only when every required name appears exactly in the list. The split trims whitespace
	 * around commas but not at the ends of the whole string. GW_PRO requires five names and
	 * GW_BASIC four; any other device type, or a null string, gives false.
	 */
	private boolean isEbpsmTransmissionEnabledInConfigString(String configString) {

		OBU.OBUType obuType = null;
		String[] checkString = null;

		if (mObu != null) {
			obuType = mObu.getType();
		}

		if (obuType == OBU.OBUType.GW_PRO) {
			checkString = new String[]{"int_Log2FtpNumOfEventsTotal", "arr_EbpmsHistogramNorm", "arr_EbpmsHistogram", "arr_EbpmsExtInfo", "int_BemDataArray"};
		} else if (obuType == OBU.OBUType.GW_BASIC) {
			checkString = new String[]{"arr_EbpmsHistogramNorm", "arr_EbpmsHistogram", "arr_EbpmsExtInfo", "int_BemDataArray"};
		}

		String[] configElements = null;
		if (configString != null) {
			configElements = configString.split("\\s*,\\s*");
		}

		// A list with fewer elements than required names cannot contain them all, so it fails
		// before any search.
		if (checkString == null || configElements == null || configElements.length < checkString.length) {
			return false;
		}

		// The labelled continue moves on to the next required name as soon as one is found; a
		// required name found nowhere returns false.
		allElements:
		for (String element : checkString) {
			for (String configElement : configElements) {
				if (element.equals(configElement)) {
					continue allElements;
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * True when at least one of the four params exists and is not default as judged by
	 * EbpmsLightParam.isDefault.
	 */
	public boolean hasEbPmsLightConfig() {
		if ((this.numAxlesEbpms != null && !this.numAxlesEbpms.isDefault()) ||
			(this.numLiftAxlesEbpms != null && !this.numLiftAxlesEbpms.isDefault()) ||
			(this.minWeightEbpms != null && !this.minWeightEbpms.isDefault()) ||
			(this.maxWeightEbpms != null && !this.maxWeightEbpms.isDefault())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each required name may appear as itself or as its code, and a null or empty required name
	 * fails. An empty required array returns true whenever strAddDis is non-null.
	 */
	private boolean isDtcSignalInAddDis(String strAddDis, String[] signalStringArray) {
		String[] configElements = null;

		if (strAddDis != null) {
			configElements = strAddDis.split("\\s*,\\s*");
		}

		if (signalStringArray == null || configElements == null || configElements.length < signalStringArray.length) {
			return false;
		}

		for (String sigNameToFind : signalStringArray) {
			if (sigNameToFind == null || sigNameToFind.isEmpty()) {
				return false;
			}

			String code = ObuSignalNameHelper.getObuSignalCodeFromSignalName(sigNameToFind);

			boolean nameFound = false;
			for (String sigNameInAdd : configElements) {
				if (sigNameInAdd == null) {
					continue;
				}

				if (sigNameInAdd.equals(sigNameToFind) || sigNameInAdd.equals(code)) {
					nameFound = true;
					break;
				}
			}

			if (!nameFound) {
				return false;
			}
		}

		return true;
	}
}
