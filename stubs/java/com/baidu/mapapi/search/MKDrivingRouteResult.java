// Stand-in for the Baidu map SDK (not available here): one driving plan.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKDrivingRouteResult {
	private final MKRoutePlan plan;

	MKDrivingRouteResult(GeoPoint start, GeoPoint end) {
		plan = new MKRoutePlan(new MKRoute(start, end));
	}

	public MKRoutePlan getPlan(int index) {
		return index == 0 ? plan : null;
	}
}
