// Stand-in for the Google Maps Android API (a map renderer and Google service); not the real one.
// The part of the world the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
