// Stand-in for the Google Maps Android API (a map renderer and Google service); not the real one.
// The app only names this type (an image laid on the map) and never makes one.
package com.google.android.gms.maps.model;

public final class GroundOverlay {

	private GroundOverlay() {
	}
}
