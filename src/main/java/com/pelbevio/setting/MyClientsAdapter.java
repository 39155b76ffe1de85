/*
 * Feeds a ListView with one row per RecommandClient, filling the name, phone and status text views
 * of the myclients_item layout from the list given to the constructor.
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
import com.pelbevio.model.RecommandClient;

import java.util.List;

/**
 * 我的客户列表适配器：姓名、电话、状态
 */
public class MyClientsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<RecommandClient> modelList;

	/**
	 * The adapter reads the same list object the caller passed in, so rows added to it show after
	 * notifyDataSetChanged; the ListView argument is not stored.
	 */
	public MyClientsAdapter(Context context, List<RecommandClient> modelList, ListView listView) {
		this.mInflater = LayoutInflater.from(context);
		this.modelList = modelList;
	}

	public int getCount() {
		return modelList.size();
	}

	public Object getItem(int position) {
		return modelList.get(position);
	}

	/**
	 * The position doubles as the ID, so IDs shift whenever the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its three texts are overwritten, so every row
		// must have all three set below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.myclients_item, null);
		}
		RecommandClient client = modelList.get(position);
		((TextView) convertView.findViewById(R.id.rc_Name)).setText(client.getRc_Name());
		((TextView) convertView.findViewById(R.id.rc_Tel)).setText(client.getRc_Phone());
		((TextView) convertView.findViewById(R.id.rc_status)).setText(client.getRc_Status());
		return convertView;
	}
}
