/*
 * Horizontal pager view. Children are laid out side by side, each one container width wide, and
 * scrollX selects the visible page. A drag scrolls with the finger; on release the view snaps to
 * the neighbouring page if the drag passed a quarter of the width, and the listener is told the
 * resulting page.
 */
package com.pelbevio.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 横向分页的表情容器：每个子视图一屏，左右滑动翻页
 */
public class ExpressionSpace extends ViewGroup {

	public interface IscreenChangeListener {
		void onScreenChanged(int screen);
	}

	private IscreenChangeListener mListener;
	private int mCurrentScreen = 0;
	private float mDownX;

	public ExpressionSpace(Context context) {
		super(context);
	}

	public ExpressionSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScreenChangeListener(IscreenChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly the container's own size.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i starts at x = i*width, so at width 480 page 2 starts at 960, and scrolling
			// to 960 shows it.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		}
		// Takes the touch from the children only once a move passes a tenth of the width (48 px at
		// 480), so taps still reach the children.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > getWidth() / 10;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollTo((int) (mCurrentScreen * getWidth() + mDownX - ev.getX()), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = ev.getX() - mDownX;
			int screen = mCurrentScreen;
			// A drag to the left past a quarter width (120 px at 480) goes to the next page and a
			// drag to the right goes to the previous one; shorter drags snap back.
			if (dx < -getWidth() / 4) {
				screen++;
			} else if (dx > getWidth() / 4) {
				screen--;
			}
			snapToScreen(screen);
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		// The page is clamped to 0..childCount-1, which gives 0 when there are no children; the
		// listener is called even when the page did not change.
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (mListener != null) {
			mListener.onScreenChanged(mCurrentScreen);
		}
	}
}
