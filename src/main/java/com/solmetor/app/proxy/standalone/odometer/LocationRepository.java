package com.solmetor.app.proxy.standalone.odometer;

import android.content.Context;

import eu.ralvara.app.Application;

/**
 * Storage of the odometer data, kept in the app's private preferences file "odometer".
 * configure() opens it; until then, or without the app instance, accessData() gives null.
 */
public class LocationRepository {

    private static final String PREFS_NAME = "odometer";

    private LocationDAO mDao = null;

    public void configure() {
        Application app = Application.getInstance();
        if (app != null) {
            mDao = new LocationDAO(app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        }
    }

    /**
     * @return the data access object, or null if the repository is not configured
     */
    public LocationDAO accessData() {
        return mDao;
    }
}
