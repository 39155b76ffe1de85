// Stand-in for the Baidu map SDK (not available here): base of the things a MapView draws.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {
	abstract void draw(Canvas canvas, MapView view);

	boolean tap(MapView view, float x, float y) {
		return false;
	}

	static void drawLine(Canvas canvas, MapView view, GeoPoint a, GeoPoint b, int color) {
		if (a == null || b == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(6);
		Point pa = view.toPixels(a), pb = view.toPixels(b);
		canvas.drawLine(pa.x, pa.y, pb.x, pb.y, paint);
	}
}
