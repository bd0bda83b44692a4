package com.amap.api.location;

import android.location.Address;
import android.location.Location;

/**
 * Stand-in for the AMap location SDK's fix: an Android Location with the address parts that
 * Android's Geocoder gave (empty where it gave none). City and area codes are AMap's own and stay
 * empty.
 */
public class AMapLocation extends Location {
	private String province = "";
	private String city = "";
	private String district = "";

	public AMapLocation(Location location, Address address) {
		super(location);
		if (address != null) {
			if (address.getAdminArea() != null) province = address.getAdminArea();
			if (address.getLocality() != null) city = address.getLocality();
			if (address.getSubLocality() != null) district = address.getSubLocality();
		}
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getCityCode() {
		return "";
	}

	public String getAdCode() {
		return "";
	}
}
