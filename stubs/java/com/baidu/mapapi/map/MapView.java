// Stand-in for the Baidu map SDK (not available here): a plain Mercator map view that draws its overlays, places child views at GeoPoints and turns marker taps into onTap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(39915000, 116404000);
	float zoom = 12;
	private int spanLat = -1, spanLon = -1;
	private float downX, downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public float getZoomLevel() {
		return zoom;
	}

	public void refresh() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				public void run() {
					refresh();
				}
			});
			return;
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Both bodies are empty, whereas the Baidu SDK view pauses and resumes its map rendering here.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		overlays.clear();
		removeAllViews();
	}

	/**
	 * No zoom controls appear whatever the argument, unlike the Baidu SDK view.
	 */
	public void displayZoomControls(boolean show) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	void zoomToSpan(int latE6, int lonE6) {
		spanLat = Math.abs(latE6);
		spanLon = Math.abs(lonE6);
		applySpan();
		refresh();
	}

	private void applySpan() {
		if (spanLat < 0 || getWidth() == 0 || getHeight() == 0)
			return;
		double cos = Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6));
		double zLon = Math.log(getWidth() * 360.0 / (256 * Math.max(spanLon, 1) / 1E6)) / Math.log(2);
		double zLat = Math.log(getHeight() * 360.0 * cos / (256 * Math.max(spanLat, 1) / 1E6)) / Math.log(2);
		zoom = clampZoom((float) Math.floor(Math.min(zLon, zLat)));
		spanLat = -1;
	}

	static float clampZoom(float z) {
		return Math.max(3, Math.min(19, z));
	}

	Point toPixels(GeoPoint p) {
		double world = 256 * Math.pow(2, zoom);
		double x = (p.getLongitudeE6() - center.getLongitudeE6()) / 1E6 / 360 * world;
		double y = (mercY(p.getLatitudeE6()) - mercY(center.getLatitudeE6())) * world;
		return new Point((int) Math.round(getWidth() / 2.0 + x), (int) Math.round(getHeight() / 2.0 + y));
	}

	double pixelsPerMetre() {
		return 256 * Math.pow(2, zoom) / (40075016.686 * Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6)));
	}

	private static double mercY(int latE6) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latE6 / 1E6))));
		return -Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applySpan();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
		measureChildren(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(), x = 0, y = 0;
			if (lp.point != null) {
				Point p = toPixels(lp.point);
				x = lp.align == LayoutParams.BOTTOM_CENTER ? p.x - w / 2 : p.x;
				y = lp.align == LayoutParams.BOTTOM_CENTER ? p.y - h : p.y;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat fill and the overlays are drawn, with no map tiles, whereas the Baidu SDK
		// view renders the map itself.
		canvas.drawColor(0xFFF2EFE9);
		for (Overlay o : overlays)
			o.draw(canvas, this);
	}

	/**
	 * Touches never drag or pinch the map here, and only a short tap reaches the overlays. The
	 * Baidu SDK view pans and zooms on these gestures.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(e.getX() - downX, e.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).tap(this, e.getX(), e.getY()))
					break;
		}
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		GeoPoint point;
		int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height);
			this.point = point;
			this.align = align;
		}
	}
}
