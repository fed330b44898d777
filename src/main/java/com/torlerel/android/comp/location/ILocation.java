package com.torlerel.android.comp.location;

import android.location.Location;

/**
 * The "Location" component: the best position known from the network and GPS providers.
 */
public interface ILocation {

	/**
	 * @return the best location known, or null
	 */
	Location getCurrentBestLocation();

	void enableLocations(boolean enable);

	boolean areLocationsEnabled();
}
