/*
 * Rebuilds a Location from the latitude and longitude floats in the default settings. When none
 * are saved, both are 0, so callers get 0,0 rather than null.
 */
package com.torvidex.prayer_and;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

public class MyApplication extends Application {

	// the location saved by AdhanActivity.onActivityResult
	public Location getCurrentLocation() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		Location location = new Location("settings");
		location.setLatitude(settings.getFloat("currLat", 0));
		location.setLongitude(settings.getFloat("currLong", 0));
		return location;
	}
}
