/*
 * Collects a mobile number and a new password, asks the server to send a validation code to that
 * number, and on success hands both values to ValidBindActivity. The Next button runs validForm
 * and then the asynchronous POST. The Back button and the system back key both return RESULT_OK
 * with the incoming intent and close the screen. progressDlg is created in the request's onStart
 * and dismissed in onFinish.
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
import com.pelbevio.house.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BindMobileActivity extends BaseActivity implements View.OnClickListener {

	private TextView btn_pre;
	private TextView title;
	private TextView btn_next;
	private EditText txtMobile;
	private EditText txtPassword;
	private ProgressDialog progressDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_bindmobile);

		init();
	}

	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setText("返回");
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		title.setText("绑定手机号");

		btn_next = (TextView) findViewById(R.id.btn_next);
		btn_next.setText("下一步");
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
	}

	/**
	 * Checks the fields in order and stops at the first empty one, so at most one toast is shown;
	 * input made only of whitespace counts as empty.
	 */
	private Boolean validForm() {
		Boolean b = true;

		if (txtMobile.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请输入您的手机号码", Toast.LENGTH_SHORT).show();
			b = false;
		} else if (txtPassword.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请设置新的密码", Toast.LENGTH_SHORT).show();
			b = false;
		}

		return b;
	}

	/**
	 * Only the trimmed mobile number is posted; the password is not sent here and is passed on to
	 * the next screen through the intent.
	 */
	private void bindMobile() {
		// validate form
		if (!validForm()) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("mobile", txtMobile.getText().toString().trim());

		AsyncHttpClient client = new AsyncHttpClient();
		String urlKey = "http://estate-api.example/api/user/sendMobileValidCode";

		// Timeout in milliseconds, so 30 seconds.
		client.setTimeout(30000);
		client.post(urlKey, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();

				progressDlg = ProgressDialog.show(BindMobileActivity.this, "",
						getResources().getString(R.string.loading), true);
				progressDlg.setCancelable(true);
			}

			// A failure gets no handling beyond the parent class; onFinish still runs afterwards
			// and closes the progress dialog.
			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {
				super.onFailure(throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject jsonObject) {
				super.onSuccess(statusCode, jsonObject);

				try {
					int code = jsonObject.getInt("code");

					// A code of 0 moves on to the validation screen; any other code shows the
					// server's msg as a toast and keeps the user on this screen.
					if (0 == code) {
						Intent intent = new Intent();
						intent.setClass(BindMobileActivity.this, ValidBindActivity.class);
						// These extras carry the field text as typed, without the trim applied to
						// the posted mobile number.
						intent.putExtra("mobile", txtMobile.getText().toString());
						intent.putExtra("password", txtPassword.getText().toString());
						intentTo(intent);
					} else {
						Toast.makeText(BindMobileActivity.this,
								jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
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
	
	/**
	 * The system back key acts like btn_pre and returns the incoming intent with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			Intent intent_pre = getIntent();
			setResult(RESULT_OK, intent_pre);
			closeActivity();
			break;
		case R.id.btn_next:
			bindMobile();
			break;
		default:
			break;
		}
	}
}
