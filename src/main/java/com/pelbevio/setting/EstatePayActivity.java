/*
 * Shows a pull-to-refresh list of estates with their commission amounts, fetched page by page from
 * the app server. Pulling the header reloads page 1 and replaces the rows. Pulling the footer asks
 * for the next page and appends it to the shared list. Both pulls fetch in an AsyncTask, then
 * rebuild the adapter and show a dialog when the fetch found nothing. When the network is down,
 * the fetch reads the last good response stored in ACache under a name derived from the full
 * request URL, so each page is cached separately.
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
import com.pelbevio.common.FLFile;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.model.EstatePayModel;
import com.pelbevio.util.ToastUtils;
import com.pelbevio.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstatePayActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView mPullToRefreshView;	
	private ListView listView;
	private TextView list_no_result;
	/**
	 * Set false by getDataSource when the server returns a non-zero code or an empty list, and
	 * true when the page has rows; a JSON parse error or an offline cache miss leaves it
	 * unchanged.
	 */
	private Boolean hasRecord = true;
	private ACache mCache;
	/**
	 * Rows loaded so far: page 1 replaces it, later pages append to it, and item clicks index into
	 * it.
	 */
	List<EstatePayModel> list = new ArrayList<EstatePayModel>();
	/**
	 * Last page that added rows; a footer pull moves it one page forward and a header pull resets
	 * it to 1.
	 */
	private int pageCount = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.estatepaylist);
		mCache = ACache.get(this);
		init();
	}
	
	@Override
	public void onBackPressed(){
		// Back does not simply finish this screen; it asks through a dialog whether to exit the
		// application.
		CommonAndroid.ShowDialogCloseApplication(this,
				getString(R.string.application_exit));
	}
	
	private void init() {
		TextView btn_pre = (TextView) findViewById(R.id.btn_pre);
		TextView btn_next = (TextView)findViewById(R.id.btn_next);
		TextView title = (TextView) findViewById(R.id.title);
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		// btn_pre gets a back label, background and click handler but stays hidden, as btn_next
		// does.
		btn_pre.setVisibility(View.GONE);
		title.setText(R.string.estatespay);
		btn_next.setVisibility(View.GONE);
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listView = (ListView) findViewById (R.id.listView); // 列表			
		// 绑定无结果页
		list_no_result = (TextView) findViewById(R.id.list_no_result);
		// The no-result text shows whenever the adapter has no rows; it starts blank and is
		// clickable.
		listView.setEmptyView(list_no_result);
		list_no_result.setText("");
		list_no_result.setClickable(true);
		list_no_result.setOnClickListener(this);
		mPullToRefreshView.initHeaderView();
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The toast only warns; the task still runs and falls back to cached pages.
		if(!CommonAndroid.isNetworkAvailable(this)) {
			ToastUtils.show(this, getString(R.string.msg_network_invaliable));
		}
		 new AsyncTask<Void, Void, Void>() {
			 
		        @Override
		        protected Void doInBackground(Void... params) {	
		        	// Rows are counted before the fetch so the check below can tell whether the
		        	// page added anything; e.g. with 20 rows and pageCount 2, the pull asks for
		        	// page 3, and if there are still 20 rows afterwards, pageCount goes back to 2.
		        	int rows = list.size();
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
		            mPullToRefreshView.onFooterRefreshComplete();
		            // The dialog appears only when the fetch left hasRecord false.
		            showNoResultDialog(getString(R.string.msg_no_more_data));
		        }
		    }.execute();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if(!CommonAndroid.isNetworkAvailable(this)) {
			ToastUtils.show(this, getString(R.string.msg_network_invaliable));
		}
		 new AsyncTask<Void, Void, Void>() {
			 
		        @Override
		        protected Void doInBackground(Void... params) {	
		        	// After this reset, the next footer pull continues from page 2 however far
		        	// earlier pulls went.
		        	pageCount=1;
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
	
	
	private List<EstatePayModel> getDataSource(int page){
		List<EstatePayModel> listTmp = new ArrayList<EstatePayModel>();
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		
		String source;
		// The page and client fields are signed together, and the URL carries the same fields
		// followed by the sig, so the cache name below changes with the page number.
		nameValuePair.add(new BasicNameValuePair("page", page+""));
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));		
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		String url = "http://app-server.example/api/money_house/list_all?";
		url+=FLHttpRequest.arrAfterSortToString(nameValuePair)
				+ "sig=" + sig;
		
		Boolean isFromCache;
		if (!CommonAndroid.isNetworkAvailable(this)) {
			source = mCache.getAsString(FLFile.changeUrlToName(url));
			// Offline with no cached copy, it returns before touching list, so the rows already
			// shown stay.
			if (source == null) {
				return new ArrayList<EstatePayModel>();
			}
			isFromCache = true;
		} else {
			// HttpPost is called with the full query URL and no body.
			source = FLHttpRequest.HttpPost(url, null);
			isFromCache = false;
		}
		
		JSONArray jsonArray;
		try{	
			JSONObject json_data = new JSONObject(source);
			// 如果json没问题再返回
			if(json_data.getInt("code") == 0){
				if (!isFromCache) {
					mCache.put(FLFile.changeUrlToName(url), source);
				}
				jsonArray = json_data.getJSONObject("data").getJSONArray("list");
				if(jsonArray.length() == 0){
					hasRecord = false;
				}
				else{
					hasRecord = true;
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					EstatePayModel estatepay=new EstatePayModel();
					estatepay.setH_Id(js_item.getString("h_id"));									
					estatepay.setH_Name(js_item.getString("h_name"));
					estatepay.setH_Type(js_item.getString("h_type"));
					estatepay.setHM_Id(js_item.getString("hm_id"));
					estatepay.setMH_Money(js_item.getString("mh_money"));
					estatepay.setH_Address(js_item.getString("h_address"));
					// The raw h_price is placed into the current_price string resource through
					// String.format.
					estatepay.setH_Price(String.format(getResources().getString(R.string.current_price), js_item.getString("h_price")));
					// The icon URL is the server's house icon path plus the item's icon path and a
					// /small suffix.
					estatepay.setH_Icon_Path("http://app-server.example//house/icon/" + js_item.getString("h_icon_path")+"/small");
					estatepay.setH_has_hui(js_item.getString("h_has_hui"));
					estatepay.setH_has_yong(js_item.getString("h_has_yong"));
					estatepay.setH_area(js_item.getString("h_area"));
					// Each item goes into the shared list, so later pages append, and into
					// listTmp, which becomes the whole list when this is page 1.
					list.add(estatepay);
					listTmp.add(estatepay);
				}
			}else{
				hasRecord = false;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// Page 1 drops earlier pages: list becomes only this page's rows, which is empty after a
		// non-zero code or a parse error.
		if(page==1){
			list = listTmp;
		}
		return list;
	}
	
	private void setDataSource(){
		// The adapter gets a copy of list, so later fetches don't change the rows it counts until
		// the next setDataSource.
		EstatePayAdapter adaper = new EstatePayAdapter(this, new ArrayList<EstatePayModel>(list), listView, this);
		listView.setAdapter(adaper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {	
				Intent in1 = new Intent();
				in1.setClass(EstatePayActivity.this, EstateDetailInfoActivity.class);
				// The clicked position is looked up in the activity's own list, not through the
				// adapter, whose getItem returns null.
				in1.putExtra("EstateID", list.get(arg2).getH_Id() + "");	
				in1.putExtra("EstateName", list.get(arg2).getH_Name() + "");
				in1.putExtra(
						"Title",
						EstatePayActivity.this.getResources().getString(
								R.string.backbtn));
				intentTo(in1);
			}
		});
	}
	
	/**
	 * 没有结果弹出框
	 * @param message
	 */
	private void showNoResultDialog(String message){
		if(!hasRecord){
			new AlertDialog.Builder(this)
				.setTitle(R.string.msg_title)
				.setMessage(message)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		}
	}
	
	/**
	 * 确认弹出框
	 * 
	 * @param title
	 * @param message
	 */
	private void showOkDialog(int title, int message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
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
		case R.id.list_no_result:
			// Clicking the empty-view text reruns initHeaderView, the same call init ends with.
			mPullToRefreshView.initHeaderView();
			break;
		default:
			break;
		}
	}

}
