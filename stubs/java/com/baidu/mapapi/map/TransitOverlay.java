// Stand-in for the Baidu map SDK (not available here): draws a transit plan as a line from its start to its end.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;

import com.baidu.mapapi.search.MKTransitRoutePlan;

public class TransitOverlay extends Overlay {
	private MKTransitRoutePlan plan;

	public TransitOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKTransitRoutePlan plan) {
		this.plan = plan;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (plan != null)
			drawLine(canvas, view, plan.getStart(), plan.getEnd(), 0xFF20A040);
	}
}
