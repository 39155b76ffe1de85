/*
 * A Gallery that turns every fling into a single one-item step by replaying it as a left or right
 * arrow key, then reports the new selection to an optional listener.
 */
package com.pelbevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 每次滑动只翻一张的Gallery，翻页后通知监听者
 */
@SuppressWarnings("deprecation")
public class PhotoViewGallery extends Gallery {

	/**
	 * Public and may stay null; it is set directly to hear about page changes.
	 */
	public GalleryPostionListener galleryPostionListener;

	public interface GalleryPostionListener {
		void NotifySelectedPostionChanged(Integer currentPostionIndex, int kEvent);
	}

	public PhotoViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A finger moving right, with e2 past e1, means the previous photo, so DPAD_LEFT; when e1
		// is missing, the sign of velocityX decides. Example: a swipe from x 300 to x 100 gives
		// DPAD_RIGHT.
		int kEvent = (e1 != null && e2 != null && e2.getX() > e1.getX()) || (e1 == null && velocityX > 0)
				? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(kEvent, new KeyEvent(KeyEvent.ACTION_DOWN, kEvent));
		if (galleryPostionListener != null) {
			galleryPostionListener.NotifySelectedPostionChanged(getSelectedItemPosition(), kEvent);
		}
		// super.onFling is never called, so Gallery's own momentum scroll does not run.
		return true;
	}
}
