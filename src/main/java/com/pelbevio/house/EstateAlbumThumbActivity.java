/*
 * Shows a grid of estate album thumbnails and opens EstateAlbumActivity for the one tapped. init
 * takes the ids and back-button label from the intent. An AsyncTask then fills the thumbnail list
 * in ImagesBrowse off the main thread and builds the grid adapter from it when done. The click
 * handler reads the same ImagesBrowse list, so the grid and the extras it sends come from one
 * source.
 */
package com.pelbevio.house;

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

import com.fl.image.browse.provider.ImagesBrowse;
import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.model.Album;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstateAlbumThumbActivity extends BaseActivity implements
		View.OnClickListener {

	private GridView gvAlbum;
	private String hId;
	private String hName;
	private String halId;
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	private String hpName;
	private List<Album> list;
	private EstateAlbumThumbGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.estate_album_thumb);
		init();
	}

	private void init() {

		Intent intentGet = getIntent();
		// HID, HpName and Title are read only when a HalId extra is present; otherwise hId stays
		// null and is passed as is to setEstateAlbumThumb.
		if (intentGet.hasExtra("HalId")) {
			hId = intentGet.getStringExtra("HID");
			halId = intentGet.getStringExtra("HalId");
			hpName = intentGet.getStringExtra("HpName");
			hName = intentGet.getStringExtra("Title");

		}
		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_pre.setBackgroundResource(R.drawable.nav_back);
		btn_pre.setText(hName);
		btn_next = (TextView) findViewById(R.id.btn_next);

		title = (TextView) findViewById(R.id.title);
		title.setText("楼盘信息");
		// Only the back button is used on this screen; the right-hand button is hidden.
		btn_next.setVisibility(View.GONE);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);

		gvAlbum = (GridView) findViewById(R.id.grid_user_photo);
		
		AsyncTask<Void, Void, Void> estateAlbum = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				
				// Runs on a worker thread; the list it fills is read back only in onPostExecute,
				// on the main thread.
				ImagesBrowse.setEstateAlbumThumb(hId);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The adapter is created only here, so the grid stays empty, with nothing to
				// click, until the background load finishes.
				adapter = new EstateAlbumThumbGridAdapter(EstateAlbumThumbActivity.this, ImagesBrowse.getEstateAlbumThumb());
				gvAlbum.setAdapter(adapter);
			}
			
		};
		
		
		
		// init does not wait for the task; it goes straight on to set the click listener.
		AsyncTaskUtils.exe(estateAlbum);

		gvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(EstateAlbumThumbActivity.this,
						EstateAlbumActivity.class);
				// Both values are sent as Strings through concatenation, so a null from a getter
				// becomes the text null. EstateAlbumActivity uses HalId to choose its album and
				// HalName as its back-button label.
				intent.putExtra("HalId", ImagesBrowse.getEstateAlbumThumb().get(position).getHal_id()+"");
				intent.putExtra("HalName", ImagesBrowse.getEstateAlbumThumb().get(position).getHal_name()+"");
				intentTo(intent);
			}
		});
	}


	private List<Album> getDataSource() {
		String uriAPI = "http://estate-photos.example/api/house_photo/list_all?";
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("halId", halId));
		nameValuePair.add(new BasicNameValuePair("_os_version",
				Build.VERSION.SDK_INT + ""));
		nameValuePair.add(new BasicNameValuePair("_client_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_app_version", "1"));
		nameValuePair.add(new BasicNameValuePair("_ts", System
				.currentTimeMillis() + ""));

		String sig = FLHttpRequest.gen_sig(nameValuePair);
		uriAPI += FLHttpRequest.arrAfterSortToString(nameValuePair);
		uriAPI += "sig=" + sig;
		String returnStr = FLHttpRequest.HttpPost(uriAPI, null);
		Log.i("User Photo", returnStr);
		list = new ArrayList<Album>();
		try {
			JSONObject json_data = new JSONObject(returnStr);
			int code = json_data.getInt("code");
			if (code == 0) {
				JSONArray jsonArray = json_data.getJSONObject("data")
						.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					Album album = new Album();
					JSONObject js_item = jsonArray.getJSONObject(i);
					album.setHal_name(js_item.getString("hp_name"));
					album.setHp_key(js_item.getString("hp_key"));
					list.add(album);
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
		
		default:
			;
		}
	}
}
