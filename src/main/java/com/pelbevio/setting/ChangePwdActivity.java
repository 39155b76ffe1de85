/*
 * Lets the current user change their password. The submit button runs FormValidate, and only if it
 * passes does DoChangePwd start an AsyncTask. The task shows a progress dialog, then in the
 * background posts the stored user id and the old and new passwords to a signed endpoint, and on
 * success saves a hash of the new password locally. onPostExecute either returns RESULT_OK with a
 * success message to the calling screen and closes, or shows an error dialog.
 */
package com.pelbevio.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.User;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity implements 
View.OnClickListener{

	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	private EditText oldpwd;
	private EditText newpwd;
	private EditText retypePwd;
	/**
	 * Created in onPreExecute and dismissed in both branches of onPostExecute, so it only exists
	 * while a submit is in flight.
	 */
	private ProgressDialog proressDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changepassword);
		init();
	}
	
	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);
		btn_pre.setText(R.string.btn_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		title.setText(R.string.changepwd);
		btn_next.setText(R.string.submitbtn);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		oldpwd = (EditText) findViewById(R.id.oldpwd);
		newpwd = (EditText) findViewById(R.id.newpwd);
		retypePwd = (EditText) findViewById(R.id.retypePwd);
		oldpwd.setText("");
		newpwd.setText("");
		retypePwd.setText("");
	}
	
	private void DoChangePwd() {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				
				proressDlg = ProgressDialog.show(ChangePwdActivity.this, "", getResources().getString(R.string.processing), true);
				// Cancelable means the back key can close the dialog, but the background request
				// keeps running.
				proressDlg.setCancelable(true);
			}

			@Override
			protected String doInBackground(String... params) {
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				// These four query parameters form the list that gen_sig signs. The same list is
				// written into the query by arrAfterSortToString, and sig is appended after it.
				nameValuePair.add(new BasicNameValuePair("_os_version",
						Build.VERSION.SDK_INT + ""));
				nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
				nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
				// The millisecond timestamp makes each signed query differ from the previous one.
				nameValuePair.add(new BasicNameValuePair("_ts", System.currentTimeMillis() + ""));
				String sig = FLHttpRequest.gen_sig(nameValuePair);
				String url = "https://m.estate-portal.example/api/user/updatePassword?";
				url = url + FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
				// The user id comes from the local database rather than from the form.
				User userInfo = DBHelper.getInstance(ChangePwdActivity.this).GetUserInfo();
				postParams.add(new BasicNameValuePair("uId", String.valueOf(userInfo.getUserID())));
				postParams.add(new BasicNameValuePair("oldPassword", oldpwd.getText().toString().trim()));
				postParams.add(new BasicNameValuePair("newPassword", newpwd.getText().toString().trim()));
				String result = FLHttpRequest.HttpPost(url, postParams);
				String status = null;
				try
				{
					JSONObject JsonInfo = new JSONObject(result);
					// Turns the numeric code into text for comparison with 0; any other code, for
					// example 1, gives status NO.
					String code = JsonInfo.getInt("code")+"";
					if (code.equals("0"))
					{
						// Updates the local mPwd field only after the server accepts the change,
						// using the value md5 returns for the trimmed new password.
						DBHelper.getInstance(ChangePwdActivity.this).UpdateUser("mPwd", FLHttpRequest.md5(newpwd.getText().toString().trim()));
						status = "OK";
					} else {
						status = "NO";
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// status stays null when the response is not valid JSON, and onPostExecute treats
				// null the same as NO.
				return status;
			}

			@Override
			protected void onPostExecute(String result) {
				// Putting the literal first means a null result falls through to the error branch
				// instead of throwing.
				if ("OK".equals(result))
				{
					proressDlg.dismiss();
					Intent intent = getIntent();
					// The extra goes on the intent that started this activity and is returned
					// through setResult, so the caller receives it with RESULT_OK.
					intent.putExtra("SuccessInfo", "更改密码成功");
					setResult(RESULT_OK, intent);
					closeActivity();
				} else {
					proressDlg.dismiss();
					final AlertDialog alertDialog = new AlertDialog.Builder(ChangePwdActivity.this).create(); 
					alertDialog.setTitle("提示");
					alertDialog.setMessage("保存错误");
					alertDialog.setButton("确定",
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									alertDialog.dismiss();
								}
					});
					alertDialog.show(); 
				}
			}
		}.execute();
	}
	
	/*
	 * 表单验证
	 */
	private boolean FormValidate() {
		String oldString = oldpwd.getText().toString();
		String newString = newpwd.getText().toString();
		String retypeString = retypePwd.getText().toString();
		boolean isValidate = false;
		// Checks run in order and only the first failure shows a toast. For example, old abc, new
		// abc, retype abc passes the first three checks and is rejected by the last one.
		if (oldString.length() == 0) {
			Toast.makeText(
					getApplicationContext(),
					"旧密码不能为空",
					Toast.LENGTH_LONG).show();
		} else if (newString.length() == 0) {
			Toast.makeText(
					getApplicationContext(),
					"新密码不能为空",
					Toast.LENGTH_LONG).show();
		} else if (!newString.equals(retypeString)) {
			Toast.makeText(
					getApplicationContext(),
					"确认密码不相同",
					Toast.LENGTH_LONG).show();
		} else if (newString.equals(oldString)) {
			Toast.makeText(
					getApplicationContext(),
					"旧密码和新密码不能相同",
					Toast.LENGTH_LONG).show();
		} else {
			isValidate = true;
		}
		return isValidate;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		 case R.id.btn_pre:
			 closeActivity();
			 break;
		 case R.id.btn_next:
			 // The request is sent only when every check passes; otherwise the toast is the only
			 // feedback.
			 if (FormValidate()) {
				 // 提交新密码
				 DoChangePwd();
			 }
			 break;
		}
	}

}
