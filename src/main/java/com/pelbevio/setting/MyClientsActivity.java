/*
 * Lists the clients the logged-in user has recommended, loading them page by page through
 * pull-to-refresh gestures. A header pull reloads page 1 and a footer pull asks for the next page.
 * Both run getDataSource on a background thread. setDataSource then rebuilds the list adapter on
 * the UI thread, and a no-more-data dialog appears when the last parse found no rows or a nonzero
 * code. getDataSource signs a request for the user id read from DBHelper, gives each status code a
 * display label and keeps the rows gathered so far in list. btn_next switches the list between
 * every row and only the rows with status 2, keyed on its own label text.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.RecommandClient;
import com.pelbevio.model.User;
import com.pelbevio.widget.PullToRefreshView;
import com.pelbevio.widget.PullToRefreshView.OnFooterRefreshListener;
import com.pelbevio.widget.PullToRefreshView.OnHeaderRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClientsActivity extends BaseActivity implements OnClickListener, OnHeaderRefreshListener, OnFooterRefreshListener {

	 private ListView listView;
	 TextView btn_next;
	 /**
	  * Set by each parse that succeeds: false for an empty page or a nonzero code, true otherwise.
	  * A JSON failure leaves the previous value. showNoResultDialog reads it.
	  */
	 private Boolean hasRecord = true;
	 /**
	  * The last page loaded. A header refresh resets it to 1, and a footer refresh increments
	  * it before fetching.
	  */
	 private int pageCount=1;
	 /**
	  * Holds the status-2 rows from the latest filter press and is rebuilt from list on each
	  * press.
	  */
	 List<RecommandClient> listTemp; 
	 private PullToRefreshView mPullToRefreshView;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.myclients);
		init();
	}
	
	/**
	 * Only sets up views and listeners. The adapter is first set by setDataSource, so rows appear
	 * only after a refresh completes.
	 */
	public void init() {

		TextView btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		 btn_next = (TextView) this.findViewById(R.id.btn_next);
		TextView title = (TextView) this.findViewById(R.id.title);

		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title.setText(R.string.myclinets);
		
		 btn_next.setClickable(true);
		 btn_next.setOnClickListener(this);
		 // onClick compares against this exact text to decide which view is showing, so it must
		 // match the label that onClick sets back.
		 btn_next.setText("成交客户");
		 btn_next.setVisibility(View.VISIBLE);
			
		 listView= (ListView)findViewById(R.id.listView);
		    
		 mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		  mPullToRefreshView.setOnHeaderRefreshListener(this);
	        mPullToRefreshView.setOnFooterRefreshListener(this);
		 
		 View header = LayoutInflater.from(this).inflate(R.layout.myclients_header, null); 
		  // The 60 is in pixels, as AbsListView.LayoutParams takes it. The header is added before
		  // any adapter is set and sits above every client row.
		  AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,60);
		  header.setLayoutParams(layoutParams);
		  
		  listView.addHeaderView(header);
		  
		  mPullToRefreshView.initHeaderView();
		
	}
	
	
	 @Override
	public void onFooterRefresh(PullToRefreshView view) {
		 
		 // The dialog only informs the user; the fetch below still starts.
		 if (!CommonAndroid.isNetworkAvailable(this)) {
			 this.showOkDialog(R.string.msg_title, R.string.msg_network_invaliable);
		 }
		 
		 new AsyncTask<Void, Void, Void>() {
			 
	            protected Void doInBackground(Void... params) {
	            	// A page that added no rows (failed, offline or empty) is asked for again next pull.
	            	int rows = list.size();
	            	// Example: pages 1 and 2 are loaded, giving 20 rows and pageCount 2, and a
	            	// pull asks for page 3. If that page brings 10 rows, list grows to 30 and
	            	// pageCount stays 3. If it brings none, list stays at 20 and pageCount falls
	            	// back to 2.
	            	pageCount++;
			        getDataSource(pageCount);
	            	if (list.size() == rows) {
	            		pageCount--;
	            	}
	                return null;
	            }

	            protected void onPostExecute(Void result) {
	        		setDataSource();
	        		mPullToRefreshView.onFooterRefreshComplete();
	        		 // Runs after every footer load, but the dialog shows only when hasRecord is
	        		 // false.
	        		 showNoResultDialog(getString(R.string.msg_no_more_data));
	            }
	        }.execute();

		
		
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		 if (!CommonAndroid.isNetworkAvailable(this)) {
				 this.showOkDialog(R.string.msg_title, R.string.msg_network_invaliable);
			 }
		 
		   new AsyncTask<Void, Void, Void>() {
			 
	            protected Void doInBackground(Void... params) {
	            	// The reset is done inside the task, together with the page-1 request.
	            	pageCount = 1;
	            	getDataSource(pageCount);
	                return null;
	            }

	            protected void onPostExecute(Void result) {
	        		setDataSource();
	        		mPullToRefreshView.onHeaderRefreshComplete();
	        		 showNoResultDialog(getString(R.string.msg_no_more_data));
	            }
	        }.execute();

       
		
	}
	 
	 /**
	  * Holds the rows loaded so far, in page order. Only getDataSource assigns it, from the
	  * background tasks. The UI code reads copies of it, or iterates it in onClick.
	  */
	 List<RecommandClient> list =new ArrayList<RecommandClient>();
	 private List<RecommandClient> getDataSource(int page) {
		 
		 List<RecommandClient> listTmp = new ArrayList<RecommandClient>();
		 // Pages are added to a copy, which then takes list's place: the screen reads list meanwhile.
		 List<RecommandClient> listAll = new ArrayList<RecommandClient>(list);
		 ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			// The user id comes from the locally stored user record.
			DBHelper dbHelper = DBHelper.getInstance(this);
			User user = dbHelper.GetUserInfo();

			nameValuePair.add(new BasicNameValuePair("uId", String.valueOf(user.getUserID())));
			nameValuePair.add(new BasicNameValuePair("page", String.valueOf(page)));
			nameValuePair.add(new BasicNameValuePair("progressStatus", "100"));
			nameValuePair.add(new BasicNameValuePair("_os_version",
					String.valueOf(Build.VERSION.SDK_INT)));
			nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
			nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
			nameValuePair.add(new BasicNameValuePair("_ts", String.valueOf(System.currentTimeMillis())));
			String sig = FLHttpRequest.gen_sig(nameValuePair);
			String url = "http://app-server.example/api/recommend_consumer/list_all?" ;
			url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

			String result = FLHttpRequest.HttpPost(url, null);
			try {
				JSONObject json_data = new JSONObject(result);
				// A nonzero code adds no rows. On page 1 it still replaces list with the empty
				// listTmp, which clears the screen at the next setDataSource.
				if (json_data.getInt("code") == 0) {
					JSONObject jsonObject = json_data.getJSONObject("data");
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					
					if(jsonArray.length()==0){
						hasRecord =false;
					} else {
						hasRecord = true;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject js_item = jsonArray.getJSONObject(i);
						RecommandClient client = new RecommandClient();
						client.setRc_Name(js_item
								.getString("rc_name"));
						client.setRc_Phone(js_item
								.getString("rc_phone"));
						
						String statusString = js_item.getString("rc_progress_status");
						
						// Status codes 0 to 3 each get their own label, and any other value gets a
						// fallback label. The raw code is stored as well, because the filter in
						// onClick tests it.
						if (statusString.equals("0")) {
							client.setRc_Status("待确认");
						} else if (statusString.equals("1")){
							client.setRc_Status("带看中");
						} else if (statusString.equals("2")){
							client.setRc_Status("已成交");
						} else if (statusString.equals("3")){
							client.setRc_Status("无效客户");
						} else {
							client.setRc_Status("未知错误");
						}
						
						client.setRc_Progress_Status(js_item.getString("rc_progress_status")); 
						
						// Each client goes into both lists: listAll is used when a later page is
						// appended, listTmp when page 1 starts over.
						listAll.add(client);
						listTmp.add(client);
					}
				} else {
					hasRecord = false;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// the first page replaces everything loaded so far
			if(page==1){
				return list = listTmp;
			}else{
				return list = listAll;
			}
			
	}
	 
	  private void setDataSource() {
		 
		    // A new adapter over a copy of list, so when a background task later reassigns list,
		    // the rows shown stay the same until the next call.
		    MyClientsAdapter adaper = new MyClientsAdapter(this, new ArrayList<RecommandClient>(list), listView);
	        listView.setAdapter(adaper);

			listView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {}
			});
	    } 
	    
	    private void showNoResultDialog(String message) {
	    	// No dialog appears when the last parse found rows or failed with a JSON error after
	    	// an earlier page had rows.
	    	if (!hasRecord) {
	    		new AlertDialog.Builder(this).setTitle(R.string.msg_title).setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
	    		}).show();
			}
		}
	
	    /**
	     * Used for the offline warning. Unlike showNoResultDialog, it always shows.
	     */
	    private void showOkDialog(int title, int message) {
	    	 new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener() { 
	 			@Override
	 			public void onClick(DialogInterface dialog, int which) {
	 				dialog.dismiss();
	 			}
	        		}).show();
	    }

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_pre:

				this.closeActivity();
				break;
				
			case R.id.btn_next:
				// The label doubles as the filter state: this label means all rows are showing, so
				// a press narrows the list to status 2.
				if (btn_next.getText().toString().trim().equals("成交客户")) {
					
					// Filters list as it is right now, so rows from later refreshes are left out
					// until the next press.
					listTemp = new ArrayList<RecommandClient>();
					for (RecommandClient m : list) {
						if (m.getRc_Progress_Status().equals("2")) {
					        listTemp.add(m);
						}
					}
					
					MyClientsAdapter adaper = new MyClientsAdapter(this, listTemp, listView);
			        listView.setAdapter(adaper);

					listView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
								long arg3) {}
					});
					
					btn_next.setText("全部客户");
				} else {
					// Switches back to all rows, through a copy as setDataSource does.
					MyClientsAdapter adaper = new MyClientsAdapter(this, new ArrayList<RecommandClient>(list), listView);
			        listView.setAdapter(adaper);

					listView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
								long arg3) {}
					});
					btn_next.setText("成交客户");
				}
				
				
				
			}

		}
}
