/*
 * Binds a list of UserPhoto records to grid cells, inflating one item layout per cell. getView
 * reuses recycled cells through the Holder tag. It points each NetImageView at the small image for
 * that photo's up_key, with a placeholder drawable shown until the image loads. Item ids are just
 * positions.
 */
package com.pelbevio.setting;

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

public class MyAlbumThumbAdapter extends BaseAdapter {

	Context context;
	/**
	 * The caller's list is stored by reference, so changes to it show up on the next getCount and
	 * getView.
	 */
	List<UserPhoto> listUserPhoto;

	public MyAlbumThumbAdapter(Context context, List<UserPhoto> list) {
		this.context = context;
		this.listUserPhoto = list;
	}

	public int getCount() {
		return listUserPhoto.size();
	}

	public Object getItem(int position) {
		return listUserPhoto.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Holder holder;

		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.my_album_thumb_item,
					null);
			holder = new Holder();

			holder.itemImage = (NetImageView) v.findViewById(R.id.itemImage);

			holder.itemID = (TextView) v.findViewById(R.id.itemID);

			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}

		holder.itemImage.setImageUrl("http://app-server.example/user_photo/view/"
				+ listUserPhoto.get(position).getUpKey() + "/small",
				R.drawable.noavatar);

		return v;
	}

	static class Holder {
		NetImageView itemImage;
		TextView itemID;
	}

}
