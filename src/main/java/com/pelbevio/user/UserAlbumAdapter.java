/*
 * Supplies one NetImageView page per UserPhoto for the PhotoViewGallery, loading each image from a
 * URL built from the photo's upload key.
 */
package com.pelbevio.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.pelbevio.R;
import com.pelbevio.model.UserPhoto;
import com.pelbevio.widget.NetImageView;
import com.pelbevio.widget.PhotoViewGallery;

import java.util.List;

/**
 * 用户相册大图适配器，每页一张照片
 */
@SuppressWarnings("deprecation")
public class UserAlbumAdapter extends BaseAdapter {

	private Context context;
	private PhotoViewGallery gallery;
	private List<UserPhoto> list;

	public UserAlbumAdapter(Context context, PhotoViewGallery gallery, List<UserPhoto> list) {
		this.context = context;
		this.gallery = gallery;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is taken as one of the NetImageViews inflated below; a new one is only
		// made when nothing is recycled.
		NetImageView image = (NetImageView) convertView;
		if (image == null) {
			image = (NetImageView) LayoutInflater.from(context).inflate(R.layout.user_album_item, null);
			// The width is the gallery's measured width, so each page fills it; before layout that
			// width is still 0, and MATCH_PARENT is used instead.
			image.setLayoutParams(new Gallery.LayoutParams(gallery.getWidth() > 0 ? gallery.getWidth()
					: Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		}
		// The URL is set on every call, so a recycled page switches to the photo at this position.
		image.setImageUrl("http://server.example/user_photo/view/" + list.get(position).getUpKey(), R.drawable.noavatar);
		return image;
	}
}
