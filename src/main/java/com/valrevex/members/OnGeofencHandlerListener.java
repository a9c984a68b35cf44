/*
 * Callback interface that delivers one android Location object to its implementer.
 */
package com.valrevex.members;

import android.location.Location;

public interface OnGeofencHandlerListener {
	public void onGeofencHandlerListener(Location location);
}
