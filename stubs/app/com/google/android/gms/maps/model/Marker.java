// Stand-in for the Google Maps Android API (a map renderer and Google service); not the real one.
// A marker placed on the map; the app calls none of its members.
package com.google.android.gms.maps.model;

public final class Marker {

	final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}
}
