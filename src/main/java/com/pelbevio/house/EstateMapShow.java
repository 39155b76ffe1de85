/*
 * Shows one estate's position as a single marker on a Baidu map. The coordinates and name come
 * from intent extras. init scales them to microdegrees, converts the point from GCJ coordinates to
 * Baidu's system, adds one marker overlay and centers the map there. The shared
 * ChatApplication.mBMapManager is started in initMap and stopped in onDestroy, and pause and
 * resume are passed on to the MapView.
 */
package com.pelbevio.house;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelbevio.R;
import com.pelbevio.chat.ChatApplication;

public class EstateMapShow extends BaseActivity implements OnClickListener {
	
	private double latitude,longitude;
	private TextView title,btn_pre,btn_next;
	private String strEstateName;
	private MapView map;
	private MapController bMapController;
	private ProgressDialog proressDlg = null;
	private GeoPoint gPoint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.estatemapshow);
		init();
	}
	

	private void init()
	{
		Intent intentFrom = getIntent();
		// Only Latitude is checked. Without it the coordinates stay 0.0 and the title text is
		// null.
		if(intentFrom.hasExtra("Latitude"))
		{
			latitude = intentFrom.getDoubleExtra("Latitude",0.0);
			longitude = intentFrom.getDoubleExtra("Longitude",0.0);
			strEstateName = intentFrom.getStringExtra("EstateName");
		}		
		
	    btn_pre = (TextView) findViewById(R.id.btn_pre);
	    btn_next = (TextView) findViewById(R.id.btn_next);
	    title = (TextView) findViewById(R.id.title);
	    
	    title.setText(strEstateName);
	    btn_pre.setText(getResources().getString(R.string.backbtn));
	    btn_pre.setClickable(true);
	    btn_pre.setOnClickListener(this);
	    btn_pre.setBackgroundResource(R.drawable.nav_back);
	    
	    btn_next.setClickable(true);
	    btn_next.setOnClickListener(this);
	    
	    btn_next.setVisibility(View.GONE);
	    
	    //初始化地图
	    initMap();
	    // map and bMapController are set by initMap just above, so it must run first. GeoPoint
	    // takes integer microdegrees: for example 31.2304 becomes 31230400, and the cast truncates
	    // any finer fraction.
	    gPoint = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	    // The marker and the centre both use the converted point, so the pin sits where the map
	    // draws that place.
	    GeoPoint baiduPoint = CoordinateConvert.fromGcjToBaidu(gPoint);
		OverlayItem item = new OverlayItem(baiduPoint, "", "");
		MyOverlay myOverlay = new MyOverlay(getResources().getDrawable(R.drawable.map_marker), map);
		myOverlay.addItem(item);
		map.getOverlays().add(myOverlay);
		
		bMapController.setCenter(baiduPoint);
		
	}
	
	
	private void initMap()
	{

		// The shared map manager is started before the MapView is looked up and used.
		ChatApplication.mBMapManager.start();

		map = (MapView)findViewById(R.id.mapView);	
		
		bMapController = map.getController();
		// Zoom level 14 gives a street-scale view around the estate.
		bMapController.setZoom(14);
		
		LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(getApplicationContext().LOCATION_SERVICE);				
	}
	
	@Override
	protected void onDestroy()
	{
		
		// The manager is static and shared, so it is checked before being stopped.
		if (ChatApplication.mBMapManager != null) {
			ChatApplication.mBMapManager.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The map is hidden before its own onPause and shown again on resume.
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
			case R.id.btn_pre:
				closeActivity();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Adds nothing to ItemizedOverlay. It only supplies a concrete overlay that draws each item
	 * with the given marker.
	 */
	class MyOverlay extends ItemizedOverlay<OverlayItem> {
		// 用MapView构造ItemizedOverlay
		public MyOverlay(Drawable mark, MapView mapView) {
			super(mark, mapView);
		}
	}
	
	
}
