/*
 * Shows a thumbnail grid in one of two modes, chosen by the intent extras. With FolderName, it
 * lists the device images of that folder from AppSingleton.listFileImg, and the user can check
 * some and send them to the chat. Without it, the user's photo thumbnails load in the background,
 * and a tap reopens ImageDetailActivity at the tapped position. One ImageFetcher, backed by the
 * shared cache, loads every thumbnail. The grid adapter reads its count and items from the
 * fetcher's ImageWorkerAdapter, so the fetcher must get its adapter before the grid gets mAdapter.
 */
package com.fl.image.browse.ui;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fl.image.browse.provider.ImagesBrowse;
import com.fl.image.browse.util.ImageCache;
import com.fl.image.browse.util.ImageFetcher;
import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.model.FileModel;
import com.pelbevio.model.UserPhoto;

/**
 * Thumbnail grid. With "UserID": all photos of that user; a tap goes back to ImageDetailActivity
 * at that "Index". With "FolderName": the device images of that folder, to check and send to the
 * chat (AppSingleton.listFileImgSend, ChatActivity with from "4").
 */
public class ImageGridActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * The same name is used by the folder list screen, so findOrCreateCache hands both screens one
	 * ImageCache instance for the whole process.
	 */
	private static final String IMAGE_CACHE_DIR = "pelbevio/cache";
	private ImageFetcher mImageWorker;
	private GridView mGridView;
	private TextView mediaCount;
	private String userID, userName, folderName;
	/**
	 * These are the files checked in folder mode, kept in tap order; that order is what gets
	 * copied for the chat. Membership goes through List.contains and remove, so it rests on
	 * FileModel's equals.
	 */
	private final List<FileModel> selected = new ArrayList<FileModel>();
	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Count and items come from whichever ImageWorkerAdapter onCreate set on the fetcher,
			// so getCount must not run before that.
			return mImageWorker.getAdapter().getSize();
		}

		@Override
		public Object getItem(int position) {
			return mImageWorker.getAdapter().getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sd_card_media_folder_preview_item, parent, false);
			}
			final Object item = getItem(position);
			final CheckBox cbx = (CheckBox) convertView.findViewById(R.id.media_cbx);
			// The checkbox only shows in folder mode; because cells are recycled, its visibility
			// and checked state are reset on every bind.
			cbx.setVisibility(folderName != null ? View.VISIBLE : View.GONE);
			cbx.setChecked(selected.contains(item));
			// A user photo is loaded from a server URL built from its key with the small size
			// suffix. Any other item, such as a FileModel, goes to the fetcher as is, which keys
			// it by path and rotation.
			mImageWorker.loadImage(item instanceof UserPhoto ? "http://app-host.example/user_photo/view/"
					+ ((UserPhoto) item).getUpKey() + "/small" : item,
					(ImageView) convertView.findViewById(R.id.media_thumb));
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, which each branch below calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		userID = getIntent().getStringExtra("UserID");
		userName = getIntent().getStringExtra("UserName");
		folderName = getIntent().getStringExtra("FolderName");
		mImageWorker = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
		mImageWorker.setLoadingImage(R.drawable.fl_image_browse_empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		if (folderName != null) {
			setContentView(R.layout.sd_card_media_folder_preview);
			mGridView = (GridView) findViewById(R.id.media_in_folder_gv);
			((TextView) findViewById(R.id.title)).setText(folderName);
			((TextView) findViewById(R.id.btn_pre)).setText(R.string.btn_back);
			findViewById(R.id.btn_pre).setOnClickListener(this);
			findViewById(R.id.media_send).setOnClickListener(this);
			mediaCount = (TextView) findViewById(R.id.mediaCount);
			mediaCount.setText("0");
			// This runs before the SD media adapter is set on the fetcher and the grid, so their
			// first getCount already sees what this call prepared.
			ImagesBrowse.setSDMedia(folderName, AppSingleton.listFileImg);
			mImageWorker.setAdapter(ImagesBrowse.imageWorkerUrlsAdapterForSDMedia);
			mGridView.setAdapter(mAdapter);
		} else {
			setContentView(R.layout.image_grid_fragment);
			mGridView = (GridView) findViewById(R.id.gridView);
			mImageWorker.setAdapter(ImagesBrowse.imageThumbWorkerUrlsAdapterForUserPhoto);
			// Photo thumbnails are fetched off the main thread, and the grid only gets its adapter
			// in onPostExecute, so getCount is not asked for before the data exists.
			AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ImagesBrowse.setUserPhotoesThumb(userID);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mGridView.setAdapter(mAdapter);
				}
			});
		}
		// This is set in both modes; in user mode the grid may still have no adapter at this
		// point.
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In user mode, CLEAR_TOP with SINGLE_TOP reuses an ImageDetailActivity already below this
		// screen instead of stacking a new one, and the grid then closes.
		if (folderName == null) {
			final Intent intent = new Intent(this, ImageDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("UserID", userID);
			intent.putExtra("UserName", userName);
			intent.putExtra("Index", position);
			startActivity(intent);
			finish();
			return;
		}
		final FileModel item = (FileModel) mAdapter.getItem(position);
		// This toggles the file: remove returns false when the file was not selected, so it is
		// added. Example: with two selected, tapping a third shows 3, and tapping it again shows
		// 2.
		if (!selected.remove(item)) {
			selected.add(item);
		}
		((CheckBox) view.findViewById(R.id.media_cbx)).setChecked(selected.contains(item));
		mediaCount.setText(String.valueOf(selected.size()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
			break;
		case R.id.media_send:
			// Sending with nothing checked does nothing.
			if (selected.isEmpty()) {
				break;
			}
			// A new list is built, so later changes to selected do not reach the list the chat
			// reads.
			AppSingleton.listFileImgSend = new ArrayList<FileModel>(selected);
			final Intent intent = new Intent(this, ChatActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("from", "4");
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
}
