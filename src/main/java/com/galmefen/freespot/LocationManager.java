/*
 * Wraps the platform location service so a caller gets a single GPS position through a one-method
 * listener, instead of implementing the four-method platform interface.
 */
package com.galmefen.freespot;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks Android's location service for one GPS fix and hands it to the listener.
 */
public class LocationManager {

	public interface LocationChangedListener {
		void onLocationChanged(Location location);
	}

	public void getLocation(Context context, final LocationChangedListener listener) {
		android.location.LocationManager locationManager = (android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// After the first fix the platform drops this listener, so the caller's listener runs at
		// most once per getLocation call, on the main thread because of the main looper. Provider
		// status changes are ignored, so nothing tells the caller when GPS is off.
		locationManager.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER,
				new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						listener.onLocationChanged(location);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, Looper.getMainLooper());
	}
}
