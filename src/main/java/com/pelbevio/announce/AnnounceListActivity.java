/*
 * Shows a paged list of announcements under a swipeable, auto-advancing banner of top
 * announcements, fetched from a signed HTTP API and served from an ACache copy when offline.
 * onCreate calls init, which builds the list with the banner layout as its single header view and
 * starts headerRefresh. Each refresh or pull-up runs getAnnounces on an AsyncTask's background
 * thread, then rebuilds the list adapter in setDataSource on the main thread. getAnnounces shares
 * announces, pageCount, hasRecord and pageLoaded with those callbacks, and fills announcesAd at
 * most once per init, which initTopAd turns into banner pages, dots and titles. While the activity
 * is started, a single-thread scheduler advances the banner every six seconds through a Handler.
 */
package com.pelbevio.announce;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.Announce;
import com.pelbevio.util.ToastUtils;
import com.pelbevio.widget.BadgeView;
import com.pelbevio.widget.NetImageView;
import com.pelbevio.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.afinal.simplecache.ACache;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView mPullToRefreshView;
	private ListView listView;
	private TextView list_no_result;
	AnnounceListAdapter adaper;
	private TextView btn_pre, btn_next;
	private TextView title;
	/**
	 * Used only to scroll to the start of a newly loaded page after a pull-up.
	 */
	private static final int PAGESIZE = 10;
	/**
	 * All rows loaded so far: replaced when page 1 loads and appended to for later pages. The item
	 * click handler indexes it by list position minus the header.
	 */
	private List<Announce> announces = new ArrayList<Announce>();
	/**
	 * Banner announcements; never cleared here, so it keeps whatever the first parsed response
	 * held.
	 */
	private List<Announce> announcesAd = new ArrayList<Announce>();

	/**
	 * Set only from a response with code 0: false when that page's list was empty, which makes
	 * showNoResultDialog appear.
	 */
	private Boolean hasRecord = true;
	private int pageCount = 1;
	// Whether the last getAnnounces call got its page (code 0, from the server or the cache).
	private boolean pageLoaded;
	private View topAdView;
	private TextView tv_title;
	private ACache mCache;
	private List<String> readeds;
	private SharedPreferences sp;
	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.announce_list);
		mCache = ACache.get(this);
		init();
	}

	/**
	 * Rebuilds the dots, titles and banner image views from announcesAd, then gives the ViewPager
	 * a new adapter. It touches views, so it runs on the main thread after a fetch. The dots
	 * container is emptied first so repeated refreshes do not stack dots.
	 */
	private void initTopAd() {
		titles = new String[announcesAd.size()];
		dots = new ArrayList<View>();
		LinearLayout ll = (LinearLayout) findViewById(R.id.dots);
		ll.removeAllViews();
		for (int i = 0; i < announcesAd.size(); i++) {
			titles[i] = announcesAd.get(i).getTitle();
			View dot = new View(new ContextThemeWrapper(this, R.style.dot_style));
			// LayoutParams sizes are in pixels, so each dot is 10 by 10 pixels with 2 pixels on
			// each side.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(10, 10);
			lp.setMargins(2, 0, 2, 0);
			dot.setLayoutParams(lp);
			dot.setVisibility(View.VISIBLE);
			dots.add(dot);
			ll.addView(dot);
		}
		imageViews = new ArrayList<NetImageView>();

		for (final Announce announce : announcesAd) {
			NetImageView imageView = new NetImageView(this);

			String imgUrl = String.format("%simage/view/announce_images/%s", "http://app-host.example/", announce.getImageKey());
			imageView.setImageUrl(imgUrl, R.drawable.srhouselisticondefault);
			BadgeView tvMark1 = (BadgeView) imageView.findViewById(R.id.img_mark_top_right);
			tvMark1.setVisibility(View.GONE);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setClickable(true);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in1 = new Intent();
					in1.setClass(AnnounceListActivity.this, AnnounceDetailActivity.class);
					in1.putExtra("ID", "" + announce.getID());
					in1.putExtra("Title", announce.getTitle());
					in1.putExtra("HID", announce.getHouseID());
					in1.putExtra("uId",announce.getVipUId());
					AnnounceListActivity.this.startActivity(in1);
					// The transition is applied through the parent activity, so this screen must
					// be hosted inside one; getParent() returns null otherwise.
					AnnounceListActivity.this.getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				}
			});

			imageViews.add(imageView);
		}

		tv_title = (TextView) findViewById(R.id.tv_title);
		// An empty banner has no title to show, so the title text is left as it was.
		if (titles.length > 0)
			tv_title.setText(titles[0]);
		viewPager = (ViewPager) findViewById(R.id.vp);

		viewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器

		viewPager.setOnPageChangeListener(new MyPageChangeListener());

	}

	private List<View> dots;
	private String[] titles;
	private List<NetImageView> imageViews;

	private ViewPager viewPager;
	private int currentItem = 0;

	/**
	 * Pages are the NetImageViews built in initTopAd; getCount follows announcesAd, which has the
	 * same size as imageViews once initTopAd has run.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return announcesAd.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so a view and its key are
			// the same object.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * Pointer position at the previous ACTION_MOVE, compared with the next one in
	 * dispatchTouchEvent.
	 */
	private double x1 = 0, y1 = 0;

	/**
	 * After normal dispatch, a move that is more horizontal than vertical asks the pager's parent
	 * chain not to intercept the gesture, so sideways swipes reach the banner instead of the list
	 * or pull-to-refresh view. Only moves that were consumed are checked.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		if (ret)
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				double x2 = ev.getX();
				double y2 = ev.getY();
				if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
					if (viewPager != null && viewPager.getParent() != null)
						((ViewGroup) viewPager.getParent()).requestDisallowInterceptTouchEvent(true);
				}
				x1 = x2;
				y1 = y2;
			}
		return ret;
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Index of the dot currently drawn as focused, reset to normal when another page is
		 * selected.
		 */
		private int oldPosition = 0;

		/**
		 * This method will be invoked when a new page becomes selected.
		 * position: Position index of the new selected page.
		 */
		@Override
		public void onPageSelected(int position) {

			// Shared with ScrollTask, so auto-advance continues from a page the user swiped to.
			currentItem = position;
			tv_title.setText(titles[position]);
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);// 恢复老位置的小点状态
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}

	private ScheduledExecutorService scheduledExecutorService;

	@Override
	protected void onStart() {
		// A new executor is made on every start because onStop shuts the previous one down and a
		// shut-down executor cannot take new tasks. The first switch comes one second after start.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 每隔6秒钟切换一张图片
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 6, TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// 当Activity不可见的时候停止切换
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	private class ScrollTask implements Runnable {
		/**
		 * Runs on the scheduler thread, which may not touch views, so it only computes the next
		 * index and hands the page change to the Handler.
		 */
		public void run() {
			if (viewPager == null || imageViews == null || imageViews.isEmpty())
				return;
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// Wraps to the first page: with 3 banner pages and currentItem 2, the next item is
				// (2 + 1) % 3 = 0.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}

	}

	/**
	 * Built as a field initializer with the activity, so handleMessage runs on that thread and may
	 * move the ViewPager.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

	/**
	 * Sets up the title bar, the pull-to-refresh list with its empty view and banner header, and
	 * the read-id list, then starts the first load. adLoaded is reset here so the banner is parsed
	 * again from the first response.
	 */
	private void init() {
		dbHelper = DBHelper.getInstance(this);
		adLoaded = false;
		if (!"".equals(AppSingleton.newNumber) && AppSingleton.badgeView != null) {
			sp = getSharedPreferences("NewNumber", Context.MODE_PRIVATE);
			String count = sp.getString("key", "0");
			// Keeps the larger count: with "3" stored and newNumber "5", "5" is written. Either
			// value failing to parse as an integer throws NumberFormatException.
			if (Integer.valueOf(count) < Integer.valueOf(AppSingleton.newNumber)) {
				sp.edit().putString("key", AppSingleton.newNumber + "").commit();
			}
			AppSingleton.badgeView.setVisibility(View.GONE);
		}

		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);
		btn_pre.setVisibility(View.GONE);
		title.setText(R.string.tab_message);
		btn_next.setVisibility(View.GONE);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listView = (ListView) findViewById(R.id.listView);

		list_no_result = (TextView) findViewById(R.id.list_no_result);

		listView.setEmptyView(list_no_result);
		list_no_result.setText("");
		list_no_result.setClickable(true);
		list_no_result.setOnClickListener(this);
		if (!IsNetAvailable()) {
			list_no_result.setText("网络异常,请稍后刷新重试");
			list_no_result.setVisibility(View.VISIBLE);
		} else {
			mPullToRefreshView.initHeaderView();
		}

		topAdView = this.getLayoutInflater().inflate(R.layout.viewpagad, null);
		// The banner is the list's only header, so every data row sits one position after its
		// index in announces.
		listView.addHeaderView(topAdView);

		// Stays hidden until a load finishes and onPostExecute shows it.
		topAdView.setVisibility(View.GONE);

		readeds = dbHelper.getReadedIdList();
		// Starts with an empty copy; setDataSource replaces this adapter once data arrives.
		adaper = new AnnounceListAdapter(AnnounceListActivity.this, new ArrayList<Announce>(announces), listView, readeds);
		listView.setAdapter(adaper);
		headerRefresh();

	}

	/**
	 * True once the banner list has been parsed, so later pages skip top_list.
	 */
	private Boolean adLoaded = false;

	/**
	 * @param page 服务器页码
	 * @return 返回列表
	 */
	private List<Announce> getAnnounces(int page) {
		// Runs on a background thread. It fetches one page from the network, or from the cache
		// when offline, and parses its list into announces (and top_list into announcesAd once).
		// pageLoaded is set true only when the response code is 0.
		List<Announce> listTmp = new ArrayList<Announce>();
		pageLoaded = false;
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("page", page + ""));

		nameValuePair.add(new BasicNameValuePair("uId", "0"));

		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));

		// The signature covers every parameter; the cache key is derived from the whole signed
		// URL, so a cached response is found only for the same page and parameters.
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		String url = "http://app-host.example/api/announce/list_all?";
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
		Boolean useCache = false;
		Boolean isFromCache = false;
		String result;
		if (!CommonAndroid.isNetworkAvailable(this)) {
			useCache = true;
			result = mCache.getAsString(FLFile.changeUrlToName(url));
			if (result == null) {
				// Offline with nothing cached: announces is left as it was and pageLoaded stays
				// false.
				return new ArrayList<Announce>();
			}
			isFromCache = true;
		} else {
			result = FLHttpRequest.HttpPost(url, null);
		}
		try {
			JSONObject json_data = new JSONObject(result);
			Log.i("Announce result:", result);
			int code = json_data.getInt("code");
			if (code == 0) {
				pageLoaded = true;
				// useCache and isFromCache are both false only on the network path, so only fresh
				// network responses are written to the cache.
				if (!useCache) {
					if (!isFromCache) {
						mCache.put(FLFile.changeUrlToName(url), result);
					}
				}

				JSONObject jsonObject = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				Boolean isEmpty = (jsonArray.length() == 0);
				if (isEmpty) {
					hasRecord = false;
				} else {
					hasRecord = true;
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					Announce announce = new Announce();
					announce.setID(js_item.getInt("a_id"));
					announce.setTitle(js_item.getString("a_title"));
					announce.setContent(js_item.getString("a_content"));
					announce.setHouseID(js_item.getString("h_id"));
					announce.setImageKey(js_item.getString("a_image_key"));
					announce.setVipUId(js_item.getString("a_vip_uid"));
					announce.setDisplayAtTop(js_item.getString("a_display_at_top"));
					announce.setStatus(js_item.getString("a_status"));
					// Each row goes both into the running list and into this page's list, which
					// replaces the running list when page is 1.
					announces.add(announce);
					listTmp.add(announce);
				}
				if (!adLoaded) {
					adLoaded = true;
					JSONArray jsonArrAd = jsonObject.getJSONArray("top_list");
					for (int i = 0; i < jsonArrAd.length(); i++) {
						JSONObject js_item = jsonArrAd.getJSONObject(i);
						Announce announce = new Announce();
						announce.setID(js_item.getInt("a_id"));
						announce.setTitle(js_item.getString("a_title"));
						announce.setContent(js_item.getString("a_content"));
						announce.setHouseID(js_item.getString("h_id"));
						announce.setImageKey(js_item.getString("a_image_key"));
						announce.setVipUId(js_item.getString("a_vip_uid"));
						announce.setDisplayAtTop(js_item.getString("a_display_at_top"));
						announce.setStatus(js_item.getString("a_status"));
						announcesAd.add(announce);
					}
				}

			}
		} catch (JSONException e) {
			// A parse error leaves pageLoaded as it was: true if the code was 0 and a later key
			// was missing, so a partly parsed page still counts as loaded.
			e.printStackTrace();
		}
		// Page 1 replaces all earlier rows; if page 1 parsed no rows (bad code or JSON), the list
		// becomes empty. Both callers ignore the return value and read announces.
		if (page == 1) {
			announces = listTmp;
		}
		return announces;
	}

	/**
	 * 刷新页面元素
	 */
	private void setDataSource() {
		// An empty result, whatever the cause, shows the network error text in the list's empty
		// view.
		if (announces.isEmpty()) {
			list_no_result.setText("网络异常,请稍后刷新重试");
			list_no_result.setVisibility(View.VISIBLE);

		}
		// Each call installs a new adapter holding a copy of announces. Installing it resets the
		// scroll position, which is why onFooterRefresh scrolls afterward.
		adaper = new AnnounceListAdapter(AnnounceListActivity.this, new ArrayList<Announce>(announces), listView, readeds);
		listView.setAdapter(adaper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on the banner header are ignored here; the banner pages handle their own
				// clicks.
				if (position < listView.getHeaderViewsCount())
					return;
				TextView t_title = (TextView) view.findViewById(R.id.a_title);
				TextView t_contentTextView = (TextView) view.findViewById(R.id.a_content);
				// Greys the tapped row at once, before the next reload marks it read through
				// readeds.
				t_title.setTextColor(Color.GRAY);
				t_contentTextView.setTextColor(Color.GRAY);
				Intent in1 = new Intent();
				in1.setClass(AnnounceListActivity.this, AnnounceDetailActivity.class);
				// position 1 is the first data row, so it maps to announces index 0.
				in1.putExtra("ID", "" + announces.get(position - 1).getID());
				in1.putExtra("Title", announces.get(position - 1).getTitle());
				in1.putExtra("HID", announces.get(position - 1).getHouseID());
				in1.putExtra("uId",announces.get(position - 1).getVipUId());
				String imgUrl = String.format("%simage/view/announce_images/%s/small", "http://app-host.example/", announces.get(position - 1).getImageKey());
				in1.putExtra("houseUrl", imgUrl);
				AnnounceListActivity.this.startActivity(in1);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			}
		});
		// Rereads the read ids from the database so titles opened since the last load show as
		// read.
		readeds = dbHelper.getReadedIdList();
		adaper.readeds = readeds;
		adaper.notifyDataSetChanged();

	}

	// 上拉执行(最大翻页数没有限制)
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Only warns when offline; the load still runs and falls back to the cache.
		if (!CommonAndroid.isNetworkAvailable(this)) {
			ToastUtils.show(this, getString(R.string.msg_network_invaliable));
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Incremented before the fetch; onPostExecute takes it back when that page did not load.
				pageCount += 1;
				getAnnounces(pageCount);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				topAdView.setVisibility(View.VISIBLE);
				setDataSource();
				mPullToRefreshView.onFooterRefreshComplete();
				// Shows only when the page just fetched had an empty list.
				showNoResultDialog(getString(R.string.msg_no_more_data));
				// Scrolls to the first row of the new page: with pageCount 3 the selection is
				// position 20, where position 0 is the banner header.
				listView.setSelection((pageCount - 1) * PAGESIZE);
				// A page that failed to load is asked for again on the next pull-up.
				if (!pageLoaded)
					pageCount -= 1;

			}
		}.execute();
	}

	// 下拉执行
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (!CommonAndroid.isNetworkAvailable(this)) {
			ToastUtils.show(this, getString(R.string.msg_network_invaliable));
		}
		// Runs even when offline, so the first page can come from the cache.
		headerRefresh();

	}

	private void headerRefresh() {
		// 初始化数据源
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... params) {
				// Restarts paging, so the next pull-up asks for page 2.
				pageCount = 1;
				getAnnounces(pageCount);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The list is rebuilt before the banner; initTopAd needs announcesAd filled by the
				// fetch.
				setDataSource();
				initTopAd();
				topAdView.setVisibility(View.VISIBLE);
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}.execute();
	}

	/**
	 * 消息对话框
	 */
	private void showNoResultDialog(String message) {
		// Nothing is shown while the last successful page had rows.
		if (!hasRecord) {
			new AlertDialog.Builder(this).setTitle(R.string.msg_title).setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * 消息对话框
	 */
	private void showOkDialog(int title, int message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 按钮事件响应
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_no_result:
			// Tapping the empty-list text starts a header refresh through the pull-to-refresh
			// view.
			mPullToRefreshView.initHeaderView();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks through an exit dialog instead of finishing the activity.
		CommonAndroid.ShowDialogCloseApplication(this, getString(R.string.application_exit));
	}
}
