/*
 * Holds one OBU's installation data: vehicle type and axles, install texts, tracking, roaming, BLE
 * and GNSS modes, auto-reboot time, a fixed position, the OBU-exchange state and the R141SWIN id,
 * name and limits. setConfigFromOBU fills it from named OBU parameters and signals, and parses
 * comma-separated "KEY:value" strings through setParamValue. applyParamChange applies user input
 * on top of that. isChangeDetectedSubItems and isConfigCompleteSubItmes compare this object,
 * holding the old values, with another InstallConfig holding the new ones. init and getCopy copy
 * the state, and initConfigFromConfig carries live position and supply-voltage data over from a
 * config read from the OBU.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Inherits mObu, isActivated and the text-length getters from GWProConfigCategoryBase; several
 * paths here set isActivated to true once they accept a value from input or from the OBU.
 */
public class InstallConfig extends GWProConfigCategoryBase {

    /**
     * UNKNOWN is the fallback when a TRUCK_4G "type" parameter names no constant, NONE the
     * fallback for install strings and the value written when install data is cleared.
     */
    public enum vehicle_type {UNKNOWN, NONE, TRAILER, ANHAENGER, TANK_TRAILER, TANK_ANHAENGER, SATTEL_KIPPER, LAFETTE_TRAILER, LAFETTE_ANHAENGER,
        MOTORWAGEN, VAN, TRUCK, TANKER, KIPPER, BAGGER, WALZE, RAUPE, BUS, LADER, STATIONARY, OTHER, DOLLY}

    /**
     * Offers every vehicle_type except UNKNOWN and NONE, with DOLLY placed before OTHER rather
     * than in enum order.
     */
    public static vehicle_type[] availableVehicleTypes4Selection = {
        vehicle_type.TRAILER, vehicle_type.ANHAENGER, vehicle_type.TANK_TRAILER, vehicle_type.TANK_ANHAENGER,
        vehicle_type.SATTEL_KIPPER, vehicle_type.LAFETTE_TRAILER, vehicle_type.LAFETTE_ANHAENGER,
        vehicle_type.MOTORWAGEN, vehicle_type.VAN, vehicle_type.TRUCK, vehicle_type.TANKER, vehicle_type.KIPPER, vehicle_type.BAGGER, vehicle_type.WALZE, vehicle_type.RAUPE,
        vehicle_type.BUS, vehicle_type.LADER, vehicle_type.STATIONARY, vehicle_type.DOLLY, vehicle_type.OTHER };
    /**
     * Names are matched with install_param.valueOf against the keys of the p_maint_install and
     * p_maint_vehicle strings and against installParamName, so keys must match exactly, case
     * included.
     */
    public enum install_param {UNKNOWN, TYPE, AXLES, NAME, DATE, CUSTOMER, LIC_PLATE, ASSET_NAME, VIN, JOB, LOCATION, COMMENT, SN_OLD, LIC_PLATE_OLD }
    /**
     * SELECTED is only set locally from user input; REQ, OK, NOK and UNKNOWN come from the STATE
     * item of the p_exchanged parameter.
     */
    public enum obu_exchange_state {UNKNOWN, SELECTED, REQ, OK, NOK }
    /**
     * None of these limits is read in this class; the setters take their limits from
     * getMaxLenShortText, getMaxLenLongText and getMaxLenEmailText instead.
     */
    public static int MAX_LEN_LONG_TEXT_GWPRO = 200;
    public static int MAX_LEN_SHORT_TEXT_GWPRO = 32;
    public static int MAX_LEN_LONG_TEXT_GWBASIC = 60;
    public static int MAX_LEN_SHORT_TEXT_GWBASIC = 20;
    public static int MAX_LEN_COMMENT_BASIC = 30;
    public static int MAX_LEN_COMMENT_TRUCK4G = 200;
    public static int MAX_LEN_SHORT_TEXT_TRUCK4G = 32;
    public static int MAX_LEN_EMAIL = 100;

    /**
     * The same three signal names that updateStationaryPosSignals looks up for the last valid OBU
     * position.
     */
    public static String[] posSignalNames = {"gps_LastValidLong", "gps_LastValidLat", "gps_LastValidTimestamp"};

    /**
     * 2 * 60 = 120 minutes after midnight; initConfigFromConfig proposes this value when no
     * auto-reboot time is set.
     */
    private static final int DEFAULT_AUTOREBOOT_MINUTES_AFTER_MIDNIGHT = 2 * 60;
    /**
     * 10 * 1000 = 10000, compared with the extVoltage2 of the source config in
     * initConfigFromConfig; values at or above it allow the auto-reboot proposal.
     */
    private static final int EXT_VOLTAGE2_LIMIT_4_AUTOREBOOT = 10 * 1000;
    private vehicle_type vehicleType;
    private Integer numAxles;
    private String serialNrOld;
    private String licPlateOld;
    /**
     * Milliseconds: the TIME item of p_exchanged multiplied by 1000.
     */
    private Long timestampObuExchangeData;
    private String name;
    /**
     * Has no public setter; it is either taken as given from a DATE item or filled with today's
     * date in dd.MM.yyyy.
     */
    private String date;
    private String customer;
    private String lic_plate;
    private String asset_name;
    private String countryCode;
    private String vin;
    private String job;
    private String location;
    private String install_comment;
    private String email;
    /**
     * This field and the three Long mode fields below stay null when their parameter is missing,
     * not of type LONG, or does not parse.
     */
    private Long trackInterval;
    private Long manualRoamingEnabled;
    private Integer applicationMode;
    private Long bleScanMode;
    private Long assistGnssMode;
    /**
     * Filled only for GW_PRO from the hw_Ext2Voltage signal; it is read from the source config in
     * initConfigFromConfig.
     */
    private Integer extVoltage2;
    /**
     * Tri-state: null until INSTALL_CLEAR_DATA is applied, then true for "true" and false for any
     * other value.
     */
    private Boolean bClearDataResponse;
    /**
     * Live OBU and phone position built from signals; it is not copied by init, and
     * initConfigFromConfig reads it directly from another instance.
     */
    protected stationaryInstallPos current_pos_data;
    /**
     * Fixed-position state for GW_PRO; null for other OBU types and after clearing.
     */
    private stationaryInstallPos stationary_pos_data;
    private Integer autoRebootActivatedValue;
    /**
     * True when the licence plate or asset name came only from a p_maint string and no dedicated
     * parameter supplied it.
     */
    private boolean m_configHasLegacyLicPlate;
    private boolean m_configHasLegacyAssetName;
    private obu_exchange_state obuExchangeState = null;
    /* R141SWIN get/set to/from OBU: */
    private String r141id = null;
    private String r141swin = null;
    /* limits that correspond to r141swin: */
    private String r141limits = null;
    /**
     * Derived from r141limits by ParamLimit.buildParamLimitsListFromRxswinLimits and cleared
     * together with it.
     */
    private ArrayList<ParamLimit> paramLimitsList = null;
    private ArrayList<Rxswin> availableRxswinList = null;
    /**
     * Null for OBU types without R141 support or before the first read, false after the first
     * read, and true once a changed id, name or limits string is seen; setConfigFromOBU never
     * turns true back to false.
     */
    private Boolean rxswin_change_detected = null;
    private String imei = null;
    private String swVersion;

