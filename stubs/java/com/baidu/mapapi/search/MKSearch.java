// Stand-in for the Baidu map SDK (not available here): route searches answer on the main thread with the straight line from start to end.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Unlike the Baidu SDK, no search reaches a server: city arguments and driving policy are ignored,
 * and the not-found error comes only from a null node or point.
 */
public class MKSearch {
	static final int ERROR_RESULT_NOT_FOUND = 100;
	private final Handler main = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int setDrivingPolicy(int policy) {
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final GeoPoint a = point(start), b = point(end);
		main.post(new Runnable() {
			public void run() {
				boolean ok = a != null && b != null;
				listener.onGetDrivingRouteResult(ok ? new MKDrivingRouteResult(a, b) : null, ok ? 0 : ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final GeoPoint a = point(start), b = point(end);
		main.post(new Runnable() {
			public void run() {
				boolean ok = a != null && b != null;
				listener.onGetWalkingRouteResult(ok ? new MKWalkingRouteResult(a, b) : null, ok ? 0 : ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		final GeoPoint a = point(start), b = point(end);
		main.post(new Runnable() {
			public void run() {
				boolean ok = a != null && b != null;
				listener.onGetTransitRouteResult(ok ? new MKTransitRouteResult(a, b) : null, ok ? 0 : ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	private static GeoPoint point(MKPlanNode node) {
		return node == null ? null : node.pt;
	}
}
