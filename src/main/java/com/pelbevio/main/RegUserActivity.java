/*
 * Final step of sign-up: it takes a nickname and password for a mobile number passed in by the
 * launching intent and posts them to the registration endpoint. On a zero result code it builds a
 * User from the response, registers the user's push alias and tags, saves the user locally and
 * returns RESULT_OK. Control runs from onClick through MobileRegister and Validation to the
 * asynchronous post, whose handler callbacks run later. The mobile field must be set in init
 * before any click, and progressDlg is created in onStart and dismissed in onFinish.
 */
package com.pelbevio.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelbevio.R;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.User;
import com.pelbevio.util.StringUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RegUserActivity extends BaseActivity implements View.OnClickListener{
	private TextView btn_pre ;
	private TextView title ;
	private TextView btn_next ;
	
	private EditText txtNickName ;
	private EditText txtPassword ;
	private ProgressDialog progressDlg;
	/**
	 * Filled from the "mobile" extra in init; it stays null when the launching intent lacks that
	 * extra.
	 */
	private String mobile;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, so this order is required.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.register_user);	
		init();
	}
	private void init(){
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setText("返回");
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		
		title = (TextView)findViewById(R.id.title);
		title.setText("注册");
		btn_next = (TextView) findViewById(R.id.btn_next);
		btn_next.setText("完成");
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		if(getIntent().hasExtra("mobile")){
			mobile = getIntent().getStringExtra("mobile");
		}
		txtNickName = (EditText)findViewById(R.id.txtNickName);
		txtPassword = (EditText)findViewById(R.id.txtPassword);
	}
	/**
	 * Returns as soon as the request is queued; the outcome arrives later through the handler
	 * callbacks below.
	 */
	private void MobileRegister(){
		if(!Validation()){
			return ;
		}
		CommonAndroid.hideKeyboard(this);
		RequestParams params = new RequestParams();
		params.put("mobile",mobile);
		params.put("name", txtNickName.getText().toString().trim());
		// The password is trimmed here, and the same trimmed text is read again and hashed when
		// the user is stored.
		params.put("password", txtPassword.getText().toString().trim());
	    AsyncHttpClient client = new AsyncHttpClient();
	    String urlKey = "https://app-server.example/api/user/registerByMobile" ;
  	    // Timeout in milliseconds, so 30000 waits up to 30 seconds.
  	    client.setTimeout(30000);
	    client.post(urlKey, params, new JsonHttpResponseHandler(){
	        @Override
			public void onStart() {
				super.onStart();
				// The dialog is shown in onStart and dismissed in onFinish, so it covers the whole
				// request; being cancelable lets the user dismiss it early.
				progressDlg =  ProgressDialog.show(RegUserActivity.this, "",
						getResources().getString(R.string.loading), true);
				progressDlg.setCancelable(true);
			}
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject json_Object) {
				super.onSuccess(statusCode, json_Object);
				try {
					// Code 0 means success; any other code shows the server's "message" text. A
					// missing key throws JSONException, which is only logged.
					int code = json_Object.getInt("code");
					if (code == 0)
					{	
						JSONObject jsonObject = json_Object.getJSONObject("data");
						User user = new User();		
						// The id arrives as a string and is parsed to an int; for example, "42"
						// becomes 42.
						user.setUserID(Integer.parseInt(jsonObject.getString("u_id")));
						user.setUserName(jsonObject.getString("u_name"));
						user.setAvatarPath(jsonObject.getString("u_avatar_path"));
						user.setSignature(jsonObject.getString("u_signature"));
						// The stored password value is FLHttpRequest.md5 of the trimmed text still
						// in the field, not a value from the response.
						user.setMPwd(FLHttpRequest.md5(txtPassword.getText().toString().trim()));
						user.setu_mobile(jsonObject.getString("u_mobile"));
			
					Set<String> tags = new LinkedHashSet<String>();
					tags.add("all");
					// The alias is the user id as text (id 42 gives "42"), and the tag set holds
					// only "all"; resumePush then re-enables push delivery.
					JPushInterface.setAliasAndTags(RegUserActivity.this, String.valueOf(user.getUserID()), tags);
					JPushInterface.resumePush(RegUserActivity.this);
					
					DBHelper.getInstance(RegUserActivity.this).SaveUser(user);
						// The user is saved before the activity closes, and setResult comes before
						// closeActivity so the caller receives RESULT_OK.
						setResult(RESULT_OK);
						closeActivity();
					} else {
						Toast.makeText(RegUserActivity.this, json_Object.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			 
			@Override
			public void onFinish() {
				super.onFinish();
				progressDlg.dismiss() ;
			}	
	    });  
	}
	/**
	 * Checks the nickname first, then the password, and toasts only for the first empty one;
	 * whitespace-only input counts as empty because of trim.
	 */
	private  Boolean Validation(){
		Boolean bValidation = false ;
		if(StringUtil.isEmpty(txtNickName.getText().toString().trim())){
			Toast.makeText(RegUserActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
		}else if(StringUtil.isEmpty(txtPassword.getText().toString().trim())){
			Toast.makeText(RegUserActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else{
			bValidation = true ;
		}
		return bValidation ;
	}
	@Override
	public void onClick(View v) {
		// btn_pre closes without setting a result; btn_next starts registration.
		switch(v.getId()){
		case R.id.btn_pre:
			closeActivity();
		break ;
		case R.id.btn_next:
		MobileRegister();
		break ;
		}
	}
}
