/*
 * Shows property estates as markers on a Baidu map. onCreate builds the map, a location client and
 * a hidden popup, then runs a background task. If the name field is empty, the task fetches
 * estates near the device fix; otherwise it searches by the typed name. Either way it fills the
 * shared estateList and four bounds fields, which onPostExecute turns into markers and a zoom
 * span. The search button clears the overlays and the list and runs the same flow again. Tapping a
 * marker fills the popup from estateList at that index, and clicking the popup opens the detail
 * screen.
 */
package com.pelbevio.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.chat.ChatApplication;
import com.pelbevio.common.CommonAndroid;
import com.pelbevio.common.FLHttpRequest;
import com.pelbevio.common.FLLocation;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.model.Estate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindEstateByMapActivity extends BaseActivity implements
		View.OnClickListener {

	static final int MK_COORDINATE_BAIDU09 = 2;
	static final int MK_COORDINATE_GCJ = 1;
	static final int MK_COORDINATE_WGS84 = 0;

	private MapController bMapController;
	private Button search;
	private MapView map;
	private TextView btn_pre, btn_next, title;
	private EditText estateName;
	/**
	 * Filled by both fetch methods on the background thread and read on the UI thread by the
	 * marker loop and onTap. A marker's index is its position here, so the list must not change
	 * between drawing and tapping. Only the search click clears it.
	 */
	private List<Estate> estateList = new ArrayList<Estate>();
	private ProgressDialog proressDlg = null;
	public List<Drawable> res = new ArrayList<Drawable>();
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationData locData;

	/**
	 * Running bounds of the fetched coordinates in plain degrees. A maxLa of 0.0 means no item has
	 * been seen yet, so every task resets all four to 0.0 in onPreExecute before fetching.
	 */
	private Double maxLa = 0.0;
	private Double maxLong = 0.0;
	private Double minLa = 0.0;
	private Double minLong = 0.0;
	/**
	 * Scale factor that bd_decrypt applies inside its small sine and cosine correction terms.
	 */
	final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;

	GeoPoint pt;
	LocationListener mLocationListener = null;

	MyLocationOverlay mLocationOverlay = null;
	/**
	 * Holds the latitude and longitude produced by bd_decrypt, which getDataNearbySource sends to
	 * the server.
	 */
	public class PointModel {
		private Double gg_lat;
		private Double gg_lon;

		public Double getGg_lon() {
			return gg_lon;
		}

		public void setGg_lon(Double gg_lon) {
			this.gg_lon = gg_lon;
		}

		public Double getGg_lat() {
			return gg_lat;
		}

		public void setGg_lat(Double gg_lat) {
			this.gg_lat = gg_lat;
		}
	}


	/*
	 * 将bd-09 经纬度转换成gg-03
	 */
	private PointModel bd_decrypt(Double bd_lat, Double bd_lon) {
		// Shifts the origin by fixed offsets, goes to polar form with tiny sin and cos
		// corrections, then back to Cartesian. For example, bd_lon 0.0065 and bd_lat 0.006 give x
		// = y = 0, so z = 0 and the result is (0, 0).
		PointModel point = new PointModel();
		Double x = bd_lon - 0.0065, y = bd_lat - 0.006;
		Double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		Double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		point.setGg_lon(z * Math.cos(theta));
		point.setGg_lat(z * Math.sin(theta));
		return point;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_estate_by_map);

		// Must run before the task, because doInBackground reads estateName and onPostExecute uses
		// map and bMapController.
		init();
		
		AsyncTask<Void, Void, Void> taskNearby = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				// The fetch loops treat maxLa == 0 as "first item", so stale bounds from a
				// previous run would skew the zoom.
				maxLa = 0.0;
				maxLong = 0.0;
				minLa = 0.0;
				minLong = 0.0;
				
				// Starts FLLocation so that the wait loop in doInBackground eventually sees a fix.
				// A missing network only raises a dialog, and loading still goes on.
				FLLocation.getInstance().start(getApplicationContext());
				if (!CommonAndroid.isNetworkAvailable(FindEstateByMapActivity
						.this)) {
					showOkDialog(R.string.msg_title,
							R.string.msg_network_invaliable);
				}

				// Cancelable spinner. onPostExecute always dismisses it, whether or not results
				// came back.
				proressDlg = ProgressDialog.show(FindEstateByMapActivity.this,
						"", getResources().getString(R.string.loading), true);
				proressDlg.setCancelable(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// An empty name field means nearby mode, which needs FLLocation.loc. The loop
				// polls it every 50 ms and then stops the location updates before fetching.
				if (estateName.getText().toString().trim().length() == 0) {
					// wait until a location fix is available
					while(FLLocation.loc==null){
						SystemClock.sleep(50);
					}
					FLLocation.getInstance().stop();
					getDataNearbySource(1);
				} else {
					getDataSource();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				proressDlg.dismiss();

				// Markers are drawn only when the fetch added something. Otherwise the map is
				// centred on the device fix and a message is shown.
				if (estateList.size() != 0) {
					Drawable marker = getResources().getDrawable(
							R.drawable.map_marker);
					MyOverlay itemOverlay = new MyOverlay(marker,
							map);
					for (int index = 0; index < estateList.size(); index++) {
						// Degrees are scaled to integer microdegrees, truncating toward zero. For
						// example, 31.2304 becomes 31230400.
						GeoPoint pt = new GeoPoint((int) (estateList.get(index)
								.getLatitude() * 1000000), (int) (estateList
								.get(index).getLongitude() * 1000000));
						// Server coordinates are treated as GCJ and converted to Baidu coordinates
						// for display.
						pt = CoordinateConvert.fromGcjToBaidu(pt);
						// Items are added in list order, so the tap position in MyOverlay.onTap
						// indexes estateList directly.
						OverlayItem item = new OverlayItem(pt, index + "",
								estateList.get(index)
										.getEstateName());
						itemOverlay.addItem(item);
					}
					map.getOverlays().add(itemOverlay);

					// The span is the bounds in microdegrees plus 200 padding, so a single result
					// still gets a non-zero span. For example, maxLa 31.25 and minLa 31.20 give
					// 50000 + 200 = 50200.
					bMapController
							.zoomToSpan(
									(int) ((maxLa - minLa) * 1E6 + 200),
									(int) ((maxLong - minLong) * 1E6) + 200);

					// Centres on the FLLocation device fix rather than on the result bounds.
					bMapController.setCenter(new GeoPoint(
							(int) (FLLocation.loc.getLatitude() * 1e6),
							(int) (FLLocation.loc.getLongitude() * 1e6)));
					map.refresh();

					// 过滤键盘
					CommonAndroid.HiddenSoftInputMode(FindEstateByMapActivity.this);
					
				} else {
					// Reads FLLocation.loc. In nearby mode the wait loop has already ensured it is
					// set.
					bMapController.setCenter(new GeoPoint((int) (FLLocation.loc
							.getLatitude() * 1e6), (int) (FLLocation.loc
							.getLongitude() * 1e6)));
					map.refresh();
					new AlertDialog.Builder(FindEstateByMapActivity.this)
							.setMessage(R.string.no_esatate)
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();

				}
			}

		};
		AsyncTaskUtils.exe(taskNearby);

		// 过滤键盘
		CommonAndroid.HiddenSoftInputMode(FindEstateByMapActivity.this);
	}

	/**
	 * Wires up the title bar, the search field, the map, the location client and the popup. It
	 * runs once, from onCreate.
	 */
	private void init() {

		btn_pre = (TextView) findViewById(R.id.btn_pre);
		btn_next = (TextView) findViewById(R.id.btn_next);
		title = (TextView) findViewById(R.id.title);

		btn_pre.setVisibility(View.GONE);
		title.setText(R.string.find_estate_by_map);
		btn_next.setVisibility(View.GONE);

		estateName = (EditText) findViewById(R.id.estateName);
		// Enables search only when the trimmed text is non-empty. For example, "  " leaves it
		// disabled.
		estateName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().trim().length() > 0)
					search.setEnabled(true);
				else
					search.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(this);
		// Starts disabled to match the empty field. The watcher takes over from the first edit.
		search.setEnabled(false);

		// The map manager held by ChatApplication is started before the MapView is looked up and
		// configured.
		ChatApplication.mBMapManager.start();
		map = (MapView) findViewById(R.id.mapView);

		bMapController = map.getController();

		map.displayZoomControls(true);
		map.setBuiltInZoomControls(false);

		bMapController.setRotationGesturesEnabled(false);
		bMapController.setOverlooking(-30);// 设置地图俯仰角度

		// Requests bd09ll fixes every 5000 ms with GPS on. Each fix is delivered to myListener,
		// which writes it into locData.
		mLocClient = new LocationClient(getApplicationContext());
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(5000);

		mLocClient.setLocOption(option);
		mLocClient.start();
		// The overlay shares locData, so the listener's writes show up after map.refresh().
		mLocationOverlay = new MyLocationOverlay(map);
		mLocationOverlay.setData(locData);
		map.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();

		bMapController.setZoom(16);
		map.refresh();

		// Inflated once, attached to the map with no geo point and kept hidden. onTap later moves
		// it to a marker and shows it.
		mPopView = super.getLayoutInflater().inflate(
				R.layout.estate_list_map_overlay, null);
		map.addView(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.GONE);
	}

	/**
	 * One-button alert with title and message resources. Used for the no-network warning.
	 */
	private void showOkDialog(int title, int message) {
		new AlertDialog.Builder(FindEstateByMapActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * 周边楼盘地图模式
	 */
	private List<Estate> getDataNearbySource(int page) {
		// Requires FLLocation.loc to be non-null. The device fix is converted by bd_decrypt before
		// it is sent, while the raw values are logged.
		PointModel point = bd_decrypt(FLLocation.loc.getLatitude(),FLLocation.loc.getLongitude());

		List<Estate> estates = new ArrayList<Estate>();
		// The request is signed: gen_sig runs over this list, and the query string is built from
		// the same list by arrAfterSortToString, with sig appended last.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("latitude", point.getGg_lat()+""));//bd-09 转换成 gg03
		params.add(new BasicNameValuePair("longitude", point.getGg_lon()+""));//bd-09 转换成 gg03
		Log.i("Latitude,longitude", FLLocation.loc.getLatitude()+" "+FLLocation.loc.getLongitude());
		params.add(new BasicNameValuePair("page", "1"));
		params.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT+""));
		params.add(new BasicNameValuePair("_client_version", "1"));
		params.add(new BasicNameValuePair("_app_version", "1"));
		// The current time in milliseconds is part of the signed parameters, so each request gets
		// a different signature.
		params.add(new BasicNameValuePair("_ts", System.currentTimeMillis()
				+ ""));
		String sig = FLHttpRequest.gen_sig(params);
		String url = "http://estate-api.example/api/house/near_list?";
		url = url + FLHttpRequest.arrAfterSortToString(params) + "sig="
				+ sig;

		// Every parameter travels in the URL, so no body list is passed.
		String jsonStr = FLHttpRequest.HttpPost(url, null);

		try {
			JSONObject json_data = new JSONObject(jsonStr);
			// Only a code of 0 is parsed. Any other code, or a JSONException, leaves estateList as
			// it was; the exception is only printed.
			if (json_data.getInt("code") == 0) {
				JSONObject data =  json_data.getJSONObject("data");

				JSONArray jsonArray = data.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					Estate estate = new Estate();

					estate.setThumbUrl("http://estate-api.example//house/icon/" + js_item.getString("h_icon_path") + "/small");

					estate.setEstateID(js_item.getInt("h_id"));
					estate.setEstateName(js_item.getString("h_name"));
					estate.setType(js_item.getString("h_type"));
					estate.setAddress(js_item.getString("h_address"));
					estate.setLatitude(js_item.getDouble("h_latitude"));
					estate.setLongitude(js_item.getDouble("h_longitude"));
					estate.setCurrentPrice(String.format(getResources()
							.getString(R.string.current_price),
							js_item.getString("h_price")));
					// An h_sale_type of "1" means on sale and "0" means not on sale. Any other
					// value maps to the done string.
					estate.setStatus("1".equals(js_item
							.getString("h_sale_type")) ? getResources()
							.getString(R.string.estate_is_on_sale)
							: getResources().getString(
									"0".equals(js_item.getString("h_sale_type")) ? R.string.estate_is_not_on_sale : R.string.estate_is_done));
					estateList.add(estate);
					// The first item, while maxLa is still 0, seeds all four bounds; later items
					// only widen them. For example, (31.2, 121.4) then (31.3, 121.5) give lat
					// 31.2–31.3 and long 121.4–121.5.
					if(maxLa == 0){
						maxLa = estate.getLatitude();
						minLa = estate.getLatitude();
						maxLong = estate.getLongitude();
						minLong = estate.getLongitude();
					}else{
						if(maxLa < estate.getLatitude()){
							maxLa = estate.getLatitude();
						}
						if(minLa > estate.getLatitude()){
							minLa = estate.getLatitude();
						}
						if(maxLong < estate.getLongitude()){
							maxLong = estate.getLongitude();
						}
						if(minLong > estate.getLongitude()){
							minLong = estate.getLongitude();
						}
					}
					Log.i("la",estate.getLatitude()+"");
					Log.i("lo",estate.getLongitude()+"");
				}
			
				Log.i("maxla",maxLa+"");
				Log.i("minla",minLa+"");
				Log.i("maxlo",maxLong+"");
				Log.i("minlo",minLong+"");
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		// Returns the shared estateList rather than the local estates. Callers ignore the result
		// and read the field instead.
		return estateList;
	}

	/**
	 * 根据楼盘名字搜索楼盘
	 */
	private List<Estate> getDataSource() {
		// Only the client metadata is signed into the URL. The keyword goes in the POST body
		// through params2, outside the signature.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("_os_version", Build.VERSION.SDK_INT+""));
		params.add(new BasicNameValuePair("_client_version", "1"));
		params.add(new BasicNameValuePair("_app_version", "1"));
		params.add(new BasicNameValuePair("_ts", System.currentTimeMillis()
				+ ""));

		String sig = FLHttpRequest.gen_sig(params);
		String url = "http://estate-api.example/api/house/list_house_near?";
		url = url + FLHttpRequest.arrAfterSortToString(params) + "sig=" + sig;

		ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>();
		params2.add(new BasicNameValuePair("keyword", estateName.getText()
				.toString().trim()));

		String jsonStr = FLHttpRequest.HttpPost(url, params2);

		try {
			JSONObject json_data = new JSONObject(jsonStr);
			if (json_data.getInt("code") == 0) {
				JSONObject data =  json_data.getJSONObject("data");

				JSONArray jsonArray = data.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject js_item = jsonArray.getJSONObject(i);
					Estate estate = new Estate();
					// Parsing matches getDataNearbySource, except that no thumbnail URL is set.
					estate.setEstateID(js_item.getInt("h_id"));
					
					estate.setEstateName(js_item.getString("h_name"));
					estate.setType(js_item.getString("h_type"));
					estate.setAddress(js_item.getString("h_address"));
					estate.setLatitude(js_item.getDouble("h_latitude"));
					estate.setLongitude(js_item.getDouble("h_longitude"));
					estate.setCurrentPrice(String.format(getResources()
							.getString(R.string.current_price),
							js_item.getString("h_price")));
					estate.setStatus("1".equals(js_item.getString("h_sale_type")) ? getResources()
							.getString(R.string.estate_is_on_sale)
							: getResources().getString(
									"0".equals(js_item.getString("h_sale_type")) ? R.string.estate_is_not_on_sale : R.string.estate_is_done));
					estateList.add(estate);
					// The same bounds bookkeeping as the nearby fetch, relying on the reset in
					// onPreExecute.
					if(maxLa == 0){
						maxLa = estate.getLatitude();
						minLa = estate.getLatitude();
						maxLong = estate.getLongitude();
						minLong = estate.getLongitude();
					}else{
						if(maxLa < estate.getLatitude()){
							maxLa = estate.getLatitude();
						}
						if(minLa > estate.getLatitude()){
							minLa = estate.getLatitude();
						}
						if(maxLong < estate.getLongitude()){
							maxLong = estate.getLongitude();
						}
						if(minLong > estate.getLongitude()){
							minLong = estate.getLongitude();
						}
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return estateList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The MapView is hidden and paused before super.onPause, and onResume reverses this in the
	 * opposite order.
	 */
	@Override
	protected void onPause() {
		map.setVisibility(View.INVISIBLE);
		map.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		map.setVisibility(View.VISIBLE);
		map.onResume();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search: {
			// Hides the popup and the keyboard. It then clears every overlay, including the
			// location overlay added in init, and empties estateList, so the new markers' tap
			// indices line up with the new list.
			mPopView.setVisibility(View.GONE);
			// 过滤键盘
			search.setFocusable(true);
			search.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			map.getOverlays().clear();
			estateList.clear();
			map.invalidate();
			AsyncTask<Void, Void, Void> taskMapAsyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					// Resets the bounds for the same first-item check used by the fetch loops.
					maxLa = 0.0;
					maxLong = 0.0;
					minLa = 0.0;
					minLong = 0.0;

					proressDlg = ProgressDialog.show(
							FindEstateByMapActivity.this, "", getResources()
									.getString(R.string.loading), true);
					proressDlg.setCancelable(true);

				}

				@Override
				protected Void doInBackground(Void... params) {
					// Same branch as in onCreate, but nothing here waits for a location fix before
					// a nearby fetch.
					if (estateName.getText().toString().trim().length() == 0) {
						getDataNearbySource(1);
					} else {
						getDataSource();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					proressDlg.dismiss();

					if (estateList.size() != 0) {
						Drawable marker = getResources().getDrawable(
								R.drawable.map_marker);
						MyOverlay itemOverlay = new MyOverlay(marker,
								map);
						for (int index = 0; index < estateList.size(); index++) {
							GeoPoint pt = new GeoPoint((int) (estateList
									.get(index).getLatitude() * 1000000),
									(int) (estateList.get(index).getLongitude() * 1000000));
							pt = CoordinateConvert.fromGcjToBaidu(pt);
							OverlayItem item = new OverlayItem(pt, index + "",
									estateList.get(index)
											.getEstateName());
							itemOverlay.addItem(item);
						}
						map.getOverlays().add(itemOverlay);

						// center on the middle of the result bounds
						bMapController.setCenter(CoordinateConvert
								.fromGcjToBaidu(new GeoPoint(
										(int) ((maxLa + minLa) / 2 * 1E6),
										(int) ((maxLong + minLong) / 2 * 1E6))));
						bMapController.zoomToSpan(
								(int) ((maxLa - minLa) * 1E6 + 200),
								(int) ((maxLong - minLong) * 1E6 + 200));
						map.refresh();

						// 过滤键盘
						CommonAndroid.HiddenSoftInputMode(FindEstateByMapActivity.this);
					} else {
						// With no results only the message is shown, and the map keeps its cleared
						// overlays.
						new AlertDialog.Builder(FindEstateByMapActivity.this)
								.setMessage(R.string.no_esatate)
								.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).show();
					}

				}

			};
			AsyncTaskUtils.exe(taskMapAsyncTask);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Copies each non-null fix into locData and redraws. It then stops mLocClient, so the 5000 ms
	 * updates end after the first fix.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();

			locData.accuracy = location.getRadius();

			locData.direction = location.getDerect();

			mLocationOverlay.setData(locData);

			map.refresh();

			mLocClient.stop();

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/**
	 * Back press opens the shared exit dialog instead of simply closing this screen.
	 */
	@Override
	public void onBackPressed() {

		CommonAndroid.ShowDialogCloseApplication(this,
				getString(R.string.application_exit));

	}

	/**
	 * One popup view is shared by every marker, and onTap fills it and repositions it.
	 */
	static View mPopView = null;

	/**
	 * Marker layer whose item positions match estateList indices, because items are added in list
	 * order.
	 */
	class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private Drawable marker;

		public MyOverlay(Drawable marker, MapView mapView) {
			super(marker, mapView);
		}

		/**
		 * Fills the popup's name, status and price from estateList at the tapped index. Its click
		 * listener opens EstateDetailInfoActivity with the ID and name as strings and the current
		 * title, and applies the slide transition through the parent activity.
		 */
		@Override
		protected boolean onTap(final int position) {

			Log.i("tap", "1");
			mPopView.setClickable(true);
			TextView estateNameView = ((TextView) mPopView
					.findViewById(R.id.estateName));
			estateNameView.setText(estateList.get(position).getEstateName());
			((TextView) mPopView.findViewById(R.id.status)).setText(estateList.get(position).getStatus());
			((TextView) mPopView.findViewById(R.id.currentPrice)).setText(estateList.get(position).getCurrentPrice());
			mPopView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(FindEstateByMapActivity.this,
							EstateDetailInfoActivity.class);
					intent.putExtra("EstateID",
							"" + (estateList.get(position).getEstateID()));
					intent.putExtra("EstateName",
							"" + (estateList.get(position).getEstateName()));
					intent.putExtra("Title", title.getText().toString());
					(FindEstateByMapActivity.this).startActivity(intent);
					(FindEstateByMapActivity.this).getParent()
							.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
				}
			});

			// Anchors the popup at the tapped item's already converted point, bottom-centred,
			// before making it visible.
			GeoPoint pt = this.getItem(position).getPoint();
			map.updateViewLayout(mPopView, new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, pt,
					MapView.LayoutParams.BOTTOM_CENTER));

			mPopView.setVisibility(View.VISIBLE);

			super.onTap(position);

			// Returns false after letting ItemizedOverlay handle the tap itself.
			return false;
		}
	}

}
