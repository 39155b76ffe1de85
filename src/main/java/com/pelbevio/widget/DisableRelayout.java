/*
 * A RelativeLayout whose children never get touch events: it claims every gesture, so taps and
 * scrolls reach only the layout itself.
 */
package com.pelbevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DisableRelayout extends RelativeLayout  {

	public DisableRelayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DisableRelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisableRelayout(Context context) {
		super(context);
	}

    // Intercept every touch so child views never receive it
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true from the start sends the whole gesture to this layout's own onTouchEvent
        // rather than to any child.
        return true;
    }

}
