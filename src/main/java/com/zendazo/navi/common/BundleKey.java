/*
 * Names the string keys that navi code puts into and reads from Bundles, grouped by use: general
 * entries, settings, GUI counters and status, widgets, driver time items, system notes,
 * temperature readings, navigation, eco scores, fuel, and licence and map details. Every constant
 * is a public static final String literal, so Java inlines it into the classes that use it; after
 * changing a value, every user must be recompiled, and any other app reading the same bundles must
 * switch too. No two constants share a value, so all of them can sit in one Bundle at once.
 */
package com.zendazo.navi.common;

/**
 * Keys used in the payload bundles of navi intents.
 */
public class BundleKey {



    // various entries:
    public static final String CONTEXT = "context";
    public static final String MESSAGE = "message";
    public static final String TYPE = "type";
    public static final String CHANGED = "changed";
    public static final String ALL_OK = "all_ok";
    public static final String INDEX = "index";
    public static final String REFRESH = "refresh";




    //settings:
    public static final String ALARMS_ENABLED = "view_alarms";
    public static final String DAYNIGHTMODE = "daynightmode";
    /**
     * Settings names end in _ENABLED while their values start with view_; SYSNOTES_ENABLED, for
     * example, is "view_sysnotes", so search by value when matching keys seen at run time.
     */
    public static final String SYSNOTES_ENABLED = "view_sysnotes";
    public static final String TOURS_ENABLED = "view_tours";





    //gui state entries:
    public static final String NUM_NEW_JOBS = "num_new_jobs";
    public static final String NUM_NEW_MESSAGES = "num_new_messages";
    public static final String NUM_NEW_SYSNOTES = "num_new_sysnotes";
    public static final String NUM_CRIT_NEW_SYSNOTES = "num_crit_new_sysnotes";
    public static final String NUM_NEW_ALARMS = "num_new_alarms";
    /**
     * The first asset key carries no digit ("asset") while the second is "asset2", so building
     * these names from an index does not work.
     */
    public static final String ASSET_NAME1 = "asset";
    public static final String ASSET_NAME2 = "asset2";
    /**
     * The value is "server_connection", without the _OK of the constant name.
     */
    public static final String SERVER_CONNECTION_OK = "server_connection";
    public static final String CUSTOM_STATUS = "custom_status";
    public static final String WORK_STATUS = "work_status";


    //widgets:
    public static final String WIDGET = "widget";
    public static final String WIDGET_TYPE = "widget_type";
    /**
     * The value is "data_widget_page"; match on the value, not on the constant name.
     */
    public static final String DATA_WDIGET_PAGE = "data_widget_page";
    public static final String NUM_WIDGETS = "num_widgets";


    //drivers time widget:
    public static final String DRVTIME_STATE = "drvtime_state";
    public static final String DRVTIME_TIME = "drvtime_time";
    /**
     * Each of the three driver time items has a value key plus _type and _title keys sharing its
     * stem, e.g. "drvtime_item2", "drvtime_item2_type", "drvtime_item2_title".
     */
    public static final String DRVTIME_ITEM1 = "drvtime_item1";
    public static final String DRVTIME_ITEM1_TYPE = "drvtime_item1_type";
    public static final String DRVTIME_ITEM1_TITLE = "drvtime_item1_title";
    public static final String DRVTIME_ITEM2 = "drvtime_item2";
    public static final String DRVTIME_ITEM2_TYPE = "drvtime_item2_type";
    public static final String DRVTIME_ITEM2_TITLE = "drvtime_item2_title";
    public static final String DRVTIME_ITEM3 = "drvtime_item3";
    public static final String DRVTIME_ITEM3_TYPE = "drvtime_item3_type";
    public static final String DRVTIME_ITEM3_TITLE = "drvtime_item3_title";

    //system notes
    public static final String CRIT_SYSNOTE_MSG = "crit_sysnote_msg";

