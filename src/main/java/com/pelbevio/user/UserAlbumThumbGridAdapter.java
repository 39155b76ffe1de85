/*
 * Adapts a list of UserPhoto to grid cells, each loading the photo's small version from the
 * network with noavatar as the fallback image. Each inflated cell keeps a Holder in its tag, so a
 * reused cell skips the view lookups.
 */
package com.pelbevio.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.model.UserPhoto;
import com.pelbevio.widget.NetImageView;

import java.util.List;

public class UserAlbumThumbGridAdapter extends BaseAdapter {

	Context context;
	List<UserPhoto> listUserPhoto;

	public UserAlbumThumbGridAdapter(Context context,
			List<UserPhoto> listUserPhoto) {
		super();
		this.context = context;
		this.listUserPhoto = listUserPhoto;
	}

	public int getCount() {
		return listUserPhoto.size();
	}

	public Object getItem(int position) {
		return listUserPhoto.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the ID, so IDs match items only while the list is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.grid_item, null);
			holder = new Holder();
			holder.itemImage = (NetImageView) v.findViewById(R.id.itemImage);
			holder.itemID = (TextView) v.findViewById(R.id.itemID);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		// Set on every call, reused cells included, so a recycled cell shows the photo for its new
		// position; the "/small" suffix requests the thumbnail size.
		holder.itemImage.setImageUrl("http://server.example"
				+ "/user_photo/view/" + listUserPhoto.get(position).getUpKey()
				+ "/small", R.drawable.noavatar);
		return v;
	}

	static class Holder {
		NetImageView itemImage;
		TextView itemID;
	}
}
