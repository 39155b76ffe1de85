/*
 * Shows a search form (keyword plus a male/female toggle) above a list of recommended users
 * fetched from the server. onCreate calls init, which wires the controls and starts an AsyncTask.
 * Its doInBackground calls getRecommendUser, which fills the shared list and builds the adapter.
 * Its onPostExecute then attaches that adapter and the row click handler on the UI thread. The two
 * toggle states live in Boolean fields that onClick flips and later passes to the search screen.
 * The progress dialog opened before the load is dismissed when the load finishes or in onDestroy.
 */
package com.pelbevio.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找用户和推荐用户画面
 */
public class FindUserActivity extends BaseActivity implements View.OnClickListener{

	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	/**
	 * Set in onPreExecute; dismissed in onPostExecute or in onDestroy.
	 */
	private ProgressDialog proressDlg = null;
	/**
	 * Kept as a field so onDestroy can cancel the recommended-user load.
	 */
	private AsyncTask<Void, Void, Void> task;

	//关键字
	private EditText nickname;
	//男
	private ImageView cbMale;
	//女
	private ImageView cbFemale;
	//搜索
	private ImageView search;

	//男性是否选中
	private Boolean cbMaleChecked = true;
	//女性是否选中
	private Boolean cbFemaleChecked = false;

	/**
	 * Looked up in getRecommendUser on the background thread, not in init, and given its adapter
	 * only in onPostExecute.
	 */
	private ListView listViewUser; 
	MyUserAdaper adaper;
	/**
	 * getDataSource fills this list, and the adapter receives this same object, so the row click
	 * handler can index it by row position.
	 */
	List<User> list = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects a window feature requested
		// after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.find_user);
		init();
	}

	/**
	 * 初始化控件信息
	 */
	private void init(){

		btn_pre = (TextView)findViewById(R.id.btn_pre);
		btn_next = (TextView)findViewById(R.id.btn_next);
		title = (TextView)findViewById(R.id.title);

		btn_pre.setText(R.string.chat_history);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);

		title.setText(R.string.find_user);

		btn_next.setText(R.string.find_user);
		// The right header button is not used on this screen.
		btn_next.setVisibility(View.GONE);

		nickname = (EditText)findViewById(R.id.nickname);

		cbMale = (ImageView)findViewById(R.id.cbMale);
		cbFemale = (ImageView)findViewById(R.id.cbFemale);

		search = (ImageView)findViewById(R.id.search);

		cbMale.setClickable(true);
		cbMale.setOnClickListener(this);
		cbFemale.setClickable(true);
		cbFemale.setOnClickListener(this);

		search.setClickable(true);
		search.setOnClickListener(this);

		// Matches the starting value cbMaleChecked = true, so the male icon begins selected.
		cbMale.setBackgroundResource(R.drawable.srcontactsearchmaleselected);

		// 异步任务获取推荐用户信息
		task = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected void onPreExecute()
			{
				proressDlg = ProgressDialog.show(FindUserActivity.this, "", getResources().getString(R.string.processing),
						true);
				// The back key can dismiss the dialog; the load keeps running and still attaches
				// the list when done.
				proressDlg.setCancelable(true);
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// Keeps the HTTP request and the JSON parsing off the UI thread.
				getRecommendUser();
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{	 
				// adaper was created in doInBackground; attaching it here keeps every view change
				// on the UI thread.
				listViewUser.setAdapter(adaper);
				listViewUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Intent in1 = new Intent();  
						in1.setClass(FindUserActivity.this, UserDetailActivity.class);  
						// arg2 is the tapped row's position, and list holds the users in the
						// adapter's order, so it picks that user; the ID and name travel as
						// strings.
						in1.putExtra("UserID", list.get(arg2).getUserID() + "");
						in1.putExtra("UserName", list.get(arg2).getUserName() + "");
						in1.putExtra("Title", title.getText().toString());
						startActivity(in1);  
					}

				});

				proressDlg.dismiss();
			}
		};
		// Started through AsyncTaskUtils rather than by calling execute directly.
		AsyncTaskUtils.exe(task);
	}

	/**
	 * Runs on the background thread: sends a signed request and, only when code is 0, appends each
	 * entry of data.list to list. A JSONException is printed and leaves list with whatever was
	 * added before it. Returns the list field itself.
	 */
	private List<User> getDataSource() {


		// 调用服务端接口，提取数据
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(); 

		nameValuePair.add(new BasicNameValuePair("x", "x"));

		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		// _ts changes on every call, so each request carries different signed parameters.
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
		// gen_sig and arrAfterSortToString are given the same pairs, so the signature describes
		// exactly what goes into the query.
		String sig = FLHttpRequest.gen_sig(nameValuePair);

		// 服务器访问地址
		String url = "http://app-server.example/api/user/listRecommend?";
		// 添加签名档
		url += FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

		// Every parameter travels in the URL; the POST body is null.
		String result = FLHttpRequest.HttpPost(url, null);

		Log.i("recommend rusult",result);
		JSONObject json_data = null;

		try {
			json_data = new JSONObject(result);
			if(json_data.getInt("code") == 0){
				//data节点
				JSONObject jsonObject = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for(int i=0; i < jsonArray.length(); i++){
					JSONObject js_item = jsonArray.getJSONObject(i);

					User user = new User();
					user.setUserID(js_item.getInt("u_id"));
					user.setUserName(js_item.getString("screen_name"));
					user.setSignature(js_item.getString("u_signature"));
					user.setProfileUrl(js_item.getString("u_avatar_path"));
					// VIP only when u_is_vip is exactly "1"; for example "0" or "true" gives
					// false.
					user.setIsVipUser("1".equals(js_item.getString("u_is_vip")));
					// Appends to the shared list rather than replacing it.
					list.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	private void getRecommendUser(){
		listViewUser = (ListView)findViewById(R.id.listViewUser);
		// Runs on the background thread, so the adapter is only built here and is attached later
		// in onPostExecute.
		adaper = new MyUserAdaper(FindUserActivity.this, getDataSource(), listViewUser);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			//返回
			this.closeActivity();
			break;

		case R.id.search:
			//搜索
			String strKeyword;
			// A blank or all-space keyword is sent as "%" instead of an empty string.
			if (("").equals(nickname.getText().toString().trim())){
				strKeyword = "%";
			}
			else{
				strKeyword = nickname.getText().toString().trim();
			}
			Intent intent = new Intent();
			intent.setClass(this, UserSearchListActivity.class);
			// The flags go as "1"/"0" strings; both are "0" when neither toggle is selected.
			intent.putExtra("IncludeMale", cbMaleChecked? "1" : "0");
			intent.putExtra("IncludeFemale", cbFemaleChecked? "1" : "0");
			intent.putExtra("Keyword", strKeyword);
			startActivity(intent);						
			break;	

		case R.id.cbMale:
			//男性
			if (cbMaleChecked == false){
				cbMale.setBackgroundResource(R.drawable.srcontactsearchmaleselected);
				cbFemale.setBackgroundResource(R.drawable.srcontactsearchfemale);
				cbMaleChecked = true;
				cbFemaleChecked = false;
			}
			else{
				cbMale.setBackgroundResource(R.drawable.srcontactsearchmale);
				cbMaleChecked = false;
			}						
			break;
		case R.id.cbFemale:
			//女性
			if (cbFemaleChecked == false){
				cbFemale.setBackgroundResource(R.drawable.srcontactsearchfemaleselected);
				cbMale.setBackgroundResource(R.drawable.srcontactsearchmale);
				cbFemaleChecked = true;
				cbMaleChecked = false;
			}
			else{
				cbFemale.setBackgroundResource(R.drawable.srcontactsearchfemale);
				cbFemaleChecked = false;
			}	
			break;
		default:
			break;
		}		
	}

	@Override
	protected void onDestroy() {
		// A load still running has no screen left to show on: stop it, and close its dialog.
		task.cancel(true);
		proressDlg.dismiss();
		super.onDestroy();
	}
}
