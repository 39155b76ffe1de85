/*
 * Lets a user sign in by email and password, or through Weibo or QQ, and opens MainActivity once
 * the account is saved locally. The email path runs on a worker thread: onClick validates the
 * fields, shows a progress dialog, creates MyHandler on the UI thread and starts MyRun. MyRun's
 * login() posts the credentials, fetches the profile, registers the push alias and saves the user,
 * then reports back through MyHandler message codes. The partner paths take an OAuth token from
 * the SDK, read the partner profile from that service and pass it to LoginByQQOrWeibo, which
 * registers it with the app server and saves the result. Every request to the app server carries
 * the same signed set of client parameters in its query string.
 */
package com.pelbevio.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pelbevio.R;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.chat.SendMessageProcessor;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.common.Validate;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.User;
import com.pelbevio.setting.RegisterActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OldLoginActivity extends BaseActivity  implements View.OnClickListener{
	/**
	 * Message codes that login() sends to MyHandler.
	 */
	private static final int PROGRESSDLGWAIT = 510;
	private static final int DIALOGLOGIN = 511;
	private static final int SAVELOGINFAILD = 512;
	/**
	 * Request code for the registration screen, matched in onActivityResult.
	 */
	private static final int REGISTER = 513;
	private TextView title,register;
	private TextView btn_pre, btn_next;
	private TextView login;
	private EditText account, password;
	private ImageView weiboLoginButton;
	private String LoginMsg = null;
	DBHelper dbHelper;
	/**
	 * Created in onClick just before the worker starts and dismissed by MyHandler on either
	 * outcome, so it must exist before any message arrives.
	 */
	private ProgressDialog proressDlg = null;
	/**
	 * Built on the UI thread in onClick, so its messages are handled there; login() reads it from
	 * the worker thread, so it must be set before the thread starts.
	 */
	private MyHandler mHandler = null;
	private MyRun myRun = null;	
	private TextView mText;
	// 新浪微博
	public static Oauth2AccessToken accessToken;
	/**
	 * Weibo app key and redirect URL passed to Weibo.getInstance; SCOPE is reused for the QQ login
	 * request.
	 */
	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.sina.com";
	private static final String SCOPE = "all";
	private Weibo mWeibo;
	private ImageView mLoginButton;
	// QQ
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private Tencent mTencent;
	/**
	 * Filled by setUserDetailInfo, which replaces it with a new User on each call.
	 */
	private User profile;
	/**
	 * Set by login() from the server's u_id before setUserDetailInfo runs, which sends it as the
	 * uid parameter.
	 */
	String userID;
	User userLogin;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oldlogin);
		init();
	}
	/**
	 * Binds the views and routes clicks from the back, forgot-password, login, register, Weibo and
	 * QQ controls to onClick; also creates the Weibo and Tencent SDK instances the partner logins
	 * rely on.
	 */
	private void init() {
		dbHelper=DBHelper.getInstance(this);
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);		
		btn_pre.setText(R.string.btn_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		title.setText(R.string.title_login);
		btn_next.setText(R.string.forgetpwd);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		account = (EditText) findViewById(R.id.account);
		account.setCompoundDrawablePadding(30);
		password = (EditText) findViewById(R.id.password);
		login = (TextView) findViewById(R.id.login);
		login.setClickable(true);
		login.setOnClickListener(this);
		register= (TextView)findViewById(R.id.register);
		register.setClickable(true);
		register.setOnClickListener(this);
		// 新浪
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		weiboLoginButton = (ImageView) findViewById(R.id.weibo_login_btn);
		weiboLoginButton.setClickable(true);
		weiboLoginButton.setOnClickListener(this);
		// QQ
		mTencent = Tencent.createInstance(APP_ID, getApplicationContext());
		mLoginButton = (ImageView) findViewById(R.id.qq_login_btn);
		mLoginButton.setClickable(true);
		mLoginButton.setOnClickListener(this);
	}
	/**
	 * Runs on the MyRun worker thread and blocks on two network calls before it reports back. On
	 * code 0 it builds a User from the data object, replaces its name with the profile screen
	 * name, registers push, saves it and posts PROGRESSDLGWAIT; on any other code or unparseable
	 * JSON it posts DIALOGLOGIN.
	 */
	private void login() {
		// PATH是调用WebService的URL，参数直接跟在url之后
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();        
        // The four client parameters are signed with gen_sig, and the query string is built from
        // the same list with sig appended last, so any parameter added here must go in before
        // gen_sig is called.
        nameValuePair.add(new BasicNameValuePair("_os_version", ""+android.os.Build.VERSION.SDK_INT));
        nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
        nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
        // The current time in milliseconds is part of the signed set, so each request signs a
        // different input.
        nameValuePair.add(new BasicNameValuePair("_ts", ""+System.currentTimeMillis()));
        String sig=FLHttpRequest.gen_sig(nameValuePair);
		String PATH = "https://api.fangxun.example/api/user/login?";
		PATH+= FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// Both fields are trimmed, matching the checks in validate().
		postParams.add(new BasicNameValuePair("email", account.getText()
				.toString().trim()));
		postParams.add(new BasicNameValuePair("password", password.getText()
				.toString().trim()));
		postParams.add(new BasicNameValuePair("token", ""));
		
		String result=FLHttpRequest.HttpPost(PATH, postParams);
		// 对请求返回的结果进行解析
		JSONObject json_data;
		try {
			json_data = new JSONObject(result);
			if (json_data.getInt("code") == 0) {
				JSONObject jsonObject = json_data
						.getJSONObject("data");
				final User user = new User();
				user.setUserID(Integer.parseInt(jsonObject
						.getString("u_id")));
				user.setUserName(jsonObject.getString("u_name"));
				user.setMPwd(jsonObject.getString("u_password"));
				user.setAvatarPath(jsonObject
						.getString("u_avatar_path"));
				user.setSignature(jsonObject
						.getString("u_signature"));
				user.setIsVip(jsonObject.getString("u_is_vip"));
				// userID must be assigned before setUserDetailInfo, which reads it for the uid
				// parameter.
				userID=String.valueOf(user.getUserID());
				// If the profile request fails, setUserDetailInfo returns an unfilled User, so the
				// name taken here is whatever a new User holds rather than u_name.
				String screenName=setUserDetailInfo().getUserName();
				user.setUserName(screenName);
			      Set<String> tags =new LinkedHashSet<String>();
			      tags.add("all");
				// Registers the push alias as the user ID with the single tag "all", then resumes
				// push delivery.
				JPushInterface.setAliasAndTags(this, userID, tags);
			    JPushInterface.resumePush(this);
				dbHelper.SaveUser(user);
				Message message = mHandler
						.obtainMessage(PROGRESSDLGWAIT);
				message.sendToTarget();
			} else {
				String string = json_data.getString("message");
				Message messageLoginFaild = mHandler
						.obtainMessage(DIALOGLOGIN);
				messageLoginFaild.sendToTarget();
				LoginMsg = string;
			}
		} catch (JSONException e) {
			// A malformed response is reported to the user the same way as a rejected login.
			e.printStackTrace();
			mHandler.obtainMessage(DIALOGLOGIN).sendToTarget();
		}
	}
	@SuppressWarnings("null")
	private User setUserDetailInfo() {
		profile=new User();
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
       nameValuePair.add(new BasicNameValuePair("uid", userID));          
        nameValuePair.add(new BasicNameValuePair("_os_version", ""+android.os.Build.VERSION.SDK_INT));
        nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
        nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
        nameValuePair.add(new BasicNameValuePair("_ts", ""+System.currentTimeMillis()));
        String sig=FLHttpRequest.gen_sig(nameValuePair);
		String PATH = "http://api.fangxun.example/api//user/view?";
		PATH+= FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		String result=FLHttpRequest.HttpPost(PATH,null);
		Log.i("User detail", result);
		JSONObject json_data;
		try {
			json_data = new JSONObject(result);
			if (json_data.getInt("code") == 0) {
				JSONObject jsonObject = json_data
						.getJSONObject("data");
				profile.setProfileUrl(jsonObject.getString("u_avatar_path"));
				profile.setUserName(jsonObject.getString("screen_name"));
				profile.setDes(jsonObject.getString("u_description"));
				profile.setUserID(jsonObject.getInt("u_id"));
				profile.setJob(jsonObject.getString("u_job"));
				profile.setCompany(jsonObject.getString("u_company"));
				profile.setHobby(jsonObject.getString("u_fav"));
				profile.setAddress(jsonObject.getString("u_normal_place"));
				profile.setIntroduction(jsonObject.getString("u_signature"));
				profile.setSex("1".equals(jsonObject.getString("u_gender")) ? getString(R.string.male) : getString(R.string.female));
				profile.setAge(jsonObject.getString("u_age"));
				profile.setIsVipUser("1".equals(jsonObject.getString("u_is_vip")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return profile;
	}

	/**
	 * Checks run in order and only the first failure is shown as a toast. The password is trimmed
	 * before its length is tested, so it must be 6 to 30 characters inclusive: "abc12" (5) is
	 * rejected, "abc123" (6) passes.
	 */
	private Boolean validate() {
		Boolean isTrue = false;
		if (account.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.msg_name_is_empty, Toast.LENGTH_SHORT)
					.show();
			isTrue = false;
		} else if (!Validate.isEmail(account.getText().toString().trim())) {
			Toast.makeText(this, R.string.msg_email_is_invalidate,
					Toast.LENGTH_SHORT).show();
			isTrue = false;
		} else if (password.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.msg_password_is_empty,
					Toast.LENGTH_SHORT).show();
			isTrue = false;
		} else if (!(password.getText().toString().trim().length() >= 6 && password
				.getText().toString().trim().length() <= 30)) {
			Toast.makeText(this, R.string.msg_password_is_invalidate,
					Toast.LENGTH_SHORT).show();
			isTrue = false;
		} else {
			isTrue = true;
		}
		return isTrue;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTencent.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REGISTER:
			switch (resultCode) {
			case RESULT_OK:
				Intent intentMain = new Intent();
				intentMain.setClass(this, MainActivity.class);
				intentTo(intentMain);
				break;
			}
			break;
		}
	}
	/**
	 * Callbacks for the Weibo authorization dialog. Only onComplete continues the login; the other
	 * three show a toast with the reason.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid=values.getString("uid");
			// The token is kept in the static accessToken field, shared by every instance of this
			// activity; nothing further happens when the session is not valid.
			accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				boolean loged = false;
				// PATH是调用WebService的URL，参数直接跟在url之后
				String PATH = "https://api.weibo.com/2/users/show.json?";
				PATH+="source=YOUR_WEIBO_APP_KEY";
				PATH+="&access_token="+token;
				String result=FLHttpRequest.connentUrl(PATH+="&uid="+uid);
				Log.i("weibo login", result);
				//保存信息
				try {
					// Weibo is partner type "1"; a parse failure leaves loged false, so the user
					// stays on this screen.
					loged = LoginByQQOrWeibo(result,uid,"1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!loged) return;
				Intent intentMain = new Intent();
				intentMain.setClass(OldLoginActivity.this, MainActivity.class);
				intentTo(intentMain);
			}
		}
		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * Toggles the QQ button: with no valid Tencent session it starts a QQ login, otherwise it logs
	 * out and refreshes the button icon.
	 */
	private void onClickLogin() {
		if (!mTencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {	
			    @Override
			    protected void doComplete(JSONObject values) {
			        boolean loged = false;
			        try {
			        	// The SDK response supplies openid and access_token, which are used to
			        	// read the QQ nickname and avatar.
			        	JSONObject json_data = new JSONObject(values.toString());
						String openid=json_data.getString("openid");
						//连接
						// PATH是调用WebService的URL，参数直接跟在url之后
						List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
						String PATH="https://graph.qq.com/user/get_simple_userinfo?";
						PATH+="access_token="+json_data.getString("access_token");
						PATH+="&oauth_consumer_key=YOUR_QQ_APP_ID";
						PATH+="&openid="+openid;
						String result=FLHttpRequest.connentUrl(PATH+="&format=json");
						Log.i("qq login", result);
						//保存信息
						loged = LoginByQQOrWeibo(result,openid,"2");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        // The icon is refreshed whether or not the app login succeeded; only a saved
			        // user leads on to MainActivity. QQ is partner type "2".
			        updateLoginButton();
			        if (!loged) return;
					Intent intentMain = new Intent();
					intentMain.setClass(OldLoginActivity.this, MainActivity.class);
					intentTo(intentMain);
			    }};
				mTencent.login(this, SCOPE, listener);
		} else {
			mTencent.logout(this);
			updateLoginButton();
		}
	}
	/**
	 * Shows the logout image while a Tencent session is valid and the login image otherwise.
	 */
	private void updateLoginButton() {
		mLoginButton.setImageResource(mTencent.isSessionValid() ? 
				R.drawable.com_tencent_open_logout	: R.drawable.com_tencent_open_big_login);
	}
	/**
	 * Adapts IUiListener so callers override only doComplete; errors and cancellation are ignored
	 * with no feedback.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}
		protected void doComplete(JSONObject values) {}
		@Override
		public void onError(UiError e) {}
		@Override
		public void onCancel() {}
	}
	/**
	 * Registers a partner account with the app server and saves it locally. result is the
	 * partner's profile JSON; a parse error there is thrown to the caller, while errors in the
	 * server reply are caught. Returns true only when the server answers code 0 and SaveUser
	 * reports a positive value.
	 */
	private boolean LoginByQQOrWeibo(String result,String openID,String qq_or_webo) throws JSONException {
		JSONObject json_data = new JSONObject(result);
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();        
        nameValuePair.add(new BasicNameValuePair("_os_version", ""+android.os.Build.VERSION.SDK_INT));
        nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
        nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
        nameValuePair.add(new BasicNameValuePair("_ts", ""+System.currentTimeMillis()));
        String sig=FLHttpRequest.gen_sig(nameValuePair);
		String PATH = "http://api.fangxun.example/api/user/loginByPartner?";
		PATH+= FLHttpRequest.arrAfterSortToString(nameValuePair)+"sig="+sig;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// QQ sends no gender here, so "3" is posted; for Weibo "m" maps to "1", "f" to "2", and
		// anything else stays "3".
		if ("2".equals(qq_or_webo)) {
			postParams.add(new BasicNameValuePair("partnerUId", openID));
			postParams.add(new BasicNameValuePair("partnerUserName", json_data.getString("nickname")));
			postParams.add(new BasicNameValuePair("partnerType", qq_or_webo));
			postParams.add(new BasicNameValuePair("parterUserAvatarURL", json_data.getString("figureurl_qq_2")));
			String gender = "3";
			postParams.add(new BasicNameValuePair("partnerGender", gender));
			postParams.add(new BasicNameValuePair("partnerSignature", ""));
		} else {
			postParams.add(new BasicNameValuePair("partnerUId", json_data.getString("id")));
			postParams.add(new BasicNameValuePair("partnerUserName", json_data.getString("screen_name")));
			postParams.add(new BasicNameValuePair("partnerType", qq_or_webo));
			postParams.add(new BasicNameValuePair("parterUserAvatarURL",json_data.getString("profile_image_url")));
			String gender = "3";
			if ("m".equals(json_data.getString("gender"))) {
				gender = "1";
			} 
			if ("f".equals(json_data.getString("gender"))) {
				gender = "2";
			}
			postParams.add(new BasicNameValuePair("partnerGender", gender));
			postParams.add(new BasicNameValuePair("partnerSignature", ""));
		}
		String strResponse = FLHttpRequest.HttpPost(PATH, postParams);
		try {
			JSONObject json_data_item = new JSONObject(strResponse);
			if (json_data_item.getInt("code") == 0) {
				JSONObject jsonObject = json_data_item.getJSONObject("data");
				final User user = new User();
				user.setUserID(Integer.parseInt(jsonObject.getString("u_id")));
				user.setUserName(jsonObject.getString("u_name"));
				// Partner accounts have no typed password, so a hash of a fixed string is stored
				// in its place.
				String	md5Password = FLHttpRequest.md5("111111");
				user.setMPwd(md5Password);
				user.setAvatarPath(jsonObject
						.getString("u_avatar_path"));
				user.setSignature(jsonObject
						.getString("u_signature"));
				return dbHelper.SaveUser(user) > 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Runs on the UI thread the handler was built on, so it can dismiss the dialog, show alerts
	 * and start activities on the worker's behalf.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESSDLGWAIT:
				// Closes the progress dialog, starts the message service only when MyUserInfo
				// holds a non-empty uuid, then opens MainActivity.
				proressDlg.dismiss();
				// 激活消息服务service
				if (MyUserInfo.getInstance().getUuid() != null
						&& !"".equals(MyUserInfo.getInstance().getUuid())) {
					SendMessageProcessor.getInstance().startMsgService();
				}
				Intent intentMain = new Intent();
				intentMain.setClass(OldLoginActivity.this, MainActivity.class);
				intentTo(intentMain);
				break;
			// Shows one fixed message for both a rejected login and an unreadable response.
			case DIALOGLOGIN:
				proressDlg.dismiss();
				final AlertDialog alertDialog = new AlertDialog.Builder(
						OldLoginActivity.this).create();
				alertDialog.setTitle("提示");
				alertDialog.setMessage("用户名密码错误");
				alertDialog.setButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}
						});
				alertDialog.show();
				break;
		
			default:
				break;
			}
		}
	}
	/**
	 * Worker that runs login() off the UI thread. Looper.prepare() gives this thread a message
	 * queue, but loop() is never called, so the thread ends when login() returns.
	 */
	class MyRun extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			login();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.btn_next:
			// The forgot-password dialog can only be closed with its buttons; the positive one
			// places a phone call directly with ACTION_CALL.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("请拨打房讯宝的客服热线来找回密码。客服服务热线：400-000-0000")
			       .setCancelable(false)
			       .setPositiveButton("拨打客户热线", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {

			               Intent intent = new Intent();
							intent.setAction(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:400-000-0000"));
							startActivity(intent);
			           }
			       })
			       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.login:
			if (validate()) {
				// The dialog and handler are created before the thread starts because login()
				// sends to mHandler and MyHandler dismisses proressDlg. A new handler and thread
				// are made on each tap, and cancelling the dialog does not stop the worker.
				proressDlg = ProgressDialog.show(this, "",getResources().getString(R.string.processing), true);
				proressDlg.setCancelable(true);
				mHandler = new MyHandler();
				myRun = new MyRun();
				myRun.start();
			}	
			break;
		case R.id.register:
			// Opened for a result with REGISTER so onActivityResult can move on to MainActivity
			// after a successful sign-up.
			intentToResult(new Intent(this, RegisterActivity.class), REGISTER);
			break;
		case R.id.weibo_login_btn:
			mWeibo.authorize(this, new AuthDialogListener());
			break;	
		case R.id.qq_login_btn:
			onClickLogin();		
			break;	
		}
	}
}
