/*
 * Keeps the odometer's last accepted location and the metres driven in the SharedPreferences
 * handed to the constructor. Latitude and longitude are stored as the raw long bits of their
 * doubles, because preferences have no double type and a float would lose precision. Accuracy and
 * speed are optional keys that are cleared and written again on every save. All writes use
 * apply(), so they reach disk asynchronously while later reads through the same preferences
 * already see them.
 */
package com.solmetor.app.proxy.standalone.odometer;

import android.content.SharedPreferences;
import android.location.Location;

/**
 * Access to the odometer's stored data: the last accepted location and the metres driven.
 */
public class LocationDAO {

    private static final String KEY_METRES = "metres_driven";
    private static final String KEY_LAT = "last_lat";
    private static final String KEY_LON = "last_lon";
    private static final String KEY_TIME = "last_time";
    private static final String KEY_PROVIDER = "last_provider";
    private static final String KEY_ACCURACY = "last_accuracy";
    private static final String KEY_SPEED = "last_speed";

    private final SharedPreferences mPrefs;

    LocationDAO(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * @return the last saved location, or null if none was saved yet
     */
    public Location loadLastLocation() {
        // The time key stands for a whole saved location, since saveLastLocation always writes it
        // together with provider, latitude and longitude.
        if (!mPrefs.contains(KEY_TIME)) {
            return null;
        }
        Location location = new Location(mPrefs.getString(KEY_PROVIDER, null));
        // Reverses doubleToRawLongBits exactly, so the saved latitude comes back bit for bit.
        location.setLatitude(Double.longBitsToDouble(mPrefs.getLong(KEY_LAT, 0)));
        location.setLongitude(Double.longBitsToDouble(mPrefs.getLong(KEY_LON, 0)));
        location.setTime(mPrefs.getLong(KEY_TIME, 0));
        // Accuracy and speed are set only when stored, so a location saved without them reports
        // hasAccuracy() or hasSpeed() false after loading too.
        if (mPrefs.contains(KEY_ACCURACY)) {
            location.setAccuracy(mPrefs.getFloat(KEY_ACCURACY, 0));
        }
        if (mPrefs.contains(KEY_SPEED)) {
            location.setSpeed(mPrefs.getFloat(KEY_SPEED, 0));
        }
        return location;
    }

    public void saveLastLocation(Location location) {
        // The removes drop accuracy and speed left by an earlier location; the puts below in the
        // same editor write them again only when this location has them.
        SharedPreferences.Editor editor = mPrefs.edit()
                .putString(KEY_PROVIDER, location.getProvider())
                .putLong(KEY_LAT, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(KEY_LON, Double.doubleToRawLongBits(location.getLongitude()))
                .putLong(KEY_TIME, location.getTime())
                .remove(KEY_ACCURACY)
                .remove(KEY_SPEED);
        if (location.hasAccuracy()) {
            editor.putFloat(KEY_ACCURACY, location.getAccuracy());
        }
        if (location.hasSpeed()) {
            editor.putFloat(KEY_SPEED, location.getSpeed());
        }
        editor.apply();
    }

    /**
     * 0 until the first saveMetresDriven.
     */
    public float loadMetresDriven() {
        return mPrefs.getFloat(KEY_METRES, 0.0f);
    }

    public void saveMetresDriven(float metres) {
        mPrefs.edit().putFloat(KEY_METRES, metres).apply();
    }
}
