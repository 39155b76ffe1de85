/*
 * Shows the logged-in user's favorite estates in a pull-to-refresh list. Pulling the header
 * reloads page 1 and pulling the footer asks for the next page. Each pull runs getDataSource on an
 * AsyncTask background thread, which posts to the API, parses the JSON into MyFavorite rows and
 * updates the shared list, pageCount and hasRecord fields. setDataSource then rebuilds the adapter
 * on the UI thread, and an alert appears when the last response held no rows. Tapping a row opens
 * EstateDetailInfoActivity for that estate.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.model.MyFavorite;
import com.pelbevio.model.User;
import com.pelbevio.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends BaseActivity implements
		View.OnClickListener ,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	private ListView listView;
	/**
	 * Set to false after a response whose code is not 0 or whose list is empty, and to true after
	 * a non-empty list. A JSON parse error leaves it as it was; showNoResultDialog reads it.
	 */
	private Boolean hasRecord = true;
	/**
	 * Rows fetched so far, written by the background task; setDataSource hands the adapter a copy
	 * of it.
	 */
	List<MyFavorite> list = new ArrayList<MyFavorite>();
	/**
	 * Last page loaded. Header refresh resets it to 1; footer refresh moves it forward one, e.g. 1
	 * to 2, and keeps that step only if the page added rows.
	 */
	private int pageCount = 1;
	/**
	 * Endpoint path; its trailing '?' lets the query string be appended directly, and
	 * getDataSource compares against it to decide whether to send uId.
	 */
	private String api = "house_fav/list_all?";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myfavorite);
		init();
	}
	
	/**
	 * Sets up the back button, hides the next button and registers this activity as both header
	 * and footer refresh listener.
	 */
	public void init(){
		TextView btn_pre = (TextView)findViewById(R.id.btn_pre);
		TextView btn_next = (TextView)findViewById(R.id.btn_next);
		TextView title = (TextView)findViewById(R.id.title);
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		title.setText(R.string.setting_my_favorite);
		btn_next.setVisibility(View.GONE);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		mPullToRefreshView.initHeaderView();

		listView = (ListView) findViewById(R.id.listView);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (!CommonAndroid.isNetworkAvailable(this)) {
			showOkDialog(R.string.msg_title, R.string.msg_network_invaliable);
		}
		// getDataSource does network I/O, so it runs off the UI thread; onPostExecute then touches
		// the views back on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				// Row count before the fetch, so the comparison below can tell whether the page
				// added anything.
				int rows = list.size();
				pageCount += 1;
				getDataSource(pageCount);
				// A page that added no rows (failed, offline or empty) is asked for again next time.
				if (list.size() == rows) {
					pageCount -= 1;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDataSource();
				mPullToRefreshView.onFooterRefreshComplete();
				// Shows the dialog only if the response just read left hasRecord false.
				showNoResultDialog(getString(R.string.msg_no_more_data));
			}
		}.execute();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (!CommonAndroid.isNetworkAvailable(this)) {
			showOkDialog(R.string.msg_title, R.string.msg_network_invaliable);
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Reset before fetching so the next footer pull asks for page 2.
				pageCount = 1;
				getDataSource(1);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDataSource();
				mPullToRefreshView.onHeaderRefreshComplete();
				showNoResultDialog(getString(R.string.msg_no_more_data));
			}
		}.execute();

	}

	/**
	 * Fetches one page and returns the activity's list. For later pages, rows are appended to the
	 * existing list. For page 1, the list is replaced by only that page's rows, so a failed page 1
	 * leaves it empty or holding just the rows parsed before the error.
	 */
	private List<MyFavorite> getDataSource(int page) {
		List<MyFavorite> listTmp = new ArrayList<MyFavorite>();
		String result;
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// the favorites list needs the logged-in user's id
		if("house_fav/list_all?".equals(api)){
			DBHelper dbHelper = DBHelper.getInstance(this);
			User user = dbHelper.GetUserInfo();
			nameValuePair.add(new BasicNameValuePair("uId", String.valueOf(user.getUserID())));
		}
		nameValuePair.add(new BasicNameValuePair("page", page+""));
		nameValuePair.add(new BasicNameValuePair("_os_version",Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version","1"));
		nameValuePair.add(new BasicNameValuePair("_app_version","1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis()+""));

		// The signature is computed over the parameters added above, so a parameter added after
		// this line is not covered by it.
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		String url = "http://app.example/api/" + api;
		// URL is the base, then api, then the parameter string from arrAfterSortToString, then
		// "sig=" and the signature.
		result = FLHttpRequest.HttpPost(url+FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig, null);
		
		try {
			// A response that is not valid JSON, or lacks code, data, list or an item field,
			// throws JSONException and ends parsing at that point.
			JSONObject json_data = new JSONObject(result);

			if (json_data.getInt("code") == 0) {// data可用
				JSONObject json_obj = json_data.getJSONObject("data");
				JSONArray jsonArray = json_obj.getJSONArray("list");
				if (jsonArray.length() == 0) {
					hasRecord = false;
				} else {
					hasRecord = true;
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);

					MyFavorite mfavorite = new MyFavorite();
					
					mfavorite.setH_ICON_PATH("http://app.example//house/icon/"
							+ js_item.getString("h_icon_path")
							+ "/small");
					mfavorite.setH_ID(js_item.getInt("h_id"));
					mfavorite.setH_NAME(js_item.getString("h_name"));
					mfavorite.setH_TYPE(js_item.getString("h_type"));
					mfavorite.setH_ADDRESS(js_item.getString("h_address"));
					String price = String.format(getResources().getString(R.string.current_price), (js_item.getString("h_price")));
					mfavorite.setH_PRICE(price);
					// h_sale_type "1" maps to on sale, "0" to not on sale, and any other value,
					// e.g. "2", to done.
					String status = "1".equals(js_item.getString("h_sale_type")) ?getResources().getString(R.string.estate_is_on_sale):getResources().getString("0".equals(js_item.getString("h_sale_type")) ? R.string.estate_is_not_on_sale : R.string.estate_is_done);
					mfavorite.setH_STATUS(status);
					mfavorite.setH_has_hui(js_item.getString("h_has_hui"));
					mfavorite.setH_has_yong(js_item.getString("h_has_yong"));

					// Each row goes into both lists: appending to list serves later pages, while
					// listTmp becomes the whole list when page is 1.
					list.add(mfavorite);
					listTmp.add(mfavorite);
				}// end for
				
			} else {// 请求不正常
				hasRecord = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(1 == page){
			list = listTmp;
		}
		return list;
	}

	private void setDataSource() {

		// The adapter gets its own copy, so later background changes to list do not alter the rows
		// it is already showing.
		MyFavoriteAdapter adaper = new MyFavoriteAdapter(this, new ArrayList<MyFavorite>(list), listView);
		listView.setAdapter(adaper);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in1 = new Intent();
				in1.setClass(MyFavoriteActivity.this,
						EstateDetailInfoActivity.class);
				// The position is looked up in list, which held the same rows in the same order
				// when the adapter's copy was made.
				in1.putExtra("EstateID", String.valueOf(list.get(position).getH_ID()));
				in1.putExtra("EstateName", String.valueOf(list.get(position).getH_NAME()));
				in1.putExtra("Title", "后退");
				intentTo(in1);
			}
		});

	}

	private void showNoResultDialog(String message) {
		if (!hasRecord) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.msg_title)
					.setMessage(message)
					.setNegativeButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}
	
	private void showOkDialog(int title, int message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		}
	}

}
