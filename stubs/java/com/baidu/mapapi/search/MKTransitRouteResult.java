// Stand-in for the Baidu map SDK (not available here): one transit plan.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKTransitRouteResult {
	private final MKTransitRoutePlan plan;
	private final MKPlanNode start = new MKPlanNode();

	MKTransitRouteResult(GeoPoint start, GeoPoint end) {
		this.start.pt = start;
		plan = new MKTransitRoutePlan(start, end);
	}

	public MKTransitRoutePlan getPlan(int index) {
		return index == 0 ? plan : null;
	}

	public MKPlanNode getStart() {
		return start;
	}
}
