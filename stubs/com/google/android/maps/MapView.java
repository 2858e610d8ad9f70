// Stand-in for the Google Maps v1 add-on (a map renderer and tile service, not rebuilt here): keeps its centre,
// zoom, view flags and overlays, draws a plain background under the overlays, and hands a short tap to the
// overlays, top first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite, streetView, traffic;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY;
	private GeoPoint downPoint;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Ignored here; the real MapView shows zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setStreetView(boolean on) {
		streetView = on;
		postInvalidate();
	}

	public boolean isStreetView() {
		return streetView;
	}

	public void setTraffic(boolean on) {
		traffic = on;
		postInvalidate();
	}

	public boolean isTraffic() {
		return traffic;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(52, 74, 52) : traffic ? Color.rgb(236, 226, 206) : Color.rgb(226, 232, 222));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			// Taken now, before a touch listener's animateTo can move the map under the finger.
			downPoint = projection.fromPixels((int) downX, (int) downY);
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(downPoint, this))
					break;
		}
		return true;
	}
}
