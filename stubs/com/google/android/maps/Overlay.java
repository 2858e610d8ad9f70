// Stand-in for the Google Maps v1 add-on (a map renderer and tile service, not rebuilt here): a layer drawn over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A short tap on the map at p; true when this overlay used it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