    /**
     * Starts with every field null or false; init or setConfigFromOBU fill it later.
     */
    public InstallConfig() {
        super();
        m_configHasLegacyLicPlate = false;
        m_configHasLegacyAssetName = false;
        current_pos_data = null;
        stationary_pos_data = null;
    }

    /**
     *
     * @return true if config delete requested.
     */
    public Boolean getClearDataRespons() {
        return bClearDataResponse;
    }

    public vehicle_type getType() {
        return vehicleType;
    }

    public void setType(vehicle_type type) {
        this.vehicleType = type;
    }

    public Long getManualRoamingEnabled() {
        return manualRoamingEnabled;
    }

    public void setManualRoamingEnabled(Long manualRoamingEnabled) {
        this.manualRoamingEnabled = manualRoamingEnabled;
    }

    public Integer getApplicationMode() {
        return applicationMode;
    }

    public Long getBleScanMode() {
        return bleScanMode;
    }

    public Integer getNumAxles() {
        return numAxles;
    }

    public void setNumAxles(Integer numAxles) {
        this.numAxles = numAxles;
    }

    public obu_exchange_state getObuExchangeState() {
        return obuExchangeState;
    }

    public String getSerialNrOld() {
        return serialNrOld;
    }

    private void setSerialNrOld(String value) {
        this.serialNrOld = value;
    }

    public String getLicPlateOld() {
        return licPlateOld;
    }

    private void setLicPlateOld(String value) {
        this.licPlateOld = value;
    }

    public Long getTimestampObuExchangeData() {
        return timestampObuExchangeData;
    }

    public String getName() {
        return name;
    }

    /**
     * Text setters pass the value through cutString with the short-text limit; comment and email
     * use the long-text and e-mail limits instead.
     */
    public void setName(String name) {
        this.name = cutString(name, getMaxLenShortText());
    }

    public String getDate() {
        return date;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = cutString(customer, getMaxLenShortText());
    }

    public String getLic_plate() {
        return lic_plate;
    }

    public void setLic_plate(String lic_plate) {
        this.lic_plate = cutString(lic_plate, getMaxLenShortText());
    }

    public String getAssetName() {
        return asset_name;
    }

    public void setAssetName(String value) {
        this.asset_name = cutString(value, getMaxLenShortText());
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = cutString(vin, getMaxLenShortText());
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = cutString(job, getMaxLenShortText());
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = cutString(location, getMaxLenShortText());
    }

    public void setAutoRebootValue(Integer value) {
        this.autoRebootActivatedValue = value;
    }

    public Integer getAutoRebootValue() {
        return this.autoRebootActivatedValue;
    }

    /**
     * Protected so that initConfigFromConfig can read the voltage of the source config.
     */
    protected Integer getExtVoltage2() {
        return extVoltage2;
    }

    public Long getTrackInterval() {
        return trackInterval;
    }

    public String getInstallComment() {
        return install_comment;
    }

    public void setInstallComment(String comment) {
        this.install_comment = cutString(comment, getMaxLenLongText());
    }

    public void setEmail(String email) {
        this.email = cutString(email, getMaxLenEmailText());
    }

    public String getEmail() {
        return email;
    }

    public stationaryInstallPos getStationary_pos_data() {
        return stationary_pos_data;
    }

    @Override
    public boolean requiresSignalUpdates() {
        // Keeps signal updates coming only while a fixed-position refresh is pending.
        if (stationary_pos_data != null && stationary_pos_data.getCurState() == stationaryInstallPos.stationary_state.REFRESH_REQUESTED)
            return true;
        return false;
    }

    public Long getAssistGnssMode() {
        return assistGnssMode;
    }

    public void setAssistGnssMode(Long assistGnssMode) {
        this.assistGnssMode = assistGnssMode;
    }

    /**
     * Copies every field of config_src after the base fields go through super.init;
     * stationary_pos_data is copied with getCopy, paramLimitsList and the available list are
     * cloned, while current_pos_data and extVoltage2 are left as they are in both branches. A null
     * source resets every field listed to null, and the two legacy flags to false.
     */
    public void init(InstallConfig config_src, OBU obu_src) {
        super.init(config_src, obu_src);
        if (config_src != null) {
            vehicleType = config_src.getType();
            numAxles = config_src.getNumAxles();
            obuExchangeState = config_src.getObuExchangeState();
            serialNrOld = config_src.getSerialNrOld();
            licPlateOld = config_src.getLicPlateOld();
            timestampObuExchangeData = config_src.getTimestampObuExchangeData();
            name = config_src.getName();
            customer = config_src.getCustomer();
            lic_plate = config_src.getLic_plate();
            asset_name = config_src.getAssetName();
            countryCode = config_src.getCountryCode();
            vin = config_src.getVin();
            job = config_src.getJob();
            location = config_src.getLocation();
            trackInterval = config_src.getTrackInterval();
            install_comment = config_src.getInstallComment();
            date = config_src.getDate();
            manualRoamingEnabled = config_src.getManualRoamingEnabled();
            bleScanMode = config_src.getBleScanMode();
            autoRebootActivatedValue = config_src.getAutoRebootValue();
            stationary_pos_data = config_src.getStationary_pos_data() != null ? config_src.getStationary_pos_data().getCopy() : null;
            m_configHasLegacyLicPlate = config_src.getConfigHasLegacyLicPlate();
            m_configHasLegacyAssetName = config_src.getConfigHasLegacyAssetName();
            applicationMode = config_src.getApplicationMode();
            bClearDataResponse = config_src.getClearDataRespons();
            email = config_src.getEmail();
            assistGnssMode = config_src.getAssistGnssMode();
            imei = config_src.getImei();
            r141id = config_src.getR141id();
            r141swin = config_src.getR141swin();
            r141limits = config_src.getR141limits();
            // ArrayList.clone makes a new list that still shares the ParamLimit objects with the
            // source.
            paramLimitsList = config_src.getParamLimitsList() != null ? (ArrayList<ParamLimit>)config_src.getParamLimitsList().clone() : null;
            rxswin_change_detected = config_src.getRxswinChangeDetected();
            // Clones the source's list, so later changes to either list are not seen by the other.
            updateAvailableRxswinList(config_src.getAvailableRxswinList());
            swVersion= config_src.getSwVersion();
        }
        else {
            vehicleType = null;
            numAxles = null;
            obuExchangeState = null;
            serialNrOld = null;
            licPlateOld = null;
            timestampObuExchangeData = null;
            name = null;
            customer = null;
            lic_plate = null;
            asset_name = null;
            countryCode = null;
            vin = null;
            job = null;
            location = null;
            trackInterval = null;
            install_comment = null;
            date = null;
            manualRoamingEnabled = null;
            bleScanMode = null;
            autoRebootActivatedValue = null;
            stationary_pos_data = null;
            m_configHasLegacyLicPlate = false;
            m_configHasLegacyAssetName = false;
            applicationMode = null;
            bClearDataResponse = null;
            email = null;
            assistGnssMode = null;
            imei = null;
            r141id = null;
            r141swin = null;
            r141limits = null;
            paramLimitsList = null;
            rxswin_change_detected = null;
            availableRxswinList = null;
            swVersion= null;
        }
    }

