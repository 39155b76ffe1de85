/*
 * Registration step that checks an SMS code for the mobile number passed in the intent. It uses
 * the same layout and the same 30-second ValidCount as the bind screen: back and resend stay
 * disabled until the timer's onFinish. Submitting first runs Validation, then posts mobile and
 * code; on code 0 it opens RegUserActivity with the mobile and finishes itself. Resend posts only
 * the mobile and restarts the timer on success. Both requests share progressDlg, created in
 * onStart and dismissed in onFinish.
 */
package com.pelbevio.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

/**
 * 验证码
 * 
 */
public class ValidCodeActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText txtValidCode;
	/**
	 * Set from the intent extra in init; null if the extra is missing, and it is forwarded to the
	 * next screen as is.
	 */
	private String mobile;
	private TextView btn_pre;
	private Button btnRetry;
	private Button btnReg;
	private TextView title;
	private ProgressDialog progressDlg;
	private ValidCount vc;
	private TextView btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to run before setContentView, as Android requires.
		setContentView(R.layout.register_validcode);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setText("返回");
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		// Back is disabled until the countdown ends; onBackPressed uses the same flag, so the
		// system back key is also ignored.
		btn_pre.setEnabled(false);
		btn_pre.setTextColor(
				getResources().getColorStateList(R.drawable.textview_pressed));
		btn_pre.setBackgroundResource(
				R.drawable.nav_back_highlight);
		title = (TextView) findViewById(R.id.title);
		title.setText("注册");
		btn_next = (TextView) findViewById(R.id.btn_next);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		// Hidden, so btnReg is the visible submit; both ids reach checkMobileValidCode.
		btn_next.setVisibility(View.GONE);
		btnRetry=(Button)findViewById(R.id.btnRetry);
		btnRetry.setText("重试");
		btnRetry.setClickable(false);
		btnRetry.setOnClickListener(this);
		btnRetry.setBackgroundResource(R.drawable.registermobile_resenddisabled);
		btnRetry.setEnabled(false);
		btnReg=(Button)findViewById(R.id.btnReg);
		btnReg.setClickable(false);
		btnReg.setOnClickListener(this);
		txtValidCode = (EditText) findViewById(R.id.txtValidCode);
		if (getIntent().hasExtra("mobile")) {
			mobile=getIntent().getStringExtra("mobile");
		}
		// 30000 ms total with one tick per 1000 ms drives the retry label.
		vc=new ValidCount(30000, 1000);
		vc.start();
	}

	/**
	 * 提交验证码
	 */
	private void checkMobileValidCode() {
		// Requests are only made once Validation accepts the code.
		if (Validation()) {
			CommonAndroid.hideKeyboard(ValidCodeActivity.this);
			// 构造请求参数
			RequestParams params = new RequestParams();
			params.put("mobile", mobile);
			// Sent as typed, without the trim Validation applies, so surrounding spaces reach the
			// server.
			params.put("validCode", txtValidCode.getText().toString());
			// 创建实例
			AsyncHttpClient client = new AsyncHttpClient();
			String urlKey = "https://house-api.example/api/user/checkMobileValidCode";

			client.setTimeout(30000);
			client.post(urlKey, params, new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					progressDlg = ProgressDialog.show(ValidCodeActivity.this, "",
							getResources().getString(R.string.loading), true);
					progressDlg.setCancelable(true);
				}

				@Override
	            public void onFailure(Throwable throwable, JSONObject errorResponse) {
	                super.onFailure(throwable, errorResponse);
	            }

				@Override
				public void onSuccess(int statusCode, JSONObject jsonObject) {
					super.onSuccess(statusCode, jsonObject);
					try {
						int code = jsonObject.getInt("code");
						if (code == 0) {
							// A response with code 0 but no data object throws here, skipping
							// navigation; the error is only printed.
							JSONObject jsonData = jsonObject.getJSONObject("data");
							Intent intent = new Intent();
							intent.setClass(ValidCodeActivity.this, RegUserActivity.class);
							intent.putExtra("mobile", mobile);
							// FORWARD_RESULT makes any result from RegUserActivity go to this
							// screen's caller; finish() then takes this screen off the stack.
							intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							intentTo(intent);
							finish();
						} else {
							Toast.makeText(ValidCodeActivity.this, jsonObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFinish() {
					super.onFinish();
					progressDlg.dismiss();

				}
			});

		}
	}	
	/**
	 * 验证表单
	 * 
	 * @return true 表格正确
	 */
	private Boolean Validation() {
		// Two checks on the trimmed text: empty gives one message, fewer than 6 characters
		// another. E.g. "12345" fails, while "1234567" passes since there is no upper bound.
		if (StringUtil.isEmpty(txtValidCode.getText().toString().trim())) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return false;
		} else if (txtValidCode.getText().toString().trim().length() < 6) {
			Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		else
			return true;
	}
	/**
	 * 重新发送验证码
	 */
	private void ResendValidCode() {
		// Hides the keyboard before the request and its loading dialog.
		CommonAndroid.hideKeyboard(ValidCodeActivity.this);
		// 构造请求参数
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		// 创建实例
		AsyncHttpClient client = new AsyncHttpClient();
		String urlKey = "http://house-api.example/api/user/sendMobileValidCode";

		client.setTimeout(30000);
		client.post(urlKey, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				progressDlg = ProgressDialog.show(ValidCodeActivity.this, "",
						getResources().getString(R.string.loading), true);
				progressDlg.setCancelable(true);
			}

			@Override
            public void onFailure(Throwable throwable, JSONObject errorResponse) {
                super.onFailure(throwable, errorResponse);
            }

			@Override
			public void onSuccess(int statusCode, JSONObject jsonObject) {
				super.onSuccess(statusCode, jsonObject);
				try {
					int code = jsonObject.getInt("code");
					// On success the resend button is disabled and back shown highlighted again
					// before the timer restarts; back's enabled state is not changed here.
					if (code == 0) {
						btnRetry.setEnabled(false);
						btn_pre.setTextColor(
						    	getResources().getColorStateList(R.drawable.textview_pressed));
				btn_pre.setBackgroundResource(
				    	R.drawable.nav_back_highlight);
						btnRetry.setBackgroundResource(R.drawable.registermobile_resenddisabled);
						btnRetry.setEnabled(false);
						// Another 30-second run; its onFinish enables resend again.
						vc.start();// 开始记时
					} else {
						Toast.makeText(ValidCodeActivity.this, jsonObject.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}
					} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after success or failure, so the dialog from onStart is always closed.
				progressDlg.dismiss();

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.btn_next:
		// Both submit controls fall through to the same check.
		case R.id.btnReg:
			checkMobileValidCode();
			break;
		case R.id.btnRetry:
			ResendValidCode();
			break;
		default:
			break;
		}
	}

	/**
	 * 系统返回事件方法
	 */
	@Override
	public void onBackPressed() {
		// While back is disabled during the first countdown, the key press is swallowed.
		if(btn_pre.isEnabled()){
		closeActivity();
		}
	}

	/**
	 * 倒数类
	 */
	class ValidCount extends CountDownTimer {
		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {@link #onTick(long)} callbacks.
		 */
		public ValidCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Timer end: resend becomes clickable with its retry drawable, and back is enabled
			// with its normal look and white text.
			btnRetry.setText("重新发送");
			btnRetry.setBackgroundResource(R.drawable.registermobile_retrycode);
			btnRetry.setEnabled(true);
			btn_pre.setEnabled(true);
			btn_pre.setBackgroundResource(
	            	R.drawable.nav_back);
			btn_pre.setTextColor(Color.WHITE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Seconds left by integer division: 14900 ms shows 14.
			btnRetry.setText("重试(" + millisUntilFinished / 1000 + ")");
		}
	}

}
