/*
 * Shows the signed-in user's contacts, loaded from the server, in a pull-to-refresh list with a
 * text filter. Pulling the header or the footer runs an AsyncTask whose doInBackground calls
 * getDataSource. getDataSource replaces the list field and writes the contact IDs to
 * SharedPreferences. The task's onPostExecute then calls setDataSource to build a new adapter over
 * that list. The search box filters whichever adapter is current, and a row tap opens the detail
 * screen for the user read from that adapter. Blacklisted users are dropped during parsing by
 * checking the local database.
 */
package com.pelbevio.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.OtherUsersModel;
import com.pelbevio.model.User;
import com.pelbevio.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的联系人画面
 */
public class MyUserActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;

	//搜索关键字
	private EditText searchText;

	private PullToRefreshView mPullToRefreshView;
	private MyUserAdaper adaper;
	private ListView listViewUser;

	private int pageCount = 1;
	/**
	 * Set to false only when a load returns an empty list and never set back to true here; the
	 * footer task reads it to show the no-more-data dialog.
	 */
	private Boolean hasRecord = true;

	/**
	 * Replaced as a whole by getDataSource rather than appended to.
	 */
	List<User> list = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_user);
		init();
	}

	/**
	 * 初始化控件信息
	 */
	private void init() {

		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);

		btn_pre.setText(R.string.chat_history);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title.setText(R.string.user_contacts);

		btn_next.setText(R.string.find_user);
		btn_next.setVisibility(View.GONE);

		searchText = (EditText)findViewById(R.id.searchText);
		//查找按钮事件
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 数据加载完成前适配器尚未创建
				if (adaper != null) {
					// The filter text is trimmed, so leading or trailing spaces do not change the
					// matches.
					adaper.getFilter().filter(searchText.getText().toString().trim());	
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.initHeaderView();

		listViewUser = (ListView) findViewById(R.id.listViewUser);
		listViewUser.setTextFilterEnabled(true);
		listViewUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent in1 = new Intent();
				in1.setClass(MyUserActivity.this, UserDetailActivity.class);

				// The row is read from the adapter, which holds the filtered list that is shown.
				User user = (User) adaper.getItem(arg2);
				in1.putExtra("UserID", user.getUserID() + "");
				in1.putExtra("UserName", user.getUserName() + "");
				in1.putExtra("Title", title.getText());
				intentTo(in1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setDataSource() {

		// A new adapter is built on every refresh over the list just loaded; the click handler
		// reads rows from the adapter, so positions agree even when filtered.
		adaper = new MyUserAdaper(MyUserActivity.this, list, listViewUser);
		// The filter applied to the old adapter does not carry over; text already in searchText
		// reaches the new adapter only when it changes again.
		listViewUser.setAdapter(adaper);

	}

	/**
	 * Runs on a background thread. With no user stored locally it returns null and makes no
	 * request. Otherwise it posts the uid and, when code is 0, puts the parsed users in place of
	 * list. A JSON error or a non-zero code leaves list as it was.
	 */
	private List<User> getDataSource() {

		// 调用服务端接口，提取数据

		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		// These pairs are signed and go into the URL; the uid is sent separately in the POST body
		// and is not among the pairs passed to gen_sig.
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
		String sig = FLHttpRequest.gen_sig(nameValuePair);

		// 服务器访问地址
		String url = "http://app-server.example/api/contact/listAll?";

		// 添加签名档
		url += FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

		DBHelper dbHelper = DBHelper.getInstance(this);
		// The signed-in user comes from the local database; null means there is no one to load
		// contacts for.
		User userLogin = dbHelper.GetUserInfo();

		if (userLogin != null) {

			postParams.add(new BasicNameValuePair("uid", userLogin.getUserID() + ""));

			String result = FLHttpRequest.HttpPost(url, postParams);
			JSONObject json_data = null;
			try {
				json_data = new JSONObject(result);
				if (json_data.getInt("code") == 0) {
					//data节点
					JSONObject jsonObject = json_data.getJSONObject("data");
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					// An empty array sets hasRecord to false, and the empty users list still
					// replaces list below.
					if (jsonArray.length() == 0) {
						hasRecord = false;
					}
					// A fresh list for each load, put in place of list only once filled: the adapter
					// shown and an overlapping load keep theirs until then.
					List<User> users = new ArrayList<User>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject js_item = jsonArray.getJSONObject(i);

						User user = new User();

						user.setUserID(js_item.getInt("u_id"));

						//screen_name 为空，用u_name
						if(js_item.isNull("screen_name")){
							user.setUserName(js_item.getString("u_name"));
						}
						else{
							user.setUserName(js_item.getString("screen_name"));
						}
						
						user.setSignature(js_item.getString("u_signature"));
						user.setIsVipUser("1".equals(js_item.getString("u_is_vip")));

						//黑名单用户，不显示联系人列表
						if (!this.isBlacklist(user.getUserID()+"")){
							users.add(user);
						}						

					}
					list = users;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//SharedPreferences
			for (int i=0; i < list.size(); i++){
				// The preferences file is named per account from MyUserInfo's uuid.
				String spName=MyUserInfo.getInstance().getUuid()+"_Friends";
				SharedPreferences friend = getSharedPreferences(spName, Activity.MODE_PRIVATE);
				SharedPreferences.Editor friend_edit=getSharedPreferences(spName, Activity.MODE_PRIVATE).edit();
				// Rebuilds friendList as IDs each preceded by a comma: step 0 starts from an empty
				// string and later steps append to the stored value, so IDs 5 and 9 give ",5,9".
				// An empty list writes nothing and the old value stays.
				String friends = i == 0 ? "" : friend.getString("friendList", "");
				friends = friends + ",";
				friends = friends + list.get(i).getUserID();
				friend_edit.putString("friendList", friends);
				// commit writes synchronously once for every contact.
				friend_edit.commit();
			}			

			return list;
		} else {
			return null;
		}
	}

	/**
	 * 黑名单检查
	 */
	private Boolean isBlacklist(String uID){

		// A user counts as blocked if either the BlackList or the Friend_BlackList role is
		// recorded; each role is requested and the result compared with that same role.
		if ((DBHelper.getInstance(this).GetUserRole(uID, OtherUsersModel.UserRole.BlackList) == OtherUsersModel.UserRole.BlackList)
				|| (DBHelper.getInstance(this).GetUserRole(uID, OtherUsersModel.UserRole.Friend_BlackList) == OtherUsersModel.UserRole.Friend_BlackList)){
			return true;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			this.closeActivity();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getDataSource();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// 隐藏上拉加载的控件
				setDataSource();
				mPullToRefreshView.onFooterRefreshComplete();
				// hasRecord is false once any load has come back empty; the dialog's OK button
				// closes the whole screen, not just the dialog.
				if (hasRecord == false) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							MyUserActivity.this)
							.setMessage(R.string.msg_no_more_data)
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MyUserActivity.this.closeActivity();
										}
									}).show();
				}
			}
		};
		AsyncTaskUtils.exe(task);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getDataSource();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// 隐藏下拉刷新的控件
				setDataSource();
				// Same load as the footer refresh but without the no-more-data dialog.
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		};

		AsyncTaskUtils.exe(task);
	}
}
