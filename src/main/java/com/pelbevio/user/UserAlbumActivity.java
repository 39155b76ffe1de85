/*
 * Shows one user's photos full size in a gallery, with a "position / total" counter in both the
 * title and an index label. init reads the user ID, name and starting "Index" from the intent.
 * getDataSource then fills the photo list through ImagesBrowse. The prev/next arrows and the
 * gallery's left/right key callback each move currentPosition one step, kept within the list's
 * bounds. Before each step, clearNoneedCache recycles cached bitmaps far from that position. The
 * back and "all" buttons clear the shared NetImageViewCache and open the user's detail screen or
 * the thumbnail grid.
 */
package com.pelbevio.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fl.image.browse.provider.ImagesBrowse;
import com.pelbevio.R;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.UserPhoto;
import com.pelbevio.widget.NetImageViewCache;
import com.pelbevio.widget.PhotoViewGallery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAlbumActivity extends BaseActivity implements
		View.OnClickListener {

	private PhotoViewGallery gvImage;
	private List<UserPhoto> list;
	/**
	 * Zero-based index of the shown photo; counters display it plus one, so index 0 of 5 photos
	 * reads "1 / 5".
	 */
	private Integer currentPosition = 0;
	private TextView btn_pre, btn_next;
	private TextView title;
	private TextView photoview_index;
	private ImageView photoview_prev;
	private ImageView photoview_next;
	private String userID;
	private String userName;
	private Map<String, String> urls = new HashMap<String, String>();

	private PhotoViewGallery.GalleryPostionListener galleryPostionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_album);

		// init must run first: it sets userID and the starting position from the intent and finds
		// the title and index views that the listener and counter code below write to.
		init();

		galleryPostionListener = new PhotoViewGallery.GalleryPostionListener() {
			@Override
			public void NotifySelectedPostionChanged(Integer currentPostionIndex, int kEvent) {

				// The cache is trimmed around the position before the move, not after it.
				clearNoneedCache();
				// Stepping left from index 0 stays at 0, so the counter never reads "0 / n".
				if (kEvent == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (currentPosition - 1 < 0) {
						currentPosition = 0;
					} else {
						currentPosition = currentPosition - 1;
					}
				}
				if (kEvent == KeyEvent.KEYCODE_DPAD_RIGHT) {
					// Stepping right is capped at the last index; with 5 photos, index 4 stays 4.
					if (currentPosition + 1 > (list.size() - 1)) {
						currentPosition = (list.size() - 1);
					} else {
						currentPosition = currentPosition + 1;
					}
				}
				photoview_index.setText((currentPosition + 1) + " / "
						+ list.size());
				title.setText((currentPosition + 1) + " / " + list.size());
			}
		};

		gvImage = (PhotoViewGallery) findViewById(R.id.user_image);
		gvImage.galleryPostionListener = galleryPostionListener;

		// Any exception while loading or building the adapter is swallowed, and the gallery is
		// then left without an adapter and the counters unset.
		try {
			// getDataSource stores its result in the list field, which the adapter, counters and
			// cache trimming all read.
			getDataSource(userID);
			UserAlbumAdapter adapter = new UserAlbumAdapter(this, gvImage,
					list);
			title.setText((currentPosition + 1) + " / " + list.size());
			photoview_index.setText((currentPosition + 1) + " / "
					+ list.size());
			gvImage.setAdapter(adapter);
		} catch (Exception e) {
		}

		// Outside the try, so the starting photo is selected even when loading failed.
		gvImage.setSelection(currentPosition);
		photoview_prev.setOnClickListener(this);
		photoview_next.setOnClickListener(this);
	}

	private void init() {
		// Empties the shared image cache before this screen loads its own photos.
		NetImageViewCache.getInstance().clear();

		Intent intentGet = getIntent();
		// Without a "UserID" extra, userID and userName stay null and the gallery starts at index
		// 0.
		if (intentGet.hasExtra("UserID")) {
			userID = intentGet.getStringExtra("UserID");
			userName = intentGet.getStringExtra("UserName");
			currentPosition = intentGet.getIntExtra("Index", 0);
		}

		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);

		title = (TextView) findViewById(R.id.title);
		title.setGravity(Gravity.CENTER_VERTICAL);

		btn_pre.setText(getResources().getString(R.string.btn_back));
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		btn_next.setText(R.string.all);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

		photoview_prev = (ImageView) findViewById(R.id.photoview_prev);
		photoview_next = (ImageView) findViewById(R.id.photoview_next);
		photoview_index = (TextView) findViewById(R.id.photoview_index);
	}

	/**
	 * ImagesBrowse is first given the user ID and then asked for that user's thumbnail list; the
	 * list is both stored in the field and returned.
	 */
	private List<UserPhoto> getDataSource(String userID) {
		ImagesBrowse.setUserPhotoesThumb(userID);
		list = ImagesBrowse.getUserPhotoesThumb();
		return list;
	}

	// Recycles cached bitmaps of photos away from the current position once the cache grows large
	private void clearNoneedCache() {
		Log.i("size", NetImageViewCache.getInstance().size() + "");
		// Trimming starts only once the cache holds more than 7 bitmaps.
		if (NetImageViewCache.getInstance().size() > 7) {

			int i = 0;
			// The forward sweep starts two past the current photo, so the current photo and its
			// next neighbour keep their bitmaps; its bound is the cache size, e.g. current 3 with
			// 9 cached gives indexes 5 to 8.
			for (i = currentPosition + 2; i < NetImageViewCache.getInstance()
					.size(); i++) {

				// Keys are built the way the cache names entries: changeUrlToName applied to the
				// photo view address ending in the photo's up key.
				String imageURL = NetImageViewCache.getInstance()
						.changeUrlToName(
								"http://server.example/user_photo/view/"
										+ list.get(i).getUpKey());

				if (NetImageViewCache.getInstance().containsKey(imageURL)) {
					Bitmap mBitmap = NetImageViewCache.getInstance().get(
							imageURL);
					// A bitmap is removed from the cache as soon as it is recycled, so the cache
					// cannot hand that bitmap out again.
					if (mBitmap != null && !mBitmap.isRecycled()) {
						Log.i("recyle", "" + currentPosition);
						mBitmap.recycle();
						NetImageViewCache.getInstance().remove(imageURL);
					}
				}
			}
			// The backward sweep starts two before the current photo and stops before index 0;
			// from current 5 it visits 3, 2 and 1.
			for (i = currentPosition - 2; i > 0; i--) {
				String imageURL = NetImageViewCache.getInstance()
						.changeUrlToName(
								"http://server.example/user_photo/view/"
										+ list.get(i).getUpKey());

				if (NetImageViewCache.getInstance().containsKey(imageURL)) {
					Bitmap mBitmap = NetImageViewCache.getInstance().get(
							imageURL);
					if (mBitmap != null && !mBitmap.isRecycled()) {

						Log.i("recyle", "" + currentPosition);
						mBitmap.recycle();
						NetImageViewCache.getInstance().remove(imageURL);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photoview_prev:

			clearNoneedCache();
			if (currentPosition - 1 < 0) {
				currentPosition = 0;
			} else {
				currentPosition = currentPosition - 1;
			}
			// Unlike the key path, where the gallery has already moved, the arrows must move the
			// gallery themselves; true animates the change.
			gvImage.setSelection(currentPosition, true);
			photoview_index.setText((currentPosition + 1) + " / "
					+ list.size());
			title.setText((currentPosition + 1) + " / " + list.size());
			Log.i("currentPosition", currentPosition + "");
			break;
		case R.id.photoview_next:

			clearNoneedCache();
			if (currentPosition + 1 > (list.size() - 1)) {
				currentPosition = (list.size() - 1);
			} else {
				currentPosition = currentPosition + 1;
			}
			gvImage.setSelection(currentPosition, true);
			photoview_index.setText((currentPosition + 1) + " / "
					+ list.size());
			title.setText((currentPosition + 1) + " / " + list.size());
			Log.i("currentPosition", currentPosition + "");
			break;
		// Labelled as back: returns to the user's detail screen with the same ID and name.
		case R.id.btn_pre:
			NetImageViewCache.getInstance().clear();
			Intent intent2 = new Intent();
			intent2.setClass(this, UserDetailActivity.class);
			intent2.putExtra("UserID", userID);
			intent2.putExtra("UserName", userName);
			intentTo(intent2);
			break;
		// Labelled "all": opens the thumbnail grid for the same user.
		case R.id.btn_next:
			NetImageViewCache.getInstance().clear();
			Intent intent1 = new Intent();
			intent1.setClass(this, UserAlbumThumbActivity.class);
			intent1.putExtra("UserID", userID);
			intent1.putExtra("UserName", userName);
			intentTo(intent1);
			break;
		default:
			break;
		}
	}
}