    /**
     * The copy is built through init, so it lacks current_pos_data and extVoltage2 and keeps the
     * same mObu reference.
     */
    public InstallConfig getCopy() {
        InstallConfig result = new InstallConfig();
        result.init(this, mObu);
        return result;
    }

    /**
     * Clears only for a null or empty group name, GROUP_INSTALL or GROUP_ALL; any other group
     * leaves everything as is. Fields not listed, such as email, trackInterval, roaming, BLE mode,
     * auto-reboot, imei, swVersion and the available R141SWIN list, keep their values.
     */
    public void clearValues(String groupName) {
        /* Alle Felder dieser Gruppe löschen: */
        if (groupName == null || groupName.length() == 0 ||
            GWProConfigCategories.UserInputFields.GROUP_INSTALL.toString().equals(groupName) ||
            GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(groupName)) {
            super.clearValues();
            vehicleType = null;
            numAxles = null;
            name = null;
            customer = null;
            lic_plate = null;
            asset_name = null;
            countryCode = null;
            vin = null;
            job = null;
            location = null;
            install_comment = null;
            date = null;
            stationary_pos_data = null;
            applicationMode = null;
            obuExchangeState = null;
            serialNrOld = null;
            licPlateOld = null;
            timestampObuExchangeData = null;
            bClearDataResponse = null;
            assistGnssMode = null;
            r141id = null;
            r141swin = null;
            r141limits = null;
            paramLimitsList = null;
        }
    }

