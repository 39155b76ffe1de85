/*
 * Shows a Baidu map with the user's position and a route from there to a destination, by driving,
 * transit or walking. The destination comes from Latitude/Longitude extras in the starting Intent.
 * The start point comes from a one-shot Baidu location fix and from FLLocation. Each route button
 * runs its search on a background task, and MKSearch reports back to the listener set up in
 * onCreate, which draws the first plan as an overlay. The fields pt, locPoint and destinationPoint
 * are shared by the location listener, the search methods and the result callbacks.
 */
package com.pelbevio.house;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelbevio.R;
import com.pelbevio.chat.AsyncTaskUtils;
import com.pelbevio.chat.ChatApplication;
import com.pelbevio.common.FLLocation;

public class MapNavigationActivity extends BaseActivity implements OnClickListener{

	private TextView title; // 标题
	private TextView btn_pre, btn_next;

	/**
	 * Holds the latest fix in the form MyLocationOverlay draws; MyLocationListenner rewrites it
	 * and hands it to the overlay again on each fix.
	 */
	LocationData locData;
	/**
	 * locPoint is the start point for transit and walking searches and is assigned only in
	 * DrivingSearch; destinationPoint is the route's end. Both are in integer microdegrees, like
	 * every GeoPoint here.
	 */
	private GeoPoint locPoint,destinationPoint;
	private ProgressDialog proressDlg = null;
	private Button mBtnDrive = null; // 驾车搜索
	private Button mBtnTransit = null; // 公交搜索
	private Button mBtnWalk = null; // 步行搜索
	/**
	 * Written by both the location listener and DrivingSearch; DrivingSearch uses it as the start
	 * node and the driving result uses it to frame the map.
	 */
	private GeoPoint pt; // 当前位置
	final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;

