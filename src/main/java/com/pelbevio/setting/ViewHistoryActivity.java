/*
 * Shows the logged-in user's house viewing history as a pull-to-refresh list, loaded page by page
 * from a signed HTTP API, with a button that clears the history on the server. A header pull
 * reloads page 1 and a footer pull asks for the next page. Each runs getDataSource on a background
 * thread, which fills the shared list field and sets hasRecord. setDataSource then rebuilds the
 * adapter from that list on the UI thread, and showNoResultDialog reads hasRecord. Clearing posts
 * to a separate endpoint and closes the screen on success.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.model.User;
import com.pelbevio.model.ViewHistory;
import com.pelbevio.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewHistoryActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	private ListView listView;
	private ProgressDialog proressDlg;
	/**
	 * Set by getDataSource: false when a page comes back empty or with a nonzero code, true when
	 * it has rows. A JSON parse failure leaves the previous value.
	 */
	private Boolean hasRecord = true;
	
	/**
	 * Written by getDataSource on a background thread and read on the UI thread. Item clicks index
	 * it by position, so its order must match the adapter's copy made in setDataSource.
	 */
	List<ViewHistory> list = new ArrayList<ViewHistory>();
	/**
	 * The last page that added rows. A footer load raises it and a header load resets it to 1.
	 */
	private int pageCount = 1;	
	/**
	 * Relative endpoint appended to the base URL. getDataSource adds the uId parameter only while
	 * it equals the list_all path.
	 */
	private String api = "house_view_history/list_all?";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView installs the content, or Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myhistorylist);
		init();
	}

	public void init() {
		TextView btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		TextView btn_next = (TextView) this.findViewById(R.id.btn_next);
		TextView title = (TextView) findViewById(R.id.title);

		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title.setText(R.string.setting_my_viewhistory);
		
		//清空浏览历史
		btn_next.setText(R.string.clear_all);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView
				.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
	    mPullToRefreshView.initHeaderView();

		listView = (ListView) findViewById(R.id.listView);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		
		// The dialog only warns. The background load below still runs either way.
		if (!CommonAndroid.isNetworkAvailable(this)) {
			showOkDialog(R.string.msg_title,
					R.string.msg_network_invaliable);
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int rows = list.size();
				// Raised before the fetch. For example, after pages 1 and 2 it becomes 3, and if
				// page 3 adds nothing it drops back to 2.
				pageCount++;
				getDataSource(pageCount);
				// A page that added no rows (failed, offline or empty) is asked for again next time.
				if (list.size() == rows) {
					pageCount--;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDataSource();
				// 停止刷新
				mPullToRefreshView.onFooterRefreshComplete();

				// Shows only when hasRecord is false, that is, when the last page was empty or the
				// server returned an error code.
				showNoResultDialog(getString(R.string.msg_no_more_data));
			}
		}.execute();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {

		if (!CommonAndroid.isNetworkAvailable(this)) {
			showOkDialog(R.string.msg_title,
					R.string.msg_network_invaliable);
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// getDataSource(1) replaces the whole list with the fetched rows, so a header pull
				// discards every later page.
				pageCount = 1;
				getDataSource(1);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// 刷新
				setDataSource();
				mPullToRefreshView.onHeaderRefreshComplete();

				showNoResultDialog(getString(R.string.msg_no_more_data));
			}
		}.execute();
	}
	
	/**
	 * Builds the query parameters, signs them, posts, and parses the list JSON into ViewHistory
	 * rows. Callers ignore the return value and use the list field.
	 */
	private List<ViewHistory> getDataSource(int page){
		List<ViewHistory> listTmp = new ArrayList<ViewHistory>();
    	ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

    	int uid = 0;
    	if("house_view_history/list_all?".equals(api)){
    		User user = DBHelper.getInstance(ViewHistoryActivity.this).GetUserInfo(); 
    		uid = user.getUserID();	

    		nameValuePair.add(new BasicNameValuePair("uId", String.valueOf(uid)));
    	}
  		
		nameValuePair.add(new BasicNameValuePair("page", page+""));
		
		nameValuePair.add(new BasicNameValuePair("_os_version",String.valueOf(Build.VERSION.SDK_INT)));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		// The millisecond timestamp makes every request's parameters, and so its signature,
		// differ.
		nameValuePair.add(new BasicNameValuePair("_ts", String.valueOf(System.currentTimeMillis())));

		// The signature covers only parameters added before this call, so any new parameter has to
		// go above it.
		String sig=FLHttpRequest.gen_sig(nameValuePair);
		
		String url = "http://api-host.example/api/" + api;
		// All parameters travel in the query string, sorted by the helper, with sig appended last.
		String result = FLHttpRequest.HttpPost(url+FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig=" + sig, null);

		try {
			JSONObject json_data = new JSONObject(result);

			int code = json_data.getInt("code");

			// A code of 0 means success, and only then is data.list read.
			if (code == 0) {
				JSONObject jsonObj = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObj.getJSONArray("list");
				
				if(jsonArray.length() == 0){
					hasRecord = false;
				}else{
					hasRecord = true;
				}
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					
					ViewHistory mhistory = new ViewHistory();
					
					mhistory.setH_ICON_PATH("http://api-host.example//house/icon/" + js_item.getString("h_icon_path") + "/small");
					mhistory.setH_ID(js_item.getInt("h_id"));
					mhistory.setH_NAME(js_item.getString("h_name"));
					mhistory.setH_TYPE(js_item.getString("h_type"));
					mhistory.setH_ADDRESS(js_item.getString("h_address"));
					mhistory.setH_PRICE(String.format(getResources().getString(R.string.current_price), js_item.getString("h_price")));
					// An h_sale_type of "1" maps to on sale and "0" to not on sale. Any other
					// value maps to done.
					mhistory.setH_STATUS("1".equals(js_item.getString("h_sale_type"))?getResources().getString(R.string.estate_is_on_sale):getResources().getString("0".equals(js_item.getString("h_sale_type")) ? R.string.estate_is_not_on_sale : R.string.estate_is_done));
					mhistory.setH_has_hui(js_item.getString("h_has_hui"));
					mhistory.setH_has_yong(js_item.getString("h_has_yong"));
					
					// Each row goes into both lists. On page 1, listTmp then replaces list. On
					// later pages, list just grows, e.g. 10 rows plus 10 gives 20.
					list.add(mhistory);
					listTmp.add(mhistory);
				}
			}else{
				hasRecord = false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If page 1 fails to parse, listTmp is empty and the list is cleared.
		if(page == 1){
			list = listTmp;
		}
		
		return list;
		
	}
	
	private void setDataSource(){
		// The adapter gets a copy, so background appends don't reach the ListView until this runs
		// again. It must run on the UI thread, which is why it is called from onPostExecute.
		ViewHistoryAdapter adaper = new ViewHistoryAdapter(this, new ArrayList<ViewHistory>(list),listView);
		listView.setAdapter(adaper);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in1 = new Intent();
				in1.setClass(ViewHistoryActivity.this, EstateDetailInfoActivity.class);
				// Positions map straight onto list, which holds the same rows in the same order as
				// the adapter's copy.
				in1.putExtra("EstateID", String.valueOf(list.get(position).getH_ID()));
				in1.putExtra("EstateName", String.valueOf(list.get(position).getH_NAME()));				
				in1.putExtra("Title", "后退");
				intentTo(in1);
			}
		});
	}
	
	// 提示没有找到记录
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
	
	// 提示对话框
	private void showOkDialog(int title, int message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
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
	
	/**
	 * clear the viewer history
	 */
	private void clearHistory(){
		// Shows a cancelable progress dialog, then posts the clear request with the user's uId in
		// the background. On success it shows a toast and closes the screen. Otherwise it shows an
		// error dialog.
		new AsyncTask<String, Integer, String>() {
			/**
			 * 执行后台耗时操作前被调用
			 */
			@Override
			protected void onPreExecute() {
				proressDlg = ProgressDialog.show(ViewHistoryActivity.this, "",
						getResources().getString(R.string.processing), true);
				proressDlg.setCancelable(true);
			}

			/**
			 * 被onPreExecute方法调用后立即执行，后台处理将要完成的任务，这里主要负责执行那些很耗时的后台计算工作
			 */
			@Override
			protected String doInBackground(String... params) {
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				
				int uid = DBHelper.getInstance(ViewHistoryActivity.this).GetUserInfo().getUserID();
				nameValuePair.add(new BasicNameValuePair("uId", String.valueOf(uid)));
				
				nameValuePair.add(new BasicNameValuePair("_os_version", String.valueOf(Build.VERSION.SDK_INT)));
				nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
				nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
				nameValuePair.add(new BasicNameValuePair("_ts", String.valueOf(System.currentTimeMillis())));
				
				String sig = FLHttpRequest.gen_sig(nameValuePair);
				
				String url = "http://api-host.example/api/house_view_history/clear?";
				url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
				
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
				// The parameters are all in the URL, so the post body list is empty.
				String result = FLHttpRequest.HttpPost(url, postParams);
				
				// status stays null when the response fails to parse, and that falls into the error
				// branch of onPostExecute, the same as a nonzero code.
				String status = null;
				try {
					JSONObject json_data = new JSONObject(result);
					int code = json_data.getInt("code");

					if (code == 0) {
						status = "OK";
					} else {
						status = "NO";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return status;
			}

			/**
			 * doInBackground方法执行结束后立即被调用，在这里可以对后台执行的结果进行相应的处理，比如更新UI
			 */
			@Override
			protected void onPostExecute(String result) {
				// Both branches dismiss the progress dialog before showing their own message.
				if ("OK".equals(result)) {
					proressDlg.dismiss();
					
					Toast.makeText(getApplicationContext(),
							"浏览历史已经被清空", Toast.LENGTH_LONG)
							.show();
					
					closeActivity();
				} else {
					proressDlg.dismiss();

					AlertDialog alertDialog = new AlertDialog.Builder(
							ViewHistoryActivity.this).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("发生错误");
					alertDialog.setButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();
								}
							});
					alertDialog.show();
				}
			}
		}.execute();
		
	}

	@Override
	public void onClick(View v) {
		// Any id other than the two buttons is ignored.
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.btn_next:
			clearHistory();
			break;
		}
	}
}
