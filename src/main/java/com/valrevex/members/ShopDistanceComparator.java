/*
 * Orders shops by distance from one fixed point, nearest first, with shops that have no position
 * last.
 */
package com.valrevex.members;

import android.location.Location;

import java.util.Comparator;

public class ShopDistanceComparator implements Comparator<Shop>  {
	private Location mLocation;

    public ShopDistanceComparator(Location location) {
		mLocation = location;
    }

    public ShopDistanceComparator(double latitude, double longitude) {
		Location location = new Location("passive");
		location.setLatitude(latitude);
		location.setLongitude(longitude);

		mLocation = location;
    }

	@Override
	public int compare(Shop shop1, Shop shop2) {
		// Each distanceFrom call recomputes and stores the shop's distance, so after a sort
		// getDistance reflects this point. Two nulls compare as equal; a shop at 120.5 against one
		// with null gives -1.
		return shop1.distanceFrom(mLocation) == shop2.distanceFrom(mLocation) ? 0
				: shop1.distanceFrom(mLocation) == null ? 1
				: shop2.distanceFrom(mLocation) == null  ? -1
				: Float.compare(shop1.distanceFrom(mLocation), shop2.distanceFrom(mLocation));
	}

}
