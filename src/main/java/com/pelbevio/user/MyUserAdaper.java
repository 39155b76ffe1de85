/*
 * Lists users with avatar, name and signature, and narrows the shown rows by name through a
 * Filter. Two lists are kept: allList is the full source, and showList is what getCount, getItem
 * and getView read. Both start as the same list, and each publishResults replaces showList with
 * the latest result while allList stays untouched.
 */
package com.pelbevio.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.User;
import com.pelbevio.widget.NetImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表适配器（头像、名字、签名、VIP标记），可按名字过滤
 */
public class MyUserAdaper extends BaseAdapter implements Filterable {

	private Context context;
	/**
	 * The full list that every filter pass searches; it is only assigned in the constructor.
	 */
	private List<User> allList;
	private List<User> showList;
	private ListView listView;

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	static class Holder {
		NetImageView headicon;
		TextView userName;
		TextView userTalk;
	}

	public MyUserAdaper(Context context, List<User> list, ListView listView) {
		this.context = context;
		this.allList = list;
		this.showList = list;
		this.listView = listView;
	}

	public int getCount() {
		return showList.size();
	}

	public Object getItem(int position) {
		return showList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.user_list_item, null);
			holder = new Holder();
			holder.headicon = (NetImageView) convertView.findViewById(R.id.headicon);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.userTalk = (TextView) convertView.findViewById(R.id.userTalk);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		User user = showList.get(position);
		// The avatar URL is built from the user ID with R.drawable.noavatar passed along, and the
		// VIP flag decides whether the mark is shown.
		holder.headicon.setImageUrl("http://service.example/user/avatar/" + user.getUserID() + "/smallx", R.drawable.noavatar);
		holder.headicon.setMarkVisiblity(user.getIsVipUser());
		holder.userName.setText(user.getUserName());
		holder.userTalk.setText(user.getSignature());
		return convertView;
	}

	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<User> found = new ArrayList<User>();
				// performFiltering runs on a background thread, so it scans a snapshot copy of
				// allList.
				for (User user : new ArrayList<User>(allList)) {
					// A null constraint keeps every user; otherwise the name must contain the
					// constraint exactly, case-sensitive, and users without a name are dropped.
					// Example: "Li" matches "Li Na" but not "lina".
					if (constraint == null || user.getUserName() != null && user.getUserName().contains(constraint)) {
						found.add(user);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread; swapping the list before notifying makes the ListView
				// redraw from the new rows.
				showList = (List<User>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
