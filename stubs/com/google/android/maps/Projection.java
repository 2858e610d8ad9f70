// Stand-in for the Google Maps v1 add-on (a map renderer and tile service, not rebuilt here): Web Mercator
// between points and the MapView's pixels, around its centre at its current zoom.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final double EQUATOR_METERS = 40075016.686;
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldPixels() {
		return 256.0 * Math.pow(2, mapView.zoom);
	}

	private double worldX(int lngE6) {
		return (lngE6 / 1E6 + 180) / 360 * worldPixels();
	}

	private double worldY(int latE6) {
		double lat = Math.toRadians(latE6 / 1E6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldPixels();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(c.getLongitudeE6()) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(c.getLatitudeE6()) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.center;
		double wx = x - mapView.getWidth() / 2.0 + worldX(c.getLongitudeE6());
		double wy = y - mapView.getHeight() / 2.0 + worldY(c.getLatitudeE6());
		double lng = wx / worldPixels() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldPixels()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / (EQUATOR_METERS / worldPixels()));
	}
}
