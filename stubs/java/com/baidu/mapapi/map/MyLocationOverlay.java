// Stand-in for the Baidu map SDK (not available here): draws the device position (BD-09) as a dot inside its accuracy circle.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void enableCompass() {
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (data == null || (data.latitude == 0 && data.longitude == 0))
			return;
		Point p = view.toPixels(new GeoPoint((int) (data.latitude * 1E6), (int) (data.longitude * 1E6)));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0x403070FF);
		canvas.drawCircle(p.x, p.y, (float) (data.accuracy * view.pixelsPerMetre()), paint);
		paint.setColor(0xFF3070FF);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
