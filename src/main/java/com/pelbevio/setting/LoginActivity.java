/*
 * Runs the sign-in screen, with a mobile-number and password login against the app server and
 * third-party login through QQ and Weibo. Each successful path adds "islogin"="loged" to the
 * launching intent and finishes with RESULT_OK. Mobile login posts asynchronously; a worker thread
 * then fetches the profile screen name, binds the user ID as the push alias, saves the user
 * locally and messages MyHandler, which returns the result on the main thread. The QQ and Weibo
 * callbacks fetch the partner profile and hand it to LoginByQQOrWeibo, which posts a signed
 * request and saves the returned user. Registration is started for a result and, when it comes
 * back OK, also ends this screen as logged in.
 */
package com.pelbevio.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelbevio.R;
import com.pelbevio.chat.MyUserInfo;
import com.pelbevio.chat.SendMessageProcessor;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.main.OldLoginActivity;
import com.pelbevio.main.RegisterMobileActivity;
import com.pelbevio.model.User;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String CONSUMER_KEY="YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL="http://www.sina.com";
	private static final String SCOPE = "all";
	private ImageView weiboLoginButton;
	private Weibo mWeibo;
	/**
	 * Set by the Weibo callback; being public and static, it outlives this activity instance and
	 * other classes can read it.
	 */
	public static Oauth2AccessToken accessToken;
	
	private Tencent mTencent;
	private static final String APP_ID="YOUR_QQ_APP_ID";
	private ImageView mLoginButton;
	private TextView mText;

	DBHelper dbHelper;
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	private EditText account;
	private EditText password;
	private TextView login;
	private TextView register;
	private TextView oldlogin;
	private String LoginMsg = null;
	private ProgressDialog proressDlg = null;
	private MyHandler mHandler = null;

	/**
	 * Message codes for MyHandler, which handles only PROGRESSDLGWAIT and DIALOGLOGIN.
	 */
	private static final int PROGRESSDLGWAIT = 510;
	private static final int DIALOGLOGIN = 511;
	private static final int SAVELOGINFAILD = 512;
	/**
	 * Used as the request code when starting registration, and matched again in onActivityResult.
	 */
	private static final int REGISTER = 513;

	Gson gson = new GsonBuilder().create();
	Type collectionType = new TypeToken<User>() {
	}.getType();
	/**
	 * Filled from the mobile-login response before the worker thread starts, because
	 * setUserDetailInfo reads it as the uid parameter.
	 */
	String  userID;
	private User profile;
	User userLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		init();
	}

	/**
	 * Binds every view and routes all their clicks to this activity's onClick, which switches on
	 * the view id.
	 */
	private void init() {
		dbHelper = DBHelper.getInstance(this);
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
		password.setCompoundDrawablePadding(30);
		oldlogin = (TextView) findViewById(R.id.oldlogin);
		oldlogin.setClickable(true);
		oldlogin.setOnClickListener(this);
		login = (TextView) findViewById(R.id.login);
		login.setClickable(true);
		login.setOnClickListener(this);
		register = (TextView) findViewById(R.id.register);
		register.setClickable(true);
		register.setOnClickListener(this);
		
		//新浪微博的三方登陆
		mWeibo = Weibo.getInstance(CONSUMER_KEY,REDIRECT_URL);
		weiboLoginButton = (ImageView) findViewById(R.id.weibo_login_btn);
		weiboLoginButton.setClickable(true);
		weiboLoginButton.setOnClickListener(this);
		
		//QQ的三方登陆
		mTencent = Tencent.createInstance(APP_ID, getApplicationContext());		
        mLoginButton=(ImageView) findViewById(R.id.qq_login_btn);
        mLoginButton.setClickable(true);
        mLoginButton.setOnClickListener(this);
	}

	/**
	 * Blocking HTTP call, so it runs only from the worker thread in MobileLogin. It replaces the
	 * profile field with a new User and fills it only when the server answers code 0. On any other
	 * code or a JSON error it returns that empty User rather than null.
	 */
	private User setUserDetailInfo() {
		profile = new User();
		String url_key = "";
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("uid", userID));
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version","1"));
		// The millisecond timestamp changes on every call, so each request gets a different
		// signature.
		nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
		// The signature is computed over the same list that is then serialized into the query, so
		// both must hold identical pairs.
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		url_key = "http://server.example/api//user/view";
		url_key += "?";
		url_key += FLHttpRequest.arrAfterSortToString(nameValuePair);
		url_key += "sig=";
		url_key += sig;
		String result = FLHttpRequest.HttpPost(url_key, null);
		Log.i("User detail", result);
		try {
			JSONObject json_data = new JSONObject(result);	
			int code=json_data.getInt("code");
	        if(code==0){
	        	JSONObject  jsonObject=json_data.getJSONObject("data");
	        	 profile.setProfileUrl(jsonObject.getString("u_avatar_path"));
	        	 profile.setUserName(jsonObject.getString("screen_name"));
	        	 profile.setDes(jsonObject.getString("u_description"));
	        	 profile.setUserID(jsonObject.getInt("u_id"));
	        	 profile.setJob(jsonObject.getString("u_job"));
	        	 profile.setCompany(jsonObject.getString("u_company"));
	        	 profile.setHobby(jsonObject.getString("u_fav"));
	        	 profile.setAddress(jsonObject.getString("u_normal_place"));
	        	 profile.setIntroduction(jsonObject.getString("u_signature"));
	        	 // Only the exact string "1" maps to the male label; "2", an empty string or
	        	 // anything else maps to female.
	        	 profile.setSex("1".equals(jsonObject.getString("u_gender"))?getString(R.string.male):getString(R.string.female));
	        	 profile.setAge(jsonObject.getString("u_age"));
	        	 profile.setIsVipUser("1".equals(jsonObject.getString("u_is_vip")));	
	        }
	         
	   		} catch (JSONException e) {
	   			e.printStackTrace();
	   		}	
		return profile;
	}
	/**
	 * Checks the trimmed account first, then the password, and shows a toast only for the first
	 * one that is blank. It returns true only when both have text.
	 */
	private Boolean validate() {
		Boolean isValid = false;
		if (account.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.msg_name_is_empty, Toast.LENGTH_SHORT).show();
		} else if (password.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.msg_password_is_empty, Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}
		return isValid;
	}
	private void MobileLogin(){
		if (validate()) {
			CommonAndroid.hideKeyboard(this);
			RequestParams params=new RequestParams();
			// The account is sent as typed, while the password is trimmed first.
			params.put("mobile", account.getText().toString());
			params.put("password",password.getText().toString().trim());
			AsyncHttpClient client = new AsyncHttpClient();
			String urlKey = "https://server.example/api/user/loginByMobile";
			// Timeout in milliseconds, so 30 seconds.
			client.setTimeout(30000);
			client.post(urlKey, params, new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					super.onStart();
					// Cancelable so the user can leave the wait; onFinish and MyHandler both
					// dismiss it.
					proressDlg = ProgressDialog.show(
							LoginActivity.this,
							"",
							getResources().getString(
									R.string.loading), true);
					proressDlg.setCancelable(true);
				}

				@Override
				public void onFailure(Throwable arg0, JSONObject arg1) {
					// Does nothing beyond the superclass call, so a network failure shows no
					// message; the dialog still closes in onFinish.
					super.onFailure(arg0, arg1);
				}

				@Override
				public void onSuccess(int arg0, JSONObject json_Object) {
					super.onSuccess(arg0, json_Object);

					try {
		                   // Code 0 means success; any other code shows the server's "message"
		                   // text as a toast.
		                   int code = json_Object.getInt("code");
		                   if(code==0){
		                	    JSONObject jsonObject=json_Object.getJSONObject("data");
				           		 User  user=new User();
				           		 // u_id arrives as a string. A non-numeric value throws
				           		 // NumberFormatException, which the JSONException catch does not
				           		 // handle.
				           		 user.setUserID(Integer.parseInt(jsonObject.getString("u_id")));
				           		 user.setUserName(jsonObject.getString("u_name"));
				           		 user.setMPwd(jsonObject.getString("u_password"));
				    			 user.setAvatarPath(jsonObject.getString("u_avatar_path"));
				    			 user.setSignature(jsonObject.getString("u_signature"));
				    			 user.setIsVip(jsonObject.getString("u_is_vip"));
				    			 user.setu_mobile(jsonObject.getString("u_mobile"));
				    			 userID = String.valueOf(user.getUserID());
				    			 // Created here, before the thread starts, because a Handler binds
				    			 // to the looper of the thread that constructs it, and the worker
				    			 // thread has none.
				    			 mHandler = new MyHandler();
				    			 new Thread() { public void run() {
				    			 //绑定别名和标签
				    			String screenName=setUserDetailInfo().getUserName();			    			 
				   			    user.setUserName(screenName);
								Set<String> tags = new LinkedHashSet<String>();
								tags.add("all");
								// The user ID becomes the push alias, with the single tag "all";
								// resumePush turns delivery back on if it had been stopped.
								JPushInterface.setAliasAndTags(LoginActivity.this,userID,tags);
								JPushInterface.resumePush(LoginActivity.this);
				    			 
					    		 // The save happens before the message is posted, so the user is
					    		 // already stored when the caller receives RESULT_OK.
					    		 dbHelper.SaveUser(user);
					    		 // 回到主线程：启动消息服务并返回登录结果
					    		 mHandler.obtainMessage(PROGRESSDLGWAIT).sendToTarget();
				    			 }}.start();
		                   } else {
		                	   Toast.makeText(LoginActivity.this,json_Object.getString("message"), Toast.LENGTH_SHORT).show();
		                   }

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					// Runs as soon as onSuccess or onFailure returns, which is before the login
					// worker thread finishes.
					proressDlg.dismiss();
				}
			});
		}
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	       // Every result goes to Tencent first so a QQ login in progress can complete its
	       // authorization flow.
	       mTencent.onActivityResult(requestCode, resultCode, data);
	
	    
	    switch(requestCode) {  
	        case REGISTER:  
	            switch(resultCode) {  
	                case RESULT_OK:  
	                	// The launching intent is reused so the caller's own extras travel back
	                	// along with the logged-in flag.
	                	Intent intent=getIntent();  
				    	intent.putExtra("islogin", "loged");
				    	setResult(RESULT_OK,intent);
				    	closeActivity();
	                	break; 
	                default:break;  
	            }  
	         break;  
	        default:break;
	    }  
	}
	
	/*===============================
	        QQ登陆*/
	
	private void onClickLogin() {
		// Acts as a toggle: without a valid session it starts QQ login with scope "all"; with one
		// it logs out and refreshes the button image.
		if (!mTencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					boolean loged = false;

					try {
						// The completed-login JSON supplies the openid and the access_token needed
						// for the profile request below.
						JSONObject json_data = new JSONObject(values.toString());
						String  openid  =json_data.getString("openid"); 
						
						String url_key = "";
						url_key = "https://graph.qq.com/user/get_simple_userinfo?";
						url_key += "access_token="+json_data.getString("access_token");
						url_key += "&oauth_consumer_key="+APP_ID;
						url_key += "&openid="+openid;
						// get_simple_userinfo needs the access token, this app's id as
						// oauth_consumer_key and the openid; the fetch blocks inside the callback.
						String result = FLHttpRequest.connentUrl(url_key
								+ "&format=json");
						Log.i("qq login", result);
						// "2" marks the partner as QQ in LoginByQQOrWeibo.
						loged = LoginByQQOrWeibo(result,openid,"2");
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					

					// The button is refreshed even when the server login failed. Only a successful
					// save goes on to return RESULT_OK.
					updateLoginButton();
					if (!loged) return;
					Intent intent=getIntent();  
			    	intent.putExtra("islogin", "loged");
			    	LoginActivity.this.setResult(RESULT_OK,intent);
			    	LoginActivity.this.finish();
				}
			};
			mTencent.login(this, "all", listener);
		} else {
			mTencent.logout(this);
			updateLoginButton();
		}
	}

	/**
	 * Shows the logout image while the session is valid and the login image otherwise.
	 */
	private void updateLoginButton() {
		mLoginButton.setImageResource(mTencent.isSessionValid() 
				? R.drawable.com_tencent_open_logout
				 : R.drawable.com_tencent_open_big_login);
	}
	
	/**
	 * Adapter whose onComplete forwards to the overridable doComplete; errors and cancellations
	 * are ignored without any message.
	 */
	private class BaseUiListener implements IUiListener {
		
        @Override
        public void onComplete(JSONObject response) {         
            doComplete(response);
        }
        
        protected void doComplete(JSONObject values) {
        	
        }

        @Override
        public void onError(UiError e) {
            
        }

        @Override
        public void onCancel() {
            
        }
    }
	
	/*===============================
        新浪微博的登陆*/
	
	
	class AuthDialogListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // The token, its expiry and the uid come from the authorization bundle. If the token
            // is not a valid session, nothing further happens.
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid=values.getString("uid");
            accessToken = new Oauth2AccessToken(token, expires_in);
            if (accessToken.isSessionValid()) {
				boolean loged = false;
				String url_key="";
				url_key="https://api.weibo.com/2/users/show.json?";
				url_key+="source="+CONSUMER_KEY;
				url_key+="&access_token="+token;
				// users/show takes the app key as source, the token and the uid; the JSON reply is
				// passed on with "1" marking Weibo.
				String result = FLHttpRequest.connentUrl(url_key+"&uid="+uid);
				Log.i("weibo login", result);
				try {
					loged = LoginByQQOrWeibo(result,uid,"1");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Stays on the screen when the server login or the local save failed.
				if (!loged) return;
				Intent intent=getIntent();  
		    	intent.putExtra("islogin", "loged");
		    	LoginActivity.this.setResult(RESULT_OK,intent);
		    	LoginActivity.this.finish();
            }

        }

        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(getApplicationContext(),
                    "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getApplicationContext(), "Auth cancel",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
	/*
	 * 用QQ或微博返回的用户信息登录服务器，登录成功后把用户头像和用户昵称保存到数据库
	 */	
	private boolean LoginByQQOrWeibo(String result,String openID,String qq_or_webo) throws JSONException {
		// Only the common parameters are signed and sent in the query; the partner fields travel
		// in the POST body. If the partner JSON lacks a field read here, such as nickname or
		// screen_name, a JSONException propagates to the caller.
		JSONObject json_data = new JSONObject(result);			
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT+""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts",System.currentTimeMillis() + ""));
		String sig = FLHttpRequest.gen_sig(nameValuePair);
		String url_key="http://server.example/api/user/loginByPartner";
		url_key+="?";
		url_key+=FLHttpRequest.arrAfterSortToString(nameValuePair);
		url_key+="sig=";
		url_key+=sig;
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// QQ branch: the openid is the partner id, the avatar comes from figureurl_qq_2, and the
		// gender is always sent as "3".
		if("2".equals(qq_or_webo)){
			postParams.add(new BasicNameValuePair("partnerUId", openID));
			postParams.add(new BasicNameValuePair("partnerUserName",json_data.getString("nickname")));
			postParams.add(new BasicNameValuePair("partnerType", qq_or_webo));
			postParams.add(new BasicNameValuePair("parterUserAvatarURL",json_data.getString("figureurl_qq_2")));
			String gender = "3";
			postParams.add(new BasicNameValuePair("partnerGender",gender));
			postParams.add(new BasicNameValuePair("partnerSignature", ""));
			
		}else {
			// Weibo branch. Gender "m" becomes "1" and "f" becomes "2", and any other value stays
			// "3". For "f", the first check fails and the second sets "2".
			postParams.add(new BasicNameValuePair("partnerUId",json_data.getString("id")));
			postParams.add(new BasicNameValuePair("partnerUserName",json_data.getString("screen_name")));
			postParams.add(new BasicNameValuePair("partnerType", qq_or_webo));
			postParams.add(new BasicNameValuePair("parterUserAvatarURL",json_data.getString("profile_image_url")));
			String gender = "3";
			if ("m".equals(json_data.getString("gender"))) {
				gender = "1";
			}
			if ("f".equals(json_data.getString("gender"))) {
				gender = "2";
			}			
			postParams.add(new BasicNameValuePair("partnerGender",gender));
			postParams.add(new BasicNameValuePair("partnerSignature", ""));
			
		}	
		String strResponse = FLHttpRequest.HttpPost(url_key, postParams);
		
		try {
			JSONObject json_data_item = new JSONObject(strResponse);

           int code = json_data_item.getInt("code");
           if(code==0){
        	   JSONObject jsonObject=json_data_item.getJSONObject("data");
    		 User  user=new User();
    		 user.setUserID(Integer.parseInt(jsonObject.getString("u_id")));
    		 user.setUserName(jsonObject.getString("u_name"));
    		 // Partner logins supply no password here, so the locally saved one is the md5 of a
    		 // fixed string.
    		 String md5Password = FLHttpRequest.md5("111111");
    	     user.setMPwd(md5Password);
    		 user.setAvatarPath(jsonObject.getString("u_avatar_path"));
    		 user.setSignature(jsonObject.getString("u_signature"));
    		 // Returns true only when the server answered code 0 and SaveUser reported a positive
    		 // result; every other outcome falls through to false.
    		 return dbHelper.SaveUser(user) > 0;
           }

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
			case R.id.btn_pre:
		    	closeActivity();
				break;
			case R.id.btn_next: {
				// Forgot-password dialog. The positive button uses ACTION_CALL, which dials at
				// once and needs the CALL_PHONE permission.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("请拨打本应用的客服热线来找回密码。客服服务热线：5550100")
						.setCancelable(false)
						.setPositiveButton("拨打客户热线",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_CALL);
										intent.setData(Uri.parse("tel:5550100"));
										startActivity(intent);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case R.id.oldlogin: {
				Intent oldlogin = new Intent();
				oldlogin.setClass(this, OldLoginActivity.class);
				intentTo(oldlogin);
				// This screen is finished after opening the old login, so Back does not return
				// here.
				finish();
				break;
			}
			case R.id.login:
	                MobileLogin();
					break;
			case R.id.register:
						Intent intent=new Intent();
						intent.setClass(this, RegisterMobileActivity.class);
						// The result comes back to onActivityResult under REGISTER.
						intentToResult(intent,REGISTER);
						break;
			case R.id.weibo_login_btn:
						// A new listener is created on each tap; its onComplete does the server
						// login.
						mWeibo.authorize(this ,new AuthDialogListener());
						      
						break;
			case R.id.qq_login_btn:
						    onClickLogin();  					  
						    
		                    break;
			default:
				break;
		}
	}
	
	/**
	 * Runs on the main looper, so it may touch dialogs and finish the activity for the worker
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESSDLGWAIT:
				proressDlg.dismiss();
				// The message service starts only when MyUserInfo holds a non-null, non-empty
				// uuid; the login result is returned either way.
				if(MyUserInfo.getInstance().getUuid() != null
						&& !"".equals(MyUserInfo.getInstance().getUuid())) {
					SendMessageProcessor.getInstance()
							.startMsgService();
				}
				Intent intent=getIntent();  
			    	intent.putExtra("islogin", "loged");
			    	setResult(RESULT_OK,intent);
			    	finish();
				break;
			case DIALOGLOGIN:
				proressDlg.dismiss();
				final AlertDialog alertDialog = new AlertDialog.Builder(
						LoginActivity.this).create();
				alertDialog.setTitle("提示");
				// Shows a fixed wrong-username-or-password alert that closes with its only button.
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
	
}