	//百度地图
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;
	private MapController mapController;
	MapView mMapView = null;
	MKSearch mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_navigation);

		//启动定位
		FLLocation.getInstance().start(getApplicationContext());  

		btn_pre=(TextView)findViewById(R.id.btn_pre);
		btn_next=(TextView)findViewById(R.id.btn_next);
		title=(TextView)findViewById(R.id.title);

		btn_pre.setText(R.string.btn_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		btn_pre.setBackgroundResource(R.drawable.nav_back);

		title.setText("地图导航");
		btn_next.setVisibility(View.GONE);

		Intent intentGet = getIntent();
		
		if (intentGet.hasExtra("Latitude")) {
			//使用intent传入的锚点坐标，指示物业位置
			Double latitude = intentGet.getDoubleExtra("Latitude",0.0);
			Double longitude = intentGet.getDoubleExtra("Longitude",0.0);
			// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and the fraction
			// is truncated; for example, latitude 39.5 becomes 39500000.
			destinationPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			// The extras are GCJ-02 (as on every other screen), so they are converted to Baidu
			// coordinates to match the map and the bd09ll location fixes.
			destinationPoint=CoordinateConvert.fromGcjToBaidu(destinationPoint);
		}else {
			// 当前位置
			destinationPoint = locPoint;
		}

		// Started before the map and route search are set up; MKSearch.init below is given this
		// same manager.
		ChatApplication.mBMapManager.start();

		//创建地图
		mMapView = (MapView)findViewById(R.id.mapView);
		mapController = mMapView.getController();
		mMapView.displayZoomControls(true);
		mMapView.setBuiltInZoomControls(false);
		
		// 定位初始化
		mLocClient = new LocationClient(this);
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 5000 ms in bd09ll coordinates, but the listener stops the client
		// after the first fix it receives.
		option.setScanSpan(5000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		
		// 添加定位图层
		mLocationOverlay = new MyLocationOverlay(mMapView);
		// The overlay is given the same locData object that the listener later rewrites and passes
		// to setData again.
		mLocationOverlay.setData(locData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();
		mMapView.refresh();
		
		// 路线搜索初始化
		mSearch = new MKSearch();
		// The callbacks handle replies to searches started by DrivingSearch, TransitSearch and
		// walkingSearch; only the driving, transit and walking callbacks have bodies, and the rest
		// do nothing.
		mSearch.init(ChatApplication.mBMapManager, new MKSearchListener() {

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				// A non-zero error code or a missing result shows a toast and leaves the map
				// unchanged.
				if (error != 0 || res == null) {
					Toast.makeText(MapNavigationActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
					return;
				}
				RouteOverlay routeOverlay = new RouteOverlay(MapNavigationActivity.this, mMapView);
				// 此处仅展示一个方案作为示例
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				if (mMapView != null && routeOverlay != null) {
					mMapView.getOverlays().add(routeOverlay);
					// Frames both ends of the route. The span is the absolute difference in
					// microdegrees plus 1000 on each axis, and the centre is the midpoint. For
					// example, pt at latitude 39900000 and the destination at 39910000 give a
					// latitude span of 11000 and a centre latitude of 39905000. Relies on pt
					// having been set by the location listener or by DrivingSearch.
					mapController.zoomToSpan( Math.abs(pt.getLatitudeE6() - destinationPoint.getLatitudeE6())+1000, 
							Math.abs(pt.getLongitudeE6() - destinationPoint.getLongitudeE6()) +1000);
					mapController.setCenter(new GeoPoint( 
							Math.abs(pt.getLatitudeE6() + destinationPoint.getLatitudeE6())/2, 
							Math.abs(pt.getLongitudeE6() + destinationPoint.getLongitudeE6())/2));
					mMapView.refresh();
				}

			}

			//百度坐标系（BD-09）转换为火星坐标系（GCJ-02）
			private PointModel bd_decrypt(Double bd_lat, Double bd_lon)
			{
				Double x = bd_lon - 0.0065;
				Double y = bd_lat - 0.006;
				Double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
				Double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
				PointModel point = new PointModel();
				point.setGg_lon(z * Math.cos(theta));
				point.setGg_lat( z * Math.sin(theta));
				return point;
			}


			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
				if (error != 0 || res == null) {
					Toast.makeText(MapNavigationActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
					return;
				}
				TransitOverlay routeOverlay = new TransitOverlay(MapNavigationActivity.this, mMapView);
				// 此处仅展示一个方案作为示例
				routeOverlay.setData(res.getPlan(0));
				// Removes every overlay, including the position overlay, so only the transit plan
				// is drawn.
				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(routeOverlay);
				mMapView.invalidate();

				// Moves the view to the plan's start point instead of framing both ends as the
				// driving result does.
				mMapView.getController().animateTo(res.getStart().pt);


			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
				if (error != 0 || res == null) {
					Toast.makeText(MapNavigationActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
					return;
				}
				RouteOverlay routeOverlay = new RouteOverlay(MapNavigationActivity.this, mMapView);
				// 此处仅展示一个方案作为示例
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				// Added without clearing; SearchButtonProcess already cleared the overlays before
				// this search started.
				mMapView.getOverlays().add(routeOverlay);
				mMapView.invalidate();

				mMapView.getController().animateTo(res.getStart().pt);
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			}
		});

		//不同路线方式选择
		mBtnDrive = (Button) findViewById(R.id.drive_line);
		mBtnTransit = (Button) findViewById(R.id.transit_line);
		mBtnWalk = (Button) findViewById(R.id.walking_line);

		// One listener serves all three buttons; SearchButtonProcess tells them apart by the
		// clicked view.
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchButtonProcess(v);
			}
		};

		mBtnDrive.setOnClickListener(clickListener);
		mBtnTransit.setOnClickListener(clickListener);
		mBtnWalk.setOnClickListener(clickListener);
		// Starts a driving search as soon as the screen opens. That search is also what first
		// assigns locPoint, which the transit and walking searches need.
		mBtnDrive.performClick();

	}

	@Override 
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Releases the MapView before the activity itself is torn down.
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Hides the map and passes pause and resume on to MapView, so the map follows the
		// activity's lifecycle.
		mMapView.setVisibility(View.INVISIBLE);
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.setVisibility(View.VISIBLE);
		mMapView.onResume();
		super.onResume();
	}
	//不同的路线搜索方案
	void SearchButtonProcess(View v) {
		// Copied into a final local so the anonymous task can read it.
		final View v1 = v;
		AsyncTask<Void, Void, Void> searchTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// The matching search method runs on the background thread; a view that matches
				// none of the three buttons makes the task do nothing.
				if (mBtnDrive.equals(v1)) {
					DrivingSearch();
				} else if (mBtnWalk.equals(v1)) {
					walkingSearch();
				} else if (mBtnTransit.equals(v1)) {
					TransitSearch();
				}

				return null;
			}
		};
		// The overlays are cleared here on the UI thread, which also draws and adds to them.
		mMapView.getOverlays().clear();
		// Hands the task to AsyncTaskUtils.exe; route results arrive later through the
		// MKSearchListener registered in onCreate.
		AsyncTaskUtils.exe(searchTask);
	}
	//驾车路线搜索方案
	private void DrivingSearch() {
		// On the first driving search, the background thread polls every 50 ms until FLLocation
		// has a fix. It then stores that fix in both pt and locPoint. Later calls skip this step
		// and keep the stored locPoint.
		if (locPoint == null) {
			while (FLLocation.loc == null) {
				SystemClock.sleep(50);
			}
			// Degrees are scaled to microdegrees for GeoPoint, truncating the fraction.
			pt = new GeoPoint((int) (FLLocation.loc.getLatitude() * 1E6),
					(int) (FLLocation.loc.getLongitude() * 1E6));
			locPoint = pt;
		}
		MKPlanNode start = new MKPlanNode();
		// The start is pt, not locPoint, so a newer fix written by the location listener takes
		// precedence.
		start.pt = pt;

		MKPlanNode end = new MKPlanNode();
		end.pt = destinationPoint;
		mSearch.setDrivingPolicy(0);
		// The nodes are given as points with null city names; the reply arrives in
		// onGetDrivingRouteResult.
		mSearch.drivingSearch(null, start, null, end);
	}

	// 公交路线搜索方案
	private void TransitSearch() {
		// Runs only once locPoint exists, which happens after DrivingSearch has obtained a fix;
		// before that, a transit click only clears the overlays.
		if (locPoint != null) {
			MKPlanNode start = new MKPlanNode();
			start.pt = locPoint;

			MKPlanNode end = new MKPlanNode();
			end.pt = destinationPoint;

			mSearch.setDrivingPolicy(0);
			// Passed an empty city name; the reply arrives in onGetTransitRouteResult.
			mSearch.transitSearch("", start, end);
		}

	}

	// 步行路线搜索方案
	private void walkingSearch() {

		// Same guard as TransitSearch: without locPoint no walking search starts. Otherwise the
		// reply arrives in onGetWalkingRouteResult.
		if (locPoint != null) {
			MKPlanNode start = new MKPlanNode();
			start.pt = locPoint;

			MKPlanNode end = new MKPlanNode();
			end.pt = destinationPoint;

			mSearch.setDrivingPolicy(0);
			mSearch.walkingSearch(null, start, null, end);
		}

	}
	
	//坐标点模型
	public class PointModel{  
		 
	     
	    /**
	     * Holds a longitude and latitude pair as boxed Doubles; both stay null until their setters
	     * run.
	     */
	    private Double gg_lon; //经度  
	 
	    private Double gg_lat; //纬度  
	     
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
	// 跳转事件处理
	@Override
	public void onClick(View v) {
		// Only the back button is handled; any other id falls through the switch.
		switch (v.getId()) {
		case R.id.btn_pre:
			closeActivity();
			break;
		}
	}
	//定位监听器
	public class MyLocationListenner implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, leaving locData, the overlay and pt unchanged.
			if (location == null)
				return;
			
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			// 如果不显示定位精度圈，将accuracy赋值为0即可
			locData.accuracy = location.getRadius();
			// 此处可以设置 locData的方向信息，如果定位 SDK未返回方向信息，用户可以自己实现罗盘功能添加方向信息。
			locData.direction = location.getDerect();
			// 更新定位数据
			mLocationOverlay.setData(locData);

			// Every fix resets the zoom to level 16.
			mapController.setZoom(16);

			// 更新图层数据执行刷新后生效
			mMapView.refresh();
			
			// Stops the client after this fix, so the periodic scan set in onCreate ends here. pt
			// is then overwritten with this fix in microdegrees, and DrivingSearch and the driving
			// result read it from there.
			mLocClient.stop();
			//获取当前位置
			pt = new GeoPoint((int) (locData.latitude * 1E6),
					(int) (locData.longitude * 1E6));
			
		}
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		 }

	}
}
