/*
 * Shows a pull-to-refresh list of estates that switches between a hot list and a location-based
 * nearby list, plus a rotating announcement banner above it. Header and footer refreshes run
 * background tasks. Each task builds a request for the endpoint held in `api`, reads the response
 * from the network or from the URL-keyed cache, and fills the shared `list` field, which
 * `setDataSource` then binds to the ListView. Announcements are loaded once into `announces`; a
 * Timer task picks the next title every three seconds and posts it to a Handler, which writes it
 * to the banner on the main thread. On start, a signed-in user with no mobile number is checked
 * against the server and asked to bind one.
 */
package com.pelbevio.house;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.common.FLLocation;
import com.pelbevio.db.DBHelper;
import com.pelbevio.main.BindMobileActivity;
import com.pelbevio.model.Announce;
import com.pelbevio.model.Estate;
import com.pelbevio.util.StringUtil;
import com.pelbevio.util.ToastUtils;
import com.pelbevio.widget.PullToRefreshView;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.afinal.simplecache.ACache;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstateInfoListActivity extends BaseActivity implements View.OnClickListener, 
PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Message codes for MyHandler; PROGRESSDREFRESH and ANNOUNCE are the ones its switch handles.
	 */
	private static final int PROGRESSDREFRESH = 111;
	private static final int ANNOUNCE = 112;
	private static final int Get_LOCATION = 113;
	private TextView btn_pre, title, btn_next, list_no_result;
	private TextView msg_dynamic, msg_id;
	private ListView listView;
	private LinearLayout linear_msg_dynamic;
	private ACache mCache;
	private PullToRefreshView mPullToRefreshView;
	private ImageView imgSpeaker;
	private String strAnnounce;
	private int announceID;
	/**
	 * Both page sizes are used only to pick the scroll position after loading more, not in the
	 * request.
	 */
	private static final int PAGESIZE = 20;
	private static final int PAGESIZENEARBY = 10;
	/**
	 * One-based page number of the last page requested, shared by header and footer refreshes.
	 */
	private int pageCount = 1;
	/**
	 * Endpoint path ending in "?", so the sorted query string can be appended to it directly; it
	 * is set to the hot or nearby path by the btn_pre toggle.
	 */
	private String api = "house/hot_list?";
	private MyHandler mHandler = null;
	private Timer timer;
	private MyTask myTask;
	/**
	 * Index of the next announcement to show; MyTask wraps it back to 0 once it passes the end.
	 */
	private int annoucceIndex = 0;
	// 是否还有记录
	private Boolean hasRecord = true;
	/**
	 * All estates loaded so far for the current endpoint; getEstates writes it on a background
	 * thread, and setDataSource and the item click listener read it.
	 */
	List<Estate> list = new ArrayList<Estate>();
	/**
	 * Filled by getAnnounces, which only appends; MyTask cycles through it.
	 */
	List<Announce> announces = new ArrayList<Announce>();
	private List<Estate> listNearby = new ArrayList<Estate>();
	private static final int BINDMOBILE = 908;
	/**
	 * The update listener shows a dialog only for status 0, and auto-popup is turned off. The
	 * cache must exist before init runs, because init may start the announcement task, and that
	 * task reads and writes mCache.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.estateinfo_list);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(EstateInfoListActivity.this, updateInfo);
					break;
				}
		
			}
		});
		mCache = ACache.get(EstateInfoListActivity.this);
		init();
	}

	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);


		// btn_pre always shows the mode the user can switch to, while title shows the current one;
		// onClick relies on this to decide which way to toggle.
		btn_pre.setText(R.string.nearby_estate);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title.setText(R.string.hot_estate);

		btn_next.setText(R.string.search_estate);
		btn_next.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);

		linear_msg_dynamic = (LinearLayout) findViewById(R.id.linear_msg_dynamic);
		linear_msg_dynamic.setClickable(true);
		linear_msg_dynamic.setOnClickListener(this);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		list_no_result = (TextView) findViewById(R.id.list_no_result);
		// list_no_result stands in for the list while it is empty, and it is clickable, so tapping
		// it reinitialises the header view.
		listView.setEmptyView(list_no_result);

		mHandler = new MyHandler();
		msg_dynamic = (TextView) findViewById(R.id.msg_dynamic);
		msg_id=(TextView) findViewById(R.id.msg_id);
		imgSpeaker = (ImageView) findViewById(R.id.imgSpeaker);

		timer = new Timer();
		myTask = new MyTask();
		linear_msg_dynamic.setVisibility(View.GONE);
		// Runs getAnnounces off the main thread. The banner is shown, and the timer started with
		// no delay and a 3000 ms period, only if at least one announcement was parsed.
		task_announces = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getAnnounces();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (announces.size() == 0) {
					linear_msg_dynamic.setVisibility(View.GONE);
				} else {
					linear_msg_dynamic.setVisibility(View.VISIBLE);
					timer.schedule(myTask, 0, 3000);
				}
			}
		};
		list_no_result.setText("");
		list_no_result.setClickable(true);
		list_no_result.setOnClickListener(this);

		// When offline, the announcement task is never started, so the banner stays hidden even if
		// a cached response exists.
		if (!IsNetAvailable()) {
			linear_msg_dynamic.setVisibility(View.GONE);
		} else {
			AsyncTaskUtils.exe(task_announces);
		}
		mPullToRefreshView.initHeaderView();

	}

	/**
	 * The server check runs only when a local user exists without a mobile number; see
	 * CheckIfNeedBindMobile.
	 */
	protected void onStart() {
		super.onStart();
		if(CheckIfNeedBindMobile()){
			UserMobileExists();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case BINDMOBILE:
			break;
		}
	}

	/**
	 * Returns true only when a user row exists locally and its mobile number is empty; in every
	 * other case it returns false.
	 */
	private Boolean CheckIfNeedBindMobile() {
		Boolean blnBind = false;
		if (DBHelper.getInstance(EstateInfoListActivity.this).UserExists()) {
			String strMobile = DBHelper.getInstance(EstateInfoListActivity.this).GetUserInfo().getu_mobile();
			if(StringUtil.isEmpty(strMobile)){
				blnBind = true;
			}
			else{
				blnBind = false;
			}
		} else {
			blnBind = false;
		}
		return blnBind;
	}
	
	/**
	 * Asks the server for the user's record, using a 30000 ms timeout. If the code is 0 and the
	 * returned u_mobile is empty, it shows a dialog that cannot be cancelled; its only button
	 * opens BindMobileActivity with request code BINDMOBILE. Any other code shows the server's
	 * message as a toast.
	 */
	private void UserMobileExists(){
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		String urlKey = "http://app.example/api/user/view?uid=" + DBHelper.getInstance(EstateInfoListActivity.this).GetUserInfo().getUserID();
		client.setTimeout(30000);// 设置链接超时
		client.post(urlKey, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				super.onFailure(arg0, arg1);
			}

			@Override
			public void onSuccess(int arg0, JSONObject arg1) {
				super.onSuccess(arg0, arg1);
				JSONObject json;
				try {
					json = arg1;
					int code = json.getInt("code");
					if (code == 0) {
						if (json.getJSONObject("data").getString("u_mobile").length() == 0) {
							new AlertDialog.Builder(EstateInfoListActivity.this)
							.setTitle("温馨提示")
							.setCancelable(false)
							.setMessage("您还没有绑定手机号，请先绑定手机号")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
													Intent in = new Intent();
													in.setClass(EstateInfoListActivity.this, BindMobileActivity.class);
													intentToResult(in,BINDMOBILE);
										}
									}).show();
						}
					} else {
						Toast.makeText(EstateInfoListActivity.this,	json.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	/**
	 * Builds a signed query for the first page of announcements. Offline, it reads the cached
	 * response for that URL and returns an empty list on a cache miss. Online, it posts the
	 * request and caches the response only when code is 0. Parsed items are appended to
	 * `announces`, and hasRecord is set from whether the list was empty.
	 */
	private List<Announce> getAnnounces() {
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("page", "1"));
		nameValuePair.add(new BasicNameValuePair("uId", "0"));
		nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		// 加座后台验证
		String url = "http://app.example/api/house_announce/list_all?";
		url += FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
		JSONObject json_data;
		Boolean isFromCache = false;
		String result;
		if (!IsNetAvailable()) {
			result = mCache.getAsString(FLFile.changeUrlToName(url));
			if (result == null) {
				return new ArrayList<Announce>();
			}
			isFromCache = true;
		} else {
			result = FLHttpRequest.HttpPost(url, null);
		}
		try {
			json_data = new JSONObject(result);
			int resultcode = json_data.getInt("code");
			if (resultcode == 0) {
				if(!isFromCache) {
					mCache.put(FLFile.changeUrlToName(url), result);
				}				
				JSONArray jsonArray = json_data.getJSONObject("data").getJSONArray("list");
				if (jsonArray.length() == 0) {
					hasRecord = false;
				} else {
					hasRecord = true;
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					Announce announce = new Announce();
					announce.setID(js_item.getInt("ha_id"));
					announce.setTitle(js_item.getString("ha_title"));
					announce.setContent(js_item.getString("ha_content"));
					announces.add(announce);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return announces;
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The toast only warns; the task still runs, and getDataSource then falls back to the
		// cache.
		if (!CommonAndroid.isNetworkAvailable(EstateInfoListActivity.this)) {
			ToastUtils.show(EstateInfoListActivity.this,
					getString(R.string.msg_network_invaliable));
		}
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Advances the page only while the last response had records. After an empty page,
				// the same page number is requested again.
				if (hasRecord) {
					pageCount++;
				}
				getDataSource(pageCount);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDataSource();
				mPullToRefreshView.onFooterRefreshComplete();
				showNoResultDialog(getString(R.string.msg_no_more_data));
				// Scrolls to the first item of the newly loaded page. For example, with pageCount
				// 3 this is position 40 for the hot list (20 per page) and 20 for the nearby list
				// (10 per page).
				if ("house/near_list?".equals(api)) {
					listView.setSelection((pageCount - 1) * PAGESIZENEARBY);
				} else {
					listView.setSelection((pageCount - 1) * PAGESIZE);
				}
			}
		};
		AsyncTaskUtils.exe(task);
	}

	/**
	 * Reloads page 1 of the current endpoint. For the nearby list, location updates start on the
	 * main thread in onPreExecute. The background step waits until FLLocation.loc is set before
	 * stopping updates, because getDataSource reads that location for nearby requests.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (!CommonAndroid.isNetworkAvailable(EstateInfoListActivity.this)) {
			ToastUtils.show(EstateInfoListActivity.this,
					getString(R.string.msg_network_invaliable));
		}
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if ("house/near_list?".equals(api)) {
					FLLocation.getInstance().start(getApplicationContext());
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				pageCount = 1;
				if ("house/near_list?".equals(api)) {
					while(FLLocation.loc == null){
					}
					FLLocation.getInstance().stop();
				}
				getDataSource(1);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDataSource();
				mPullToRefreshView.onHeaderRefreshComplete();
				showNoResultDialog(getString(R.string.msg_no_more_data));
			}
		};
		AsyncTaskUtils.exe(task);
	}

	/**
	 * Builds the query for the current endpoint. For the nearby list it adds the position
	 * converted by bd_decrypt, so FLLocation.loc must be non-null. Offline, a cache miss returns
	 * an empty list, and a cached response with code 0 is parsed; anything else falls through to
	 * the network request. A network response with code 0 is cached under its URL before being
	 * parsed. Null is returned when the code is not 0 or the JSON fails to parse. Callers ignore
	 * the return value and read `list`.
	 */
	private List<Estate> getDataSource(int pageIndex) {

		PointModel pointModel;
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		if ("house/near_list?".equals(api)) {
			pointModel = bd_decrypt(FLLocation.loc.getLatitude(),FLLocation.loc.getLongitude());
			nameValuePair.add(new BasicNameValuePair("latitude", pointModel.getGg_lat() + ""));
			nameValuePair.add(new BasicNameValuePair("longitude", pointModel.getGg_lon() + ""));
			Log.i("Latitude,longitude", FLLocation.loc.getLatitude()+" "+FLLocation.loc.getLongitude());
		}
		nameValuePair.add(new BasicNameValuePair("page", pageIndex + ""));
		nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		String sig = "";
		String url = "http://app.example/api/" + api;
		url += FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

		JSONObject json_data;
		// 从缓存中获取数据
		if (!CommonAndroid.isNetworkAvailable(EstateInfoListActivity.this)) {
			String str = mCache.getAsString(FLFile.changeUrlToName(url));
			if (str == null) {
				return new ArrayList<Estate>();
			}
			try {
				json_data = new JSONObject(str);
				int resultcode = json_data.getInt("code");
				if (resultcode == 0) {
					return getEstates(json_data, pageIndex);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// 从网络获取数据
		String result = FLHttpRequest.HttpPost(url, null);
		try {
			json_data = new JSONObject(result);
			int resultcode = json_data.getInt("code");
			if (resultcode == 0) {
				mCache.put(FLFile.changeUrlToName(url), result);
				return getEstates(json_data, pageIndex);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取楼盘信息
	 * 
	 * @param json_data
	 *            JSON对象
	 * @param pageIndex
	 *            当前页码
	 * @return
	 */
	private List<Estate> getEstates(JSONObject json_data, int pageIndex) {
		// Parses data.list into Estate objects and sets hasRecord to false when the array is
		// empty. On page 1, `list` is replaced by only the new items. On later pages the items are
		// appended, so `list` grows: for example, two full hot pages give 40 entries. A missing
		// field aborts the parse and returns null, leaving any items already appended in `list`.
		List<Estate> listTmp;
		try {
			listTmp = new ArrayList<Estate>();
			JSONArray jsonArray = json_data.getJSONObject("data").getJSONArray(
					"list");
			if (jsonArray.length() == 0) {
				hasRecord = false;
			} else {
				hasRecord = true;
			}
			Estate estate;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject js_item = jsonArray.getJSONObject(i);
				estate = new Estate();
				estate.setThumbUrl("http://app.example//house/icon/" + js_item.getString("h_icon_path") + "/small");
				estate.setEstateID(js_item.getInt("h_id"));
				estate.setEstateName(js_item.getString("h_name"));
				estate.setType(js_item.getString("h_type"));
				estate.setAddress(js_item.getString("h_address"));
				estate.setH_has_hui(js_item.getString("h_has_hui"));
				estate.setH_has_yong(js_item.getString("h_has_yong"));
				// A price of "0" is shown as the pending-price text; any other value is placed
				// into the current_price format string.
				if("0".equals(js_item.getString("h_price"))){
					estate.setCurrentPrice("价格待定");
				}else{
					estate.setCurrentPrice(String.format(getResources().getString(R.string.current_price), js_item.getString("h_price")));
				}
				// Sale type "0" means not on sale and "1" means on sale; any other value falls
				// through to the finished status.
				if (js_item.getString("h_sale_type").equals("0")) {
					estate.setStatus(getResources().getString(R.string.estate_is_not_on_sale));
				} else if (js_item.getString("h_sale_type").equals("1")) {
					estate.setStatus(getResources().getString(R.string.estate_is_on_sale));
				} else {
					estate.setStatus(getResources().getString(R.string.estate_is_done));
				}
				list.add(estate);
				listTmp.add(estate);
			}
			if (pageIndex == 1) {
				list = listTmp;
			}
			return list;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * 填充数据源
	 */
	private void setDataSource() {
		// The adapter gets a copy of `list`, so later background changes to the field do not alter
		// the rows it is showing. The click listener, however, looks up the live `list` by
		// position.
		EstateInfoListAdaper adaper = new EstateInfoListAdaper(this, new ArrayList<Estate>(list),
				listView);
		listView.setAdapter(adaper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Intent实例化，并加入需要的参数，在打开Activity
				Intent in1 = new Intent();
				in1.setClass(EstateInfoListActivity.this, EstateDetailInfoActivity.class);
				in1.putExtra("EstateID", list.get(arg2).getEstateID() + "");
				in1.putExtra("EstateName", list.get(arg2).getEstateName() + "");
				in1.putExtra("Title", title.getText().toString());
				startActivity(in1);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			}
		});
	}

	/**
	 * 显示没有更多数据确认窗口
	 */
	private void showNoResultDialog(String strMessage) {

		// Appears only after a response whose list was empty, the only case in which getEstates
		// and getAnnounces set hasRecord to false.
		if (!hasRecord) {
			new AlertDialog.Builder(EstateInfoListActivity.this)
					.setTitle(R.string.msg_title)
					.setMessage(strMessage)
					.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	private void showOkDialog(int title, int strMessage) {
		new AlertDialog.Builder(EstateInfoListActivity.this)
				.setTitle(title)
				.setMessage(strMessage)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	AsyncTask<Void, Void, Void> task_announces = null;

	public void onClick(View v) {
		Intent in1;
		switch (v.getId()) {
		case R.id.btn_pre:			
			// Switching mode clears the loaded estates and resets paging, so results from one
			// endpoint are never mixed with the other.
			list.clear();
			hasRecord = true;
			pageCount = 1;
			if (getString(R.string.hot_estate).equals(btn_pre.getText().toString())) {
				btn_pre.setText(R.string.nearby_estate);
				title.setText(R.string.hot_estate);
				api = "house/hot_list?";
			} else {
				btn_pre.setText(R.string.hot_estate);
				title.setText(R.string.nearby_estate);
				api = "house/near_list?";
			}
			mPullToRefreshView.initHeaderView();
			break;
		case R.id.linear_msg_dynamic:
			Intent intent2 = new Intent();
			// msg_id and msg_dynamic hold the ID and title of the announcement currently shown, as
			// last written by MyHandler.
			intent2.putExtra("ID", msg_id.getText());
			intent2.putExtra("Name", msg_dynamic.getText());
			intent2.putExtra("Title", title.getText());
			intent2.setClass(EstateInfoListActivity.this, HouseAnnDetailActivity.class);
			startActivity(intent2);
			getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			break;
		case R.id.list_no_result:
			mPullToRefreshView.initHeaderView();
			break;
		case R.id.btn_next:
			in1 = new Intent();
			in1.putExtra("Title", title.getText());
			in1.setClass(EstateInfoListActivity.this, SearchEstateActivity.class);
			startActivity(in1);
			getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the Timer thread. It records the current announcement's title and ID in fields, then
	 * advances the index. With 3 announcements the index goes 0, 1, 2, then resets from 3 to 0.
	 * The text views are updated only through the ANNOUNCE message.
	 */
	class MyTask extends TimerTask {

		@Override
		public void run() {
			if (announces.size() > 0) {
				linear_msg_dynamic.setVisibility(View.VISIBLE);
				if (annoucceIndex > (announces.size() - 1)) {
					annoucceIndex = 0;
				}
				strAnnounce = announces.get(annoucceIndex).getTitle();
				announceID= announces.get(annoucceIndex).getID();
				annoucceIndex++;

				Message message = mHandler.obtainMessage(ANNOUNCE);
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Runs on the thread that created it in init, the main thread, so the view updates here happen
	 * on the UI thread.
	 */
	class MyHandler extends Handler {

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESSDREFRESH:
				setDataSource();
				mPullToRefreshView.onHeaderRefreshComplete();
				showNoResultDialog(getString(R.string.msg_no_more_data));
			case ANNOUNCE:
				msg_dynamic.setText(strAnnounce);
				msg_id.setText(String.valueOf(announceID));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation to close the application instead of simply finishing this
		// screen.
		CommonAndroid.ShowDialogCloseApplication(this, getString(R.string.application_exit));
	}

	/**
	 * Pi times 3000 divided by 180, about 52.36; bd_decrypt uses it to scale the angles of its
	 * small sine and cosine corrections.
	 */
	final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;

	/**
	 * Shifts the point by 0.0065 in longitude and 0.006 in latitude, then converts it to a radius
	 * and an angle. It adjusts each by a small term and converts back to longitude and latitude.
	 * For example, the input (lat 0.006, lon 0.0065) gives x = y = 0, so z = 0 and the result is
	 * (0, 0).
	 */
	private PointModel bd_decrypt(Double bd_lat, Double bd_lon) {
		PointModel pointModel = new PointModel();
		Double x = bd_lon - 0.0065;
		Double y = bd_lat - 0.006;
		Double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		Double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		pointModel.setGg_lon(z * Math.cos(theta));
		pointModel.setGg_lat(z * Math.sin(theta));
		return pointModel;
	}

	/**
	 * Holds the converted pair from bd_decrypt; getDataSource sends its gg_lat and gg_lon as the
	 * latitude and longitude parameters.
	 */
	public class PointModel {

		private Double gg_lon;
		private Double gg_lat;

		public Double getGg_lon() {
			return gg_lon;
		}

		public void setGg_lon(Double gg_lon) {
			this.gg_lon = gg_lon;
		}

		public Double getGg_lat() {
			return gg_lat;
		}

		public void setGg_lat(Double gg_lat) {
			this.gg_lat = gg_lat;
		}
	}
}
