/*
 * Holds one temperature range with its limits and display names. Each name is resolved at display
 * time from the app's string resources when a resource name is set and found; otherwise the stored
 * text is used. compareRange tells whether two rows describe the same range.
 */
package com.solmetor.lib.proxy.common.temperatureranges.model;

import android.content.Context;

import java.util.Objects;

/**
 * Row of table_temper_range: one temperature range. Its names are either plain texts or the names
 * of string resources (the resource wins when it exists).
 */
public class RealmTemperRange {
    public String id;
    /**
     * id_database is the key that sensor cache rows point to through temperatureRangeFK, while id
     * is the range's own id.
     */
    public int id_database;
    /**
     * Boxed, so a limit can be absent (null).
     */
    public Double minTemp;
    public Double maxTemp;

    private String name;
    private String altName4List;
    private String nameResource;
    private String altName4ListResource;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAltName4List() {
        return altName4List;
    }

    public void setAltName4List(String altName4List) {
        this.altName4List = altName4List;
    }

    public String getNameResource() {
        return nameResource;
    }

    public void setNameResource(String nameResource) {
        this.nameResource = nameResource;
    }

    public String getAltName4ListResource() {
        return altName4ListResource;
    }

    public void setAltName4ListResource(String altName4ListResource) {
        this.altName4ListResource = altName4ListResource;
    }

    /**
     * Returns the resource text when the resource exists, otherwise the plain name, which may
     * itself be null.
     */
    public String getInternationalizedName(Context context) {
        return resolve(context, nameResource, name);
    }

    public String getInternationalizedAltName4List(Context context) {
        return resolve(context, altName4ListResource, altName4List);
    }

    private static String resolve(Context context, String resourceName, String text) {
        // A null context, or a null or empty resource name, skips the lookup. getIdentifier
        // returns 0 when the app package has no string of that name, and the plain text is then
        // returned.
        if (context != null && resourceName != null && !resourceName.isEmpty()) {
            int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return text;
    }

    /** true if both describe the same range (the database id aside) */
    public boolean compareRange(RealmTemperRange other) {
        // Objects.equals compares the boxed limits by value and treats two nulls as equal.
        // id_database is left out, so rows that differ only in database id compare equal.
        return other != null
                && Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(altName4List, other.altName4List)
                && Objects.equals(nameResource, other.nameResource)
                && Objects.equals(altName4ListResource, other.altName4ListResource)
                && Objects.equals(minTemp, other.minTemp)
                && Objects.equals(maxTemp, other.maxTemp);
    }
}
