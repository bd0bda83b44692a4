package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the AMap location SDK's LocationManagerProxy: hands the request on to Android's
 * LocationManager (AMap's "lbs" provider is Android's network provider) and passes each fix on as
 * an AMapLocation, with the city from Android's Geocoder where it gives one.
 */
public class LocationManagerProxy implements LocationListener {
	private final Context context;
	private final LocationManager manager;
	private AMapLocationListener listener;

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		this.listener = listener;
		manager.requestLocationUpdates("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider,
				minTime, minDistance, this);
	}

	/**
	 * The listener passed in is ignored: whichever one this proxy holds is dropped, whereas the
	 * real proxy removes only the listener it is given.
	 */
	public void removeUpdates(AMapLocationListener listener) {
		manager.removeUpdates(this);
		this.listener = null;
	}

	/** The SDK's own spelling of destroy. */
	public void destory() {
		removeUpdates(listener);
	}

	@Override
	public void onLocationChanged(Location location) {
		Address address = null;
		try {
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && !found.isEmpty()) address = found.get(0);
		} catch (IOException e) {
			// no address: the city stays empty
		}
		if (listener != null) listener.onLocationChanged(new AMapLocation(location, address));
	}
}
