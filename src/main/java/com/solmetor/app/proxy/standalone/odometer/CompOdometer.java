/*
 * Android component that keeps a GPS-based count of metres driven, storing it together with the
 * last accepted fix through the LocationDAO from `locationRepository`. `onLoad` configures the
 * repository and asks for GPS updates every 1 s or 30 m, delivered on the main looper. It does
 * this only when a location permission is granted and the GPS provider is enabled, and it always
 * subscribes to "Odometer" app events. Each fix goes to `saveLastLocationAndKm`, which compares it
 * with the stored fix and filters it before adding distance. A Reset REQ event sets the total to
 * zero and is answered with RESP. `onShutdown` removes the listener again.
 */
package com.solmetor.app.proxy.standalone.odometer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

public class CompOdometer extends Component implements LocationListener {

    static final String TAG = "Odo";

    /**
     * Minimum time between GPS updates, in milliseconds.
     */
    private static final int UPDATES_MIN_MILLISECONDS = 1000;

    /**
     * Minimum movement, in metres, before the provider reports a new fix.
     */
    private static final int UPDATES_MIN_DISTANCE = 30;

    /**
     * Average speed limit in metres per second (70 m/s = 252 km/h); above it a step counts as
     * implausible.
     */
    private static final float PLAUSIBLE_MAX_VELOCITY = 70.0f;

    /**
     * Reported speed in metres per second below which a fix counts as standing still.
     */
    private static final float STATIONARY_MAX_SPEED = 3.0f;

    /**
     * Largest accepted accuracy radius in metres; fixes with a wider radius are ignored.
     */
    private static final float REQUIRED_MIN_ACCURACY = 30f;

    /**
     * Movement in metres below which a slow pair of fixes is treated as GPS drift.
     */
    private static final float REQUIRED_MIN_STATIONARY_DISTANCE = 100f;

    /**
     * distances below this value are still accepted when the velocity check fails
     */
    private static final float MAX_DISTANCE_TO_ACCEPT = 10000.0f;

    private final Context context;

    private final LocationRepository locationRepository;

