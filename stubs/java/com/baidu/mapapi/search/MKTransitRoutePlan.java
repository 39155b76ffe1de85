// Stand-in for the Baidu map SDK (not available here): a transit plan from start to end.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKTransitRoutePlan {
	private final GeoPoint start, end;

	MKTransitRoutePlan(GeoPoint start, GeoPoint end) {
		this.start = start;
		this.end = end;
	}

	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}
}
