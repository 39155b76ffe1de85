/*
 * Draws a row of page dots, one for each of count, and uses the focused image for the dot at the
 * current index.
 */
package com.pelbevio.user;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelbevio.R;

/**
 * 分页指示点，当前页的点高亮显示
 */
public class PageControlView extends LinearLayout {

	private int count;
	private Context context;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Removes and rebuilds every dot on each call, so setCount must come first; count 3 with index
	 * 1 gives plain, focused, plain. An index outside 0..count-1 highlights no dot.
	 */
	public void generatePageControl(int currentIndex) {
		
		this.removeAllViews();
		for (int i = 0; i < this.count; i++) {
			ImageView iv = new ImageView(this.context);
			iv.setTag("img_index_" + i);
			if (currentIndex == i) {
				iv.setImageResource(R.drawable.page_indicator_focused);
			} else {
				iv.setImageResource(R.drawable.page_indicator);
			}
			LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// Margins are in raw pixels, not dp.
			layoutParams.leftMargin = 8;
			layoutParams.rightMargin = 8;
			iv.setLayoutParams(layoutParams);

			this.addView(iv);
		}
	}
	
	public void setCount(int count) {
		this.count = count;
	}
}
