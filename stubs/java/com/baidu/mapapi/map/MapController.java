// Stand-in for the Baidu map SDK (not available here): moves and zooms its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint point) {
		if (point == null)
			return;
		view.center = point;
		view.refresh();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public float setZoom(float level) {
		view.zoom = MapView.clampZoom(level);
		view.refresh();
		return view.zoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		view.zoomToSpan(latSpanE6, lonSpanE6);
	}

	/**
	 * The body is empty, so the map never tilts; in the Baidu SDK this sets the overlook angle.
	 */
	public void setOverlooking(int angle) {
	}

	public void setRotationGesturesEnabled(boolean enabled) {
	}
}
