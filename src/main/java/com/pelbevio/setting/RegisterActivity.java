/*
 * Registers an account from name, email, password and a pair of gender check boxes, then stores
 * the new user locally. onClick runs validate on the UI thread and, if it passes, an AsyncTask
 * whose background step submitUserInfo signs the query, posts the form and parses the reply. Its
 * Boolean lands in isSuccess, and a server rejection also fills errorString; onPostExecute reads
 * both to either start the message service, return islogin with RESULT_OK and close, or show
 * errorString in a toast. On success the user is registered with JPush under its ID and saved
 * through DBHelper.
 */
package com.pelbevio.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	// 姓名
	private EditText name;
	// 账号 邮箱 用户名
	private EditText account;
	// 密码
	private EditText password;
	// 确认密码
	private EditText re_password;
	//男
	private CheckBox chkMale;
	//女
	private CheckBox chkFemale;
	private TextView submit;

	private ProgressDialog proressDlg;
	private DBHelper dbHelper;
	
	/**
	 * Set only when the server answers with a nonzero code; on other failures it keeps whatever it
	 * held before.
	 */
	private String errorString;
	/**
	 * Written by doInBackground on the worker thread and read in onPostExecute, which runs after
	 * it finishes.
	 */
	private Boolean isSuccess = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.register);
		this.init();
	}

	private void init() {
		btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		btn_next = (TextView) this.findViewById(R.id.btn_next);
		title = (TextView) this.findViewById(R.id.title);
		btn_pre.setText(R.string.btn_login);
		title.setText(R.string.title_register);
		btn_next.setVisibility(View.GONE);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		name = (EditText) this.findViewById(R.id.name);
		account = (EditText) this.findViewById(R.id.account);
		password = (EditText) this.findViewById(R.id.password);
		re_password = (EditText) this.findViewById(R.id.re_password);
		chkMale = (CheckBox) this.findViewById(R.id.chkmale);
		// Male starts checked; onCheckedChanged keeps at most one box checked, but tapping the
		// checked one leaves both unchecked.
		chkMale.setChecked(true);
		chkMale.setOnCheckedChangeListener(this);
		chkFemale = (CheckBox) this.findViewById(R.id.chkfemale);
		chkFemale.setOnCheckedChangeListener(this);
		submit = (TextView) this.findViewById(R.id.submit);
		submit.setClickable(true);
		submit.setOnClickListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chkmale:
			if (isChecked) {
				chkFemale.setChecked(false);
			}
			break;
		case R.id.chkfemale:
			if (isChecked) {
				chkMale.setChecked(false);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		case R.id.submit:
			if (this.validate()) {
				
				// doInBackground returns nothing; the outcome travels through the isSuccess and
				// errorString fields instead.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					protected void onPreExecute() {
						proressDlg = ProgressDialog.show(RegisterActivity.this,
								"", RegisterActivity.this.getResources().getString(
										R.string.processing), true);
						proressDlg.setCancelable(true);
					};

					protected Void doInBackground(Void... items) {
						isSuccess = submitUserInfo();
						return null;
					}

					protected void onPostExecute(Void result) {
						proressDlg.dismiss();
						
						if(isSuccess){
							// The message service starts only when MyUserInfo already holds a
							// non-empty uuid; nothing in this flow sets it.
							if(MyUserInfo.getInstance().getUuid()!=null && !"".equals(MyUserInfo.getInstance().getUuid())){
								SendMessageProcessor.getInstance().startMsgService();
							}
							
							// Reuses the launching intent as the result, adding islogin="loged"
							// for the caller.
							Intent intent = getIntent();
							intent.putExtra("islogin", "loged");
							setResult(Activity.RESULT_OK, intent);
							
							closeActivity();
						}else {
							Toast.makeText(RegisterActivity.this, errorString, Toast.LENGTH_SHORT).show();
						}
					}
				};

				task.execute();
			}
			
			break;
		default:
			break;
		}
	}

	// 验证输入值
	private Boolean validate() {
		// Checks in order and stops at the first failure: trimmed name of 2 to 20 characters,
		// non-empty email accepted by Validate.isEmail, trimmed password of 6 to 30 characters,
		// and a matching trimmed confirmation. For example a name "A" fails with the invalid-name
		// message, while "secret1" against " secret1 " passes because both sides are trimmed.
		if (this.name.getText().toString().trim().length() == 0) {
			Toast.makeText(RegisterActivity.this,
					R.string.msg_name_is_empty, Toast.LENGTH_SHORT).show();
			return false;
		} else if (this.name.getText().toString().trim().length() < 2
				|| this.name.getText().toString().trim().length() > 20) {
			Toast.makeText(RegisterActivity.this,
					R.string.msg_name_is_invalidate, Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (this.account.getText().toString().trim().length() == 0) {
			Toast.makeText(RegisterActivity.this,
					R.string.msg_email_is_empty, Toast.LENGTH_SHORT).show();
			return false;
		} else if (!Validate
				.isEmail(this.account.getText().toString().trim())) {
			Toast.makeText(RegisterActivity.this,
					R.string.msg_email_is_invalidate, Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (this.password.getText().toString().trim().length() == 0) {
			Toast.makeText(RegisterActivity.this,
					R.string.msg_password_is_empty, Toast.LENGTH_SHORT).show();
			return false;
		} else if (this.password.getText().toString().trim().length() < 6
				|| this.password.getText().toString().trim().length() > 30) {
			Toast.makeText(RegisterActivity.this,
					R.string.msg_password_is_invalidate, Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (!this.password.getText().toString().trim()
				.equals(this.re_password.getText().toString().trim())) {
			Toast.makeText(RegisterActivity.this,
					R.string.msg_password_is_not_the_same, Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		return true;
	}
	
	/**
	 * 提交用户注册信息
	 * 
	 */
	private Boolean submitUserInfo() {
		// Runs on the worker thread. Returns true only when the server code is 0 and SaveUser
		// reports more than zero; every other path returns false.
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("_os_version",
				"" + Build.VERSION.SDK_INT));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", ""
				+ System.currentTimeMillis()));

		String sig = FLHttpRequest.gen_sig(nameValuePair);

		// add sig
		String url = "https://app.example/api/user/register?";
		url += FLHttpRequest.arrAfterSortToString(nameValuePair);
		url += "sig=" + sig;

		// gender
		String genderString = "";
		// 1 for male, 2 for female, 3 when neither box is checked; onCheckedChanged prevents both
		// being checked.
		if (chkMale.isChecked()) {
			genderString = "1";
		} else if (chkFemale.isChecked()) {
			genderString = "2";
		} else {
			genderString = "3";
		}

		// post param
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", this.account.getText()
				.toString().trim()));
		postParams.add(new BasicNameValuePair("name", this.name.getText()
				.toString().trim()));
		postParams.add(new BasicNameValuePair("password", this.password
				.getText().toString().trim()));
		// mobile and token are always sent empty from this screen.
		postParams.add(new BasicNameValuePair("mobile", ""));
		postParams.add(new BasicNameValuePair("gender", genderString));
		postParams.add(new BasicNameValuePair("token", ""));

		String result = FLHttpRequest.HttpPost(url, postParams);

		try {
			JSONObject json_data = new JSONObject(result);

			if (json_data.getInt("code") == 0) {

				JSONObject jsonObject = json_data.getJSONObject("data");

				User user = new User();
				// u_id is read as a string and parsed to int.
				user.setUserID(Integer.parseInt(jsonObject.getString("u_id")));
				user.setUserName(jsonObject.getString("u_name"));
				user.setAvatarPath(jsonObject.getString("u_avatar_path"));
				user.setSignature(jsonObject.getString("u_signature"));
				// Stores the MD5 of the trimmed password rather than the password itself.
				user.setMPwd(FLHttpRequest.md5(this.password.getText()
						.toString().trim()));
				
				// Registers this device with JPush using the user ID as alias and the single tag
				// "all", then resumes push.
				Set<String> tags = new LinkedHashSet<String>();
				tags.add("all");
				
				JPushInterface.setAliasAndTags(this, "" + user.getUserID(), tags);
				JPushInterface.resumePush(this);
				
				dbHelper = DBHelper.getInstance(this);

				// A SaveUser result of zero or less fails the local step even though the server
				// accepted the account, and errorString is not set for it.
				if (dbHelper.SaveUser(user) > 0) {
					return true;
				} else {
					return false;
				}
			}else{
				errorString = json_data.getString("message");
				return false;
			}
		} catch (JSONException e) {
			// Unparseable JSON or a missing field ends here and falls to the false return without
			// setting errorString.
			e.printStackTrace();
		}
		return false;
	}
}
