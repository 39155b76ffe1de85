/*
 * Builds the "mine" menu screen and routes each row tap to its feature screen. init reads the
 * call-history count and the unread-chat badge, then either opens LoginActivity for a result when
 * DBHelper holds no user, or shows the stored user's name and avatar. onActivityResult matches the
 * request codes LOGINAC, SAVEUSER and LOGOUT to refresh the header or reopen login. onClick checks
 * the database for a user on every tap and offers a login dialog when there is none. onResume
 * refreshes the badge and the call count on return. Screen transitions are applied on getParent(),
 * so the screen expects a hosting parent activity.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.chat.ChatMessageDbAdapter;
import com.pelbevio.chat.ThreadsActivity;
import com.pelbevio.common.AppSingleton;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.model.User;
import com.pelbevio.widget.NetImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

public class MyMoreActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult. LOGINAC comes from init, the login dialog
	 * and the logout branch; SAVEUSER from the profile row; LOGOUT from the settings row.
	 * onActivityResult compares them with requestCode.
	 */
	private static final int LOGINAC = 561;
	private static final int LOGOUT = 562;
	private static final int SAVEUSER = 564;
	User user;
	/**
	 * Number of entries in DBHelper's call list. It stays 0 when the list is null.
	 */
	private int callsCounts = 0;
	private TextView tvUserName;
	private TextView rtvCallsCount;
	private View btnUserIcon;
	private View myclients, estatespay, recommand, recommandclient, myfavorite,
			version_check, viewhistory, mycall, setting;
	private View chat_record;
	private TextView rtv_chat_record;
	DBHelper dbHelper; // 引用 DBHelper
	private TextView title, btn_pre, btn_next;
	private NetImageView imgUser;
	/**
	 * Set to true after a successful login result and overwritten with UserExists() on every
	 * click. It is null until one of those runs.
	 */
	private Boolean isLoginBoolean;
	/**
	 * One social service shared by the whole screen: the SSO handlers registered in onCreate are
	 * looked up again by request code in onActivityResult, and the share row configures and opens
	 * this same controller.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share.coo", RequestType.SOCIAL);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mymore);
		dbHelper = DBHelper.getInstance(this); // 调用 DBHelper
		// Three SSO handlers are registered before init, so their authorization results can be
		// routed back through onActivityResult.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		mController.getConfig().setSsoHandler(new QZoneSsoHandler(MyMoreActivity.this));
		init();
	}

	private void init() {
		// The count is fetched before any view is bound; a null list leaves callsCounts at 0, so
		// the calls row shows "0".
		List<CallsHistory> mCallsHistories = dbHelper.getCallsList();
		if (mCallsHistories != null) {
			callsCounts = dbHelper.getCallsList().size();
		}
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);
		btn_pre.setVisibility(View.GONE);
		title.setText(R.string.mine);
		btn_next.setVisibility(View.GONE);
		// 用户头像信息
		btnUserIcon = findViewById(R.id.btnUserIcon);
		tvUserName = (TextView) btnUserIcon.findViewById(R.id.left_txt_1);
		imgUser = (NetImageView) btnUserIcon.findViewById(R.id.imgUser);
		// Placeholder avatar and empty name; they are replaced at the end of init only when a user
		// is stored.
		imgUser.setImageUrl("", R.drawable.noavatar);
		tvUserName.setText("");
		btnUserIcon.setClickable(true);
		btnUserIcon.setOnClickListener(this);
		// 聊天记录
		chat_record = findViewById(R.id.chat_record);
		TextView tv_chat_record = (TextView) chat_record
				.findViewById(R.id.left_txt_1);
		TextView rtv_chat = (TextView) chat_record
				.findViewById(R.id.right_txt_1);
		rtv_chat.setText("");
		rtv_chat_record = (TextView) chat_record.findViewById(R.id.item_badge);
		rtv_chat_record.setVisibility(View.VISIBLE);
		// Publishes the badge view through AppSingleton's static field, alongside the shared
		// unread count it displays.
		AppSingleton.rtv_chat_record = rtv_chat_record;
		// Badge rule, repeated in onResume: a count of 0 or less hides the badge; 1 to 99 shows
		// the number, e.g. 42 shows "42"; 100 or more shows "99+". The VISIBLE set just above is
		// overwritten here.
		if (AppSingleton.unReadCount > 0) {
			rtv_chat_record.setVisibility(View.VISIBLE);
			if (AppSingleton.unReadCount < 100) {// 数字显示非在两位数以上时
				rtv_chat_record
						.setText(String.valueOf(AppSingleton.unReadCount));
			} else {
				rtv_chat_record.setText("99+");
			}
		} else
			rtv_chat_record.setVisibility(View.GONE);
		tv_chat_record.setText(R.string.chat_history);
		chat_record.setClickable(true);
		chat_record.setOnClickListener(this);
		// 保存的房源
		myfavorite = findViewById(R.id.myfavorite);
		TextView tv_1 = (TextView) myfavorite.findViewById(R.id.left_txt_1);
		TextView rtv_1 = (TextView) myfavorite.findViewById(R.id.right_txt_1);
		rtv_1.setText("");
		tv_1.setText(R.string.my_favorite);
		myfavorite.setClickable(true);
		myfavorite.setOnClickListener(this);
		// 浏览记录
		viewhistory = findViewById(R.id.viewhistory);
		TextView tv_2 = (TextView) viewhistory.findViewById(R.id.left_txt_1);
		TextView rtv_2 = (TextView) viewhistory.findViewById(R.id.right_txt_1);
		rtv_2.setText("");
		tv_2.setText(R.string.browse_recored);
		viewhistory.setClickable(true);
		viewhistory.setOnClickListener(this);
		// 通话记录
		mycall = findViewById(R.id.mycall);
		TextView tv_3 = (TextView) mycall.findViewById(R.id.left_txt_1);
		rtvCallsCount = (TextView) mycall.findViewById(R.id.right_txt_1);
		// Shown once here and refreshed in onResume whenever the list is non-null.
		rtvCallsCount.setText(String.valueOf(callsCounts));
		tv_3.setText(R.string.my_call);
		mycall.setClickable(true);
		mycall.setOnClickListener(this);
		// 推荐客户
		recommandclient = findViewById(R.id.recommandclient);
		TextView tv_4 = (TextView) recommandclient
				.findViewById(R.id.left_txt_1);
		tv_4.setText(R.string.recommandclient);
		recommandclient.setClickable(true);
		recommandclient.setOnClickListener(this);
		// 我的客户
		myclients = findViewById(R.id.myclients);
		TextView tv_5 = (TextView) myclients.findViewById(R.id.left_txt_1);
		tv_5.setText(R.string.myclinets);
		myclients.setClickable(true);
		myclients.setOnClickListener(this);
		// 房产支付
		estatespay = findViewById(R.id.estatespay);
		TextView tv_6 = (TextView) estatespay.findViewById(R.id.left_txt_1);
		tv_6.setText(R.string.estatespay);
		estatespay.setClickable(true);
		estatespay.setOnClickListener(this);
		// 分享
		recommand = findViewById(R.id.recommand);
		TextView tv_8 = (TextView) recommand.findViewById(R.id.left_txt_1);
		tv_8.setText(R.string.recommand);
		recommand.setClickable(true);
		recommand.setOnClickListener(this);
		// 版本更新
		version_check = findViewById(R.id.version_check);
		TextView tv_9 = (TextView) version_check.findViewById(R.id.left_txt_1);
		tv_9.setText(R.string.version_check);
		version_check.setClickable(true);
		version_check.setOnClickListener(this);
		// 设置
		setting = findViewById(R.id.setting);
		TextView tv_7 = (TextView) setting.findViewById(R.id.left_txt_1);
		tv_7.setText(R.string.setting);
		setting.setClickable(true);
		setting.setOnClickListener(this);
		// With no stored user, login opens for a result under LOGINAC and the header is filled
		// later in onActivityResult. Otherwise the name and an avatar URL built from the user ID
		// are shown now.
		if (!dbHelper.UserExists()) {
			Intent logIntent = new Intent();
			logIntent.setClass(this, LoginActivity.class);
			intentToResult(logIntent, LOGINAC);

		} else {
			user = dbHelper.GetUserInfo();
				// 显示用户登录的信息
				tvUserName.setText(user.getUserName());
				imgUser.setImageUrl("http://m.example/user/avatar/" + user.getUserID() + "/smallx",
						R.drawable.noavatar);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
		    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// Only RESULT_OK is handled; a cancelled return leaves the screen unchanged.
		switch (resultCode) {
		case RESULT_OK:
			// A login counts only when the result carries the extra "islogin" equal to "loged".
			// The user is then re-read from the database to fill the header.
			if ((requestCode == LOGINAC) && (data != null)
					&& (data.getStringExtra("islogin").equals("loged"))) {
				isLoginBoolean = true;
				user = dbHelper.GetUserInfo();
					tvUserName.setText(user.getUserName());
					imgUser.setImageUrl(
							"http://m.example/user/avatar/" + user.getUserID() + "/smallx",
							R.drawable.noavatar);
				Toast.makeText(this, "登陆成功", Toast.LENGTH_LONG).show();
			}
			// The profile screen may change the name or avatar, so the user is re-read and the
			// header redrawn.
			if (requestCode == SAVEUSER) {
				user = dbHelper.GetUserInfo();
				tvUserName.setText(user.getUserName());
				imgUser.setImageUrl(
						"http://m.example/user/avatar/" + user.getUserID() + "/smallx",
						R.drawable.noavatar);
			}

			// When settings reports "islogout" as "logout", login is reopened under LOGINAC, so a
			// new login comes back through the first branch above.
			if (requestCode == LOGOUT && (data != null)
					&& (data.getStringExtra("islogout").equals("logout"))) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivityForResult(intent, LOGINAC);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);

			}
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onClick(View v) {
		// Login state is re-read from the database on every tap instead of cached, so a user
		// removed since onCreate is caught here.
		isLoginBoolean = dbHelper.UserExists();
		if (!isLoginBoolean) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed by back. "Yes" opens login under LOGINAC; "No" just
			// closes it. The row that was tapped is not opened afterwards either way.
			builder.setMessage("是否需要登陆并查看?")
					.setCancelable(false)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent();
									intent.setClass(MyMoreActivity.this,
											LoginActivity.class);
									startActivityForResult(intent, LOGINAC);
									getParent().overridePendingTransition(
											R.anim.slide_in_from_right,
											R.anim.slide_out_from_left);
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		} else {
		    
			// Only the profile and settings rows start for a result, because their results change
			// this screen; every other row is a plain startActivity with the same slide
			// transition.
			switch (v.getId()) {
			// 用户资料
			case R.id.btnUserIcon:
				Intent userIntent = new Intent();
				userIntent.setClass(this, UserProfileActivity.class);
				startActivityForResult(userIntent, SAVEUSER);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			// 我的客户
			case R.id.myclients:
				Intent myclients = new Intent();
				myclients.setClass(this, MyClientsActivity.class);
				startActivity(myclients);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			case R.id.chat_record:
				Intent chat_recordIntent = new Intent();
				chat_recordIntent.setClass(this, ThreadsActivity.class);
				startActivity(chat_recordIntent);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			// 收藏房源
			case R.id.myfavorite:
				Intent favoriteIntent = new Intent();
				favoriteIntent.setClass(this, MyFavoriteActivity.class);
				startActivity(favoriteIntent);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			// 浏览记录
			case R.id.viewhistory:
				Intent historyIntent = new Intent();
				historyIntent.setClass(this, ViewHistoryActivity.class);
				startActivity(historyIntent);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			// 我的通话
			case R.id.mycall:
				Intent callsIntent = new Intent();
				callsIntent.setClass(this, CallsHistoryActivity.class);
				startActivity(callsIntent);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			// 推荐客户
			case R.id.recommandclient:
				Intent recmdClient = new Intent();
				recmdClient.setClass(this, RecmdClientActivity.class);
				startActivity(recmdClient);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			// 房产支付
			case R.id.estatespay:
				Intent estatespay = new Intent();
				estatespay.setClass(this, EstatePayActivity.class);
				startActivity(estatespay);
				getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;
			case R.id.recommand:
				// 分享
				if (!CommonAndroid.isNetworkAvailable(this)) {
					Toast.makeText(this, "网络不可用，无法分享", Toast.LENGTH_LONG)
							.show();
				} else {
					MobclickAgent.updateOnlineConfig(this);
					String keyString = MobclickAgent.getConfigParams(this,
							"appshare");
					addWXPlatform(keyString);
					mController.getConfig().setPlatformOrder(
								SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
								SHARE_MEDIA.WEIXIN,
								SHARE_MEDIA.TENCENT);
					mController.openShare(this, false);
				}
				break;
			// 版本更新
			case R.id.version_check:
				// Auto popup is turned off, so results arrive only through the listener. It
				// handles statuses 0 and 1; any other status gives no feedback beyond the
				// "checking" toast.
				UmengUpdateAgent.update(this);
				Toast.makeText(this, "正在检查...", Toast.LENGTH_SHORT).show();
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus) {
						case 0: // has update
							UmengUpdateAgent.showUpdateDialog(
									MyMoreActivity.this, updateInfo);
							break;
						case 1: // has no update
							Toast.makeText(MyMoreActivity.this, "当前已经是最新版本",
									Toast.LENGTH_SHORT).show();
							break;
						}
					}
				});
				break;
			case R.id.setting:
			    Intent setting = new Intent();
			    setting.setClass(this, SettingActivity.class);
			    // Started under LOGOUT so that a logout result reopens login in onActivityResult.
			    startActivityForResult(setting, LOGOUT);
			    getParent().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Registers the WX and WX-circle platforms with the app ID and content URL, then sets the
	 * share text. Runs on every share tap, just before the panel opens.
	 */
	private void addWXPlatform(String shareContent) {
		// 添加微信平台

		// 在微信开发平台注册应用的AppID
		String appId = "YOUR_WECHAT_APP_ID";
		// 微信图文分享必须设置一个url
		String contentUrl = "http://app.example/";

		// 支持微信及微信朋友圈
		mController.getConfig().supportWXPlatform(this, appId, contentUrl);
		mController.getConfig().supportWXCirclePlatform(this, appId, contentUrl);
		// 设置分享内容
		mController.setShareContent(shareContent);
	}
	/**
	 * Back does not finish this screen; it shows the application-exit dialog from CommonAndroid.
	 */
	public void onBackPressed() {
		CommonAndroid
				.ShowDialogCloseApplication(this, getString(R.string.application_exit));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The unread total is recomputed from ChatMessageDbAdapter on every resume and stored back
		// in AppSingleton, then shown with the same badge rule as init.
		int iUnreadChatMsgAll = ChatMessageDbAdapter.getInstance()
				.getUnreadChatMsgAll();
		AppSingleton.unReadCount = iUnreadChatMsgAll;
		if (AppSingleton.unReadCount > 0) {
			rtv_chat_record.setVisibility(View.VISIBLE);
			if (AppSingleton.unReadCount < 100) {// 数字显示非在两位数以上时
				rtv_chat_record
						.setText(String.valueOf(AppSingleton.unReadCount));
			} else {
				rtv_chat_record.setText("99+");
			}
		} else
			rtv_chat_record.setVisibility(View.GONE);
		// Refreshes the call count after returning from the call history. A null list keeps the
		// previous text.
		List<CallsHistory> mCallsHistories = dbHelper.getCallsList();
		if (mCallsHistories != null) {
			callsCounts = dbHelper.getCallsList().size();
			rtvCallsCount.setText(String.valueOf(callsCounts));
		}
	}

}
