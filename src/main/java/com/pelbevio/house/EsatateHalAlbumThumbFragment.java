/*
 * Shows every photo in the shared list from ImagesBrowse.getEstateAlbum() as square thumbnails in
 * a grid, and returns to EstateAlbumActivity at the tapped photo. onCreate builds one ImageFetcher
 * with a disk cache. The anonymous adapter then reads the shared list on every call and keeps no
 * copy of its own. A tap sends the grid position as the "Index" extra and finishes this screen's
 * activity.
 */
package com.pelbevio.house;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fl.image.browse.provider.ImagesBrowse;
import com.fl.image.browse.util.ImageCache;
import com.fl.image.browse.util.ImageFetcher;
import com.pelbevio.R;
import com.pelbevio.model.Album;

/**
 * 相册全部照片的缩略图（EstateAlbumActivity 已加载的 ImagesBrowse.getEstateAlbum()），
 * 点击回到 EstateAlbumActivity 并显示该照片
 */
public class EsatateHalAlbumThumbFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Shared by every grid cell. It is created in onCreate, which the fragment lifecycle runs
	 * before onCreateView needs it.
	 */
	private ImageFetcher mImageWorker;
	/**
	 * Thumbnail edge in pixels. It is passed to the fetcher and also used as each cell's width and
	 * height.
	 */
	private int mSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageWorker = new ImageFetcher(getActivity(), mSize);
		mImageWorker.setLoadingImage(R.drawable.fl_image_browse_empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), "pelbevio/cache"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final GridView grid = (GridView) inflater.inflate(R.layout.image_grid_fragment, container, false);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// The size is read from the shared list on each call, so the grid shows whatever
				// that list holds when it is laid out.
				return ImagesBrowse.getEstateAlbum().size();
			}

			@Override
			public Object getItem(int position) {
				return ImagesBrowse.getEstateAlbum().get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				// Only a new ImageView gets its scale type and square size. A recycled one keeps
				// them, and its image is replaced below in both cases.
				if (imageView == null) {
					imageView = new ImageView(getActivity());
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
				}
				// The address is built from the album's hp_key plus a fixed suffix. The fetcher
				// shows the loading image until the photo arrives.
				mImageWorker.loadImage("http://estate-photos.example/house_photo/view/"
						+ ((Album) getItem(position)).getHp_key() + "/middle", imageView);
				return imageView;
			}
		});
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent intent = new Intent(getActivity(), EstateAlbumActivity.class);
		// CLEAR_TOP together with SINGLE_TOP returns to an existing EstateAlbumActivity in the
		// task and delivers this intent to it, instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("Index", position);
		startActivity(intent);
		getActivity().finish();
	}
}
