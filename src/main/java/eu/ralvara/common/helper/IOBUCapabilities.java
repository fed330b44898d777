/*
 * The contract for what a connected OBU can do: which configuration and diagnostic screens exist,
 * which operations are allowed, and length and count limits. Each implementation answers for one
 * device or firmware kind, and subclasses override only what differs from their parent.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.TPMSConfig;

public interface IOBUCapabilities {

    // bit mask for supported modules
    int CAPABILITIES_MOD_NONE = 0x0;
    /**
     * These are bit flags, combined with OR. Both parts give 0x3, and CAPABILITIES_MOD_NONE (0)
     * means neither part.
     */
    int CAPABILITIES_MOD_BASIC_CONFIG_PART1 = 0x1;
    int CAPABILITIES_MOD_BASIC_CONFIG_PART2 = 0x2;


    boolean supportsTruckIdConfig();
    boolean supportsTempRecConfig();
    /**
     * The upper limit on configurable temperature entries. It is 0 when the recorder is not
     * supported.
     */
    int getTempRecConfigMaxNumTemps();
    boolean supportsInOutConfig();
    boolean supportsEbsConfig();
    boolean supportsRs232_1Config();
    boolean supportsRs232_2Config();
    boolean supportsTpmsConfig();
    boolean supportsTpmsStandaloneConfig();
    boolean supportsCan2Config();
    boolean supportsInstallConfig();
    /**
     * The maximum lengths of the short and long install-config text fields.
     */
    int getInstallConfigMaxShortText();
    int getInstallConfigMaxLongText();
    int getEmailMaxLength();
    int getCommentMaxLength();

    boolean supportsAirSave();
    boolean supportsAirSave2();

    boolean supportsInstallation();
    boolean supportsObuExchange();
    boolean supportsDiagnostics();
    boolean supportsObuDiag();
    boolean supportsTruckIdDiag();
    boolean supportsTempRecDiag();
    boolean supportsInOutDiag();
    boolean supportsEbsDiag();
    boolean supportsRs232_1Diag();
    boolean supportsRs232_2Diag();
    boolean supportsTpmsDiag();
    boolean supportsTpmsStandaloneDiag();
    boolean supportsCan2Diag();
    boolean supportsFmsDiag();
    boolean supportsTcoDiag();
    boolean supportsEiplDiagPics();
    boolean supportsGpsOdometerSync();

    boolean supportsConfiguration();
    boolean supportsReboot();
    boolean supportsTempRecCalibration();
    boolean supportsObuInfo();

    /**
     * The axle limit depends on the TPMS type. Types an implementation does not handle give 0.
     */
    int getMaxNumTpmsAxles(TPMSConfig.tpmsType tpmsType);

}
