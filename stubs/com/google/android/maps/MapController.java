// Stand-in for the Google Maps v1 add-on (a map renderer and tile service, not rebuilt here): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on p at once; no animation. */
	public void animateTo(GeoPoint p) {
		mapView.center = p;
		mapView.postInvalidate();
	}

	/** Sets the zoom within the map's range and answers the zoom set. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	public boolean zoomIn() {
		int old = mapView.zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.zoom;
		return setZoom(old - 1) != old;
	}
}
