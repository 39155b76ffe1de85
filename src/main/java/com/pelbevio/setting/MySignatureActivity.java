/*
 * Lets the user edit their personal signature. init pre-fills the text box from the stored user
 * and wires back and save. Save runs an AsyncTask: it builds a signed query string, posts the user
 * ID with a JSON payload, and writes the text to the local database only when the server answers
 * code 0. On success the text goes back to the caller as the result and the screen closes; any
 * other outcome shows an error dialog and leaves the screen open.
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

/**
 * 编辑个性签名
 */
public class MySignatureActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText txtSignature;
	/**
	 * Shown in onPreExecute and dismissed in both branches of onPostExecute.
	 */
	private ProgressDialog proressDlg; // 进度框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mysignature);
		init();
	}

	public void init() {

		TextView btn_pre = (TextView) findViewById(R.id.btn_pre);
		TextView btn_next = (TextView) findViewById(R.id.btn_next);
		TextView title = (TextView) findViewById(R.id.title);
		txtSignature = (EditText) findViewById(R.id.editSignature);

		DBHelper dbHelper = DBHelper.getInstance(this);
		User user = dbHelper.GetUserInfo();
		// Pre-fills the box with the signature currently stored in the local database.
		txtSignature.setText(user.getSignature());
		btn_pre.setText(R.string.backbtn);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title.setText(R.string.setting_my_signature);
		btn_next.setText(R.string.savebtn);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

	}
	private void SaveMySignature() {
		new AsyncTask<String, Integer, String>() {

			protected void onPreExecute() {
				proressDlg = ProgressDialog.show(MySignatureActivity.this, "",
						getResources().getString(R.string.processing), true);
				proressDlg.setCancelable(true); // 进度框可取消
			};

			@Override
			protected String doInBackground(String... params) {

				// The query parameters are the OS SDK level, fixed client and app versions and a
				// millisecond timestamp. gen_sig signs exactly this list, which is then appended
				// by arrAfterSortToString, with "sig" added last.
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("_os_version", ""
						+ android.os.Build.VERSION.SDK_INT));
				nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
				nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
				nameValuePair.add(new BasicNameValuePair("_ts", ""
						+ System.currentTimeMillis()));
				String sig = FLHttpRequest.gen_sig(nameValuePair);

				String request = "http://m.example/api/user/update?";
				request += FLHttpRequest
						.arrAfterSortToString(nameValuePair);
				request += "sig=" + sig;
				
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
				DBHelper db = DBHelper.getInstance(MySignatureActivity.this);
				int uid = db.GetUserInfo().getUserID();
				// JSONObject.quote escapes the trimmed text, e.g. the input  hi "x"  becomes
				// {"u_signature":"hi \"x\""}.
				String strSignature = "{\"u_signature\":" + JSONObject.quote(txtSignature.getText().toString().trim()) + "}";
				postParams.add(new BasicNameValuePair("uId", String.valueOf(uid)));
				postParams.add(new BasicNameValuePair("data", strSignature));
				
				String content = FLHttpRequest.HttpPost(request, postParams);
				String status = null;
				try {
					JSONObject jObject = new JSONObject(content);
					int code = jObject.getInt("code");
					// Only code 0 counts as success, and only then is the local copy changed. If
					// the response cannot be parsed, status stays null and onPostExecute takes the
					// error branch.
					if (code == 0) {
						DBHelper.getInstance(MySignatureActivity.this)
								.UpdateUser("mSignature", txtSignature.getText().toString().trim());
						status = "OK";
					} else
						status = "NO";

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return status;
			}

			@Override
			protected void onPostExecute(String result) {

				// On success the untrimmed box text is returned under the extra "setText" on the
				// launching intent, with RESULT_OK.
				if ("OK".equals(result)) {

					proressDlg.dismiss();
					
					Intent intent = getIntent();
					String valString = txtSignature.getText().toString();
					intent.putExtra("setText", valString);
					MySignatureActivity.this.setResult(RESULT_OK, intent);
					MySignatureActivity.this.closeActivity();

				} else {
					proressDlg.dismiss();

					final AlertDialog alertDialog = new AlertDialog.Builder(
							MySignatureActivity.this).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("保存错误");
					alertDialog.setButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									alertDialog.dismiss();

								}
							});
					alertDialog.show();

				}

			}

		}.execute();

	}
	
	/**
	 * Back closes without setting a result; save starts the upload.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.btn_pre:
			this.closeActivity();
			break;
		// 保存
		case R.id.btn_next:
			this.SaveMySignature();
			break;
		default:
			break;
		}
	}

}
