/*
 * Shows one user's photos full screen in a swipeable pager, with a "n / total" counter, previous
 * and next arrows, a back button to the user detail screen and an "all" button to the photo grid.
 * onCreate reads UserID, UserName and Index from the intent. It then calls
 * ImagesBrowse.setUserPhotoes to load the list over the network and sizes the image fetcher and
 * the pager from that list. currentPosition is shared by the page listener, the arrow clicks,
 * onNewIntent and setTitle, and the total always comes from ImagesBrowse.getUserPhotoes.
 */
package com.fl.image.browse.ui;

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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fl.image.browse.provider.ImagesBrowse;
import com.fl.image.browse.util.ImageCache;
import com.fl.image.browse.util.ImageFetcher;
import com.fl.image.browse.util.ImageWorker;
import com.fl.image.browse.widget.HackyViewPager;
import com.pelbevio.R;
import com.pelbevio.user.UserDetailActivity;
import com.pelbevio.widget.NetImageViewCache;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
	private static final String IMAGE_CACHE_DIR = "pelbevio/cache";	
	/**
	 * Zero-based index of the shown photo; setTitle displays it one-based.
	 */
	private Integer currentPosition = 0;
	private ImagePagerAdapter mAdapter;
	private ImageFetcher mImageWorker;
	private HackyViewPager mPager;
	private TextView btn_pre, btn_next, title,photoview_index;
	private ImageView photoview_prev,photoview_next;
	private String userID, userName;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		quitFullScreen();
		// requestWindowFeature has to come before setContentView, which Android otherwise rejects.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_detail_pager);
		// init looks up views in the layout, so it must run after setContentView.
		init();
		// Fetch screen height and width, to use as our max size when loading
		// images
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		Intent intentGet = getIntent();
		if (intentGet.hasExtra("UserID")) {
			userID = intentGet.getStringExtra("UserID");
			userName = intentGet.getStringExtra("UserName");
			currentPosition = intentGet.getIntExtra("Index", 0);
		}
		// Use half of the longest side of the screen to resize the images.
		final int longest = (height > width ? height : width) / 2;
		// The list must be loaded here, before the adapter size is read below; the network request
		// runs on the thread executing onCreate.
		ImagesBrowse.setUserPhotoes(userID);
		mImageWorker = new ImageFetcher(this, longest);
		mImageWorker.setAdapter(ImagesBrowse.imageWorkerUrlsAdapterForUserPhoto);
		mImageWorker.setImageCache(ImageCache.
				findOrCreateCache(this, IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);
		// The page count is fixed at the list size at this moment; later reloads of the list do
		// not change it.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker
				.getAdapter().getSize());

		// Set up ViewPager and backing adapter
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(
				R.dimen.image_detail_pager_margin));
		// Set the current item based on the extra passed in to this activity
		mPager.setCurrentItem(currentPosition);
		setTitle();
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
						// The counter follows the pager's current item while swiping;
						// onPageSelected does nothing.
						currentPosition = mPager.getCurrentItem();
						setTitle();
					}

					@Override
					public void onPageSelected(int position) {
					}

		});
	}

	/**
	 * Clears the full-screen and no-limits window flags so the status bar and normal layout bounds
	 * apply.
	 */
	private void quitFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	
	private void init() {
		// Empties the shared network image view cache before this screen shows its images.
		NetImageViewCache.getInstance().clear();

		Intent intentGet = getIntent();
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
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_next.setText(R.string.all);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		
		photoview_prev = (ImageView) findViewById(R.id.photoview_prev);
		photoview_next=(ImageView) findViewById(R.id.photoview_next);
		photoview_index=(TextView) findViewById(R.id.photoview_index);
		photoview_prev.setOnClickListener(this);
		photoview_next.setOnClickListener(this);
		
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent; only Index is applied here,
		// and the user's photo list is not reloaded.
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

	public ImageWorker getImageWorker() {
		return mImageWorker;
	}	
	/**
	 * Writes the same counter to both views. Example: position 0 of 5 photos shows "1 / 5".
	 */
	private void setTitle() {
		photoview_index.setText(currentPosition +1+ " / "
				+ ImagesBrowse.getUserPhotoes().size());
		title.setText(currentPosition +1+ " / "
				+ ImagesBrowse.getUserPhotoes().size());
	}

	/**
	 * The main adapter that backs the ViewPager, creating and destroying the
	 * fragments on the fly.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		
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
			// Each page gets a fragment for the view URL built from that photo's up_key.
			return ImageDetailFragment.newInstance("http://app-host.example/user_photo/view/"
					+ ImagesBrowse.getUserPhotoes().get(position).getUpKey());
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancels the fragment's pending image work before the state adapter releases it.
			ImageDetailFragment fragment = (ImageDetailFragment) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			return true;

	}

	@Override
	public void onClick(View v) { // procedure to deal the click event
		switch (v.getId()) {
		case R.id.photoview_prev:{
			// Clamps at the first photo: from position 0, the previous arrow stays at 0.
			if (currentPosition - 1 < 0) {      
				currentPosition=0;
			}else{
				currentPosition=currentPosition - 1;
			}
			setTitle();
			mPager.setCurrentItem(currentPosition);
			Log.i("currentPosition", ""+currentPosition);
			
			break;
		}
		case R.id.photoview_next:{
			// Clamps at the last index: with 5 photos at index 4, the next arrow stays at 4.
			if (currentPosition + 1 > ImagesBrowse.getUserPhotoes().size() -1) {
				
				currentPosition=ImagesBrowse.getUserPhotoes().size()- 1;
			}else{
				currentPosition=currentPosition + 1;
			}
			setTitle();
			mPager.setCurrentItem(currentPosition);
			Log.i("currentPosition", ""+currentPosition);

			break;
		}
		case R.id.btn_pre: {
			// Opens the user detail screen with the same ID and name and slides in from the left;
			// this activity is not finished here.
			Intent intent = new Intent();
			intent.setClass(this, UserDetailActivity.class);
			intent.putExtra("UserID", userID);
			intent.putExtra("UserName", userName);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_left,
					R.anim.slide_out_from_right);
			break;
		}
		case R.id.btn_next: {
			// The image view cache is cleared before the grid of this user's photos opens.
			NetImageViewCache.getInstance().clear();
			Intent intent = new Intent();
			intent.setClass(this, ImageGridActivity.class);
			intent.putExtra("UserID", userID);
			intent.putExtra("UserName", userName);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
			break;
		}
		default:
			break;
		}
	}

}
