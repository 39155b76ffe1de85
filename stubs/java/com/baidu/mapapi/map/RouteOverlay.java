// Stand-in for the Baidu map SDK (not available here): draws a route as a line from its start to its end.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;

import com.baidu.mapapi.search.MKRoute;

public class RouteOverlay extends Overlay {
	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (route != null)
			drawLine(canvas, view, route.getStart(), route.getEnd(), 0xFF2060E0);
	}
}
