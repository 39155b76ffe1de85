/*
 * Reuses UserAlbumAdapter unchanged for the my-album gallery, passing the context, gallery and
 * photo list straight to its constructor.
 */
package com.pelbevio.setting;

import android.content.Context;

import com.pelbevio.model.UserPhoto;
import com.pelbevio.user.UserAlbumAdapter;
import com.pelbevio.widget.PhotoViewGallery;

import java.util.List;

/**
 * 我的相册大图适配器，与用户相册相同
 */
public class MyAlbumAdapter extends UserAlbumAdapter {

	public MyAlbumAdapter(Context context, PhotoViewGallery gallery, List<UserPhoto> list) {
		super(context, gallery, list);
	}
}
