/*
 * Shows a form for recommending a client (name, phone, area, estate, remark) and posts it to a
 * recommend endpoint in the background. init reads optional extras to prefill the estate, area and
 * recText fields and to decide whether the back button and the lin_fanyong block are shown. The
 * "from" extra also decides how system back and the success dialog behave. Tapping the area text
 * opens DistrictListActivity for a result, and onActivityResult writes the chosen district name
 * and index back, so district_id is passed as Index on the next pick. Submitting first needs a
 * stored user, then ValidateForm, then an AsyncTask that signs the query, posts the fields and
 * turns the JSON code into a dialog.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.db.DBHelper;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.house.DistrictListActivity;
import com.pelbevio.model.User;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RecmdClientActivity extends BaseActivity implements
		View.OnClickListener {
	private Button btn_submit;

	/**
	 * Values of the "from" extra that show the back button, let system back behave normally, and
	 * make the success dialog close this screen.
	 */
	private static final String ESTATEDETAIL = "estateDetail";
	private static final String ESTATEPAY = "estatePay";

	private TableRow viewClientName;
	private TableRow viewClientTel;
	private TableRow viewClientArea;
	private TextView txtClientArea;

	private TableRow viewClientEstate;
	private TableRow viewRemark;
	private EditText txtClientName;
	private EditText txtClientTel;

	private EditText txtRemark;
	private EditText txtClientEstate;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of each submit; a second submit
	 * replaces the reference.
	 */
	private ProgressDialog proressDlg;

	private TextView recText;
	private LinearLayout lin_fanyong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.client_recmd);

		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		TextView btn_pre = (TextView) findViewById(R.id.btn_pre);
		TextView btn_next = (TextView) findViewById(R.id.btn_next);
		TextView title = (TextView) findViewById(R.id.title);
		btn_pre.setText(R.string.backbtn);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setVisibility(View.GONE);

		lin_fanyong = (LinearLayout) findViewById(R.id.lin_fanyong);
		// Hidden by default; only a "fanyong" extra of "1" makes it visible below.
		lin_fanyong.setVisibility(View.GONE);

		if (this.getIntent().hasExtra("from")) {
			if (ESTATEDETAIL.equals(this.getIntent().getStringExtra("from"))) {
				btn_pre.setVisibility(View.VISIBLE);
			}

			if (ESTATEPAY.equals(this.getIntent().getStringExtra("from"))) {
				btn_pre.setVisibility(View.VISIBLE);
			}
		}
 
		// Without the extra the block stays hidden from the line above; "1" shows it and any other
		// value hides it.
		if (this.getIntent().hasExtra("fanyong")) {
			if ("1".equals(this.getIntent().getStringExtra("fanyong"))) {
				lin_fanyong.setVisibility(View.VISIBLE);
			} else {
				lin_fanyong.setVisibility(View.GONE);
			}
		}

		title.setText(R.string.recommandclient);
		btn_next.setText(R.string.savebtn);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);
		// btn_next is wired but hidden, so saving happens only through btn_submit.
		btn_next.setVisibility(View.GONE);

		// Any "from" value, not just the two constants, shows the back button with this literal
		// text, overriding the hidden state set earlier.
		if (this.getIntent().hasExtra("from")) {
			btn_pre.setText("返回");
			btn_pre.setBackgroundResource(R.drawable.nav_back);
			btn_pre.setVisibility(View.VISIBLE);
		}

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		this.txtClientName = (EditText) this.findViewById(R.id.txtClientName);
		this.txtClientTel = (EditText) this.findViewById(R.id.txtClientTel);
		this.txtClientArea = (TextView) this.findViewById(R.id.txtClientArea);
		// The area is a clickable TextView rather than an input; tapping it opens the district
		// picker in onClick.
		this.txtClientArea.setClickable(true);
		txtClientArea.setOnClickListener(this);

		this.txtClientEstate = (EditText) this
				.findViewById(R.id.txtClientEstate);
		this.txtRemark = (EditText) this.findViewById(R.id.txtClientRemark);

		// Each table row is clickable so a tap anywhere on the row moves focus to its field in
		// onClick.
		this.viewClientName = (TableRow) this.findViewById(R.id.viewClientName);
		this.viewClientName.setClickable(true);
		viewClientName.setOnClickListener(this);

		this.viewClientTel = (TableRow) this.findViewById(R.id.viewClientTel);
		this.viewClientTel.setClickable(true);
		viewClientTel.setOnClickListener(this);

		this.viewClientArea = (TableRow) this.findViewById(R.id.viewClientArea);
		this.viewClientArea.setClickable(true);
		viewClientArea.setOnClickListener(this);

		this.viewClientEstate = (TableRow) this
				.findViewById(R.id.viewClientEstate);
		this.viewClientEstate.setClickable(true);
		viewClientEstate.setOnClickListener(this);

		this.viewRemark = (TableRow) this.findViewById(R.id.viewRemark);
		this.viewRemark.setClickable(true);
		viewRemark.setOnClickListener(this);

		recText = (TextView) findViewById(R.id.recText);

		Intent getIntent = this.getIntent();

		// Each prefill is optional; a missing extra leaves the layout's own text.
		if (getIntent.hasExtra("estateName")) {
			this.txtClientEstate.setText(getIntent.getStringExtra("estateName"));
		}
		if (getIntent.hasExtra("area")) {
			this.txtClientArea.setText(getIntent.getStringExtra("area"));
		}
		if (getIntent.hasExtra("recText")) {
			recText.setText(getIntent.getStringExtra("recText"));
		}
	}

	/**
	 * Checks only that name and phone are non-blank after trimming, stopping at the first failure
	 * with a toast; area, estate and remark may be empty. For example a name of three spaces fails
	 * the first check and the phone is not looked at.
	 */
	private Boolean ValidateForm() {
		if (this.txtClientName.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "请输入客户姓名", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (this.txtClientTel.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "请输入客户电话", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private void SaveClientInfo() {
		// 未登录先登录
		if (DBHelper.getInstance(this).GetUserInfo() == null) {
			intentToResult(new Intent(this, LoginActivity.class), 1023);
			return;
		}

		if (ValidateForm()) {
			// Returns "OK" for code 0, "NO" for any other code, and null when the reply is not
			// valid JSON or lacks code; onPostExecute treats anything but "OK" as failure.
			AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
				protected void onPreExecute() {
					proressDlg = ProgressDialog.show(RecmdClientActivity.this,
							"",
							RecmdClientActivity.this
									.getResources()
									.getString(
											com.pelbevio.R.string.processing),
							true);
					// Cancelable, so back can dismiss the spinner while the request still runs;
					// its result is still handled afterwards.
					proressDlg.setCancelable(true);
				};

				protected String doInBackground(String... items) {
					// These four system parameters are passed to gen_sig and appended to the query
					// in sorted form before sig; the form fields travel separately in the POST
					// body.
					ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					nameValuePair.add(new BasicNameValuePair("_os_version",
							"" + Build.VERSION.SDK_INT));
					nameValuePair.add(new BasicNameValuePair("_client_version",
							"1"));
					nameValuePair.add(new BasicNameValuePair("_app_version",
							"1"));
					nameValuePair.add(new BasicNameValuePair("_ts", ""
							+ System.currentTimeMillis()));

					String sig = FLHttpRequest.gen_sig(nameValuePair);

					// add sig
					String url = "http://app.example/api/recommend_consumer/add?";
					url += FLHttpRequest.arrAfterSortToString(nameValuePair);
					url += "sig=" + sig;

					// post param
					ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
					// Reloads the stored user on the background thread; uId is its numeric ID as
					// text.
					User user = DBHelper
							.getInstance(RecmdClientActivity.this).GetUserInfo();
					postParams.add(new BasicNameValuePair("uId", String
							.valueOf(user.getUserID())));
					postParams.add(new BasicNameValuePair("name",
							txtClientName.getText().toString()));
					postParams.add(new BasicNameValuePair("phone",
							txtClientTel.getText().toString()));
					postParams.add(new BasicNameValuePair("area",
							txtClientArea.getText().toString()));
					postParams.add(new BasicNameValuePair("houseName",
							txtClientEstate.getText().toString()));
					postParams.add(new BasicNameValuePair("comment", txtRemark
							.getText().toString()));

					String result = FLHttpRequest.HttpPost(url, postParams);

					try {
						JSONObject json_data = new JSONObject(result);
						// Only the code field decides success: {"code":0} gives "OK", {"code":3}
						// gives "NO", and a reply without code throws JSONException and ends at
						// the null return.
						return (json_data.getInt("code") == 0) ? "OK" : "NO";
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return null;
				}

				// Both branches dismiss the progress dialog before showing their own dialog.
				protected void onPostExecute(String results) {
					if ("OK".equals(results)) {
						proressDlg.dismiss();
						new AlertDialog.Builder(RecmdClientActivity.this)
								.setTitle("温馨提示")
								.setMessage("推荐客户成功")
								.setNegativeButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Closes this screen only when it was opened with
												// one of the two known "from" values; otherwise the
												// button just dismisses the dialog and the form
												// stays filled.
												if (RecmdClientActivity.this
														.getIntent()
														.hasExtra("from")) {
													if (ESTATEDETAIL.equals(RecmdClientActivity.this
															.getIntent()
															.getStringExtra(
																	"from"))) {
														RecmdClientActivity.this
																.closeActivity();
													}

													if (ESTATEPAY.equals(RecmdClientActivity.this
															.getIntent()
															.getStringExtra(
																	"from"))) {
														RecmdClientActivity.this
																.closeActivity();
													}
												}
											}
										}).show();
					} else {

						proressDlg.dismiss();
						final AlertDialog alertDialog = new AlertDialog.Builder(
								RecmdClientActivity.this).create();
						alertDialog.setTitle("提示");
						alertDialog.setMessage("保存错误");
						alertDialog.setButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								});

						alertDialog.show();
					}
				}
			};

			task.execute();
		}
	}

	@Override
	public void onBackPressed() {
		// From the estate detail or pay callers back behaves normally; from anywhere else,
		// including no "from" extra where getStringExtra yields null and both equals checks fail,
		// it asks through CommonAndroid whether to exit the application.
		if (ESTATEDETAIL.equals(this.getIntent().getStringExtra("from"))) {
			super.onBackPressed();
		} else if (ESTATEPAY.equals(this.getIntent().getStringExtra("from"))) {
			super.onBackPressed();
		} else {
			CommonAndroid
					.ShowDialogCloseApplication(this,
							this.getString(R.string.application_exit));
		}

	}

	/**
	 * Row taps focus their input, the area text opens the district picker, btn_submit starts
	 * SaveClientInfo, and btn_pre closes the screen.
	 */
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.viewClientName:
			this.txtClientName.setFocusable(true);
			this.txtClientName.requestFocus();

			break;

		case R.id.viewClientTel:
			this.txtClientTel.setFocusable(true);
			this.txtClientTel.requestFocus();

			break;
		case R.id.viewClientArea:
			this.txtClientArea.setFocusable(true);
			this.txtClientArea.requestFocus();

			break;
		case R.id.txtClientArea:
			intent = new Intent();
			intent.setClass(RecmdClientActivity.this, DistrictListActivity.class);
			// Index carries the last chosen district, "0" before any choice, so the previous
			// choice goes back to the picker.
			intent.putExtra("Index", this.district_id);
			intent.putExtra("back", getString(R.string.tab_consumer));
			intentToResult(intent, INTENT_DISTIRCTSELECT);

			break;
		case R.id.viewClientEstate:
			this.txtClientEstate.setFocusable(true);
			this.txtClientEstate.requestFocus();

			break;
		case R.id.viewRemark:
			this.txtRemark.setFocusable(true);
			this.txtRemark.requestFocus();
			break;

		case R.id.btn_submit:
			this.SaveClientInfo();

			break;

		case R.id.btn_pre:
			this.closeActivity();
			break;

		default:
			break;
		}

	}

	// result flag
	private static final int INTENT_DISTIRCTSELECT = 1044;
	/**
	 * Starts at "0" and is replaced by the Index extra returned from the district picker.
	 */
	private String district_id = "0";

	@Override
	protected void onActivityResult( int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case INTENT_DISTIRCTSELECT:
			// Only RESULT_OK updates the area; on cancel both the shown text and district_id stay
			// as they were.
			if (resultCode == RESULT_OK) {
				if (data != null)
					this.txtClientArea.setText(data.getStringExtra("District"));

				this.district_id = data.getStringExtra("Index");
			}

			break;
		}
	}

}
