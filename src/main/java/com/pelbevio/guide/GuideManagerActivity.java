/*
 * Builds one page per guide drawable up front and shows them in a ViewPager whose adapter only
 * adds and removes those prebuilt views. Only the last page shows its start button; tapping it
 * stores the first-run flag in the firstuser preferences, opens MainActivity and closes this
 * screen.
 */
package com.pelbevio.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.pelbevio.R;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次启动的引导页,最后一页的按钮进入主页
 */
public class GuideManagerActivity extends BaseActivity implements View.OnClickListener {

	private static final int[] GUIDES = { R.drawable.srguide1, R.drawable.srguide2, R.drawable.srguide3 };
	private List<View> pages = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < GUIDES.length; i++) {
			// Inflated without a parent; the pager attaches each page to its container later.
			View page = inflater.inflate(R.layout.guide_page, null);
			((ImageView) page.findViewById(R.id.img_guide)).setImageResource(GUIDES[i]);
			View btn_start = page.findViewById(R.id.btn_start);
			// Earlier pages hide the button with GONE, so it takes no space.
			if (i == GUIDES.length - 1) {
				btn_start.setOnClickListener(this);
			} else {
				btn_start.setVisibility(View.GONE);
			}
			pages.add(page);
		}
		ViewPager guidePages = (ViewPager) findViewById(R.id.guidePages);
		guidePages.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages stay in the list, so a destroyed page is added back instead of being
				// inflated again.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	// 记下已看过引导页(SplashActivity 读取),进入主页
	@Override
	public void onClick(View v) {
		// commit writes synchronously, so the flag is on disk before MainActivity starts.
		getSharedPreferences("firstuser", MODE_PRIVATE).edit().putInt("first", 1).commit();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
