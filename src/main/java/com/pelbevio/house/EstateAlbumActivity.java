/*
 * Full-screen pager over one estate album, one page per photo. onCreate reads the start index and
 * back-button labels from the intent and calls ImagesBrowse.setEstateAlbum with the HalId. It then
 * builds an ImageFetcher sized from the screen and a pager whose page count is the album size at
 * that moment. currentPosition is the shared cursor: scrolling, the prev and next arrows and
 * onNewIntent all update it, and setTitle renders it as a 1-based counter. The right-hand button
 * opens the thumbnail grid for the same HalId.
 */
package com.pelbevio.house;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fl.image.browse.provider.ImagesBrowse;
import com.fl.image.browse.util.ImageCache;
import com.fl.image.browse.util.ImageFetcher;
import com.fl.image.browse.util.ImageWorker;
import com.pelbevio.R;
import com.pelbevio.widget.NetImageViewCache;

public class EstateAlbumActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final String IMAGE_CACHE_DIR = "pelbevio/cache";

	private ImagePagerAdapter mAdapter;
	private ImageFetcher mImageWorker;
	private ViewPager mPager;
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	private TextView photoview_index;
	private ImageView photoview_next;
	private ImageView photoview_prev;
	/**
	 * Zero-based page index; setTitle shows it plus one, so index 2 in a five-photo album reads 3
	 * / 5.
	 */
	private Integer currentPosition = 0;
	private String userID;
	private String halId;
	private String userName;
	private String halName;
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_detail_pager);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); // 获取分辨率
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;

		init();
		Intent intentGet = getIntent();
		if (intentGet.hasExtra("HalId")) {
			halId = intentGet.getStringExtra("HalId");
			halName = intentGet.getStringExtra("HalName");
			btn_pre.setText(halName);
		}

		// Half of the longer screen side, e.g. 1920x1080 gives 960, passed to the ImageFetcher as
		// its size.
		final int longest = (screenHeight > screenWidth ? screenHeight
				: screenWidth) / 2;

		// Runs before the pager adapter is built, because the page count is read from
		// getEstateAlbum() right after this call.
		ImagesBrowse.setEstateAlbum(halId);
		mImageWorker = new ImageFetcher(this, longest);
		mImageWorker.setAdapter(ImagesBrowse.imageWorkerUrlsAdapterForEstateAlbum);

		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this,
				IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);

		// The page count is fixed here; if the album later changes size, the pager keeps this
		// number.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				ImagesBrowse.getEstateAlbum().size());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(
				R.dimen.image_detail_pager_margin));
		// The link to all photos appears only when the album has more than one photo.
		if (ImagesBrowse.getEstateAlbum().size() > 1)
			btn_next.setVisibility(View.VISIBLE);
		mPager.setCurrentItem(currentPosition);
		setTitle();
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Updated on every scroll callback rather than in onPageSelected, so the counter
				// follows swipes as well as the arrow buttons.
				currentPosition = mPager.getCurrentItem();
				setTitle();

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	private void init() {

		NetImageViewCache.getInstance().clear();
		Intent intentGet = getIntent();

		// Index is read only when UserID is present; otherwise the pager starts at page 0.
		if (intentGet.hasExtra("UserID")) {
			userID = intentGet.getStringExtra("UserID");
			userName = intentGet.getStringExtra("UserName");
			currentPosition = intentGet.getIntExtra("Index", 0);
		}
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);
		title.setGravity(Gravity.CENTER_VERTICAL);

		btn_pre.setText(userName);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_next.setText(R.string.all);
		btn_next.setVisibility(View.GONE);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		photoview_prev = (ImageView) findViewById(R.id.photoview_prev);
		photoview_next = (ImageView) findViewById(R.id.photoview_next);
		photoview_index = (TextView) findViewById(R.id.photoview_index);

		photoview_prev.setOnClickListener(this);
		photoview_next.setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that later getIntent calls see the new extras; an Index
		// extra moves the pager to that page without rebuilding it.
		setIntent(intent);
		if (getIntent().hasExtra("Index")) {

			currentPosition = getIntent().getIntExtra("Index", 0);
			mPager.setCurrentItem(currentPosition);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	public ImageWorker getImageFetcher() {
		return mImageWorker;
	}

	/**
	 * The main adapter that backs the ViewPager.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Album size captured once, when the adapter is built.
		 */
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a fragment for the photo URL built from that item's hp_key.
			return EstateAlbumFragment
					.newInstance("http://estate-photos.example/house_photo/view/"+ImagesBrowse.getEstateAlbum().get(
									position).getHp_key());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Calls cancelWork on the fragment before the state adapter drops the page.
			final EstateAlbumFragment fragment = (EstateAlbumFragment) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}
	}

	private void setTitle() {
		photoview_index.setText((currentPosition + 1) + " / "
				+ ImagesBrowse.getEstateAlbum().size());
		title.setText((currentPosition + 1) + " / "
				+ ImagesBrowse.getEstateAlbum().size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photoview_prev:
			// Clamps at the first page: from index 0, prev stays at 0.
			if (currentPosition - 1 < 0) {
				currentPosition = 0;
			} else {
				currentPosition = currentPosition - 1;
			}
			setTitle();
			mPager.setCurrentItem(currentPosition);
			Log.i("currentPosition", currentPosition + "");
			break;
		case R.id.photoview_next:
			// Clamps at the last page: in a five-photo album, next from index 4 stays at 4.
			if (currentPosition + 1 > ImagesBrowse.getEstateAlbum().size() - 1) {
				currentPosition = ImagesBrowse.getEstateAlbum().size() - 1;
			} else {
				currentPosition = currentPosition + 1;
			}
			setTitle();
			mPager.setCurrentItem(currentPosition);
			Log.i("currentPosition", currentPosition + "");
			break;
		case R.id.btn_pre:
			finish();
			overridePendingTransition(R.anim.slide_in_from_left,
					R.anim.slide_out_from_right);
			break;
		case R.id.btn_next:
			// Clears the shared image view cache before opening the thumbnail grid, as init does
			// on entry.
			NetImageViewCache.getInstance().clear();
			Intent intent = new Intent();
			intent.setClass(this, EstateHalAlbumThumbActivity.class);
			intent.putExtra("HalId", halId);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
			break;
		default:
			;
		}
	}

}
