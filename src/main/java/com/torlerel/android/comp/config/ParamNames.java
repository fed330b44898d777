/*
 * Holds string constants for config category names (CATEGORY_ prefix) and parameter names (P_
 * prefix). The category values are upper case, but CompConfig lowercases every category before
 * reading or writing, so CATEGORY_CPARAMS is stored as "cparams". Parameter names are not
 * lowercased, so mixed-case values such as "p_AssetName" must match exactly.
 */
package com.torlerel.android.comp.config;

/**
 * List of defined CPARAMS used in app
 */
public final class ParamNames {
	
	/**
	 * The category values are written in upper case but become lowercase once passed through
	 * CompConfig.
	 */
	public static final String CATEGORY_CPARAMS = "CPARAMS";
	public static final String CATEGORY_CPROCS = "CPROCS";
	public static final String CATEGORY_CPROVPERM = "CPROVPERM";
	public static final String CATEGORY_CPROVCONN = "CPROVCONN";
	public static final String CATEGORY_CINSTALL = "CINSTALL";
	
	public static final String P_ASSET_NAME = "p_AssetName";

	public static final String P_INF_GATS_TUNNEL = "p_inf_GATSTunnel";

	public static final String P_SERVER_NAME = "p_ServerName";
	public static final String P_SERVER_PORT = "p_ServerPort";
	/**
	 * Here the constant names and the string values differ (KEEPALIVE versus hTrackInterval and
	 * rTrackInterval), so stored rows carry the value text, not the constant name.
	 */
	public static final String P_KEEPALIVE_INTERVAL = "p_hTrackInterval";
	public static final String P_KEEPALIVE_INTERVAL_ROAMING = "p_rTrackInterval";
	
	public static final String P_PFANDGEBINDE = "p_pfandgebinde";
	public static final String P_DRV_ID_FROM_TRUCK = "p_drv_id_from_truck";	
	
	public static final String P_ENABLED_TOURS = "p_enable_tours";
	/**
	 * This value differs from P_ENABLE_ECO_ASSIST further below, so the two constants name
	 * separate parameters.
	 */
	public static final String P_ECOASSIST_ENABLED = "p_TripCfgRunEval";
	public static final String P_MOD_REMDRVTIMEACTIVE = "p_mod_RemDrvTimeActive";
	public static final String P_MOD_WLAN_AP = "p_mod_WlanAP";
	
	public static final String P_NAVI_LICENSE_ALK_MAPS = "p_navlicALK_maps";
	public static final String P_NAVI_LICENSE_ALK_TRUCK = "p_navlicALK_truck";
	public static final String P_NAVI_LICENSE_ALK_TRAFFIC = "p_navlicALK_traffic";
	
	public static final String P_TAB_ENABLED_TPMS = "p_tab_tpms";
	public static final String P_TAB_ENABLED_EBS = "p_tab_ebs";
	public static final String P_TAB_ENABLED_TEMPERATURES = "p_tab_temperature";
	public static final String P_TAB_ENABLED_BBV = "p_tab_bbv";
	/**
	 * Unlike the other P_ values, this one ends in an underscore and, as its name says, is a
	 * prefix rather than a complete parameter name.
	 */
	public final static String P_DRIVERTASK_ENABLED_PREFIX = "p_drvtask_"; 
	
	public final static String P_UPDATE_INTERVAL_TPMS = "p_update_interval_tpms";
	public final static String P_UPDATE_INTERVAL_EBS = "p_update_interval_ebs";
	public final static String P_UPDATE_INTERVAL_TEMPERATURES = "p_update_interval_temp";
	public final static String P_UPDATE_INTERVAL_BBV = "p_update_interval_bbv";
	public final static String P_ENABLE_BLE_LIVE_TEMPERATURES = "p_enable_ble_temps";
	
	// Logtemp parameters
	public final static String P_ENABLE_TEMPLOG = "p_enable_templog";
	// Tempmonitor parameters
	public final static String P_ENABLE_TEMPMONITOR_AB = "p_enable_tempmonitor_ab";
	
	// Driving times tab
	public static final String P_DASHBOARD_DRIVING_TIMES = "p_dashboard_driving_times";
	/**
	 * The value abbreviates the constant name ("drv_times"), so exact spelling matters when
	 * looking it up.
	 */
	public static final String P_UPDATE_INTERVAL_DRIVING_TIMES = "p_update_interval_drv_times";
			
	// Alarm Groups
	public final static String P_ENABLE_ALARM_GROUPS = "p_enable_alarm_groups";
	
	// Alarm Manager 
	public final static String P_ENABLE_TCC_ALARM_MGR = "p_enable_tcc_alarm_mgr";
	
	// Coupling
	public final static String P_ENABLE_COUPLING_TRUCK = "p_enable_coupling_truck";
	public final static String P_ENABLE_COUPLING_TRAILER = "p_enable_coupling_trailer";
	
	public final static String P_ENABLE_NAVI_FEEDBACK = "p_enable_navi_fb";
	
	public final static String P_ENABLE_ECO_ASSIST = "p_enable_eco_assist";
	
	public final static String P_ENABLE_IGURT = "p_enable_igurt";
	
	public final static String P_ENABLE_MSGS = "p_enable_msgs";
	
	public final static String P_ENABLE_DRV_TIMES = "p_enable_drv_times";
	
	public final static String P_ENABLE_DRIVER_TASKS = "p_enable_driver_tasks";
	
	public final static String P_ENABLE_LIFTDATA = "p_enable_liftdata";
	
	public final static String P_ENABLE_LOCATIONS = "p_enable_locations";
	
	public final static String P_ENABLE_NFC_LOGIN = "p_enable_nfc_login";
	
	public final static String P_ENABLE_DRVLICCHECK = "p_enable_drvliccheck";

	/**
	 * The value "p_ondemand_coupling" does not start with "p_enable_", unlike the other coupling
	 * switches above.
	 */
	public final static String P_ONDEMAND_COUPLING_ENABLED = "p_ondemand_coupling";
	
	public final static String P_ENABLE_TRAILERS = "p_enable_trailers";
	public final static String P_SHOW_TRAILERS_ACTION_BUTTON = "p_show_trailers_action_button";
	public static final String P_ENABLE_POI_MGR = "p_enable_poi_mgr";
	public static final String P_ENABLE_ALARMS = "p_enable_alarms";

	
	/**
	 * Any new constant needs a value that is unique within its category, because CompConfig keeps
	 * one row per category and name.
	 */
	public final static String P_ENABLE_CUSTOM_DRIVING_TIMES = "p_enable_custom_driving_times";
	
}
