/*
 * Screen where a user confirms an SMS code to bind a mobile number to the locally stored account.
 * The mobile and password come from the launching intent, and init starts a 30-second ValidCount
 * that keeps the back control and the resend button disabled until it ends. Submitting posts
 * mobile, password, code and the local user id; on code 0 the local user record is updated and a
 * dialog leads to MainActivity. A successful resend restarts the same timer. Both requests share
 * progressDlg, which each request's onStart creates and its onFinish dismisses.
 */
package com.pelbevio.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机绑定
 */
public class ValidBindActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText txtValidCode;
	/**
	 * Read from the intent extra in init; stays null when the extra is missing.
	 */
	private String mobileString;
	/**
	 * Also from the intent; besides being posted, it is hashed and stored locally after a
	 * successful bind.
	 */
	private String passwordString;
	private TextView btn_pre;
	private Button btnRetry;
	private Button btnReg;
	private TextView title;
	/**
	 * Replaced on every request start, so it always refers to the dialog of the latest request.
	 */
	private ProgressDialog progressDlg;
	/**
	 * One timer for the whole screen: started in init and started again after each successful
	 * resend.
	 */
	private ValidCount vc;
	private TextView btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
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
		// Back stays disabled until ValidCount.onFinish; onBackPressed checks this same flag, so
		// the system back key is blocked too.
		btn_pre.setEnabled(false);
		btn_pre.setTextColor(
				getResources().getColorStateList(R.drawable.textview_pressed));
		btn_pre.setBackgroundResource(
				R.drawable.nav_back_highlight);
		title = (TextView) findViewById(R.id.title);
		title.setText("短信验证码");
		btn_next = (TextView) findViewById(R.id.btn_next);
		btn_next.setText("下一步");
		// The next control is hidden, so btnReg is the visible submit; onClick routes both to
		// ValidMobile.
		btn_next.setVisibility(View.GONE);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		btnRetry=(Button)findViewById(R.id.btnRetry);
		btnRetry.setText("重试");
		btnRetry.setClickable(false);
		btnRetry.setOnClickListener(this);
		btnRetry.setBackgroundResource(R.drawable.registermobile_resenddisabled);
		// Resend is unusable until the countdown ends and onFinish enables it.
		btnRetry.setEnabled(false);
		btnReg=(Button)findViewById(R.id.btnReg);
		btnReg.setClickable(false);
		btnReg.setOnClickListener(this);
		txtValidCode = (EditText) findViewById(R.id.txtValidCode);
		if (getIntent().hasExtra("mobile")) {
			mobileString=getIntent().getStringExtra("mobile");
		}
		if (getIntent().hasExtra("password")) {
			passwordString=getIntent().getStringExtra("password");
		}
		// 30000 ms in total with a tick every 1000 ms, so the retry label counts down once per
		// second.
		vc=new ValidCount(30000, 1000);
		vc.start();
	}

	/**
	 * 验证表单
	 * 
	 * @return true 表格正确
	 */
	private Boolean validForm() {
		// Trimming first means input of only spaces counts as empty; any non-empty code passes,
		// with no length check.
		if (txtValidCode.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;

	}
	
	/**
     * 更新手机写入数据库
     */
    private void ValidMobile(){
        // Nothing is posted when validForm fails; the toast it shows is the only feedback.
        if(validForm()){
            // 构造请求参数
            RequestParams params = new RequestParams();
            params.put("mobile", mobileString);
            params.put("password",passwordString );
            params.put("validCode", txtValidCode.getText().toString().trim());
            // The user id comes from the local database, so a stored user must exist before this
            // screen is used.
            params.put("uId", String.valueOf(DBHelper.getInstance(ValidBindActivity.this).GetUserInfo().getUserID()));
            // 创建实例
            AsyncHttpClient client = new AsyncHttpClient();
            String urlKey = "https://house-api.example/api/user/mobileBind";
            client.setTimeout(30000);
            client.post(urlKey, params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // Shown at request start; onFinish below dismisses it whether the request
                    // succeeded or failed.
                    progressDlg = ProgressDialog.show(ValidBindActivity.this, "",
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
                    	// A missing or non-numeric code throws JSONException, which is caught
                    	// below and only printed, so the user sees nothing.
                    	int code = jsonObject.getInt("code");
                        if (code == 0) {
                        	 JSONObject jsonData = jsonObject.getJSONObject("data");
                             // Stores the mobile returned in data, not the typed one; a missing
                             // data object or field aborts here via JSONException.
                             DBHelper.getInstance(ValidBindActivity.this).UpdateUser("u_mobile",jsonData.getString("u_mobile"));    
                             // The local record keeps the md5 helper's result of the password, not
                             // the plain text.
                             DBHelper.getInstance(ValidBindActivity.this).UpdateUser("mPwd", FLHttpRequest.md5(passwordString));
                             new AlertDialog.Builder(ValidBindActivity.this)
                             .setTitle("温馨提示")
                             .setCancelable(false)
                             .setMessage("恭喜您，手机号绑定成功").setNegativeButton("确定", new DialogInterface.OnClickListener(){
                                 public void onClick(android.content.DialogInterface dialog,
                                         int which) {
                                	 Intent intentMain = new Intent();
                                     intentMain.setClass(ValidBindActivity.this, MainActivity.class);
                                     intentTo(intentMain);
                                 };
                             }).show();
                       }
                        else if (code == 3) {
							Toast.makeText(ValidBindActivity.this, "手机号码已被注册", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(ValidBindActivity.this, jsonObject.getString("msg"),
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
	 * 重新发送验证码
	 */
	private void ResendValidCode() {
		// Hides the keyboard before the loading dialog appears.
		CommonAndroid.hideKeyboard(ValidBindActivity.this);
		// 构造请求参数
		RequestParams params = new RequestParams();
		params.put("mobile", mobileString);
		// 创建实例
		AsyncHttpClient client = new AsyncHttpClient();
		String urlKey = "http://house-api.example/api/user/sendMobileValidCode";

		client.setTimeout(30000);
		client.post(urlKey, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				progressDlg = ProgressDialog.show(ValidBindActivity.this, "",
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
					// After a successful send the resend button is disabled again and back gets
					// its highlighted look, while its enabled state is left as onFinish set it.
					if (code == 0) {
						btnRetry.setEnabled(false);
						btn_pre.setTextColor(
						    	getResources().getColorStateList(R.drawable.textview_pressed));
						btn_pre.setBackgroundResource(
						    	R.drawable.nav_back_highlight);
						btnRetry.setBackgroundResource(R.drawable.registermobile_resenddisabled);
						btnRetry.setEnabled(false);
						// Restarting runs another 30 seconds, after which onFinish re-enables
						// resend.
						vc.start();// 开始记时
					} else {
						Toast.makeText(ValidBindActivity.this, jsonObject.getString("msg"),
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

	@Override
	public void onClick(View v) {
		// btn_next and btnReg both submit; btn_pre closes the screen.
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.btn_next:
			ValidMobile();
			break;
		case R.id.btnRetry:
			ResendValidCode();
			break;
		case R.id.btnReg:
			ValidMobile();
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
		// The back key does nothing while btn_pre is disabled, which is during the first
		// countdown.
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
			// At the end of the countdown, resend and back become usable and back returns to its
			// normal drawable with white text.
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
			// Integer division drops the remainder, e.g. 29600 ms left shows 29.
			btnRetry.setText("重试(" + millisUntilFinished / 1000 + ")");
		}
	}

}
