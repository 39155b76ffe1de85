/*
 * A small text badge with a default red rounded background and white text that can wrap an
 * existing view to sit on its top-right corner. The target constructor swaps the target for a
 * FrameLayout that holds both views, and show and hide only toggle visibility.
 */
package com.pelbevio.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标（红底白字）
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, (AttributeSet) null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default look is applied only when XML gave no background, so a styled badge keeps
		// its own background and text color.
		if (getBackground() == null) {
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.RED);
			// The radius and padding are in dp scaled by display density: at density 2 they come
			// to 40 px and 8 px.
			bg.setCornerRadius(20 * getResources().getDisplayMetrics().density);
			setBackgroundDrawable(bg);
			setTextColor(Color.WHITE);
			int p = (int) (4 * getResources().getDisplayMetrics().density);
			setPadding(p, 0, p, 0);
		}
	}

	// 显示在target的右上角
	public BadgeView(Context context, View target) {
		this(context);
		// The badge starts hidden until show is called.
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		// A target without a parent is left where it is, and the badge is not attached anywhere.
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// The target's index and layout params are read before removal, so the wrapper takes
			// over the same slot and size in the old parent.
			parent.removeView(target);
			FrameLayout box = new FrameLayout(context);
			box.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			box.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			parent.addView(box, index, lp);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
