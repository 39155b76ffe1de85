/*
 * Shows another user's profile and lets the signed-in user chat with, call, befriend or blacklist
 * that user. init reads the target ID from the launching Intent and wires the views. The data
 * arrives in onHeaderRefresh: its background task fetches the photo list, the profile and the
 * signed-in user's contact list over signed HTTP requests, then fills the views on the UI thread.
 * Friend and blacklist state live in the local DBHelper store as one of four roles (Friend,
 * BlackList, Friend_BlackList, Stranger). isFriend and isBlacklist read that role, and saveData
 * and saveBlacklist each flip one flag while keeping the other. The viewedUser, list and
 * resultFlag fields carry results from background work to the UI callbacks.
 */
package com.pelbevio.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fl.image.browse.ui.ImageDetailActivity;
import com.pelbevio.R;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.common.FLFile;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.model.OtherUsersModel;
import com.pelbevio.model.User;
import com.pelbevio.model.UserPhoto;
import com.pelbevio.setting.LoginActivity;
import com.pelbevio.widget.DisabledScrollGridView;
import com.pelbevio.widget.NetImageView;
import com.pelbevio.widget.PullToRefreshView;
import com.privarel.chatapp.data.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, PullToRefreshView.OnHeaderRefreshListener {

	/** 提示框 */
	private ProgressDialog proressDlg = null;
	private PullToRefreshView mPullToRefreshView;
	private TextView btn_next;
	private TextView btn_pre;
	private TextView title;
	private TextView userName;
	private TextView sex;
	private TextView age;
	private TextView userDes;
	private TextView job;
	private TextView company;
	private TextView hobby;
	private TextView address;
	private TextView introduction;
	private NetImageView imgUser;
	private LinearLayout bottom_bar;
	private TextView start_chat;
	private TextView dail_phone;
	private TextView add_backlist;
	private TextView add_user;
	/**
	 * Profile of the user being shown. It is null until a refresh task has run setUserDetailInfo;
	 * after that the chat and call actions and setUserDetail read it.
	 */
	private User viewedUser;

	/**
	 * Holds the last blacklist notice built in onTouch; each toggle replaces it.
	 */
	private AlertDialog dialog;

	/** 定义GridView对象 */
	private DisabledScrollGridView grid_user_photo;

	// 结果
	private Boolean resultFlag = false;
	/**
	 * Photos from the latest list_all fetch. Each refresh replaces it, and onPostExecute uses its
	 * size to set the grid height.
	 */
	List<UserPhoto> list;
	/**
	 * ID of the profile owner, taken from the UserID extra. It stays "0" when the Intent has no
	 * such extra, and every local role lookup and write keys on it.
	 */
	String userID = "0";
	/**
	 * Built on the worker thread by setUserPhoto and attached to the grid later, in onPostExecute.
	 */
	private GridAdapter adapter;
	LinearLayout lin_in;
	/**
	 * Name stored with local role records. init sets it from the extra, and each completed refresh
	 * overwrites it with the fetched name.
	 */
	String strUserName;
	String strTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_detail);
		// Only reads extras and binds views; no profile data is loaded until onHeaderRefresh runs.
		init();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Slides back to the left, the reverse of the right-to-left transition this screen uses
		// when it opens other screens.
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_from_right);
	}

	private void init() {
		Intent intentGet = getIntent();
		// Without this extra, userID keeps "0" and strUserName and strTitle keep their initial
		// values.
		if (intentGet.hasExtra("UserID")) {
			userID = intentGet.getStringExtra("UserID");
			strUserName = intentGet.getStringExtra("UserName");
			strTitle = intentGet.getStringExtra("Title");
			// 先把头像清理掉
		}
		// Removes the cached small avatar file for this user. Its name is built from the same
		// host, the avatar path and the user ID as the URL that setUserDetail loads, so the image
		// is fetched again rather than read from that file.
		FLFile.deleteFile(FLFile.getSDPath()
				+ "/pelbevio/cache/http__service.example_user_avatar_"
				+ userID + "_smallx");
		btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		btn_next = (TextView) this.findViewById(R.id.btn_next);
		title = (TextView) this.findViewById(R.id.title);
		btn_pre.setText(getResources().getString(R.string.btn_back));
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		title.setText(getResources().getString(R.string.userprofile));
		btn_next.setVisibility(View.GONE);
		// 确定个人信息
		imgUser = (NetImageView) this.findViewById(R.id.imgUser);
		userName = (TextView) this.findViewById(R.id.userName);
		sex = (TextView) this.findViewById(R.id.sex);
		age = (TextView) this.findViewById(R.id.age);
		userDes = (TextView) this.findViewById(R.id.user_des);
		job = (TextView) this.findViewById(R.id.job);
		company = (TextView) this.findViewById(R.id.company);
		hobby = (TextView) this.findViewById(R.id.hobby);
		address = (TextView) this.findViewById(R.id.address);
		introduction = (TextView) this.findViewById(R.id.introduction);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// The header listener is the only loading path: a pull on the header runs onHeaderRefresh,
		// which fetches and shows everything.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.initHeaderView();
		// 底部栏
		bottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);
		// Viewing one's own profile (userID equal to the signed-in uuid) hides the chat, call,
		// friend and blacklist actions.
		if (userID.equals(MyUserInfo.getInstance().getUuid())) {
			bottom_bar.setVisibility(View.GONE);
		} else {
			bottom_bar.setVisibility(View.VISIBLE);
		}
		start_chat = (TextView) findViewById(R.id.start_chat);
		start_chat.setClickable(true);
		// These buttons use touch listeners, not click listeners; onTouch acts on ACTION_DOWN.
		start_chat.setOnTouchListener(this);
		dail_phone = (TextView) findViewById(R.id.dail_phone);
		dail_phone.setClickable(true);
		dail_phone.setOnTouchListener(this);
		// Hidden until setUserDetail finds the fetched user is a VIP.
		dail_phone.setVisibility(View.INVISIBLE);
		add_backlist = (TextView) findViewById(R.id.add_backlist);
		add_backlist.setClickable(true);
		add_backlist.setOnTouchListener(this);
		add_user = (TextView) findViewById(R.id.add_user);
		add_user.setOnTouchListener(this);

		lin_in = (LinearLayout) findViewById(R.id.lin_in);

	}

	/**
	 * Fetches the profile from user/view on the calling thread and returns a new User, which is
	 * also stored in viewedUser. If the code is not 0, the User stays empty. If a key is missing,
	 * getString throws: the fields set before that key are kept and the later ones stay unset.
	 */
	private User setUserDetailInfo() {
		{

			viewedUser = new User();

			ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("uid", userID));
			nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
			nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
			nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
			nameValuePair.add(new BasicNameValuePair("_ts", "" + System.currentTimeMillis()));
			// The signature covers only the query pairs and is computed before sig itself is
			// appended to the URL.
			String sig = FLHttpRequest.gen_sig(nameValuePair);

			String url = "http://service.example/api//user/view?";
			url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

			String result = FLHttpRequest.HttpPost(url, null);
			Log.i("User detail", result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getInt("code") == 0) {
					JSONObject jsonObject = json_data.getJSONObject("data");
					viewedUser.setProfileUrl(jsonObject.getString("u_avatar_path"));
					viewedUser.setUserName(jsonObject.getString("screen_name"));
					viewedUser.setDes(jsonObject.getString("u_description"));
					viewedUser.setUserID(jsonObject.getInt("u_id"));
					viewedUser.setJob(jsonObject.getString("u_job"));
					viewedUser.setCompany(jsonObject.getString("u_company"));
					viewedUser.setHobby(jsonObject.getString("u_fav"));
					viewedUser.setAddress(jsonObject.getString("u_normal_place"));
					viewedUser.setIntroduction(jsonObject.getString("u_signature"));
					viewedUser.setu_mobile(jsonObject.getString("u_mobile"));
					// u_gender "1" maps to 男, "2" maps to 女, and any other value maps to 未知.
					String gender = jsonObject.getString("u_gender");
					if (gender.equals("1")) {
						viewedUser.setSex("男");
					} else if (gender.equals("2")) {
						viewedUser.setSex("女");
					}else{
						viewedUser.setSex("未知");
					}
					viewedUser.setAge(jsonObject.getString("u_age"));
					// VIP only when u_is_vip is exactly the string "1". setUserDetail uses this
					// flag to show the avatar mark and the call button.
					viewedUser.setIsVipUser("1".equals(jsonObject.getString("u_is_vip")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return viewedUser;

	}

	/**
	 * Runs inside the refresh task's background step. It fetches the photos through getDataSource
	 * and builds the adapter, which onPostExecute later attaches to the grid.
	 */
	private void setUserPhoto() {
		grid_user_photo = (DisabledScrollGridView) findViewById(R.id.grid_user_photo);
		adapter = new GridAdapter(this, getDataSource());

		grid_user_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 动画
				Intent intent = new Intent();
				intent.setClass(UserDetailActivity.this, ImageDetailActivity.class);
				// ImageDetailActivity receives the owner ID, the name currently shown and the
				// tapped grid position as Index.
				intent.putExtra("UserID", userID);
				intent.putExtra("UserName", userName.getText());
				intent.putExtra("Index", arg2);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);

			}
		});
	}

	/**
	 * Asks contact/add to link the signed-in user (uid1) to this profile (uid2). The two IDs
	 * travel as POST parameters, outside sig. It only ever sets resultFlag to true, on code 0, and
	 * never clears it, so the caller must reset the flag first, as changeMyUser does.
	 */
	private void addMyUser() {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", "" + System.currentTimeMillis()));

		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "http://service.example/api/contact/add?";
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("uid1", MyUserInfo.getInstance().getUuid() + ""));
		postParams.add(new BasicNameValuePair("uid2", userID));
		String result = FLHttpRequest.HttpPost(url, postParams);
		Log.i("User detail", result);
		try {
			JSONObject json_data = new JSONObject(result);
			if (json_data.getInt("code") == 0) {
				resultFlag = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same request shape and the same resultFlag contract as addMyUser, sent to contact/remove.
	 */
	private void removeMyUser() {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", "" + System.currentTimeMillis()));

		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "http://service.example/api/contact/remove?";
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

		postParams.add(new BasicNameValuePair("uid1", MyUserInfo.getInstance().getUuid() + ""));
		postParams.add(new BasicNameValuePair("uid2", userID));
		String result = FLHttpRequest.HttpPost(url, postParams);
		Log.i("User detail", result);
		try {
			JSONObject json_data = new JSONObject(result);
			if (json_data.getInt("code") == 0) {
				resultFlag = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 加为或删除联系人（服务器），成功后记入本地 */
	private void changeMyUser() {
		// Captures the local friend state before the task starts. The branch, the new label and
		// the toast then all refer to the old state, even though saveData changes the store in
		// between.
		final boolean friend = isFriend(userID);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Cleared on the worker thread before the request, so a success from an earlier
				// toggle cannot carry over into this one.
				resultFlag = false;
				if (friend) {
					removeMyUser();
				} else {
					addMyUser();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (resultFlag) {
					// Local roles change only after the server confirms. On failure nothing is
					// stored and no message appears.
					saveData(userID);
					// friend holds the old state, so a user who was a friend now shows the add
					// label, and the reverse.
					add_user.setText(friend ? R.string.add_user : R.string.remove_user);
					Toast.makeText(UserDetailActivity.this, friend ? R.string.remove_user_success
							: R.string.add_user_success, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Fetches the owner's photo keys from user_photo/list_all and replaces the list field. On a
	 * non-zero code or bad JSON it returns the empty or partly filled list, never null.
	 */
	private List<UserPhoto> getDataSource() {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// The key is spelled uId here, unlike uid in setUserDetailInfo, and it is among the signed
		// pairs.
		nameValuePair.add(new BasicNameValuePair("uId", userID));
		nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", "" + System.currentTimeMillis()));

		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "http://service.example/api/user_photo/list_all?";
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
		String result = FLHttpRequest.HttpPost(url, null);
		Log.i("User Photo", result);
		list = new ArrayList<UserPhoto>();
		try {
			JSONObject json_data = new JSONObject(result);
			if (json_data.getInt("code") == 0) {
				JSONArray jsonArray = json_data.getJSONObject("data").getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					UserPhoto userPhoto = new UserPhoto();
					userPhoto.setUpKey(jsonArray.getJSONObject(i).getString("up_key"));
					list.add(userPhoto);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.start_chat:
				// 先验证用户身份是否可用
				if (MyUserInfo.getInstance().getUuid() == null
						|| "".equals(MyUserInfo.getInstance().getUuid())) {
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					startActivityForResult(intent, 1234);
					overridePendingTransition(R.anim.slide_in_from_right,
							R.anim.slide_out_from_left);
				} else {
					// The chat target combines userID with the fetched name, so this relies on
					// viewedUser from a completed refresh.
					UserInfo user = new UserInfo();
					user.setUuid(userID);
					user.setUserName(viewedUser.getUserName());
					Intent intent2 = new Intent();
					
					intent2.putExtra("Title", viewedUser.getUserName());
					intent2.setClass(this, ChatActivity.class);
					intent2.putExtra(ChatActivity.KEY_CHAT_TO_USER, user);
					startActivity(intent2);
					overridePendingTransition(R.anim.slide_in_from_right,
							R.anim.slide_out_from_left);
				}
				break;
			case R.id.dail_phone:
				// Both strings come from the numeric user ID: for userID "42" the dialog shows
				// 55501转6000042 and the dialer receives 55501,6000042. Integer.valueOf throws
				// NumberFormatException on a non-numeric ID.
				final String shownCallNo = "55501转" + (Integer.valueOf(userID) + 6000000);
				final String callNo = "55501," + (Integer.valueOf(userID) + 6000000);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
						.setTitle("温馨提示")
						.setMessage(
								"确认拨打 "
										+ shownCallNo);
				dialogBuilder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dia, int arg1) {
								dia.dismiss();
							}
						});
				dialogBuilder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dia, int arg1) {
								
								// ACTION_CALL places the call directly, so the confirm button of
								// this dialog is the user's only check. %23 is the percent-encoded
								// # appended to the number.
								String callType = Intent.ACTION_CALL;
								startActivity(new Intent(callType, Uri
										.parse("tel:" + callNo + "%23")));
								// A call-history row is saved as soon as the call intent starts,
								// whether or not the call connects. Its title joins the name and
								// the introduction with no separator.
								CallsHistory calls=new CallsHistory();
								calls.setCallId(userID);
								calls.setCallIcon("http://service.example/user/avatar/"+viewedUser.getUserID()+"/smallx");
								calls.setCallTitle(viewedUser.getUserName()+viewedUser.getIntroduction());
								calls.setCallType("user");
								// The call time is stored as local-time text in yyyy-MM-dd
								// HH:mm:ss form.
								SimpleDateFormat  sDateFormat    =   new SimpleDateFormat(    
							            "yyyy-MM-dd HH:mm:ss");    
								String date    =   sDateFormat.format(new    java.util.Date());
								calls.setCallDt(date);
								DBHelper.getInstance(UserDetailActivity.this).SaveCall(calls);
							}
						});
				dialogBuilder.show();
				break;
			case R.id.add_user:
				// 先验证用户身份是否可用
				if ("".equals(MyUserInfo.getInstance().getUuid())) {
					startActivityForResult(new Intent(this, LoginActivity.class), 1234);
				} else {
					changeMyUser();
				}
				break;
			case R.id.add_backlist:
				// 先验证用户身份是否可用
				if (MyUserInfo.getInstance().getUuid() == null
						|| "".equals(MyUserInfo.getInstance().getUuid())) {
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					startActivityForResult(intent, 1234);
					overridePendingTransition(R.anim.slide_in_from_right,
							R.anim.slide_out_from_left);
				} else {
					// saveBlacklist flips the blacklist flag first. The re-read below then picks
					// the message and button image for the new state.
					saveBlacklist(userID);
						// Not blacklisted after the flip means the user was just removed from the
						// blacklist.
						if (!isBlacklist(userID)) {
							add_backlist
									.setBackgroundResource(R.drawable.srprofilefooteraddblacklistbutton);
							dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.msg_title)
							.setMessage("该用户已从黑名单中移除")
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
						} else {
							add_backlist
									.setBackgroundResource(R.drawable.srprofilefooterremoveblacklistbutton);
							dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.msg_title)
							.setMessage("该用户已被添加到黑名单，您将无法收到改用户的消息")
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
						}
					
				}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			finish();
			overridePendingTransition(R.anim.slide_in_from_left,
					R.anim.slide_out_from_right);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置用户信息详情
	 */
	private void setUserDetail() {
		// The avatar URL uses the fetched u_id rather than the userID extra.
		imgUser.setImageUrl("http://service.example/user/avatar/"
				+ viewedUser.getUserID() + "/smallx", R.drawable.noavatar);
		// VIP status alone drives the avatar mark and the call button. This method sets the mark
		// but never clears it.
		if (viewedUser.getIsVipUser()) {
			imgUser.setMarkVisiblity(true);
		}
		userName.setText(viewedUser.getUserName());
		userDes.setText(viewedUser.getIntroduction());
		sex.setText(viewedUser.getSex());
		age.setText(viewedUser.getAge());
		job.setText(viewedUser.getJob());
		company.setText(viewedUser.getCompany());
		hobby.setText(viewedUser.getHobby());
		address.setText(viewedUser.getAddress());
		introduction.setText(viewedUser.getDes());
		if (viewedUser.getIsVipUser()) {
			dail_phone.setVisibility(View.VISIBLE);
		}else{
			dail_phone.setVisibility(View.INVISIBLE);
		}
		LinearLayout.LayoutParams imageView_LayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Resets the info block to full width and wrap-content height after its texts change.
		lin_in.setLayoutParams(imageView_LayoutParams);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				proressDlg = ProgressDialog.show(UserDetailActivity.this,
						"", getResources().getString(R.string.loading), true);
				proressDlg.setCancelable(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				setUserPhoto();
				// 获取该用户信息
				viewedUser = setUserDetailInfo();
				getcontactSource();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (proressDlg != null) {
					proressDlg.dismiss();
				}
				title.setText(getResources().getString(R.string.userprofile));
				// Keeps strUserName in step with the fetched name, so saveData and saveBlacklist
				// store that name.
				strUserName = viewedUser.getUserName();
				grid_user_photo.setAdapter(adapter);
				int grid_height = 80;
				// The grid shows four photos per row, at most 8 photos (GridAdapter), and each row is
				// 80 px tall, so the height is rounded up to whole rows: 5 to 12 photos give 160.
				int shown = Math.min(list.size(), 8);
				if (shown % 4 == 0) {
					grid_height = 80 * (shown / 4);
				} else {
					grid_height = 80 * ((shown / 4) + 1);
				}
				LinearLayout.LayoutParams imageView_LayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, grid_height);
				grid_user_photo.setLayoutParams(imageView_LayoutParams);
				mPullToRefreshView.onHeaderRefreshComplete();
				setUserDetail();
				// The label comes from the local role store, not from the server's contact list.
				add_user.setText(isFriend(userID) ? R.string.remove_user : R.string.add_user);

				// With no signed-in name, the blacklist button always shows the add image.
				if(MyUserInfo.getInstance() == null || "".equals(MyUserInfo.getInstance().getUserName())){
					add_backlist
						.setBackgroundResource(R.drawable.srprofilefooteraddblacklistbutton);
				}else{
					if (!isBlacklist(userID)) {
						add_backlist
								.setBackgroundResource(R.drawable.srprofilefooteraddblacklistbutton);

					} else {
						add_backlist
								.setBackgroundResource(R.drawable.srprofilefooterremoveblacklistbutton);

					}
				}
			}
		}.execute();
	}

	/**
	 * Fetches the signed-in user's contacts on the refresh worker thread. It seeds them into the
	 * local store as Friend only when IsOtherUserExsits reports no stored users; otherwise the
	 * fetched list is dropped.
	 */
	private void getcontactSource() {
		List<User> list = new ArrayList<User>();
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("_os_version", "" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", "" + System.currentTimeMillis()));

		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "http://service.example/api/contact/listAll?";
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

		// Sends the signed-in user's uuid, not the profile owner's userID.
		postParams.add(new BasicNameValuePair("uid", MyUserInfo.getInstance().getUuid()));
		String result = FLHttpRequest.HttpPost(url, postParams);
		try {
			JSONObject json_data = new JSONObject(result);
			if (json_data.getInt("code") == 0) {
				JSONObject jsonObject = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					User user = new User();
					user.setUserID(js_item.getInt("u_id"));
					user.setUserName(js_item.getString("u_name"));
					user.setUserTalk(js_item.getString("u_description"));
					list.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!DBHelper.getInstance(this).IsOtherUserExsits()) {
			for (int i = 0; i < list.size(); i++) {
				OtherUsersModel ou = new OtherUsersModel();
				ou.setuId(String.valueOf(list.get(i).getUserID()));
				ou.setuName(list.get(i).getUserName());
				ou.setUserRole(OtherUsersModel.UserRole.Friend);
				DBHelper.getInstance(this).InsertOtherUsers(ou);
			}
		}
	}

	/**
	 * Reads the role of the userID field; the uID argument is not used. Friend_BlackList counts as
	 * a friend, so a blacklisted friend still returns true.
	 */
	private Boolean isFriend(String uID) {
		if (DBHelper.getInstance(this).GetUserRole(userID, OtherUsersModel.UserRole.Friend) != OtherUsersModel.UserRole.Friend
				&& DBHelper.getInstance(this).GetUserRole(userID, OtherUsersModel.UserRole.Friend_BlackList) != OtherUsersModel.UserRole.Friend_BlackList) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the role of the userID field, not uID, and counts both BlackList and Friend_BlackList
	 * as blacklisted.
	 */
	private Boolean isBlacklist(String uID) {
		if (DBHelper.getInstance(this).GetUserRole(userID, OtherUsersModel.UserRole.BlackList) != OtherUsersModel.UserRole.BlackList
				&& DBHelper.getInstance(this).GetUserRole(userID,
				OtherUsersModel.UserRole.Friend_BlackList) != OtherUsersModel.UserRole.Friend_BlackList) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes the role that toggles friendship and keeps the blacklist flag: Friend to Stranger,
	 * Friend_BlackList to BlackList, Stranger to Friend, BlackList to Friend_BlackList. The record
	 * carries strUserName.
	 */
	private void saveData(String uID) {
		OtherUsersModel newUser = new OtherUsersModel();
		newUser.setuId(userID);
		newUser.setuName(strUserName);
		if (isFriend(userID)) {
			if (isBlacklist(userID))
				newUser.setUserRole(OtherUsersModel.UserRole.BlackList);
			else
				newUser.setUserRole(OtherUsersModel.UserRole.Stranger);
		} else {
			if (isBlacklist(userID))
				newUser.setUserRole(OtherUsersModel.UserRole.Friend_BlackList);
			else
				newUser.setUserRole(OtherUsersModel.UserRole.Friend);
		}
		DBHelper.getInstance(this).InsertOtherUsers(newUser);
	}

	/**
	 * Writes the role that toggles the blacklist flag and keeps friendship: BlackList to Stranger,
	 * Friend_BlackList to Friend, Friend to Friend_BlackList, Stranger to BlackList.
	 */
	private void saveBlacklist(String uID) {
		OtherUsersModel newUser = new OtherUsersModel();
		newUser.setuId(userID);
		newUser.setuName(strUserName);
		if (isBlacklist(userID)) {
			if (isFriend(userID))
				newUser.setUserRole(OtherUsersModel.UserRole.Friend);
			else
				newUser.setUserRole(OtherUsersModel.UserRole.Stranger);
		} else {
			if (isFriend(userID))
				newUser.setUserRole(OtherUsersModel.UserRole.Friend_BlackList);
			else
				newUser.setUserRole(OtherUsersModel.UserRole.BlackList);
		}

		// onTouch reads this role back through isBlacklist right after the call to choose its
		// notice.
		DBHelper.getInstance(this).InsertOtherUsers(newUser);
	}

}
