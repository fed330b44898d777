/*
 * Wraps LocationManager access so that failures come back as null or false instead of exceptions,
 * and callers never need try blocks. getLocationManager supplies the manager that
 * getLastKnownLocation, requestLocationUpdates and removeLocationUpdates take as an argument. The
 * two reading and registering calls go ahead only when both fine and coarse location permissions
 * are granted. locationIsEnabled fetches its own manager and picks its check by API level.
 */
package com.solmetor.app.android.core.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.PermissionChecker;

public class LocationHelper {

    public static LocationManager getLocationManager(Context context){

        try {
            // Any exception from the system-service lookup turns into a null return.
            return (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }catch (Exception ex){
            return null ;
        }

    }

    public static Location getLastKnownLocation(Context context, LocationManager locationManager, String provider){
        try {
            // Both permissions must be granted, so an app holding only coarse location gets null
            // here.
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                if (locationManager != null) {
                    // This can still return null when the provider has no cached fix.
                    return locationManager.getLastKnownLocation(provider);
                }else{
                    return null;
                }
            }else{
                return null;
            }
        }catch (Exception ex){
            return null ;
        }


    }

    public static void removeLocationUpdates(LocationManager locationManager, LocationListener listener){
        try {
            // A null manager or a listener that was never registered raises an exception, which is
            // swallowed here.
            locationManager.removeUpdates(listener);
        }catch (Exception ex){
            // errors are ignored
        }
    }


    public static boolean requestLocationUpdates(Context context, LocationManager locationManager, String provider, long minTime, float minDistance, LocationListener listener) {
        try {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager != null) {
                    // Listener callbacks are delivered on the main looper, so the listener runs on
                    // the UI thread.
                    locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper());
                    // true only means registration went through; false covers a missing
                    // permission, a null manager or an exception.
                    return true;
                }
            }
            return false;
        }catch (Exception ex){
            return false;
        }
    }

    public static boolean locationIsEnabled(Context context) {

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return false;

            // On API 28 and later a single system-wide switch is checked; on older versions
            // location counts as on if either the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return locationManager.isLocationEnabled();
            } else {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }catch (Exception ex){
            return false ;
        }
    }
}
