/*
 * Shows one announcement in a WebView and offers ways to contact the user who posted it and to
 * share it. The announcement ID and poster ID arrive as intent extras, and the ID is saved to the
 * local database as read. When a page finishes loading, injected JavaScript calls back into
 * MyJavaScriptHandler with the page's title meta, which reveals the share button and stores the
 * name used in share text. A background request loads the poster's profile into the user field,
 * and the avatar, chat and call actions do nothing until that field is set.
 */
package com.pelbevio.announce;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.chat.ChatActivity;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.house.EstateController;
import com.pelbevio.model.CallsHistory;
import com.pelbevio.model.User;
import com.pelbevio.setting.LoginActivity;
import com.pelbevio.user.UserDetailActivity;
import com.pelbevio.util.StringUtil;
import com.pelbevio.widget.NetImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.privarel.chatapp.data.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AnnounceDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private WebView webView;
	private ProgressBar progressBar;
	private TextView btn_pre, btn_next, title, userName, start_chat, dail_phone;
	private NetImageView imgicon;
	/**
	 * aID and aName start empty, so the page URL and the share text can still be built when the
	 * extras or the page title never arrive; aName is set only by MyJavaScriptHandler.show.
	 */
	private String aID = "", aName = "", uId;
	private DBHelper dbHelper;
	/**
	 * Stays null until userView gets a response with code 0, and also when uId is "0" because no
	 * request is made then; onClick checks it before every contact action.
	 */
	private User user;
	/**
	 * This one share service is set up in init and addWXPlatform, opened from the share button,
	 * and used again in onActivityResult to finish SSO logins.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share.coo", RequestType.SOCIAL);
	private LinearLayout grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.announce_detail);
		init();
	}

	private void init() {
		// 添加新浪微博
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		// 添加腾讯微博
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		mController.getConfig().setSsoHandler(
				new QZoneSsoHandler(AnnounceDetailActivity.this));
		dbHelper = DBHelper.getInstance(this);
		Intent intenGet = getIntent();
		// ID and uId are read only when a Title extra is present; if it is absent, aID stays empty
		// and the page loads with an empty aId.
		if (intenGet.hasExtra("Title")) {
			aID = intenGet.getStringExtra("ID");
			uId = intenGet.getStringExtra("uId");
			DBHelper.getInstance(AnnounceDetailActivity.this)
					.insertAnnounceReadID(aID);
		}
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
		btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		btn_next = (TextView) this.findViewById(R.id.btn_next);
		title = (TextView) this.findViewById(R.id.title);

		// The right-hand navigation button is reused as the share button; it stays hidden until
		// the page reports its title.
		btn_next.setBackgroundResource(R.drawable.nav_more);
		FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) btn_next
				.getLayoutParams();
		lParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		lParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		btn_next.setLayoutParams(lParams);

		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		btn_next.setVisibility(View.GONE);
		btn_pre.setText(getResources().getString(R.string.btn_back));
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);

		userName = (TextView) this.findViewById(R.id.userName);
		title.setText("正文");
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		// JavaScript has to be enabled for the injected call to window.handler in onPageFinished
		// to run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.requestFocus();

		webView.getSettings().setLoadWithOverviewMode(true);
		// The name "handler" must match the window.handler object used by the injected script.
		webView.addJavascriptInterface(new MyJavaScriptHandler(), "handler");
		webView.setWebViewClient(new MyWebviewclient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Pass the page's title meta back to the native handler
				view.loadUrl("javascript:window.handler.show($(\"meta[name='title']\").attr('content')+'##'+$(\"meta[name='title']\").attr('value'));");
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		webView.loadUrl("https://app-server.example/announce/view?aId=" + aID);
		imgicon = (NetImageView) this.findViewById(R.id.imgicon);
		imgicon.setClickable(true);
		imgicon.setOnClickListener(this);

		start_chat = (TextView) this.findViewById(R.id.start_chat);
		start_chat.setClickable(true);
		start_chat.setOnClickListener(this);

		dail_phone = (TextView) this.findViewById(R.id.dail_phone);
		dail_phone.setClickable(true);
		dail_phone.setOnClickListener(this);
		grid = (LinearLayout) findViewById(R.id.grid_user_photo);
		// The string "0" means the announcement has no poster, so no profile is requested and the
		// poster row is hidden.
		if (!uId.equals("0")) {
			userView();
		} else {
			// 移除“公告发起人”字段和View栏
			grid.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.imgicon: {
			// user stays null until the sponsor's profile has loaded
			if (user == null)
				break;
			Intent userIntent = new Intent();
			userIntent.setClass(this, UserDetailActivity.class);
			userIntent.putExtra("UserID", user.getUserID() + "");
			userIntent.putExtra("UserName", user.getUserName() + "");
			userIntent.putExtra("Title", getResources()
					.getString(R.string.btn_back));
			intentTo(userIntent);
		}
			break;
		case R.id.start_chat: {
			// Chat needs a logged-in local user; otherwise LoginActivity starts with request code
			// 1234, and that result also passes through onActivityResult.
			if (this.dbHelper.UserExists()) {
				if (user == null)
					break;
				UserInfo userInfo = new UserInfo();
				userInfo.setUuid(uId);
				userInfo.setUserName(user.getUserName());
				Intent intent2 = new Intent();
				intent2.putExtra("Title", user.getUserName());
				intent2.setClass(AnnounceDetailActivity.this, ChatActivity.class);
				intent2.putExtra(ChatActivity.KEY_CHAT_TO_USER, userInfo);
				startActivity(intent2);
				overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.slide_out_from_left);
			} else {
				intent = new Intent();
				intent.setClass(AnnounceDetailActivity.this, LoginActivity.class);
				startActivityForResult(intent, 1234);
				overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.slide_out_from_left);
			}
		}
			break;
		case R.id.dail_phone: {
			if (user == null)
				break;
			// Example: for uId "42", 6000000 + 42 gives 6000042, so the dialog shows
			// "55555转6000042" and the call uses "55555,6000042". Integer.valueOf throws if uId is
			// not a number.
			final String shownCallNo = "55555转"
					+ (6000000 + Integer.valueOf(uId));
			final String callNo = "55555,"
					+ (6000000 + Integer.valueOf(uId));
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("温馨提示").setMessage("确认拨打 " + shownCallNo);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String action = Intent.ACTION_CALL;
					// ACTION_CALL dials at once without the dialer screen; "%23" is the
					// percent-encoded '#' added after the number.
					startActivity(new Intent(action, Uri.parse("tel:" + callNo
							+ "%23")));
					// The call is saved to the local history right after the call intent is
					// started, with no check that it connected.
					CallsHistory calls = new CallsHistory();
					calls.setCallId(uId);
					calls.setCallIcon("http://app-server.example/user/avatar/"
							+ user.getUserID() + "/smallx");
					calls.setCallTitle(user.getUserName()
							+ user.getIntroduction());
					calls.setCallType("user");
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// A new formatter is made for each call; the timestamp uses the device's
					// default time zone.
					String date = sDateFormat.format(new Date());
					calls.setCallDt(date);
					DBHelper.getInstance(AnnounceDetailActivity.this)
							.SaveCall(calls);
				}
			});
			builder.show();
		}
			break;
		case R.id.btn_pre:
			this.closeActivity();
			break;
		case R.id.btn_next: {
			// Sharing is blocked with a toast when the device reports no network.
			if (!CommonAndroid.isNetworkAvailable(this)) {
				Toast.makeText(this, "网络不可用，无法分享", Toast.LENGTH_LONG).show();
				break;
			}
			MobclickAgent.updateOnlineConfig(this);
			// Example: with aName "Open day" and aID "17", the text is the name, the app tag and
			// the announcement link ending in aId=17; an empty aName leaves just the tag and link.
			String keyString = aName
					+ "（来自楼市通App）http://app-server.example/announce/view?aId="
					+ aID;
			addWXPlatform(keyString);
			mController
					.getConfig()
					.setPlatformOrder(SHARE_MEDIA.WEIXIN_CIRCLE,
							SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN,
							SHARE_MEDIA.TENCENT);
			mController.openShare(this, false);
		}
			break;
		default:
			break;
		}
	}

	private void userView() {
		// The profile request runs off the UI thread; onPostExecute runs on the UI thread, so it
		// can fill the views directly.
		AsyncTask<Void, Void, String> task_userView = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return EstateController.userView(uId);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject json_data = new JSONObject(result);
					// Only code 0 fills user; any other code leaves user null and the contact
					// buttons keep doing nothing.
					if (json_data.getInt("code") == 0) {
						JSONObject jsonObject = json_data.getJSONObject("data");
						user = new User();
						user.setAvatarPath(jsonObject.getString("u_avatar_path"));
						// The flag is true only for the exact string "1"; any other value means
						// not VIP.
						user.setIsVipUser("1".equals(jsonObject.getString("u_is_vip")));
						user.setUserID(jsonObject.getInt("u_id"));
						user.setUserName(jsonObject.getString("u_name"));
						user.setIntroduction(jsonObject
								.getString("u_signature"));
						userName.setText(user.getUserName());
						imgicon.setImageUrl("http://app-server.example/user/avatar/"
								+ user.getUserID() + "/smallx",
								R.drawable.noavatar);
						if (user.getIsVipUser()) {
							imgicon.setMarkVisiblity(true);
						}
					}
				} catch (JSONException e) {
					// A parse failure is only logged; user may then be left partly filled or still
					// null.
					e.printStackTrace();
				}
			}
		};
		AsyncTaskUtils.exe(task_userView);
	}

	/**
	 * Registers both the friend and the circle share targets with the same link, and sets the
	 * share text that is used when no image is given.
	 */
	private void addWXPlatform(String shareContent) {
		String appId = "YOUR_WX_APP_ID"; // 微信app_id
		String contentUrl = "http://app-server.example/announce/view?aId=" + aID; // 分享微信好友点击跳转的链接
		mController.getConfig().supportWXPlatform(this, appId, contentUrl);

		// 设置需要分享的链接
		mController.getConfig().supportWXCirclePlatform(this, appId, contentUrl);

		mController.setShareContent(shareContent);
		String houseUrl = "";
		// houseUrl is an optional extra; when it is empty, only text is shared and no image media
		// is set.
		if (getIntent().hasExtra("houseUrl")) {
			houseUrl = getIntent().getStringExtra("houseUrl");
		}
		if (!StringUtil.isEmpty(houseUrl)) {
			// 朋友圈
			CircleShareContent circleMedia = new CircleShareContent(
					new UMImage(AnnounceDetailActivity.this, houseUrl));
			circleMedia.setShareContent(shareContent);
			circleMedia.setTitle(shareContent);
			// setShareMedia is called for the circle content and then for the friend content, each
			// carrying the same image and text.
			mController.setShareMedia(circleMedia);
			UMImage mUMImgBitmap = new UMImage(AnnounceDetailActivity.this,
					houseUrl);
			WeiXinShareContent weixinContent = new WeiXinShareContent(
					mUMImgBitmap);
			weixinContent.setShareContent(shareContent);
			weixinContent.setTitle(shareContent);
			mController.setShareMedia(weixinContent);
		}
	}

	private String changeUrlToName(String url) {
		return url.replaceAll(":", "_").replaceAll("//", "_")
				.replaceAll("/", "_").replaceAll("=", "_").replaceAll(",", "_")
				.replaceAll("&", "_");
	}

	/**
	 * 根据requestCode获取对应的SsoHandler
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	class MyWebviewclient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Calls from page JavaScript arrive on a WebView background thread, so UI changes are posted
	 * through runOnUiThread.
	 */
	class MyJavaScriptHandler {

		@JavascriptInterface
		public void show(String data) {
			final String resString = data;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btn_next.setVisibility(View.VISIBLE);
					// Only the part before the first "##" is kept, so "Open day##x" gives "Open
					// day"; text with no "##" is kept whole.
					String[] arr = resString.split("##");
					aName = arr[0];
				}
			});
		}
	}
}
