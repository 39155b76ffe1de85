/*
 * Shows the paged result list of an estate search whose filters arrive as intent extras. A
 * pull-down (header) refresh reloads page 1, and a pull-up (footer) refresh loads the next page.
 * Each refresh runs getDataSource on an AsyncTask background thread, then runs setDataSource on
 * the UI thread to bind a fresh adapter over a copy of the shared list. The fields list, count,
 * pageCount and hasRecord connect the two steps: getDataSource writes them, and setDataSource, the
 * item click handler and showNoResultDialog read them.
 */
package com.pelbevio.house;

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
import com.pelbevio.model.Announce;
import com.pelbevio.model.Estate;
import com.pelbevio.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchEstateInfoListActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Rows per page, used only to work out the scroll position after a footer load; no page size
	 * is sent to the server.
	 */
	private static final int PAGESIZE = 20;
	/**
	 * The 1-based page last requested; a header refresh resets it to 1 and a footer refresh
	 * advances it.
	 */
	private int pageCount = 1;
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	private ListView listView;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Search filters taken from the intent; an empty string means that filter is left out of the
	 * request.
	 */
	private String strArea = "";
	private String strEstateName = "";
	private String strProperty = "";
	private String strPriceRange = "";
	private TextView total;
	/**
	 * Total number of matches, from data.count in the response, shown in the total label.
	 */
	private int count = 0;
	/**
	 * Set to false after a load that returned an empty list, a non-zero code or unparsable JSON.
	 * While false, a footer refresh does not advance the page, and showNoResultDialog shows its
	 * message.
	 */
	private Boolean hasRecord = true;

	/**
	 * Estates from all loaded pages; item clicks index into it by list position.
	 */
	List<Estate> list = new ArrayList<Estate>();
	List<Announce> announces = new ArrayList<Announce>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_estateinfo_list);

		init();
	}

	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);

		btn_pre.setText(R.string.search_estate);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);

		title.setText(R.string.search_estate_result);

		btn_next.setVisibility(View.GONE);

		total = (TextView) findViewById(R.id.total);

		Intent intentGet = getIntent();

		if (intentGet.hasExtra("Area")) {
			strArea = intentGet.getStringExtra("Area");
		}
		if (intentGet.hasExtra("EstateName")) {
			strEstateName = intentGet.getStringExtra("EstateName");
		}
		if (intentGet.hasExtra("Property")) {
			strProperty = intentGet.getStringExtra("Property");
		}
		if (intentGet.hasExtra("PriceRange")) {
			strPriceRange = intentGet.getStringExtra("PriceRange");
		}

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

		// The request runs whether or not the network check above passed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// If the last load found nothing, the same page is requested again instead of
				// moving past the end; for example, if page 3 came back empty, pageCount stays 3
				// on the next pull.
				if (hasRecord) {
					pageCount += 1;
				}
				getDataSource(pageCount);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDataSource();

				mPullToRefreshView.onFooterRefreshComplete();
				// Shows the no-more-data message only when hasRecord is false after this load.
				showNoResultDialog(getString(R.string.msg_no_more_data));

				// The new adapter resets the scroll position, so this selects row (pageCount - 1)
				// * PAGESIZE + 1 to keep the view near the newly added rows; for page 3 that is (3
				// - 1) * 20 + 1 = 41.
				listView.setSelection((pageCount - 1) * PAGESIZE + 1);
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
				// Resetting here makes a later footer refresh continue from page 2.
				pageCount = 1;
				getDataSource(1);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDataSource();

				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}.execute();
	}

	/**
	 * Blocking network call, so it is invoked only from doInBackground. It builds a signed query
	 * string of client metadata, posts the page number and the non-empty filters, and turns
	 * data.list into Estate objects appended to list. It also updates hasRecord and count; the
	 * callers ignore the returned list.
	 */
	private List<Estate> getDataSource(int page) {

		List<Estate> listTmp = new ArrayList<Estate>();

		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		nameValuePair.add(new BasicNameValuePair("_os_version", ""
				+ Build.VERSION.SDK_INT));

		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));

		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));

		nameValuePair.add(new BasicNameValuePair("_ts", ""
				+ System.currentTimeMillis()));

		// The sig covers only the four query parameters built above; the POST body parameters are
		// not part of it.
		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "http://estate-api.example"
				+ "/api/house/search?"
				+ FLHttpRequest.arrAfterSortToString(nameValuePair)
				+ "sig=" + sig;

		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("page", "" + page));

		if (!"".equals(strArea)) {
			postParams.add(new BasicNameValuePair("area", strArea));
		}

		if (!"".equals(strEstateName)) {
			postParams
					.add(new BasicNameValuePair("keyword", strEstateName));
		}

		if (!"".equals(strProperty)) {
			postParams
					.add(new BasicNameValuePair("property", strProperty));
		}

		if (!"".equals(strPriceRange)) {
			postParams.add(new BasicNameValuePair("priceRange",
					strPriceRange));
		}

		// The sort order is always sent as 0.
		postParams.add(new BasicNameValuePair("order", 0 + ""));

		String result = FLHttpRequest.HttpPost(url, postParams);

		try {
			JSONObject json_data = new JSONObject(result);

			if (json_data.getInt("code") == 0) {

				JSONObject jsonObject = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("list");

				if (0 == jsonArray.length()) {
					hasRecord = false;
				} else {
					hasRecord = true;
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);

					Estate estate = new Estate();
					estate.setThumbUrl("http://estate-api.example//house/icon/"
							+ js_item.getString("h_icon_path") + "/small");
					estate.setEstateID(js_item.getInt("h_id"));
					estate.setEstateName(js_item.getString("h_name"));
					estate.setType(js_item.getString("h_type"));
					estate.setAddress(js_item.getString("h_address"));
					estate.setH_has_hui(js_item.getString("h_has_hui"));
					estate.setH_has_yong(js_item.getString("h_has_yong"));

					// A price of "0" is shown as fixed placeholder text; any other price is
					// formatted into R.string.current_price.
					if ("0".equals(js_item.getString("h_price"))) {
						estate.setCurrentPrice("价格待定");
					} else {
						estate.setCurrentPrice(String.format(
								getResources().getString(R.string.current_price),
								js_item.getString("h_price")));
					}

					// h_sale_type "1" maps to the on-sale text, "0" to not-on-sale, and any other
					// value to done.
					estate.setStatus(("1".equals(js_item
							.getString("h_sale_type")) ? getResources()
							.getString(R.string.estate_is_on_sale)
							: getResources().getString(
									"0".equals(js_item.getString("h_sale_type")) ? R.string.estate_is_not_on_sale : R.string.estate_is_done)));

					list.add(estate);
					listTmp.add(estate);
				}
				
				// Reached only if every item parses. A JSONException on any item skips this line
				// and leaves count from the previous load, while items added before the failure
				// stay in list.
				count = jsonObject.getInt("count");

			} else {
				hasRecord = false;
			}
		} catch (JSONException e) {
			hasRecord = false;
			e.printStackTrace();
		}

		// For page 1, earlier pages are dropped by swapping in only this response's rows; later
		// pages keep the accumulated list.
		if (1 == page) {
			list = listTmp;
		}

		return list;
	}

	private void setDataSource() {
		// The adapter gets a copy, so later changes to list reach it only on the next
		// setDataSource, while the click listener below reads the live list field.
		EstateInfoListAdaper adaper = new EstateInfoListAdaper(this, new ArrayList<Estate>(list),
				listView);
		listView.setAdapter(adaper);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in1 = new Intent();
				in1.setClass(SearchEstateInfoListActivity.this,
						EstateDetailInfoActivity.class);
				// Extras are passed as strings, including the numeric ID.
				in1.putExtra("EstateID", "" + list.get(position).getEstateID());
				in1.putExtra("EstateName",
						"" + list.get(position).getEstateName());
				in1.putExtra("Title", "" + title.getText().toString());
				intentTo(in1);
			}
		});

		total.setText(String.format(getResources().getString(R.string.total_count),
				count));
	}

	private void showNoResultDialog(String message) {
		if (!hasRecord) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.msg_title)
					.setMessage(message)
					.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	private void showOkDialog(int title, int message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		// Both navigation buttons close the screen; btn_next is hidden in init, so in practice
		// only btn_pre reaches this.
		switch (v.getId()) {
		case R.id.btn_pre:
		case R.id.btn_next:
			closeActivity();
			break;
		default:
			break;
		}
	}
}
