package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Stand-in for the Baidu location SDK (not served by any registry here): takes its fixes from
 * Android's LocationManager (GPS) and hands each to the registered listener as a BDLocation.
 * Without the location permission it delivers nothing.
 */
public class LocationClient implements LocationListener {
	private final LocationManager locationManager;
	private BDAbstractLocationListener listener;

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		this.listener = listener;
	}

	public void start() {
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onReceiveLocation(new BDLocation(location.getLatitude(), location.getLongitude()));
	}
}
