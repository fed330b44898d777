/*
 * Static feature switches that depend on which kind of app is running. The CAN 2, in/out,
 * temperature recorder, RS232, truck ID and OBU, EBS, temperature recorder, in/out and truck ID
 * diagnostic-report options are on only when GWProConfig reports the SERVICE_APP type. EBS,
 * install and TPMS configuration and the TPMS diagnostic report are always on. The app type is
 * read on every call, so the results follow any change to it.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.GWProConfig;

public class AppCapabilities {

    // CAN 2
    public static boolean supportsCan2Config() {
        // Compares the enum by identity against the type read at this moment. Nothing is cached.
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    // in/out
    public static boolean supportsInOutConfig() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    // external temperature recorder
    public static boolean supportsTempRecConfig() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    // screen RS232 1
    public static boolean supportsRs232_1Config() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }
    /**
     * The second RS232 port follows the same Service App rule as the first.
     */
    public static boolean supportsRs232_2Config() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    // screen truck id
    public static boolean supportsTruckIdConfig() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    // diag reports are only supported by the Service App
    public static boolean supportsObuDiagReport() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    /**
     * Every diagnostic report here except TPMS uses the same Service App check as the OBU report.
     */
    public static boolean supportsEbsDiagReport() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    public static boolean supportsTempRecDiagReport() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    public static boolean supportsInOutDiagReport() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    public static boolean supportsTruckIdDiagReport() {
        return GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.SERVICE_APP;
    }

    // main tab buttons
    public static boolean supportsEbsConfig() {
        // These four switches are unconditional and return true whatever the app type is.
        return true;
    }

    public static boolean supportsInstallConfig() {
        return true;
    }

    public static boolean supportsTpmsConfig() {
        return true;
    }

    // diag report screen buttons
    public static boolean supportsTpmsDiagReport() {
        return true;
    }

}
