/*
 * Describes the truck 4G on-board unit by overriding the capability queries of OBUCapabilitiesBase
 * with constant answers, so callers that get an instance from OBUHelper.getCapabilities can ask
 * which diagnostics, configuration editors and actions apply. Every answer here is a literal or a
 * constant, and this class adds no state of its own.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.InstallConfig;
import eu.ralvara.common.model.gwproconfig.TPMSConfig;

public class OBUCapabilitiesTruck4g extends OBUCapabilitiesBase {

	/**
	 * Diagnostics are reported for FMS, the first RS232 port, inputs/outputs, TCO and the OBU
	 * itself; every other diagnostic flag in this class returns false.
	 */
	public boolean supportsDiagnostics() {
		return true;
	}

	public boolean supportsConfiguration() {
		return false;
	}

	
	public boolean supportsFmsDiag() {
		return true;
	}
	public boolean supportsEbsDiag() {
		return false;
	}
	public boolean supportsRs232_1Diag() {
		return true;
	}
	public boolean supportsRs232_2Diag() {
		return false;
	}
	public boolean supportsCan2Diag() {
		return false;
	}
	public boolean supportsInOutDiag() {
		return true;
	}
	public boolean supportsTempRecDiag() {
		return false;
	}
	public boolean supportsTpmsDiag() {
		return false;
	}
	public boolean supportsTpmsStandaloneDiag() {
		return false;
	}
	public boolean supportsTruckIdDiag() {
		return false;
	}
	public boolean supportsAirSave() {
		return false;
	}
    public boolean supportsAirSave2() {
        return false;
    }
    public boolean supportsEiplDiagPics() {
	    return false;
	}
	
	/**
	 * Every configuration flag from here on returns false and the numeric limits return 0, so
	 * callers that gate on them see nothing configurable for this unit.
	 */
	public boolean supportsTempRecConfig() {
		return false;
	}
	public int getTempRecConfigMaxNumTemps() {
		return 0;
	}
	public boolean supportsTempRecCalibration() {
		return false;
	}
	public boolean supportsEbsConfig() {
		return false;
	}
	public boolean supportsRs232_1Config() {
		return false;
	}
	public boolean supportsRs232_2Config() {
		return false;
	}
	public boolean supportsCan2Config() {
		return false;
	}
	public boolean supportsInOutConfig() {
		return  false;
	}
	public boolean supportsTpmsConfig() {
		return  false;
	}
	public boolean supportsTpmsStandaloneConfig() {
		return  false;
	}
	
	/**
	 * The argument is never read, so every TPMS type, and null, gives 0 axles.
	 */
	public int getMaxNumTpmsAxles(TPMSConfig.tpmsType tpmsType) {
		return 0;
	}
	
	public boolean supportsTruckIdConfig() {
		return false;
	}
	public boolean supportsGpsOdometerSync() {
		return false;
	}
	public boolean supportsInstallConfig() {
		return false;
	}
	public boolean supportsTcoDiag() {
		return true;
	}
	
	@Override
	public boolean supportsObuInfo() {
		return true;
	}
	@Override
	public boolean supportsObuDiag() {
		return true;
	}
	
	/**
	 * Installation, OBU exchange and reboot are all reported as unsupported for this unit.
	 */
	@Override
	public boolean supportsInstallation() {
		return false;
	}

	@Override
	public boolean supportsObuExchange() {
		return false;
	}

	@Override
	public int getInstallConfigMaxLongText() {
		// Long install text and comments share the truck 4G comment limit, so changing that
		// constant changes both getInstallConfigMaxLongText and getCommentMaxLength.
		return InstallConfig.MAX_LEN_COMMENT_TRUCK4G;
	}
	@Override
	public int getCommentMaxLength() {
		return InstallConfig.MAX_LEN_COMMENT_TRUCK4G;
	}

	@Override
	public int getInstallConfigMaxShortText() {
		return InstallConfig.MAX_LEN_SHORT_TEXT_TRUCK4G;
	}

	@Override
	public boolean supportsReboot() {
		return false;
	}

}
