// Stand-in for the Google Maps Android API (a map renderer and Google service); not the real one.
// It keeps the map type, camera and markers; at zoom z the world is 256 * 2^z pixels wide, laid
// out linearly in latitude and longitude. There are no tiles: the view shows the markers as dots.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

	int map_type = MAP_TYPE_NORMAL;
	boolean traffic = false;
	private final UiSettings ui_settings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	View view = null;

	GoogleMap() {
	}

	public void setMapType(int type) {
		map_type = type;
		redraw();
	}

	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
	}

	public UiSettings getUiSettings() {
		return ui_settings;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = camera.target;
		float zoom = camera.zoom;
		if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
					(b.southwest.longitude + b.northeast.longitude) / 2);
			// the largest zoom at which the box fits inside the view less the padding
			double w = Math.max(1, width() - 2 * update.padding);
			double h = Math.max(1, height() - 2 * update.padding);
			double fit_x = Math.log(w * 360 / (256 * (b.northeast.longitude - b.southwest.longitude))) / Math.log(2);
			double fit_y = Math.log(h * 360 / (256 * (b.northeast.latitude - b.southwest.latitude))) / Math.log(2);
			zoom = (float) Math.min(fit_x, fit_y);
		} else {
			if (update.target != null) target = update.target;
			if (!Float.isNaN(update.zoom)) zoom = update.zoom;
		}
		camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		redraw();
	}

	/** The camera moves at once; there is no animation. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		int w = width(), h = height();
		double deg_per_px = 360 / (256 * Math.pow(2, camera.zoom));
		double half_w = w * deg_per_px / 2, half_h = h * deg_per_px / 2;
		LatLngBounds box = new LatLngBounds(
				new LatLng(camera.target.latitude - half_h, camera.target.longitude - half_w),
				new LatLng(camera.target.latitude + half_h, camera.target.longitude + half_w));
		return new Projection(box, w, h);
	}

	public Marker addMarker(MarkerOptions options) {
		markers.add(options);
		redraw();
		return new Marker(options);
	}

	void draw(Canvas canvas, Paint paint) {
		canvas.drawColor(map_type == MAP_TYPE_NONE ? Color.WHITE : Color.rgb(0xE8, 0xE4, 0xD8));
		Projection projection = getProjection();
		paint.setColor(Color.RED);
		for (MarkerOptions m : markers) {
			Point p = projection.toScreenLocation(m.getPosition());
			canvas.drawCircle(p.x, p.y, 6, paint);
		}
	}

	// before the view is laid out, the screen's size stands in for it
	private int width() {
		if (view != null && view.getWidth() > 0) return view.getWidth();
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	private int height() {
		if (view != null && view.getHeight() > 0) return view.getHeight();
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	private void redraw() {
		if (view != null) view.invalidate();
	}
}
