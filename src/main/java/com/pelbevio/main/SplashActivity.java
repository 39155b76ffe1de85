/*
 * Splash screen: it stores the screen size in GlobalData and starts a background task that fills
 * AppSingleton.listFileImg. It also posts a delayed message whose handler opens either the guide
 * or the main activity, depending on the "first" value in the "firstuser" preferences, and then
 * finishes the splash. The only link between onCreate and MyHandler is the sp field, which must be
 * assigned before the 900 ms delay ends. onResume and onPause report the session to Umeng
 * analytics. getDataNearbySource fetches nearby estates through FLHttpRequest, parses them into
 * Estate objects and publishes the list on AppSingleton.
 */
package com.pelbevio.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.chat.GlobalData;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.common.FLLocation;
import com.pelbevio.guide.GuideManagerActivity;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.Estate;
import com.pelbevio.util.ImageUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页,延时后进入引导页或主页
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Assigned in onCreate and read by MyHandler when the delayed message arrives.
	 */
	private SharedPreferences sp;
	private final String FIRSTUSER = "firstuser";	
	/**
	 * Accumulates parsed estates and is never cleared here, so each call to getDataNearbySource
	 * adds to the earlier entries.
	 */
	private List<Estate> listNearby = new ArrayList<Estate>() ;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature and fullscreen flags are set before setContentView, which is when a
		// window feature has to be requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		sp = this.getSharedPreferences(FIRSTUSER, MODE_PRIVATE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalData.SCREEN_WIDTH = dm.widthPixels;
		// Pixel sizes of the default display; for example, a 1080x1920 screen stores 1080 and
		// 1920.
		GlobalData.SCREEN_HEIGHT = dm.heightPixels;
		
		// A Handler built without a Looper binds to the current thread's looper, here the main
		// thread, so handleMessage can start activities.
		MyHandler handler = new MyHandler();
		// what=2 is the only value handleMessage reacts to; it fires 900 ms after onCreate.
		handler.sendEmptyMessageDelayed(2, 900);

		// Loads the image folder off the main thread. Nothing waits for it, so the splash may
		// finish before the task completes.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AppSingleton.listFileImg = ImageUtil
						.getImageFolder(SplashActivity.this);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		AsyncTaskUtils.exe(task);
	}
	
	/** 定义一个继承了Handler的类 **/
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 处理延时消息,跳转到引导页或主页
		@Override
		public void handleMessage(Message message) {
			Intent intent = null;
			switch (message.what) {
			case 2:
				// A missing or zero "first" key leads to the guide; any other value, such as 1,
				// goes to MainActivity.
				if (sp.getInt("first", 0) == 0) {
					intent = new Intent(SplashActivity.this,
							GuideManagerActivity.class);
				} else {
					intent = new Intent(SplashActivity.this,
							MainActivity.class);
				}
				startActivityForResult(intent, 0);
				// Finishing right after the start takes the splash off the back stack, so Back
				// does not return to it.
				SplashActivity.this.finish();
				break;
			}
			// Any other what value falls through without starting an activity.
			super.handleMessage(message);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng needs onResume and onPause paired in each activity to measure session time.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 连网请求附近楼盘资源
	 */
	private void getDataNearbySource(int page) {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// FLLocation.loc must already hold a location, since its coordinates are read directly.
		nameValuePair.add(new BasicNameValuePair("latitude", FLLocation.loc.getLatitude()+""));
		nameValuePair.add(new BasicNameValuePair("longitude", FLLocation.loc.getLongitude()+""));
		
		Log.i("Latitude,longitude", FLLocation.loc.getLatitude()+" "+FLLocation.loc.getLongitude());
		
		nameValuePair.add(new BasicNameValuePair("page", "1"));
		nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		// The timestamp in milliseconds is part of the signed parameters, so each call produces a
		// different signature.
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis()+""));
		
		// The signature is computed over the full parameter list, then appended as "sig" after the
		// sorted query string built from the same list.
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		String url = "http://app-server.example/api/house/near_list?";
		String result = FLHttpRequest.HttpPost(url + FLHttpRequest.arrAfterSortToString(nameValuePair)+ "sig=" + sig, null);
		try {
			JSONObject json_data = new JSONObject(result);
			int code = json_data.getInt("code");
			// A non-zero code leaves both listNearby and the singleton unchanged.
			if (code == 0) {
				JSONObject data = json_data.getJSONObject("data");
			JSONArray jsonArray = data.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject js_item;
				js_item = jsonArray.getJSONObject(i);
				Estate estate = new Estate();
				// The thumbnail address is built from h_icon_path with a "/small" suffix.
				estate.setThumbUrl("http://app-server.example//house/icon/"+js_item.getString("h_icon_path")+"/small");
				estate.setEstateID(js_item.getInt("h_id"));
				estate.setEstateName(js_item.getString("h_name"));
				estate.setType(js_item.getString("h_type"));
				estate.setAddress(js_item.getString("h_address"));
				estate.setLatitude(js_item.getDouble("h_latitude"));
				estate.setLongitude(js_item.getDouble("h_longitude"));
				// h_price is inserted into the current_price format resource.
				estate.setCurrentPrice(String.format(getResources().getString(R.string.current_price),js_item.getString("h_price")));
				// An h_sale_type of "1" maps to the on-sale label, "0" to the not-on-sale label,
				// and any other value to the done label.
				estate.setStatus("1".equals(js_item.getString("h_sale_type"))?getResources().getString(R.string.estate_is_on_sale):getResources().getString("0".equals(js_item.getString("h_sale_type")) ? R.string.estate_is_not_on_sale : R.string.estate_is_done));
				listNearby.add(estate);
			}
			// The singleton receives a reference to the same list, not a copy, so later additions
			// show up there too.
			AppSingleton.getInstance().list_near_by = this.listNearby;
			
			}
		} catch (JSONException e) {
			// If an item fails to parse, the estates parsed before it stay in listNearby, but the
			// singleton assignment above is skipped for that call.
			e.printStackTrace();
		}
	}
}
