// Stand-in for the Google Maps v1 add-on (a map renderer and tile service, not rebuilt here): an overlay of
// marker items that draws each item's marker at its point and hit-tests taps against the markers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Centres the marker's bounds on its point. */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Re-reads size() and createItem(i). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public GeoPoint getCenter() {
		return items.isEmpty() ? null : items.get(0).getPoint();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here; the real overlay draws each marker's shadow.
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(tapped, null);
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			if (defaultMarker.getBounds().contains(tap.x - p.x, tap.y - p.y))
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