    //Temperature Widget
    public static final String TEMP_TIME1 = "timestmap1";
    /**
     * Senders and receivers must use the exact strings "timestmap1" and "timestmap2".
     */
    public static final String TEMP_TIME2 = "timestmap2";
    public static final String TEMP_ASSET1 = "temp_asset1";
    public static final String TEMP_ASSET2 = "temp_asset2";
    /**
     * TEMP_n and COLOR_TEMP_n pair by the same index n from 1 to 6, one reading with its colour.
     */
    public static final String TEMP_1 = "temp_1";
    public static final String TEMP_2 = "temp_2";
    public static final String TEMP_3 = "temp_3";
    public static final String TEMP_4 = "temp_4";
    public static final String TEMP_5 = "temp_5";
    public static final String TEMP_6 = "temp_6";
    public static final String COLOR_TEMP_1 = "color_temp_1";
    public static final String COLOR_TEMP_2 = "color_temp_2";
    public static final String COLOR_TEMP_3 = "color_temp_3";
    public static final String COLOR_TEMP_4 = "color_temp_4";
    public static final String COLOR_TEMP_5 = "color_temp_5";
    public static final String COLOR_TEMP_6 = "color_temp_6";
    /**
     * Each asset has its own maximum and minimum range keys, and below them its own timeout and
     * surveillance keys.
     */
    public static final String MAX_RANGE_TEMP_ASSET1 = "max_range_temp_asset1";
    public static final String MIN_RANGE_TEMP_ASSET1 = "min_range_temp_asset1";
    public static final String MAX_RANGE_TEMP_ASSET2 = "max_range_temp_asset2";
    public static final String MIN_RANGE_TEMP_ASSET2 = "min_range_temp_asset2";
    public static final String TEMP_TIMEOUT1 = "temp_timeout1";
    public static final String TEMP_TIMEOUT2 = "temp_timeout2";
    public static final String TEMP_SURVEILLANCE_ASSET1 = "temp_surveillance_asset1";
    public static final String TEMP_SURVEILLANCE_ASSET2 = "temp_surveillance_asset2";
    /**
     * These two are prefixes, not whole keys: TEMP_x + 4 gives "temp_4", the same as TEMP_4, so
     * keys built in a loop and the named constants reach the same entries.
     */
    public static final String COLOR_TEMP_x = "color_temp_";
    public static final String TEMP_x = "temp_";


    //navi: jobs, home, rest ...

    public static final String DEST = "dest";
    public static final String ETA = "eta";

    //Eco
    public static final String ECO_SCORE_DRV = "eco_score_drv";
    /**
     * Score and state come in pairs for drv, eng, eco and total, each pair sharing its stem.
     */
    public static final String ECO_STATE_DRV = "eco_state_drv";
    public static final String ECO_SCORE_ENG = "eco_score_eng";
    public static final String ECO_STATE_ENG = "eco_state_eng";
    public static final String ECO_SCORE_ECO = "eco_score_eco";
    public static final String ECO_STATE_ECO = "eco_state_eco";
    public static final String ECO_SCORE_TOTAL = "eco_score_total";
    public static final String ECO_STATE_TOTAL = "eco_state_total";

    /**
     * Fuel level is given both as an absolute value and as a percentage, for index 1 and index 2.
     */
    public static final String FUEL_LEVEL_ABSOLUTE1 = "fuel_level_absolute1";
    public static final String FUEL_LEVEL_PERCENTAGE1 = "fuel_level_percentage1";
    public static final String FUEL_LEVEL_ABSOLUTE2 = "fuel_level_absolute2";
    public static final String FUEL_LEVEL_PERCENTAGE2 = "fuel_level_percentage2";

    public static final String NAVI_VERSION = "navi_version";
    public static final String DISPLAY_TIME = "display_time";

    public static final String ACTIVATION_ERROR = "activation_error";

    //Service
    public static final String NAVILIC_MAPS = "navi_maps";
    /**
     * The NAVILIC_ names map to values starting with navi_; NAVILIC_TRUCK, for example, is
     * "navi_truck".
     */
    public static final String NAVILIC_TRUCK = "navi_truck";
    public static final String NAVILIC_TRAFFIC = "navi_traffic";
    public static final String NAVILIC_STATE = "navi_state";
    public static final String GPS_ERROR_MSG = "gps_error_msg";
    /**
     * One map version key per map provider, so all three can be present at once.
     */
    public static final String MAP_VERSION_ALK = "map_version_alk";
    public static final String MAP_VERSION_SYGIC = "map_version_sygic";
    public static final String MAP_VERSION_TOMTOM = "map_version_tomtom";
    /**
     * The value is just "package".
     */
    public static final String PACKAGE_NAME = "package";
}
