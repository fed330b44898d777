/*
 * Keeps the best device location known to this runtime component. It starts from the network and
 * GPS providers' last known fixes and is then updated by two listeners as new fixes arrive. onLoad
 * starts the listeners and onShutdown stops them. While GPS registration has not succeeded,
 * onTimer with id 1 counts ticks and, after m_iRetryStartUpDelay of them, stops and restarts the
 * listeners. Every candidate fix, last known or live, is judged by isBetterLocation against
 * mCurrentBestLocation, the only field the listeners write. getCurrentBestLocation hands that fix
 * out only while locations are enabled.
 */
package com.torlerel.android.comp.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.app.android.core.helper.LocationHelper;

import java.util.Date;

public class CompLocation extends Component implements ILocation {
	public static final String TAG = "CompLocation";

	/**
	 * Checked only in getCurrentBestLocation; turning it off leaves the listeners running and the
	 * best fix still being updated.
	 */
	private boolean mEnableLocations = true;

	/**
	 * Null until the first accepted fix; afterwards it is replaced only when isBetterLocation
	 * accepts a newer candidate.
	 */
	private Location mCurrentBestLocation = null;

	/**
	 * GPS fixes go through the same isBetterLocation test as network fixes, so a fix from either
	 * provider can replace one from the other.
	 */
	private final LocationListener mLocationListenerGps = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "GPS location changed: " + location.toString() + " Time: " + new Date(location.getTime()));
			if (isBetterLocation(location, mCurrentBestLocation)) {
				mCurrentBestLocation = location;
				Log.d(TAG, "Updating current best location");
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "GPS Provider enabled.");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "GPS Provider disabled.");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Turns the status code into a name for the log; any value other than the three
			// LocationProvider constants logs UNKNOWN.
			Log.d(TAG, "GPS Provider status changed: " + (status == LocationProvider.AVAILABLE ? "AVAILABLE" : status == LocationProvider.TEMPORARILY_UNAVAILABLE ? "TEMPORARILY_UNAVAILABLE" : status == LocationProvider.OUT_OF_SERVICE ? "OUT_OF_SERVICE" : "UNKNOWN"));
		}
	};
	private final LocationListener mLocationListenerNetwork = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Network location changed: " + location.toString() + " Time: " + new Date(location.getTime()));
			if (isBetterLocation(location, mCurrentBestLocation)) {
				mCurrentBestLocation = location;
				Log.d(TAG, "Updating current best location");
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "Network Provider enabled.");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "Network Provider disabled.");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * 2 * 60 * 1000 = 120000 ms, the time window isBetterLocation uses for "significantly" newer
	 * or older.
	 */
	private static final int MAX_TIME_DIFF = 2*60*1000;
	/**
	 * Set only when GPS registration reports success; while false, onTimer counts toward a
	 * restart.
	 */
	boolean mIsLocationListenerStarted = false;
	/**
	 * Set after network registration; stopLocationListener runs if either flag is set.
	 */
	boolean mIsNetworkListenerStarted = false;

	/**
	 * Grows by one per timer-1 tick while GPS is not started and goes back to 0 after each
	 * restart. Once GPS starts, it stops growing but keeps its value.
	 */
	int	m_iCntRetryStartUp = 0;
	/**
	 * Tick count, not a time unit: with 120, the restart fires on the tick that brings
	 * m_iCntRetryStartUp to 120.
	 */
	int 	m_iRetryStartUpDelay = 120;


	private final Context mContext;
	@Override
	public void trigger(ETFMessage retMsg) {

	}
	public CompLocation(String compName, Context context) {
		super(compName);
		mContext = context;
	}

	/**
	 * Returns null both when locations are disabled and when no fix has been accepted yet, so
	 * callers cannot tell these cases apart.
	 */
	@Override
	public Location getCurrentBestLocation() {
		if (mEnableLocations) {
			return mCurrentBestLocation;
		} else {
			return null;
		}
	}

	@Override
	public void enableLocations(boolean enable) {
		mEnableLocations = enable;
	}

	@Override
	public boolean areLocationsEnabled() {
		return mEnableLocations;
	}

	@Override
	public void onLoad() {
		startLocationListener();
	}

	@Override
	public void onShutdown() {
		stopLocationListener();
	}



	/**
	 * Only timer id 1 is handled; any other id falls through the switch and does nothing.
	 */
	@Override
	public void onTimer(final int timerId) {
		switch (timerId) {
			case 1:
				if( false == mIsLocationListenerStarted ) {
					m_iCntRetryStartUp++;
					if( m_iCntRetryStartUp >= m_iRetryStartUpDelay ) {
						Trace.e(TAG, "LocationListerner didn't start properly => will try to stop and restart");
						// Stopping first removes a network listener left from the failed attempt.
						// startLocationListener then runs because mIsLocationListenerStarted is
						// false here.
						stopLocationListener();
						startLocationListener();
						m_iCntRetryStartUp = 0;
					}
				}
				break;
		}
	}

	/**
	 * Order: seed from the last known network fix, then GPS, each through isBetterLocation; then
	 * register the network listener, then the GPS listener. The whole body is skipped once GPS has
	 * started.
	 */
	private void startLocationListener() {
		if (!mIsLocationListenerStarted) {
			try {

				Log.i(TAG, "Start listening for location updates");

				Location tmpLocation;

				final LocationManager locationManager = LocationHelper.getLocationManager(mContext);

				// Reset so that, without both fine and coarse permission, the candidate stays
				// null, which isBetterLocation always rejects.
				tmpLocation = null;
				// get last known location from location manager (network)
				if ((PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					tmpLocation = LocationHelper.getLastKnownLocation(mContext, locationManager, LocationManager.NETWORK_PROVIDER);
				}
				if( null != tmpLocation ) {
					Log.d(TAG, "Last known Network location: " + tmpLocation + " Time: " + new Date(tmpLocation.getTime()));
				}
				if (isBetterLocation(tmpLocation, mCurrentBestLocation)) {
					mCurrentBestLocation = tmpLocation;
					Log.d(TAG, "Updating current best location");
				}



				// get last known location from location manager (gps)
				if ((PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					tmpLocation = LocationHelper.getLastKnownLocation(mContext, locationManager, LocationManager.GPS_PROVIDER);
				}
				if( null != tmpLocation ) {
					Log.d(TAG, "Last known GPS location: " + tmpLocation + " Time: " + new Date(tmpLocation.getTime()));
				}
				// The GPS fix is judged against whatever the network step kept, so it wins only by
				// being newer or more accurate under the same rules.
				if (isBetterLocation(tmpLocation, mCurrentBestLocation)) {
					mCurrentBestLocation = tmpLocation;
					Log.d(TAG, "Updating current best location");
				}
				
				// register listener for network location updates
				try{
					if ((PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
						// Both listeners are requested through LocationHelper with the same 10000L
						// and 0f arguments.
						LocationHelper.requestLocationUpdates(mContext,locationManager, LocationManager.NETWORK_PROVIDER, 10000L, 0f, mLocationListenerNetwork);
						// Set only on the permitted path; an IllegalArgumentException leaves the
						// flag unchanged.
						mIsNetworkListenerStarted = true;
					}
				} catch (final IllegalArgumentException e) {
					Log.w(TAG, "Failed to request location updates from network provider", e);
				}





				try{
					if ((PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
						// register listener for gps location updates
						if( false == LocationHelper.requestLocationUpdates(mContext,locationManager, LocationManager.GPS_PROVIDER, 10000L, 0f, mLocationListenerGps) ) {
							mIsLocationListenerStarted = false;
						} else mIsLocationListenerStarted = true;
					} else mIsLocationListenerStarted = false;
				} catch (final IllegalArgumentException e) {
					mIsLocationListenerStarted = false;
					Log.w(TAG, "Failed to request location updates from gps provider", e);
				}
				

			} catch (final Exception e) {
				// Any other exception in the block also marks GPS as not started, while the
				// network flag keeps whatever value it had reached.
				Log.e(TAG, "startLocationListener() failed", e);
				mIsLocationListenerStarted = false;
			}
		}
	}

	/**
	 * Removes both listeners whenever either flag is set, regardless of which one actually
	 * registered.
	 */
	private void stopLocationListener() {
		if (mIsLocationListenerStarted || mIsNetworkListenerStarted) {
			try {

				Log.i(TAG, "Stop listening for location updates");

				final LocationManager locationManager = LocationHelper.getLocationManager(mContext);
				if (locationManager != null) {
					if (mLocationListenerNetwork != null) {
						Log.d(TAG, "removing location listener: Network");
						LocationHelper.removeLocationUpdates(locationManager,mLocationListenerNetwork);
					}
					if (mLocationListenerGps != null) {
						Log.d(TAG, "removing location listener: GPS");
						LocationHelper.removeLocationUpdates(locationManager,mLocationListenerGps);
					}
				}
				// Cleared only after removal returns; if removal throws, both flags stay set and
				// the catch only logs.
				mIsLocationListenerStarted = false;
				mIsNetworkListenerStarted = false;
			} catch (final Exception e) {
				Log.e(TAG, "stopLocationListener() failed", e);
			}
		}
	}

	/**
	 * Checks are applied in order: null, time window, then accuracy combined with recency and
	 * provider. Example: best is 50 m at t=0, candidate is 180 m at t=30 s. It is not 2 minutes
	 * newer, accuracyDelta is 130 (less accurate but not over 200), and it is newer, so it is
	 * accepted only if it comes from the same provider.
	 */
	protected boolean isBetterLocation(final Location location, final Location currentBestLocation) {
		if (location == null) {
			Log.v(TAG, "no location");
			// A missing location is never better
			return false;
		}

		if (currentBestLocation == null) {
			Log.v(TAG, "no best location");
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		final long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Strict comparisons: a fix exactly 120000 ms newer or older is not "significant" and goes
		// on to the accuracy checks.
		final boolean isSignificantlyNewer = timeDelta > MAX_TIME_DIFF;
		final boolean isSignificantlyOlder = timeDelta < -MAX_TIME_DIFF;
		final boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			Log.v(TAG, "new location is significantly newer");
			return true;
			// If the new location is more than two minutes older, it must be worse
		} else if (isSignificantlyOlder) {
			Log.v(TAG, "new location is significantly older");
			return false;
		}

		// Check whether the new location fix is more or less accurate
		final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			Log.v(TAG, "new location is more accurate");
			return true;
		} else if (isNewer && !isLessAccurate) {
			Log.v(TAG, "new location is newer and equally accurate");
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			Log.v(TAG, "new location is newer and not significantly less accurate and from same provider");
			return true;
		}
		Log.v(TAG, "new location is not better than current best location");
		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(final String provider1, final String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
