/*
 * Fetches a user's photo list from the photo list API off the main thread and shows it as a grid
 * of thumbnails. The user ID and name come from the intent, and the name becomes the title.
 * Tapping a thumbnail opens UserAlbumActivity at that grid position with the same ID and name. The
 * complete button closes the screen, and both paths clear the shared image cache first.
 */
package com.pelbevio.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.UserPhoto;
import com.pelbevio.widget.NetImageViewCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAlbumThumbActivity extends BaseActivity implements
		View.OnClickListener {

	private GridView gvAlbum;
	private List<UserPhoto> list;
	private UserAlbumThumbGridAdapter adapter;
	private String userID;
	private String userName;

	private TextView btn_pre, btn_next;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_album_thumb);

		init();
	}

	private void init() {
		Intent intentGet = getIntent();
		if (intentGet.hasExtra("UserID")) {
			userID = intentGet.getStringExtra("UserID");
			userName = intentGet.getStringExtra("UserName");
		}

		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);

		title = (TextView) findViewById(R.id.title);
		title.setText(userName);

		// This screen offers only the complete button, with no back button.
		btn_pre.setVisibility(View.GONE);

		btn_next.setText(R.string.complete);
		btn_next.setClickable(true);
		btn_next.setOnClickListener(this);

		gvAlbum = (GridView) findViewById(R.id.grid_user_photo);
		// Must follow the intent read above, since the request sends userID.
		setUserPhoto();

	}

	private void setUserPhoto() {

		gvAlbum = (GridView) findViewById(R.id.grid_user_photo);
		// The network call runs in doInBackground, and the adapter is built in onPostExecute on
		// the UI thread; an empty result gives an empty grid.
		new AsyncTask<Void, Void, List<UserPhoto>>() {
			protected List<UserPhoto> doInBackground(Void... params) {
				return getDataSource();
			}

			protected void onPostExecute(List<UserPhoto> result) {
				adapter = new UserAlbumThumbGridAdapter(UserAlbumThumbActivity.this, result);
				gvAlbum.setAdapter(adapter);
			}
		}.execute();
		// Attached before the data arrives; the tapped position is passed as "Index", which
		// UserAlbumActivity uses as its starting photo.
		gvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				NetImageViewCache.getInstance().clear();
				Intent intent = new Intent();
				intent.setClass(UserAlbumThumbActivity.this,
						UserAlbumActivity.class);
				intent.putExtra("UserID", userID);
				intent.putExtra("UserName", userName);
				intent.putExtra("Index", position);
				intentTo(intent);
			}
		});

	}

	private List<UserPhoto> getDataSource() {
		// get params
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// All of these go into the query string: gen_sig signs this list, and sig is appended
		// after the string that arrAfterSortToString builds from it.
		nameValuePair.add(new BasicNameValuePair("uId", userID));
		nameValuePair.add(new BasicNameValuePair("_os_version",
				Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair(
				"_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair(
				"_app_version", "1"));
		// The timestamp changes on each call, so every request carries a different signature.
		nameValuePair.add(new BasicNameValuePair("_ts",
				System.currentTimeMillis() + ""));

		// gen sig
		String sig = FLHttpRequest.gen_sig(nameValuePair);

		String url = "https://server.example/api/user_photo/list_all?";

		// Posted with no body parameters, since everything is in the URL.
		String res = FLHttpRequest.HttpPost(url
				+ FLHttpRequest.arrAfterSortToString(nameValuePair) + "sig="
				+ sig, null);
		Log.i("User Photo", res);
		// A fresh list is made before parsing, so a non-zero code gives an empty list; a JSON
		// error keeps only the photos parsed before it.
		list = new ArrayList<UserPhoto>();
		try {
			JSONObject json_data = new JSONObject(res);
			if (json_data.getInt("code") == 0) {
				JSONObject jsonObject = json_data.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					UserPhoto userPhoto = new UserPhoto();
					// Only up_key is kept per photo; the grid adapter builds each thumbnail
					// address from it.
					userPhoto.setUpKey(jsonArray.getJSONObject(i).getString(
							"up_key"));
					list.add(userPhoto);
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
		case R.id.btn_next:
			// Clears the shared cache, then closes the screen.
			NetImageViewCache.getInstance().clear();
			closeActivity();
			break;
		}
	}
}
