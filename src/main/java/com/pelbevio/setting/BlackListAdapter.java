/*
 * Shows each OtherUsersModel in the given list as a row with its name and its id. The list is kept
 * by reference, so the caller changes it and then notifies the adapter to refresh the rows. Both
 * texts come straight from the model, so a null name or id shows as empty text.
 */
package com.pelbevio.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.OtherUsersModel;

import java.util.List;

/**
 * 黑名单列表适配器：用户名和用户ID
 */
public class BlackListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<OtherUsersModel> modelList;

	public BlackListAdapter(Context context, List<OtherUsersModel> modelList, ListView listView) {
		this.mInflater = LayoutInflater.from(context);
		this.modelList = modelList;
	}

	public int getCount() {
		return modelList.size();
	}

	public Object getItem(int position) {
		return modelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only new rows are inflated. A reused row has both of its texts overwritten below, so
			// no earlier user's name or id remains.
			convertView = mInflater.inflate(R.layout.blacklistitem, null);
		}
		((TextView) convertView.findViewById(R.id.userName)).setText(modelList.get(position).getuName());
		((TextView) convertView.findViewById(R.id.blackID)).setText(modelList.get(position).getuId());
		return convertView;
	}
}
