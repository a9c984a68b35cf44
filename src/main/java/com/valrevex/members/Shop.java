/*
 * Holds a shop's id, brand ids and position, and measures and keeps its distance from a given
 * point. A null latitude or longitude marks a shop without a position. Then the coordinate getters
 * return null and distanceFrom yields null.
 */
package com.valrevex.members;

import android.location.Location;

public class Shop {
	private Float mDistance;
	private int mShopId;
	private String mBrandIds;
	private Location mLocation;
	private Double mLatitude;
	private Double mLongitude;
	public Shop(int shopId, Location location) {
		mShopId = shopId;
		mLocation = location;

		// The coordinates are taken from location as primitives, so a shop built this way always
		// counts as positioned.
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
	}

	public Shop(int shopId, String brandIds, Double latitude, Double longitude) {
		mShopId = shopId;
		mBrandIds = brandIds;

		// A null coordinate stays at the Location default, but mLatitude or mLongitude stays null,
		// and the getters and distanceFrom check those fields first.
		Location location = new Location("passive");
		if (latitude != null) {
			location.setLatitude(latitude);
		}
		if (longitude != null) {
			location.setLongitude(longitude);
		}

		mLocation = location;

		mLatitude = latitude;
		mLongitude = longitude;
	}

	public Float distanceFrom(Location location) {
		// Stores the result for getDistance, replacing any earlier value. It is null when either
		// coordinate is missing.
		mDistance = mLatitude == null || mLongitude == null
				? null : location.distanceTo(mLocation);
		return mDistance;
	}

	public int getShopId() {
		return mShopId;
	}

	public String getBrandIds() {
		return mBrandIds;
	}

	public Location getLocation() {
		return mLocation;
	}

	public Double getLatitude() {
		return mLatitude == null ? null : mLocation.getLatitude();
	}

	public Double getLongitude() {
		return mLongitude == null ? null : mLocation.getLongitude();
	}

	/**
	 * Null until distanceFrom has run, or after it ran for a shop without a position.
	 */
	public Float getDistance() {
		return mDistance;
	}
}
