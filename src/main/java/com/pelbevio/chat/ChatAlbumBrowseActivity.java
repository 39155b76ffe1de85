/*
 * Full-screen pager over one chat's image album. onCreate selects the album for the account and
 * finds the clicked image's position, adding the image if it is missing. It then builds an
 * ImageFetcher with a disk cache, and a ViewPager whose pages are ImageDetailFragments fed by the
 * fetcher's adapter. currentPosition is shared state: the page listener writes it, and the
 * prev/next buttons and setTitle read it, so the "n / total" caption and the buttons follow the
 * visible page.
 */
package com.pelbevio.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fl.image.browse.provider.ImagesBrowse;
import com.fl.image.browse.provider.KeyValueModel;
import com.fl.image.browse.ui.ImageDetailFragment;
import com.fl.image.browse.util.ImageCache;
import com.fl.image.browse.util.ImageFetcher;
import com.fl.image.browse.util.ImageWorker;
import com.fl.image.browse.widget.HackyViewPager;
import com.pelbevio.R;

/**
 * Pages through the images of the chat with "account", starting at the one clicked ("filePath":
 * a local file or the server's large image URL).
 */
public class ChatAlbumBrowseActivity extends FragmentActivity implements View.OnClickListener {
	private static final String IMAGE_CACHE_DIR = "pelbevio/cache";
	private int currentPosition = 0;
	private ImageFetcher mImageWorker;
	private HackyViewPager mPager;
	private TextView title, photoview_index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_detail_pager);
		// The album is chosen first because indexOf searches, and may extend,
		// ImagesBrowse.getPhotoes().
		ImagesBrowse.setChatAlbum(getIntent().getStringExtra("account"));
		currentPosition = indexOf(getIntent().getStringExtra("filePath"));

		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Target decode size is half the longer screen side; for example, a 1080x1920 display
		// gives 960 pixels.
		mImageWorker = new ImageFetcher(this,
				Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) / 2);
		mImageWorker.setAdapter(ImagesBrowse.imageWorkerUrlsAdapterForChatPhotoBrowse);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);

		title = (TextView) findViewById(R.id.title);
		photoview_index = (TextView) findViewById(R.id.photoview_index);
		((TextView) findViewById(R.id.btn_pre)).setText(R.string.btn_back);
		findViewById(R.id.btn_pre).setOnClickListener(this);
		findViewById(R.id.photoview_prev).setOnClickListener(this);
		findViewById(R.id.photoview_next).setOnClickListener(this);

		mPager = (HackyViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				// The page count and page content both come from the fetcher's adapter, not from
				// getPhotoes() directly.
				return mImageWorker.getAdapter().getSize();
			}

			@Override
			public Fragment getItem(int position) {
				// Each page is given the entry's value to load: a local path or a URL.
				return ImageDetailFragment.newInstance(
						((KeyValueModel) mImageWorker.getAdapter().getItem(position)).getValue());
			}

			// Cancels the page's pending image work before the fragment is torn down, so pages
			// scrolled away from stop their loads.
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ImageDetailFragment) object).cancelWork();
				super.destroyItem(container, position, object);
			}
		});
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
		// Jumps to the clicked image before the page listener is attached, so the first caption
		// comes from the final setTitle call and not from onPageSelected.
		mPager.setCurrentItem(currentPosition);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				setTitle();
			}
		});
		setTitle();
	}

	/**
	 * Position of filePath in the album; compares URLs without their host, since the chat list and
	 * ImagesBrowse name different hosts. A path not in the album is added at the end.
	 */
	private int indexOf(String filePath) {
		final String wanted = stripHost(filePath);
		for (int i = 0; i < ImagesBrowse.getPhotoes().size(); i++) {
			if (wanted.equals(stripHost(ImagesBrowse.getPhotoes().get(i).getValue()))) {
				return i;
			}
		}
		// The new entry carries only its value, and appending it to the shared list also raises
		// the total shown by setTitle.
		final KeyValueModel model = new KeyValueModel();
		model.setValue(filePath);
		ImagesBrowse.getPhotoes().add(model);
		return ImagesBrowse.getPhotoes().size() - 1;
	}

	private static String stripHost(String path) {
		return path == null ? "" : path.replaceFirst("^https?://[^/]+", "");
	}

	public ImageWorker getImageWorker() {
		return mImageWorker;
	}

	private void setTitle() {
		// Positions are 0-based and the caption is 1-based, so position 0 of 5 images reads "1 /
		// 5"; the text goes to both title views.
		final String text = (currentPosition + 1) + " / " + ImagesBrowse.getPhotoes().size();
		title.setText(text);
		photoview_index.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			finish();
			// The slide animation is set right after finish so that it applies to this activity's
			// exit.
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
			break;
		case R.id.photoview_prev:
			// Prev and next only move the pager within 0..size-1; currentPosition itself is
			// updated later by onPageSelected.
			if (currentPosition > 0) {
				mPager.setCurrentItem(currentPosition - 1);
			}
			break;
		case R.id.photoview_next:
			if (currentPosition < ImagesBrowse.getPhotoes().size() - 1) {
				mPager.setCurrentItem(currentPosition + 1);
			}
			break;
		default:
			break;
		}
	}
}
