/*
 * Adapts a list of user photos to a grid cell by cell and shows at most the first eight. Each cell
 * loads its photo by the photo's key, with noavatar given as the default image.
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

/**
 * 用户照片网格适配器，最多显示8张照片
 */
public class GridAdapter extends BaseAdapter {

	Context context;
	List<UserPhoto> listUserPhoto;
	static class Holder {
		
		NetImageView itemImage;
		TextView itemID;
	}
	public GridAdapter(Context context, List<UserPhoto> listUserPhoto){
		this.context = context;
		this.listUserPhoto = listUserPhoto;
	}
	public int getCount() {
		// Capped at 8: twelve photos give 8 cells and three give 3, so positions above 7 are never
		// requested.
		return listUserPhoto.size() <= 8 ? listUserPhoto.size() : 8;
	}
	public Object getItem(int position) {
		return listUserPhoto.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row brings its Holder in the tag, so findViewById runs only when a row is
		// first inflated.
		View v = convertView;
		Holder holder;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.grid_item, null);
			holder = new Holder();
			holder.itemImage = (NetImageView)v.findViewById(R.id.itemImage);
			holder.itemID = (TextView)v.findViewById(R.id.itemID);
			v.setTag(holder);
		} else {
			holder = (Holder)v.getTag();
		}
		// The image URL is built from the photo's key with a small suffix.
		holder.itemImage.setImageUrl("http://app-server.example/user_photo/view/" + listUserPhoto.get(position).getUpKey() + "/small",R.drawable.noavatar);
		return v;
	}
}
