/*
 * Groups the device images in AppSingleton.listFileImg by folder and shows one grid cell per
 * folder, with its name, its image count and its first image as the thumbnail. The list is loaded
 * in the background only when it is null or empty. It is grouped on the main thread in
 * onPostExecute, and only then does the grid get its adapter. A tap hands the folder name to
 * ImageGridActivity, which reads the same shared list.
 */
package com.fl.image.browse.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fl.image.browse.util.ImageCache;
import com.fl.image.browse.util.ImageFetcher;
import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.model.FileModel;
import com.pelbevio.util.ImageUtil;

/**
 * The device's image folders with their image counts and first image; a tap opens the folder's
 * images in ImageGridActivity to pick some for the chat.
 */
public class SDCardMediaFolderCountActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * This matches the grid screen's cache name, so both screens share one ImageCache instance.
	 */
	private static final String IMAGE_CACHE_DIR = "pelbevio/cache";
	private ImageFetcher mImageWorker;
	private GridView mGridView;
	/** Folder name -> its images, in MediaStore order. */
	private final LinkedHashMap<String, List<FileModel>> folders = new LinkedHashMap<String, List<FileModel>>();
	/**
	 * Folder names in first-seen order: grid position i is names.get(i), and each name is a key of
	 * folders.
	 */
	private final List<String> names = new ArrayList<String>();
	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sd_card_media_folder_item, parent, false);
			}
			// Every list here has at least one file, because a name is only added together with
			// the file that created its list, so get(0) below always finds an item.
			final List<FileModel> files = folders.get(names.get(position));
			((TextView) convertView.findViewById(R.id.folder_name)).setText(names.get(position));
			((TextView) convertView.findViewById(R.id.media_files_count)).setText(String.valueOf(files.size()));
			// The folder's first file, in list order, becomes its thumbnail.
			mImageWorker.loadImage(files.get(0), (ImageView) convertView.findViewById(R.id.folder_thumb));
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sd_card_media_folder);
		((TextView) findViewById(R.id.btn_pre)).setText(R.string.btn_back);
		findViewById(R.id.btn_pre).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
			}
		});
		mImageWorker = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
		mImageWorker.setLoadingImage(R.drawable.fl_image_browse_empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		mGridView = (GridView) findViewById(R.id.media_gv);
		mGridView.setOnItemClickListener(this);
		AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The splash screen loads the list; it is loaded here when that has not happened.
				if (AppSingleton.listFileImg == null || AppSingleton.listFileImg.isEmpty()) {
					AppSingleton.listFileImg = ImageUtil.getImageFolder(SDCardMediaFolderCountActivity.this);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Grouping runs on the main thread after the load, so folders and names only
				// change on the thread the adapter reads them from. Example: files in folders A,
				// B, A give names [A, B] with counts 2 and 1.
				for (FileModel file : AppSingleton.listFileImg) {
					if (!folders.containsKey(file.getfile_name())) {
						folders.put(file.getfile_name(), new ArrayList<FileModel>());
						names.add(file.getfile_name());
					}
					folders.get(file.getfile_name()).add(file);
				}
				// The adapter is only set now, so getCount never sees a partly grouped list.
				mGridView.setAdapter(mAdapter);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent intent = new Intent(this, ImageGridActivity.class);
		// Only the name travels; the grid screen takes the folder's files from the shared list
		// itself.
		intent.putExtra("FolderName", names.get(position));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
	}
}
