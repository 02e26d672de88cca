// Stand-in for the Google Maps Android API (a map renderer and Google service); not the real one.
package com.google.android.gms.maps;

public final class UiSettings {

	boolean zoom_controls = false;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoom_controls = enabled;
	}
}