    /**
     * This object holds the old values and the argument the new ones, and the argument must be an
     * InstallConfig or the cast fails. A null value in the argument means "not requested" and
     * never counts as a change; e.g. numAxles 2 against 3 is a change, while 2 against null is
     * not.
     */
    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase config_base) {
        InstallConfig config = (InstallConfig) config_base;
        /* Check basics: */
        if (config.getType() != null && vehicleType != config.getType())
            return true;
        if (config.getNumAxles() != null && (this.numAxles == null || this.numAxles != null && this.numAxles.intValue() != config.getNumAxles().intValue()))
            return true;
        if (this.isChangeDetectedAppMode(applicationMode, config.getApplicationMode()))
            return true;
        // Null new strings are ignored, and an empty new string only counts when an old value
        // existed; see hasStringDifference.
        if (this.hasStringDifference(name, config.getName()) ||
            this.hasStringDifference(date, config.getDate()) ||
            this.hasStringDifference(customer, config.getCustomer()) ||
            this.hasStringDifference(lic_plate, config.getLic_plate()) ||
            this.hasStringDifference(asset_name, config.getAssetName()) ||
            this.hasStringDifference(vin, config.getVin()) ||
            this.hasStringDifference(job, config.getJob()) ||
            this.hasStringDifference(location, config.getLocation()) ||
            this.hasStringDifference(install_comment, config.getInstallComment()))
            return true;
        if (config.getManualRoamingEnabled() != null && (this.manualRoamingEnabled == null || this.manualRoamingEnabled != null && this.manualRoamingEnabled.longValue() != config.getManualRoamingEnabled().longValue()))
            return true;
        /* Check stationary position request: */
        if (getStationary_pos_data() != null && getStationary_pos_data().isChangeDetectedSubItems(config.getStationary_pos_data()))
            return true;
        /* Check OBU exchange: */
        if (config.getObuExchangeState() == obu_exchange_state.SELECTED)
            return true;
        /* Accept new R141SWIN if (was) not set before: */
        if ((getObuType() == OBU.OBUType.GW_BASIC || getObuType() == OBU.OBUType.GW_PRO) &&
            getR141swin() == null && getR141limits() == null &&
            config.getR141swin() != null && config.getR141swin().length() > 0 && config.getR141limits() != null && config.getR141limits().length() > 0)
            return true;
        return false;
    }

    /**
     * Examples: old null, new "" gives false; old null, new "A" gives true; old "A", new "" gives
     * true; new null always gives false.
     */
    private boolean hasStringDifference(String value_old, String value_new) {
        if (value_new != null && (value_old != null && !value_new.equals(value_old) || value_old == null && !value_new.isEmpty())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     *
     * @return true if an application mode change is detected.
     */
    public boolean isChangeDetectedAppMode(Integer appMode_old, Integer appMode_new) {
        /* Spezialfall GW_BASIC: Umschaltung des Application-Mode zwischen 2 bzw. 5 und 4 gilt als Änderung. */
        if (getObuType() == OBU.OBUType.GW_BASIC &&
            appMode_new != null &&
            (appMode_old == null && appMode_new.intValue() != 4 ||
             appMode_old != null && (
                 appMode_new.intValue() == 4 && appMode_old.intValue() == 2 ||
                 appMode_new.intValue() == 4 && appMode_old.intValue() == 5 ||
                 appMode_new.intValue() == 2 && appMode_old.intValue() == 4)))
            return true;
        // True is only reached above for GW_BASIC with a non-null new mode: old null with any new
        // mode but 4, or the switches 2→4, 5→4 and 4→2. So old 4 to new 5 and old 5 to new 2 end
        // here as false.
        return false;
    }

    /**
     * Dispatches on paramName. True means the input was taken as an install change; a false
     * clear-data flag, TPMS_STANDALONE and unknown names return false.
     */
    public boolean applyParamChange(String paramName, String paramValue, InstallConfig installCurrentConfig) {
        if (GWProConfigCategories.UserInputFields.INSTALL_CLEAR_DATA.toString().equals(paramName)) {
            if ("true".equals(paramValue)) {
                // Clearing writes empty or NONE values instead of null, so
                // isChangeDetectedSubItems sees them as real new values against the old ones.
                bClearDataResponse = true;
                vehicleType = vehicle_type.NONE;
                numAxles = 0;
                serialNrOld = "";
                licPlateOld = "";
                name = "";
                customer = "";
                lic_plate = "";
                asset_name = "";
                vin = "";
                job = "";
                location = "";
                install_comment = "";
                // Stamps today's date in the German dd.MM.yyyy format, the same format used by the
                // user-input path.
                date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
                isActivated = true;
                stationary_pos_data = null;
                return true;
            }
            else {
                bClearDataResponse = false;
                return false;
            }
        }
        else if (GWProConfigCategories.UserInputFields.INSTALL_STATIONARY.toString().equals(paramName)) {
            // A new refresh request is only created for a GW_PRO; other OBU types get true back
            // without any change, while an existing state is asked to refresh on any type.
            if (stationary_pos_data == null) {
                if (mObu != null && mObu.getType() == OBU.OBUType.GW_PRO) {
                    stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.REFRESH_REQUESTED);
                    isActivated = true;
                }
            }
            else
                stationary_pos_data.requestRefresh();
            return true;
        }
        else if (GWProConfigCategories.UserInputFields.INSTALL_OBU_EXCHANGE.toString().equals(paramName)) {
            // Only "1" selects an exchange; any other value, null included, drops the state and
            // all exchange data.
            if ("1".equals(paramValue))
                obuExchangeState = obu_exchange_state.SELECTED;
            else {
                obuExchangeState = null;
                serialNrOld = null;
                licPlateOld = null;
                timestampObuExchangeData = null;
            }
            return true;
        }
        else if (GWProConfigCategories.UserInputFields.TPMS_STANDALONE.toString().equals(paramName)) {
            // "true" selects mode 2 and anything else mode 4; these are the values whose switch
            // isChangeDetectedAppMode reports for GW_BASIC.
            applicationMode = "true".equals(paramValue) ? 2 : 4;
            return false;
        }
        else if (GWProConfigCategories.UserInputFields.INSTALL_R141SWIN.toString().equals(paramName)) {
            // An empty value is treated like null, which leads to clearing all R141 fields below.
            String swname = paramValue != null && paramValue.length() > 0 ? paramValue : null;
            String swID = null;
            String swLimits = null;
            /* Get list entry that corresponds to selected swname: */
            ArrayList<Rxswin> list = null;
            if (installCurrentConfig != null) {
                list = installCurrentConfig.getAvailableRxswinList();
            }
            if (swname != null) {
                /* Suche ID und Limits-String dieses Namens: */
                String tmpCurrentR141swin = installCurrentConfig != null ? installCurrentConfig.getR141swin() : null;
                String tmpR141swin = installCurrentConfig != null ? installCurrentConfig.getR141limits() : null;
                if (tmpCurrentR141swin == null && tmpR141swin == null && list != null) {
                    for (Rxswin entry : list) {
                        if (entry != null && entry.getName() != null && entry.getName().equals(swname)) {
                            swID = entry.getId();
                            swLimits = entry.getLimits();
                            break;
                        }
                    }
                }
                else
                    swname = null;  /* can be accepted only if never been set before */
            }
            // Takes effect only when a matching entry with limits was found. An unknown name, an
            // entry without limits, a name already set or an empty value all clear id, name,
            // limits and list.
            if (swname != null && swLimits != null) {
                this.r141id = swID;
                this.r141swin = swname;
                this.r141limits = swLimits;
                this.paramLimitsList = ParamLimit.buildParamLimitsListFromRxswinLimits(swLimits, getObuType());
                this.isActivated = Boolean.TRUE;
            }
            else {
                this.r141id = null;
                this.r141swin = null;
                this.r141limits = null;
                this.paramLimitsList = null;
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Returns false for a null or unknown key, for UNKNOWN, and when AXLES fails to parse, since
     * valueOf throws before any field is touched. In compatibility mode, only TYPE, AXLES, NAME,
     * LOCATION and COMMENT are written; other known keys are skipped yet still return true.
     */
    private boolean setParamValue(String paramName, String paramValue, boolean bAfterInstall, boolean bConfigCompat) {
        boolean res = false;
        try {
            install_param param = install_param.valueOf(paramName);
            res = true;
            /* Im Kompatibilitätsmodus werden nur ausgewählte Felder übernommen: */
            if (bConfigCompat == false || param == install_param.TYPE ||
                    param == install_param.AXLES || param == install_param.NAME ||
                    param == install_param.LOCATION || param == install_param.COMMENT ||
                    param == install_param.UNKNOWN) {
                switch (param) {
                    case TYPE:
                        // An unknown or null type text becomes NONE.
                        vehicle_type newVehicleType = getVehicleTypeFromParamValue(paramValue, vehicle_type.NONE);
                        // Only user input on a GW_PRO changes the fixed-position state here:
                        // switching to STATIONARY asks for a position refresh, and leaving
                        // STATIONARY disables it.
                        if (bAfterInstall && mObu != null && mObu.getType() == OBU.OBUType.GW_PRO) {
                            if (newVehicleType == vehicle_type.STATIONARY && vehicleType != vehicle_type.STATIONARY) {
                                stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.REFRESH_REQUESTED);
                            } else if (newVehicleType != vehicle_type.STATIONARY && vehicleType == vehicle_type.STATIONARY) {
                                stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.DISABLED);
                            }
                        }
                        setType(newVehicleType);
                        break;
                    case AXLES:
                        // Integer.valueOf throws on text such as "3a", and the catch below then
                        // returns false without changing numAxles.
                        setNumAxles(paramValue != null ? Integer.valueOf(paramValue) : null);
                        break;
                    case SN_OLD:
                        setSerialNrOld(paramValue);
                        break;
                    case LIC_PLATE_OLD:
                        setLicPlateOld(paramValue);
                        break;
                    case NAME:
                        setName(paramValue);
                        break;
                    case DATE:
                        // DATE is stored unchecked and uncut, unlike the other text keys.
                        date = paramValue;
                        break;
                    case CUSTOMER:
                        setCustomer(paramValue);
                        break;
                    case LIC_PLATE:
                        setLic_plate(paramValue);
                        break;
                    case ASSET_NAME:
                        setAssetName(paramValue);
                        break;
                    case VIN:
                        setVin(paramValue);
                        break;
                    case JOB:
                        setJob(paramValue);
                        break;
                    case LOCATION:
                        setLocation(paramValue);
                        break;
                    case COMMENT:
                        setInstallComment(paramValue);
                        break;
                    case UNKNOWN:
                    default:
                        res = false;
                        break;
                }
            }
        }
        catch (Exception ex) {
            res = false;
        }
        return res;
    }

    /**
     * Always returns true for INSTALL_VALUE, even when the key is rejected. Only an accepted key
     * fills a missing date with today's date and marks the category activated if that flag was
     * still null.
     */
    public boolean applyParamChange(String paramName, String paramValue, String installParamName) {
        if (GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString().equals(paramName)) {
            if (setParamValue(installParamName, paramValue, true, false)) {
                if (date == null)
                    date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
                if (isActivated == null)
                    isActivated = true;
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Reads params first and then signals, and either may be null. bIgnoreLastChange marks the
     * data as activated and keeps the local stationary and exchange state, unless
     * bRequestInitialSettings asks for the exchange data as well. installCurrentConfig is only
     * used to detect a switch to STATIONARY.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean bIgnoreLastChange, InstallConfig installCurrentConfig, boolean bRequestInitialSettings) {
        String str;
        OBUParam param;
        OBUParam param2;
        OBUSignal signal;
        OBU.OBUType curType = mObu != null ? mObu.getType() : null;
        if (params != null) {
            String paramName = "";
            // The paramName assignments inside the calls only record the name last looked up.
            param = params.getParam(paramName = "p_maint_install", params.getParams());
            str = param != null ? param.getValue() : null;
            // p_maint_install is read in compatibility mode only when bIgnoreLastChange is set
            // without bRequestInitialSettings; p_maint_vehicle is read afterwards in full, so it
            // overwrites the same keys.
            initInstallFieldsFromParamValue(str, bIgnoreLastChange && !bRequestInitialSettings);
            param = params.getParam(paramName = "p_maint_vehicle", params.getParams());
            str = param != null ? param.getValue() : null;
            initInstallFieldsFromParamValue(str);
            // Whatever plate or asset name the p_maint strings supplied counts as legacy until a
            // dedicated parameter below overrides it.
            boolean bLegacyLicPlate = getLic_plate() != null && getLic_plate().length() > 0;
            boolean bLegacyAssetName = getAssetName() != null && getAssetName().length() > 0;
            // TRUCK_4G uses "licensePlate", GW_PRO looks up "p_LicencePlate" in getParamsAlt, and
            // other types look it up in getParams.
            param = curType == OBU.OBUType.TRUCK_4G ? params.getParam(paramName = "licensePlate", params.getParams()) : params.getParam(paramName = "p_LicencePlate", curType == OBU.OBUType.GW_PRO ? params.getParamsAlt() : params.getParams());
            str = param != null ? param.getValue() : null;
            if (str != null) {
                setLic_plate(str);
                bLegacyLicPlate = false;
            }
            param = curType == OBU.OBUType.TRUCK_4G ? params.getParam(paramName = "name", params.getParams()) : params.getParam(paramName = "p_AssetName", curType == OBU.OBUType.GW_PRO ? params.getParamsAlt() : params.getParams());
            str = param != null ? param.getValue() : null;
            if (str != null) {
                setAssetName(str);
                bLegacyAssetName = false;
            }
            markLegacyVehicleFields(bLegacyLicPlate, bLegacyAssetName);
            // Only TRUCK_4G supplies VIN, country code and type as separate parameters; the VIN is
            // stored without cutString, and an unknown type text becomes UNKNOWN.
            if (curType == OBU.OBUType.TRUCK_4G) {
                param = params.getParam(paramName = "chassisNumber", params.getParams());
                str = param != null ? param.getValue() : null;
                if (str != null)
                    vin = str;
                param = params.getParam(paramName = "countryCode", params.getParams());
                str = param != null ? param.getValue() : null;
                if (str != null)
                    countryCode = str;
                param = params.getParam(paramName = "type", params.getParams());
                str = param != null ? param.getValue() : null;
                if (str != null)
                    vehicleType = getVehicleTypeFromParamValue(str, vehicle_type.UNKNOWN);
            }
            paramName = "p_hTrackInterval";
            param = params.getParam(paramName, params.getParams());
            // The parameter must exist, be typed LONG and be non-empty; e.g. "30" gives 30, while
            // "x" or a missing parameter gives null, so a parameter that is absent clears the old
            // value.
            if (param != null && param.getOrgType() == OBUParam.fv_type.LONG && param.getValue().length() > 0) {
                try {
                    trackInterval = Long.parseLong(param.getValue());
                } catch (Exception ex) {
                    trackInterval = null;
                }
            } else {
                trackInterval = null;
            }
            paramName = "p_WWANRoamingManual";
            param = params.getParam(paramName, params.getParams());
            if (param != null && param.getOrgType() == OBUParam.fv_type.LONG && param.getValue().length() > 0) {
                try {
                    manualRoamingEnabled = Long.parseLong(param.getValue());
                } catch (Exception ex) {
                    manualRoamingEnabled = null;
                }
            } else {
                manualRoamingEnabled = null;
            }
            paramName = "p_ApplicationMode";
            param = params.getParam(paramName, params.getParams());
            // Unlike the other LONG reads, there is no empty check here; an empty value fails in
            // Integer.valueOf and ends up as null all the same.
            if (param != null && param.getOrgType() == OBUParam.fv_type.LONG) {
                try {
                    applicationMode = Integer.valueOf(param.getValue());
                } catch (Exception ex) {
                    applicationMode = null;
                }
            } else {
                applicationMode = null;
            }
            // With bIgnoreLastChange the values read are treated as activated, whether or not any
            // of them were present.
            if (bIgnoreLastChange)
                isActivated = true;
            paramName = "p_mod_BLE";
            param = params.getParam(paramName, params.getParams());
            if (param != null && param.getOrgType() == OBUParam.fv_type.LONG && param.getValue().length() > 0) {
                try {
                    bleScanMode = Long.parseLong(param.getValue());
                } catch (Exception ex) {
                    bleScanMode = null;
                }
            } else {
                bleScanMode = null;
            }
            paramName = "p_FixedRebootTime";
            param = params.getParam(paramName, params.getParams());
            if (param != null && param.getOrgType() == OBUParam.fv_type.LONG) {
                try {
                    autoRebootActivatedValue = Integer.valueOf(param.getValue());
                } catch (Exception ex) {
                    autoRebootActivatedValue = null;
                }
            } else {
                autoRebootActivatedValue = null;
            }
            paramName = "p_rpt_mail";
            param = params.getParam(paramName, params.getParams());
            str = param != null ? param.getValue() : null;
            // Unlike the numeric reads, a missing p_rpt_mail still goes through setEmail, passing
            // null.
            setEmail(str);
            paramName = "p_AssistGnssMode";
            param = params.getParam(paramName, params.getParams());
            // The type is not checked; any value that Long.parseLong rejects gives null.
            if (param != null) {
                try {
                    assistGnssMode = Long.parseLong(param.getValue());
                } catch (Exception ex) {
                    assistGnssMode = null;
                }
            } else {
                assistGnssMode = null;
            }
            if (curType == OBU.OBUType.GW_PRO) {
                // With bIgnoreLastChange, a vehicle type that became STATIONARY compared with
                // installCurrentConfig only requests a position refresh; otherwise
                // stationary_pos_data is kept as it is.
                if (bIgnoreLastChange == true) {
                    if (getType() == vehicle_type.STATIONARY && installCurrentConfig != null && installCurrentConfig.getType() != vehicle_type.STATIONARY) {
                        stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.REFRESH_REQUESTED);
                    }
                } else {
                    boolean bPosFixed = false;
                    paramName = "p_Fixed_Position";
                    param = params.getParam(paramName, params.getParams());
                    if (param != null && param.getOrgType() == OBUParam.fv_type.LONG && param.getValue().length() > 0) {
                        try {
                            // Only the value 1 means a fixed position; any other number or parse
                            // failure disables it.
                            bPosFixed = Long.parseLong(param.getValue()) == 1;
                        } catch (Exception ex) {
                            bPosFixed = false;
                        }
                    }
                    if (bPosFixed) {
                        paramName = "p_Fixed_Latitude";
                        param = params.getParam(paramName, params.getParams());
                        paramName = "p_Fixed_Longitude";
                        param2 = params.getParam(paramName, params.getParams());
                        if (param != null && param.getOrgType() == OBUParam.fv_type.STRING && param.getValue().length() > 0 &&
                            param2 != null && param2.getOrgType() == OBUParam.fv_type.STRING && param2.getValue().length() > 0) {
                            // The exact pair -91.0 / -181.0, like an empty, missing or non-STRING
                            // coordinate, leads to MISSING_POS instead of a SET position.
                            if ("-91.0".equals(param.getValue()) && "-181.0".equals(param2.getValue())) {
                                stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.MISSING_POS);
                            } else {
                                stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.SET, param.getValue(), param2.getValue());
                            }
                        } else {
                            stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.MISSING_POS);
                        }
                    } else {
                        stationary_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.DISABLED);
                    }
                }
            } else {
                // Fixed positions exist only for GW_PRO, so any other OBU type drops the state.
                stationary_pos_data = null;
            }
            // Skipped only when bIgnoreLastChange is set without bRequestInitialSettings, which
            // keeps a locally SELECTED exchange request.
            if (bIgnoreLastChange == false || bRequestInitialSettings) {
                paramName = "p_exchanged";
                param = params.getParam(paramName, params.getParams());
                str = param != null && param.getOrgType() == OBUParam.fv_type.STRING ? param.getValue() : null;
                initObuExchangeFromParamValue(str);
            }
            if (curType == OBU.OBUType.GW_BASIC || curType == OBU.OBUType.GW_PRO) {
                paramName = "p_R141SWIN";
                param = params.getParam(paramName, params.getParams());
                String curR141swin = this.r141swin;
                String curR141id = this.r141id;
                str = param != null ? param.getValue() : null;
                if (str != null) {
                    // "12,ABC" gives id "12" and name "ABC", and extra items are ignored; "ABC" or
                    // "12" alone gives a null id with the whole string as the name.
                    String[] items = str.split(",");
                    if (items.length > 1 && items[0].matches("\\d+")) {
                        this.r141id = items[0];
                        this.r141swin = items[1];
                    } else {
                        this.r141id = null;
                        this.r141swin = str;
                    }
                } else {
                    this.r141id = null;
                    this.r141swin = null;
                }
                paramName = "p_Limits";
                param2 = params.getParam(paramName, params.getParams());
                // An empty p_Limits is stored as null.
                str = param2 != null && param2.getValue() != null && !param2.getValue().isEmpty() ? param2.getValue() : null;
                String curR141limits = this.r141limits;
                this.r141limits = str;
                // On the first pass a changed name alone does not set the flag, but the id and
                // limits checks below run on every pass against the previous field values.
                if (rxswin_change_detected == null)
                    rxswin_change_detected = false;
                else {
                    if (this.r141swin != null && !this.r141swin.equals(curR141swin))
                        rxswin_change_detected = true;
                }
                if (this.r141id != null && !this.r141id.equals(curR141id))
                    rxswin_change_detected = true;
                if (this.r141limits != null && !this.r141limits.equals(curR141limits))
                    rxswin_change_detected = true;
                // Rebuilt on every read from the current limits, which may be null.
                this.paramLimitsList = ParamLimit.buildParamLimitsListFromRxswinLimits(this.r141limits, getObuType());
            } else {
                /* no support for other OBU types */
                this.r141id = null;
                this.r141swin = null;
                rxswin_change_detected = null;
            }
        }
        // Signals are used only when the data failure flag is Boolean.FALSE; a null flag skips the
        // whole block.
        if (signals != null && signals.getDataFailure() == Boolean.FALSE) {
            if (curType == OBU.OBUType.TRUCK_4G) {
                signal = signals.getSignal("imei", null);
            } else {
                signal = signals.getSignal("wwan_IMEI", null);
            }
            // Stores the text form from getValueAndStateText, whatever the signal's state is.
            imei = signal != null ? signal.getValueAndStateText() : null;
            if (curType == OBU.OBUType.GW_PRO) {
                signal = signals.getSignal("hw_Ext2Voltage", null);
                // Only a VALID signal updates the voltage, so an invalid one keeps the previous
                // value; a parse failure sets null.
                if (signal != null && signal.getState() == OBUSignal.signalState.VALID) {
                    try {
                        extVoltage2 = Integer.parseInt(signal.getValue());
                    } catch (Exception ex) {
                        extVoltage2 = null;
                    }
                }
            } else {
                extVoltage2 = null;
            }

            if (curType == OBU.OBUType.TRUCK_4G) {
                signal = signals.getSignal("firmware", null);
            } else {
                signal = signals.getSignal("int_SWVersion", null);
            }
            // An invalid or missing version signal leaves the last known swVersion unchanged.
            if(signal!=null && signal.getState() == OBUSignal.signalState.VALID)
                swVersion = signal.getValue();

            if (curType == OBU.OBUType.GW_PRO) {
                updateStationaryPosSignals(signals);
            }
        }
    }

    /**
     * Aktualisiert current_pos_data aus den OBU- und Droid-Positionssignalen.
     */
    private void updateStationaryPosSignals(GWProSignals signals) {
        // Creates current_pos_data on first use and then merges the last valid OBU fix and the
        // phone fix into it through initNewPosData.
        if (signals != null && signals.getDataFailure() == Boolean.FALSE) {
            try {
                if (current_pos_data == null) {
                    current_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.NONE);
                }
                OBUSignal signal_lat, signal_long, signal_timestamp;
                long obuPosTime = 0;
                Float obuLat = null, obuLong = null;
                // The OBU fix is only read while no fixed position is SET; all three signals must
                // be VALID and non-null.
                if (stationary_pos_data == null || stationary_pos_data.getCurState() != stationaryInstallPos.stationary_state.SET) {
                    signal_lat = getSignal(signals.getSignals(), "gps_LastValidLat");
                    signal_long = getSignal(signals.getSignals(), "gps_LastValidLong");
                    signal_timestamp = getSignal(signals.getSignals(), "gps_LastValidTimestamp");
                    if (signal_lat != null && signal_lat.getState() == OBUSignal.signalState.VALID && signal_lat.getValue() != null &&
                        signal_long != null && signal_long.getState() == OBUSignal.signalState.VALID && signal_long.getValue() != null &&
                        signal_timestamp != null && signal_timestamp.getState() == OBUSignal.signalState.VALID && signal_timestamp.getValue() != null) {
                        try {
                            // Each coordinate arrives as the decimal text of a float's raw bits;
                            // e.g. "1094713344" (0x41400000) gives 12.0f.
                            obuLat = Float.intBitsToFloat(Integer.valueOf(signal_lat.getValue()));
                            obuLong = Float.intBitsToFloat(Integer.valueOf(signal_long.getValue()));
                            obuPosTime = Long.parseLong(signal_timestamp.getValue());
                        } catch (Exception ex) {
                            // Any parse failure drops all three values, so a partly parsed fix is
                            // never used.
                            obuPosTime = 0;
                            obuLat = null;
                            obuLong = null;
                        }
                    }
                }
                // Proceeds when at least one source has coordinates and a positive time; the
                // missing one is passed on as null strings.
                if (obuLat != null && obuLong != null && obuPosTime > 0 ||
                    signals.getDroidLat() != null && signals.getDroidLon() != null && signals.getDroidGpsTime() > 0) {
                    /* Letzte vorhandene OBU-Position ggf. um neue Droid-Position erweitern: */
                    String sObuLat = null, sObuLong = null, sDroidLat = null, sDroidLon = null;
                    // Forces '.' as the decimal separator regardless of locale; "0.######" prints
                    // at most six decimals with HALF_UP rounding and drops trailing zeros, e.g.
                    // 7.5 gives "7.5" and 3.0 gives "3".
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    decimalFormatSymbols.setDecimalSeparator('.');
                    DecimalFormat myDecimalFormat_obu = new DecimalFormat("0.######", decimalFormatSymbols);
                    myDecimalFormat_obu.setRoundingMode(RoundingMode.HALF_UP);
                    if (obuLat != null && obuLong != null && obuPosTime > 0) {
                        try {
                            sObuLat = myDecimalFormat_obu.format(obuLat);
                            sObuLong = myDecimalFormat_obu.format(obuLong);
                        } catch (Exception ex) {
                            sObuLat = null;
                            sObuLong = null;
                        }
                    }
                    DecimalFormat myDecimalFormat_droid = new DecimalFormat("0.######", decimalFormatSymbols);
                    myDecimalFormat_droid.setRoundingMode(RoundingMode.HALF_UP);
                    if (signals.getDroidLat() != null && signals.getDroidLon() != null && signals.getDroidGpsTime() > 0) {
                        try {
                            sDroidLat = myDecimalFormat_droid.format(signals.getDroidLat());
                            sDroidLon = myDecimalFormat_droid.format(signals.getDroidLon());
                        } catch (Exception ex) {
                            sDroidLat = null;
                            sDroidLon = null;
                        }
                    }
                    // OBU values are passed as strings together with their time stamps; the phone
                    // time is passed even when its coordinates failed to format.
                    current_pos_data.initNewPosData(sObuLat, sObuLong, obuPosTime, sDroidLat, sDroidLon, signals.getDroidGpsTime());
                }
            } catch (Exception ex) {
                // Any failure while building the position data resets it to an empty NONE state.
                current_pos_data = new stationaryInstallPos(stationaryInstallPos.stationary_state.NONE);
            }
        }
    }

    /**
     * config_src is expected to be the config just read from the OBU, since its extVoltage2 and
     * current_pos_data are used. Example: GW_PRO, no local auto-reboot value, source value null or
     * 0 and source voltage 12000 gives 120 and activates the category.
     */
    public void initConfigFromConfig(InstallConfig config_src) {
        /* Positionen vom Typ stationaryInstallPos synchronisieren: */
        OBU.OBUType curType = mObu != null ? mObu.getType() : null;
        if (curType == OBU.OBUType.GW_PRO &&
            config_src != null && this.autoRebootActivatedValue == null &&
            (config_src.getAutoRebootValue() == null || config_src.getAutoRebootValue().intValue() == 0) &&
            config_src.getExtVoltage2() != null && config_src.getExtVoltage2().intValue() >= EXT_VOLTAGE2_LIMIT_4_AUTOREBOOT) {
            /* GW_PRO ohne Autoreboot-Wert und mit ausreichender Versorgungsspannung: Autoreboot initial vorschlagen: */
            this.autoRebootActivatedValue = DEFAULT_AUTOREBOOT_MINUTES_AFTER_MIDNIGHT; /* 2h nach 0 Uhr als Default */
            this.isActivated = true;
        }
        if (config_src != null) {
            // A pending refresh takes over the live positions of the source; if that throws, a
            // refresh is requested again.
            if (this.stationary_pos_data != null &&
                this.stationary_pos_data.getCurState() == stationaryInstallPos.stationary_state.REFRESH_REQUESTED) {
                try {
                    /* Aktuelle Positionsdaten übernehmen: */
                    if (config_src.current_pos_data != null) {
                        this.stationary_pos_data.updateNewPosData(
                                config_src.current_pos_data.getObuLat(),
                                config_src.current_pos_data.getObuLon(),
                                config_src.current_pos_data.getObuPosTime(),
                                config_src.current_pos_data.getDroidLat(),
                                config_src.current_pos_data.getDroidLon(),
                                config_src.current_pos_data.getDroidPosTime());
                    }
                } catch (Exception ex) {
                    this.stationary_pos_data.requestRefresh();
                }
            }
            /* Clean out R141SWIN if old values are available. */
            if (config_src.getR141swin() != null && this.r141swin != null ||
                config_src.getR141limits() != null && this.r141limits != null) {
                this.r141swin = null;
                this.r141limits = null;
                this.paramLimitsList = null;
            }
        }
    }

    /**
     * Linear search returning the first signal whose name matches exactly, or null for an empty
     * list or an empty name.
     */
    private static OBUSignal getSignal(ArrayList<OBUSignal> list, String name) {
        if (list != null && list.size() > 0 && name != null && name.length() > 0) {
            for (OBUSignal signal : list) {
                if (name.equals(signal.getName()))
                    return signal;
            }
        }
        return null;
    }

    /**
     * Used for p_maint_vehicle, so every known key is applied.
     */
    private void initInstallFieldsFromParamValue(String value) {
        initInstallFieldsFromParamValue(value, false);
    }
    /**
     * Parses "KEY:value" items split on commas. Example: "TYPE:TRUCK,AXLES:3,NAME:" sets the type,
     * 3 axles and a null name. Items without ':' or starting with ':' are skipped, values cannot
     * contain commas but can contain further colons, and each accepted item marks the category
     * activated.
     */
    private void initInstallFieldsFromParamValue(String value, boolean bConfigCompat) {
        if (value != null && value.length() > 0) {
            String[] items = value.split(",");
            if(items!=null) {
                for (int idx = 0; idx < items.length; idx++) {
                    String item = items[idx];
                    if (item != null && item.length() > 0) {
                        int delimPos = item.indexOf(":");
                        if (delimPos > 0) {
                            String subPath = item.substring(0, delimPos);
                            String subValue = (delimPos + 1) < item.length() ? item.substring(delimPos + 1, item.length()) : null;
                            if (setParamValue(subPath, subValue, false, bConfigCompat))
                                isActivated = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs the exact constant name, e.g. "TRUCK"; null, "truck" or unknown text return def_type.
     */
    private vehicle_type getVehicleTypeFromParamValue(String changedParamValue, vehicle_type def_type) {
        vehicle_type l_vehicle_type;
        try {
            l_vehicle_type = vehicle_type.valueOf(changedParamValue);
        }
        catch(Exception ex) {
            l_vehicle_type = def_type;
        }
        return l_vehicle_type;
    }

    /**
     * Each required field counts when the new config has a non-empty value, or has null while this
     * object has a non-empty value; an empty new string therefore makes it incomplete. Failing
     * that, an old serial number without a pending SELECTED exchange also counts as complete.
     */
    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase config_base) {
        InstallConfig config = (InstallConfig) config_base;
        if (((config.getName() != null && !config.getName().isEmpty()) || (config.getName() == null && getName() != null && !getName().isEmpty())) &&
            ((config.getCustomer() != null && !config.getCustomer().isEmpty()) || (config.getCustomer() == null && getCustomer() != null && !getCustomer().isEmpty())) &&
            ((config.getLic_plate() != null && !config.getLic_plate().isEmpty()) || (config.getLic_plate() == null && getLic_plate() != null && !getLic_plate().isEmpty())) &&
            ((config.getAssetName() != null && !config.getAssetName().isEmpty()) || (config.getAssetName() == null && getAssetName() != null && !getAssetName().isEmpty())) &&
            ((config.getVin() != null && !config.getVin().isEmpty()) || (config.getVin() == null && getVin() != null && !getVin().isEmpty())) &&
            ((config.getType() != null && config.getType() != vehicle_type.UNKNOWN && config.getType() != vehicle_type.NONE) ||
             (config.getType() == null && getType() != null && getType() != vehicle_type.UNKNOWN) && getType() != vehicle_type.NONE) &&
            (config.getNumAxles() != null || (config.getNumAxles() == null && getNumAxles() != null)) &&
            ((config.getLocation() != null && !config.getLocation().isEmpty()) || (config.getLocation() == null && getLocation() != null && !getLocation().isEmpty())) &&
            (getStationary_pos_data() == null || getStationary_pos_data().isConfigCompleteSubItmes(config.getStationary_pos_data()))) {
            return true;
        }
        if (config.getObuExchangeState() != obu_exchange_state.SELECTED &&
            (config.getSerialNrOld() != null && config.getSerialNrOld().length() > 0 ||
             (config.getSerialNrOld() == null && getSerialNrOld() != null && getSerialNrOld().length() > 0)))
            return true;
        return false;
    }

    /**
     * Set on every parameter read; init copies the flags, and clearValues does not touch them.
     */
    private void markLegacyVehicleFields(boolean bLicPlate, boolean bAssetName) {
        m_configHasLegacyLicPlate = bLicPlate;
        m_configHasLegacyAssetName = bAssetName;
    }

    public boolean getConfigHasLegacyLicPlate() {
        return m_configHasLegacyLicPlate;
    }

    public boolean getConfigHasLegacyAssetName() {
        return m_configHasLegacyAssetName;
    }

    /**
     * Parses p_exchanged items separated by commas with optional spaces, e.g. "STATE:OK, SN:A1,
     * LIC:X, TIME:5" gives OK, serialNrOld "A1", licPlateOld "X" and 5000 ms. A null or empty
     * string changes nothing, while a string without a STATE item clears all four fields.
     */
    private void initObuExchangeFromParamValue(String value) {
        if (value != null && value.length() > 0) {
            String[] items = value.split("\\s*,\\s*");
            String serialNrNew = null, licPlateOld = null;
            Long new_obuExchangeTimestamp = null;
            obu_exchange_state new_obuExchangeState = null;
            if(items!=null) {
                for (int idx = 0; idx < items.length; idx++) {
                    String item = items[idx];
                    if (item != null && item.length() > 0) {
                        int delimPos = item.indexOf(":");
                        if (delimPos > 0) {
                            String subPath = item.substring(0, delimPos);
                            String subValue = (delimPos + 1) < item.length() ? item.substring(delimPos + 1, item.length()) : null;
                            if ("SN".equals(subPath)) {
                                // The SN value is stored as serialNrOld; an empty value becomes
                                // null.
                                serialNrNew = subValue != null && subValue.length() > 0 ? subValue : null;
                            } else if ("LIC".equals(subPath)) {
                                licPlateOld = subValue != null && subValue.length() > 0 ? subValue : null;
                            } else if ("TIME".equals(subPath)) {
                                try {
                                    subValue = subValue != null && subValue.length() > 0 ? subValue : null;
                                    // A null or non-numeric TIME leaves the timestamp null;
                                    // multiplying by 1000L is done in long, so large second counts
                                    // do not overflow int.
                                    new_obuExchangeTimestamp = 1000L * Integer.parseInt(subValue);
                                } catch (Exception ex) {
                                }
                            } else if ("STATE".equals(subPath)) {
                                try {
                                    subValue = subValue != null && subValue.length() > 0 ? subValue : null;
                                    // A STATE other than REQ, OK or NOK, including an empty one,
                                    // becomes UNKNOWN, and the exchange data is still applied.
                                    if ("REQ".equals(subValue))
                                        new_obuExchangeState = obu_exchange_state.REQ;
                                    else if ("OK".equals(subValue))
                                        new_obuExchangeState = obu_exchange_state.OK;
                                    else if ("NOK".equals(subValue))
                                        new_obuExchangeState = obu_exchange_state.NOK;
                                    else
                                        new_obuExchangeState = obu_exchange_state.UNKNOWN;
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            }
            if (new_obuExchangeState != null) {
                obuExchangeState = new_obuExchangeState;
                serialNrOld = serialNrNew;
                this.licPlateOld = licPlateOld;
                timestampObuExchangeData = new_obuExchangeTimestamp;
            }
            else {
                obuExchangeState = null;
                serialNrOld = null;
                this.licPlateOld = null;
                timestampObuExchangeData = null;
            }
        }
    }

    public void checkAndClearObuExchangeReq() {
        // Only a locally SELECTED request is dropped; states read from the OBU and the exchange
        // data remain.
        if (obuExchangeState == obu_exchange_state.SELECTED) {
            obuExchangeState = null;
        }
    }

    public String getR141id() {
        return r141id;
    }

    public String getR141swin() {
        return r141swin;
    }

    public String getR141limits() {
        return r141limits;
    }

    public ArrayList<ParamLimit> getParamLimitsList() {
        return paramLimitsList;
    }

    public Boolean getRxswinChangeDetected() {
        return rxswin_change_detected;
    }

    /**
     * Erzeugt eventuell eine Kopie der übergebenen Liste.
     * @param list von OBU unterstützten Rxswin-Namen und -Limits
     */
    public void updateAvailableRxswinList(ArrayList<Rxswin> list) {
        // Any non-null list is cloned shallowly, so this object owns the list but shares the
        // Rxswin entries; null stays null.
        availableRxswinList = list != null && list instanceof ArrayList ? (ArrayList<Rxswin>)list.clone() : null;
    }

    /**
     *
     * @return eventuell direkte Referenz auf die interne Liste innerhalb des Objekts, nicht die übergebene Kopie.
     */
    public ArrayList<Rxswin> getAvailableRxswinList() {
        return availableRxswinList;
    }

    public String getImei() { return imei; }

    public String getSwVersion() {
        return swVersion;
    }
}
