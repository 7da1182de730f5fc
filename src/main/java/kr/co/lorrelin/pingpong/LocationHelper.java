package kr.co.lorrelin.pingpong;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Gets one location fix from the enabled providers (GPS and network) and hands it to a
 * LocationResult once.
 */
public class LocationHelper {

	/**
	 * getLocation is called once with a location that is not null: a last known location on the
	 * thread that called LocationHelper.getLocation, an update on the main thread.
	 */
	public static abstract class LocationResult {
		public abstract void getLocation(Location location);
	}

	private LocationManager locationManager;
	private LocationResult locationResult;
	private boolean delivered = false;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	/**
	 * Listens on every enabled provider. A last known location of an enabled provider (GPS
	 * first) is delivered at once; otherwise the first update is. Updates are removed after the
	 * delivery. Returns false, and never calls back, when neither provider is enabled.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		delivered = false;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !networkEnabled) {
			return false;
		}

		if (gpsEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
		}

		Location lastKnown = null;
		if (gpsEnabled) {
			lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (lastKnown == null && networkEnabled) {
			lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (lastKnown != null) {
			deliver(lastKnown);
		}

		return true;
	}

	private void deliver(Location location) {
		if (delivered || location == null) {
			return;
		}
		delivered = true;
		locationManager.removeUpdates(locationListener);
		locationResult.getLocation(location);
	}
}
