// Stand-in for the Baidu map SDK (not available here): one walking plan.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKWalkingRouteResult {
	private final MKRoutePlan plan;
	private final MKPlanNode start = new MKPlanNode();

	MKWalkingRouteResult(GeoPoint start, GeoPoint end) {
		this.start.pt = start;
		plan = new MKRoutePlan(new MKRoute(start, end));
	}

	public MKRoutePlan getPlan(int index) {
		return index == 0 ? plan : null;
	}

	public MKPlanNode getStart() {
		return start;
	}
}
