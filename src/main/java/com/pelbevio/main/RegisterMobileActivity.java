/*
 * First step of sign-up: it asks the server to send a validation code to the typed mobile number.
 * On a zero result code it opens ValidCodeActivity with that number and finishes itself.
 * FLAG_ACTIVITY_FORWARD_RESULT hands this activity's pending result duty to the next screen, so
 * the final result reaches whoever started this one. Control runs from onClick through
 * MobileRegister and Validation to the asynchronous post, whose callbacks share the progressDlg
 * field.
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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelbevio.R;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMobileActivity extends BaseActivity implements View.OnClickListener{

	private TextView btn_pre ;
	private TextView title ;
	private TextView btn_next ;
	private EditText txtMobile ;
	private ProgressDialog progressDlg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.register_mobile);
		init();
	}
	private void init(){
		txtMobile = (EditText)findViewById(R.id.txtmobile);
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setVisibility(View.VISIBLE);
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setOnClickListener(this);
		
		title = (TextView)findViewById(R.id.title);
		title.setText("注册");
		btn_next = (TextView) findViewById(R.id.btn_next);
		btn_next.setText("下一步");
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
	}
	/**
	 * Returns right after queuing the request; navigation happens later in onSuccess.
	 */
	private void MobileRegister(){
		if(!Validation()){
			return ;
		}
		CommonAndroid.hideKeyboard(this);
		RequestParams params = new RequestParams();
        params.put("mobile",txtMobile.getText().toString());
        AsyncHttpClient client = new AsyncHttpClient();
		String urlKey = "http://app-server.example/api/user/sendMobileValidCode" ;
  	    // Waits up to 30 seconds before the request times out.
  	    client.setTimeout(30000);
  	  client.post(urlKey, params, new JsonHttpResponseHandler(){
	        @Override
			public void onStart() {
				super.onStart();
				// Shown for the duration of the request; onFinish dismisses it whether the call
				// succeeds or fails.
				progressDlg =  ProgressDialog.show(RegisterMobileActivity.this, "",
						getResources().getString(R.string.loading), true);
				progressDlg.setCancelable(true);
				
			}
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				// Only the superclass handling runs, so network failures produce no toast.
				super.onFailure(error, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject jsonObject) {
				super.onSuccess(statusCode, jsonObject);
				try {
					int code = jsonObject.getInt("code");
					// Any non-zero code keeps the user on this screen and shows the server's "msg"
					// text.
					if (code == 0) {
						Intent intent = new Intent() ;
						intent.setClass(RegisterMobileActivity.this, ValidCodeActivity.class);
						intent.putExtra("mobile", txtMobile.getText().toString());
						// The result set later by ValidCodeActivity goes straight to this
						// activity's caller, which is why this activity can finish immediately
						// afterwards.
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						intentTo(intent) ;
						finish();
					} else {
						Toast.makeText(RegisterMobileActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed response is only logged, and the user stays on this screen.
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
	 * Only rejects an empty or whitespace-only number; it does not check the number's format or
	 * length.
	 */
	private  Boolean Validation(){
		Boolean bValidation = false ;
		if(StringUtil.isEmpty(txtMobile.getText().toString().trim())){
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}else{
			bValidation = true ;
		}
		return bValidation ;
	}
	@Override
	public void onClick(View v) {
		// Back closes the screen; next sends the code request.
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
