/*
 * Binds call records to list rows using a view holder. getView inflates a row only when no
 * recycled view is offered, caches its four child views in a ViewHolder stored as the view's tag,
 * and rebinds every field from modelList on each call. The list is the caller's own object, so
 * changes the activity makes show up after notifyDataSetChanged.
 */
package com.pelbevio.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class CallsHistoryAdapter extends BaseAdapter {
	private List<CallsHistory> modelList;
	private LayoutInflater mInflater;
	private CallsHistoryActivity myContext;
	public CallsHistoryAdapter(CallsHistoryActivity context, List<CallsHistory> modelList, ListView listView)
	{
		this.mInflater = LayoutInflater.from(context);
		this.modelList = modelList;
		this.myContext = context;
		
	}
	
	@Override
	public int getCount() {
		// The count follows the shared list's size directly, so removals made by the activity take
		// effect on the next refresh.
		return modelList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.callshistory_item, null);
			holder.callId = (TextView) convertView.findViewById(R.id.callId);
			holder.callTitle = (TextView) convertView.findViewById(R.id.callTitle);
			holder.callDt = (TextView) convertView.findViewById(R.id.callDt);
			holder.callIcon = (NetImageView) convertView.findViewById(R.id.callIcon);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so no child lookups repeat while
			// scrolling.
			holder = (ViewHolder)convertView.getTag(); 
		}
		holder.callId.setText(modelList.get(position).getCallId());
		holder.callTitle.setText(modelList.get(position).getCallTitle());
		holder.callDt.setText(modelList.get(position).getCallDt());
		holder.callIcon.setImageUrl(modelList.get(position).getCallIcon(), R.drawable.srhouselisticonback);
		// Both branches set the mark because a recycled row may still show the mark left by an
		// earlier user record.
		if (modelList.get(position).getCallType().equals("user")) {
			holder.callIcon.setMarkVisiblity(true);
		} else {
			holder.callIcon.setMarkVisiblity(false);
		}
		return convertView;
	}
	
	public final class ViewHolder {
		public TextView callId;
		public TextView callTitle;
		public TextView callDt;
		public NetImageView callIcon;
	}
}