    public CompOdometer(String name, Context context, LocationRepository locationRepository) {
        super(name);

        this.context = context;
        this.locationRepository = locationRepository;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        locationRepository.configure();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            Trace.i(TAG, "Odometer active. requesting location updates from GPS provider.");

            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                UPDATES_MIN_MILLISECONDS,
                                UPDATES_MIN_DISTANCE,
                                this,
                                context.getMainLooper());
                        Trace.i(TAG, "Odometer active. Requesting location updates from GPS provider.");
                    } catch (IllegalArgumentException e) {
                        Trace.e(TAG, "Failed to request GPS location updates: " + e.getMessage());
                    }
                }
            } else {
                Trace.w(TAG, "location permission not granted. odometer not available.");
            }
        } else {
            Trace.e(TAG, "could not get location manager. odometer not available.");
        }

        // Registered even when location updates could not be started, so reset requests are still
        // answered.
        Messaging.addSubscriber
                (1,
                        new AppEventSubscriber("Odometer", mCompId, 0L));
    }

    @Override
    public void onShutdown() {
        super.onShutdown();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Trace.i(TAG, "Stopping location updates.");
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void trigger(ETFMessage omsg) {

        // Assumes every message delivered to this component carries an AppEvent payload.
        AppEvent appEvent = ((AppEvent) omsg.getPayload());

        if (appEvent.mService.equals("Odometer") && appEvent.mElement.equals("Reset") && appEvent.mEvent.equals("REQ")) {

            resetGpsOdometer();

            // The RESP is sent even when no DAO was available and nothing was reset.
            sendReplyMessage(omsg, appEvent.mService, appEvent.mElement, "RESP", null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        saveLastLocationAndKm(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Trace.i(TAG, "location provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Trace.i(TAG, "location provider disabled: " + provider);
    }

    @Override
    public void onTimer(int id) {
    }

    /**
     * Only the total is cleared; the stored last fix stays, so the next fix is measured from it.
     */
    private void resetGpsOdometer() {
        LocationDAO dao = locationRepository.accessData();

        if (dao != null) {
            dao.saveMetresDriven(0.0f);
            Trace.i(TAG, "resetGpsOdometer to 0");
        }
    }

    /**
     * Filters run in order: low accuracy, stationary drift, negative time, excessive speed,
     * otherwise normal. Example: a fix 150 m and 10 s after the stored one gives 15 m/s, passes
     * every filter, adds 150 to the total and becomes the new last fix.
     */
    private void saveLastLocationAndKm(Location location) {
        LocationDAO dao = locationRepository.accessData();

        if (dao == null) {
            Trace.e(TAG, "saveLastLocationAndKm: could not access data");
        } else {
            Location lastLocation = dao.loadLastLocation();

            if (lastLocation != null) {

                float distance = location.distanceTo(lastLocation);
                // `getTime` is in milliseconds. If both fixes have the same time and 50 m between
                // them, the velocity is Infinity and the fix takes the too-fast branch.
                float durationSeconds = (location.getTime() - lastLocation.getTime()) / 1000f;
                float averageVelocity = distance / durationSeconds;

                // Suppressed fixes return without saving, so the next distance is still measured
                // from the older stored fix.
                if (suppressLowAccuracy(location)) {
                    Trace.d(TAG, "location update suppressed with low accuracy: lastLocation=" + lastLocation + ", " +
                            "currentLocation=" + location);
                    return;

                } else if (suppressStationary(distance, lastLocation, location)) {
                    Trace.d(TAG, "location update suppressed while stationary: lastLocation=" + lastLocation + ", " +
                            "currentLocation=" + location);
                    return;

                } else if (hasTimestampIssues(averageVelocity)) {
                    Trace.w(TAG, "hasTimestampIssues check failed. lastLocation=" + lastLocation + ", " +
                            "currentLocation=" + location + ", " +
                            "distance=" + distance + ", " +
                            "durationSeconds=" + durationSeconds + ", " +
                            "averageVelocity=" + averageVelocity);

                } else if (isMovingTooFast(averageVelocity)) {
                    Trace.w(TAG, "isMovingTooFast check failed. lastLocation=" + lastLocation + ", " +
                            "currentLocation=" + location + ", " +
                            "distance=" + distance + ", " +
                            "durationSeconds=" + durationSeconds + ", " +
                            "averageVelocity=" + averageVelocity);

                    // The fix becomes the new reference even when its distance is not counted.
                    // Example: 12000 m in 100 s is 120 m/s, and since 12000 is not below 10000,
                    // the location moves but the total does not.
                    dao.saveLastLocation(location);

                    boolean accept = distance < MAX_DISTANCE_TO_ACCEPT;

                    if (accept) {
                        dao.saveMetresDriven(distance + dao.loadMetresDriven());
                        Trace.w(TAG, "isMovingTooFast but we will still accept the distance");
                    }

                } else {
                    float newMetres = distance + dao.loadMetresDriven();

                    Trace.d(TAG, "setting odometer value: " + newMetres);
                    dao.saveMetresDriven(newMetres);
                    dao.saveLastLocation(location);
                }

            } else {
                // The first fix ever only sets the baseline and starts the total at 0.
                Trace.d(TAG, "initializing odometer with current location");
                dao.saveLastLocation(location);
                dao.saveMetresDriven(0.0f);
            }
        }
    }

    private boolean suppressLowAccuracy(Location location) {
        // Rejects fixes without an accuracy value as well; for example, a 45 m radius is
        // suppressed and a 20 m radius is kept.
        return !location.hasAccuracy() ||
                location.getAccuracy() > REQUIRED_MIN_ACCURACY;
    }

    private boolean suppressStationary(float distance, Location lastLocation, Location currentLocation) {
        // All three conditions must hold: the stored fix reported a speed under 3 m/s, the new fix
        // reports no speed or a speed under 3 m/s, and they are under 100 m apart. Example: speeds
        // 1 and 2 m/s with 60 m apart is suppressed.
        return
            lastLocation.hasSpeed() && lastLocation.getSpeed() < STATIONARY_MAX_SPEED &&
            (!currentLocation.hasSpeed() || currentLocation.getSpeed() < STATIONARY_MAX_SPEED) &&
            distance < REQUIRED_MIN_STATIONARY_DISTANCE;
    }

    private boolean hasTimestampIssues(float averageVelocity) {
        return averageVelocity < 0.0f;
    }

    private boolean isMovingTooFast(float averageVelocity) {
        return averageVelocity > PLAUSIBLE_MAX_VELOCITY;
    }
}
