// Stand-in for the Google Maps Android API (a map renderer and Google service); not the real one.
// Maps latitude/longitude linearly onto the view's pixels from the camera's visible box.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final LatLngBounds box;
	private final int width, height;

	Projection(LatLngBounds box, int width, int height) {
		this.box = box;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double x = (location.longitude - box.southwest.longitude)
				/ (box.northeast.longitude - box.southwest.longitude) * width;
		double y = (box.northeast.latitude - location.latitude)
				/ (box.northeast.latitude - box.southwest.latitude) * height;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(box);
	}
}
