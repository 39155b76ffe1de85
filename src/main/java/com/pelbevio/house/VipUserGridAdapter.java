/*
 * Fills one grid cell per User with the avatar, a VIP mark, the name and the numeric ID. The ID is
 * turned into text by appending an empty string, because setText given an int would treat it as a
 * string resource id. Each getView call resets all four views, so a recycled cell shows only the
 * current user.
 */
package com.pelbevio.house;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.User;
import com.pelbevio.widget.NetImageView;

import java.util.List;

/**
 * 楼盘置业顾问：头像（VIP 加标记）和名字
 */
public class VipUserGridAdapter extends BaseAdapter {
	private Context context;
	private List<User> users;

	public VipUserGridAdapter(Context context, List<User> users) {
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a new cell is inflated. Its layout must contain itemImage, itemName and itemID.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.estate_album_thumb_grid_item, null);
		}
		User user = users.get(position);
		NetImageView avatar = (NetImageView) convertView.findViewById(R.id.itemImage);
		// The avatar address uses the user's int ID plus a small-size suffix, with noavatar passed
		// as the fallback drawable.
		avatar.setImageUrl("http://app-server.example/user/avatar/" + user.getUserID() + "/smallx", R.drawable.noavatar);
		// The mark follows the boolean getIsVipUser only, not User's string isVip field.
		avatar.setMarkVisiblity(user.getIsVipUser());
		((TextView) convertView.findViewById(R.id.itemName)).setText(user.getUserName());
		((TextView) convertView.findViewById(R.id.itemID)).setText(user.getUserID() + "");
		return convertView;
	}
}
