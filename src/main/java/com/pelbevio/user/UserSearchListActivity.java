/*
 * Runs a user search in the background and lists the users it finds. The keyword and the
 * include-male and include-female flags come from intent extras. A progress dialog shows while
 * loading; onPostExecute dismisses it and builds the list, and an empty result also shows a notice
 * dialog. Tapping a user opens UserDetailActivity with that user's ID and name and this screen's
 * title.
 */
package com.pelbevio.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchListActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	private ListView listViewUser;
	/**
	 * Created only in onPreExecute, so it exists once the task has started.
	 */
	private ProgressDialog proressDlg = null;
	private AsyncTask<Void, Void, Void> task_userlist;
	/**
	 * Filled by getDataSource on the background thread and read on the UI thread only from
	 * onPostExecute onward, after loading has finished.
	 */
	List<User> list = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_search_list);

		init();

		task_userlist = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				proressDlg = ProgressDialog.show(UserSearchListActivity.this,
						"", getResources().getString(R.string.loading), true);
				// Cancelling hides the dialog but does not stop the task, which still fills and
				// shows the list.
				proressDlg.setCancelable(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				getDataSource();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				proressDlg.dismiss();
				searchUserList();
			}
		};
		AsyncTaskUtils.exe(task_userlist);
	}

	private void init() {
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);

		// This button shows the find_user label and closes the screen through closeActivity.
		btn_pre.setText(R.string.find_user);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		title.setText(R.string.user_search_title);
		btn_next.setVisibility(View.GONE);
	}

	/**
	 * Shows the found users and opens a user's details when tapped.
	 */
	private void searchUserList() {
		listViewUser = (ListView) findViewById(R.id.listViewUser);
		MyUserAdaper adaper = new MyUserAdaper(this, list, listViewUser);
		listViewUser.setAdapter(adaper);
		listViewUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in1 = new Intent();
				in1.setClass(UserSearchListActivity.this,
						UserDetailActivity.class);
				// The numeric ID and the name are sent as String extras under the same "UserID"
				// and "UserName" keys the album screens use.
				in1.putExtra("UserID", list.get(position).getUserID() + "");
				in1.putExtra("UserName", list.get(position).getUserName() + "");
				in1.putExtra("Title", title.getText().toString());
				intentTo(in1);
			}
		});
		// Checked after the adapter is attached; an empty list also results from a non-zero code
		// or an unparsable response.
		if (list.size() == 0) {
			showOkDialog(R.string.msg_title, R.string.no_user);
		}
	}

	private void showOkDialog(int title, int message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	// get user info list
	private List<User> getDataSource() {
		// Defaults, used when an extra is absent: both flags "0" and an empty keyword.
		String strIncludeMale = "0";
		String strIncludeFemale = "0";
		String keyword = "";
		Intent intentGet = getIntent();
		if (intentGet != null) {
			if (intentGet.hasExtra("IncludeMale")) {
				strIncludeMale = intentGet.getStringExtra("IncludeMale");
			}
			if (intentGet.hasExtra("IncludeFemale")) {
				strIncludeFemale = intentGet.getStringExtra("IncludeFemale");
			}
			if (intentGet.hasExtra("Keyword")) {
				keyword = intentGet.getStringExtra("Keyword");
			}
		}
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		nameValuePair.add(new BasicNameValuePair("_os_version",
				Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair(
				"_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair(
				"_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System
				.currentTimeMillis() + ""));

		// gen sig
		String sig = FLHttpRequest.gen_sig(nameValuePair);

		// Only the fixed parameters are signed and sent in the query string; the search criteria
		// go in the POST body and are not part of the signature.
		String url = "http://server.example/api//user/search?";

		url += FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig=" + sig;

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("keyword", keyword));
		postParams.add(new BasicNameValuePair("includeMale", strIncludeMale));
		postParams.add(new BasicNameValuePair("includeFemale",
				strIncludeFemale));

		String result = FLHttpRequest.HttpPost(url, postParams);

		Log.i("result", result);
		try {
			JSONObject json_data = new JSONObject(result);
			// A non-zero code leaves the list empty; a JSON error stops parsing and keeps the
			// users added before it.
			if (json_data.getInt("code") == 0) {
				JSONObject jsonObject = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("list");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					User user = new User();
					user.setUserID(js_item.getInt("u_id"));
					user.setUserName(js_item.getString("screen_name"));
					user.setSignature(js_item.getString("u_signature"));
					// Marked VIP only when the field is exactly the string "1".
					user.setIsVipUser("1".equals(js_item.getString("u_is_vip")));
					list.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// A load still running has no screen left to show on: stop it, and close its dialog.
		task_userlist.cancel(true);
		proressDlg.dismiss();
		super.onDestroy();
	}
}
