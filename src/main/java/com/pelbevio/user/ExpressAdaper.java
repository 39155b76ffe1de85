/*
 * Shows a list of bitmaps as square cells in a GridView, building each cell as a plain ImageView
 * whose size comes from the grid's current width rather than from an inflated layout.
 */
package com.pelbevio.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

/**
 * 表情面板一页的表情图片
 */
public class ExpressAdaper extends BaseAdapter {
	private final Context mContext;
	private final List<Bitmap> mBitmaps;
	private final GridView mGridView;

	public ExpressAdaper(Context context, List<Bitmap> bitmaps, GridView gridView) {
		mContext = context;
		mBitmaps = bitmaps;
		mGridView = gridView;
	}

	@Override
	public int getCount() {
		return mBitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return mBitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is an ImageView; otherwise a new one is created.
		ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		// 一行六个，边长取列宽，宽度未知时 40dp
		int size = mGridView.getWidth() > 0 ? mGridView.getWidth() / 6
				: (int) (40 * mContext.getResources().getDisplayMetrics().density);
		// Example: a 480 px wide grid gives 80 px cells, and before layout at density 2 the
		// fallback is also 80 px.
		iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Padding is a sixth of the side on each edge, so an 80 px cell keeps 13 px per edge and
		// leaves 54 px, which CENTER_INSIDE fills without cropping.
		int pad = size / 6;
		iv.setPadding(pad, pad, pad, pad);
		iv.setImageBitmap(mBitmaps.get(position));
		return iv;
	}
}
