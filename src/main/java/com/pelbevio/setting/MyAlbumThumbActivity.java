/*
 * Shows a grid of one user's album thumbnails, for a user whose id and name arrive as intent
 * extras. init reads the extras and sets up the title bar, then setUserPhoto starts a background
 * fetch whose result becomes the grid's adapter. getDataSource signs a request with FLHttpRequest,
 * posts it, and turns each entry of data.list into a UserPhoto that carries only its up_key.
 * Tapping a thumbnail opens MyAlbumActivity at that position, and the complete button closes the
 * screen; both clear the NetImageViewCache first.
 */
package com.pelbevio.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.UserPhoto;
import com.pelbevio.user.UserAlbumThumbGridAdapter;
import com.pelbevio.widget.NetImageViewCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbumThumbActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Assigned only in onPostExecute, so it is null until the first fetch has finished.
	 */
	private UserAlbumThumbGridAdapter adapter;
	private GridView gvAlbum;
	private TextView btn_pre, btn_next, title;
	/**
	 * Replaced by a new list on every getDataSource call, and written from the background thread.
	 */
	private List<UserPhoto> list;

	/**
	 * Both stay null when the intent has no UserID extra, and are passed on to MyAlbumActivity as
	 * they are.
	 */
	private String userID, userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_album_thumb);

		init();

	}

	private void init() {

		Intent intentGet = this.getIntent();
		// UserName is read only when UserID is present, so a name given without an id is ignored.
		if (intentGet.hasExtra("UserID")) {
			userID = intentGet.getStringExtra("UserID");
			userName = intentGet.getStringExtra("UserName");
		}

		btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		btn_next = (TextView) this.findViewById(R.id.btn_next);
		title = (TextView) this.findViewById(R.id.title);

		title.setText(userName);

		btn_pre.setVisibility(View.GONE);

		btn_next.setText(R.string.complete);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

		this.gvAlbum = (GridView) this.findViewById(R.id.grid_user_photo);
		this.setUserPhoto();
	}

	private void setUserPhoto() {
		this.gvAlbum = (GridView) this.findViewById(R.id.grid_user_photo);

		// The photo list is fetched off the UI thread, and the adapter is attached when it is in,
		// so the grid is filled once per creation.
		new AsyncTask<Void, Void, List<UserPhoto>>() {
			protected List<UserPhoto> doInBackground(Void... params) {
				return getDataSource();
			}

			protected void onPostExecute(List<UserPhoto> result) {
				adapter = new UserAlbumThumbGridAdapter(MyAlbumThumbActivity.this, result);
				gvAlbum.setAdapter(adapter);
			}
		}.execute();

		// The listener is set at once, before the adapter exists, and can only fire after
		// onPostExecute has filled the grid.
		gvAlbum.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				NetImageViewCache.getInstance().clear();// 删除缓存图片

				Intent intent = new Intent();
				intent.setClass(MyAlbumThumbActivity.this, MyAlbumActivity.class);
				intent.putExtra("UserID", userID);
				intent.putExtra("UserName", userName);
				// The grid position is passed as Index, so it counts in the same order as
				// data.list from the server.
				intent.putExtra("Index", arg2);
				MyAlbumThumbActivity.this.intentTo(intent);

			}
		});
	}

	private List<UserPhoto> getDataSource() {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// Every parameter, the timestamp included, goes into gen_sig. The same list is then sorted
		// into the query string, with sig appended last.
		nameValuePair.add(new BasicNameValuePair("uId", this.userID));
		nameValuePair.add(new BasicNameValuePair("_os_version",
				String.valueOf(Build.VERSION.SDK_INT)));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts",
				String.valueOf(System.currentTimeMillis())));

		String sig = FLHttpRequest.gen_sig(nameValuePair);
		String url = "https://app-server.example/api/user_photo/list_all?" ;
		url = url + FLHttpRequest.arrAfterSortToString(nameValuePair)
				+ "sig=" + sig;

		String result = FLHttpRequest.HttpPost(url, null);
		Log.i("User Photo", result);

		this.list = new ArrayList<UserPhoto>();

		// If code is not 0, the list comes back empty. If parsing fails, it holds only the entries
		// read before the failing one. The grid shows whatever it holds.
		try {
			JSONObject json_data = new JSONObject(result);

			if (json_data.getInt("code") == 0) {
				JSONArray jsonArray = json_data.getJSONObject("data")
						.getJSONArray("list");

				for (int i = 0; i < jsonArray.length(); i++) {

					UserPhoto userPhoto = new UserPhoto();
					userPhoto
							.setUpKey(jsonArray.getJSONObject(i).getString(
									"up_key"));

					this.list.add(userPhoto);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this.list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:

			NetImageViewCache.getInstance().clear();// 删除缓存图片

			this.closeActivity();

			break;

		}

	}
}
