// Stand-in for the Baidu map SDK (not available here): markers drawn bottom-centred on their points; a tap on marker i calls onTap(i).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	@SuppressWarnings("unchecked")
	public T getItem(int index) {
		return (T) items.get(index);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (marker == null)
			return;
		Rect screen = new Rect(0, 0, view.getWidth(), view.getHeight());
		for (OverlayItem item : items) {
			Rect r = bounds(view, item);
			if (screen.contains(r)) { // markers off screen (or across its edge) are not drawn
				marker.setBounds(r);
				marker.draw(canvas);
			}
		}
	}

	@Override
	boolean tap(MapView view, float x, float y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (bounds(view, items.get(i)).contains((int) x, (int) y)) {
				onTap(i);
				return true;
			}
		}
		return false;
	}

	private Rect bounds(MapView view, OverlayItem item) {
		Point p = view.toPixels(item.getPoint());
		int w = marker != null && marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : 32;
		int h = marker != null && marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : 32;
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}
}
