/*
 * Adapts a list of string maps to rows. Each row shows the map's "Name" and a check mark when
 * "flag" is "1". The adapter keeps the caller's list itself, so changes the caller makes show on
 * the next getView after the adapter is notified.
 */
package com.pelbevio.house;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.List;
import java.util.Map;

/**
 * 选择列表：每行显示 "Name"，"flag" 为 "1" 的行打勾
 */
public class SearchAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, String>> mData;

	public SearchAdapter(Context context, List<Map<String, String>> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only new rows are inflated. A reused row has both its name and its mark reset below,
			// so nothing from a previous row remains.
			convertView = mInflater.inflate(R.layout.district_list_item, null);
		}
		((TextView) convertView.findViewById(R.id.districtName)).setText(mData.get(position).get("Name"));
		// Any other flag value, including a missing key, uses INVISIBLE, so the hidden mark still
		// keeps its space in the row.
		convertView.findViewById(R.id.sel_check).setVisibility(
				"1".equals(mData.get(position).get("flag")) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
