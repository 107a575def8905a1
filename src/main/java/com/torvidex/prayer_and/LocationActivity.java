/*
 * Reads the last fix the system has cached, first from GPS and then from the network provider, and
 * returns it to the caller without showing a screen. The coordinates go back as floats under
 * "currLat" and "currLong", the keys MyApplication reads from the settings. With no fix it shows a
 * message and returns RESULT_CANCELED.
 */
package com.torvidex.prayer_and;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

// answers AdhanActivity with the device's last known location
public class LocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (location == null) {
			Toast.makeText(this, R.string.no_location, Toast.LENGTH_SHORT)
					.show();
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("currLat", (float) location.getLatitude());
			data.putExtra("currLong", (float) location.getLongitude());
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
