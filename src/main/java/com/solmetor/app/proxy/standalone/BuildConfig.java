package com.solmetor.app.proxy.standalone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zendazo.cargofleet.standalone.fsk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fsk";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "3.62.1";
  public static final String ENVIRONMENT = "PRODUCTION";
  public static final boolean ACTIVATION_ENABLED = true;
  public static final int CRASH_MSG = com.solmetor.lib_string_res.R.string.crash_toast_text;
  public static final String DRIVER_TASKS = "fsk";
  public static final String TOUR_RENDERER = "cargofleet";
}
