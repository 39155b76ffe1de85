/*
 * Keeps one shared wrapper around a Baidu LocationClient that polls every 5000 ms and writes each
 * non-null fix into the static loc field, which other code reads directly. start must run before
 * stop or toggleGPS, since start is what creates the client. Each start stops any previous client
 * and builds a new one with freshly chosen options.
 */
package com.pelbevio.common;

import android.content.Context;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

// 实例化定位   
public class FLLocation {
	/**
	 * Volatile because the listener writes it on the location callback while readers may run on
	 * other threads.
	 */
	public static volatile BDLocation loc;
	private static FLLocation mInstance;
	LocationManager locationManager;
	LocationClient mLocClient;
	public  MyLocationListenner myListener = new MyLocationListenner();
	int index=0;
	public static FLLocation getInstance() {  
        if (mInstance == null) {  
        	mInstance = new FLLocation();  
        }  
        return mInstance;  
    }  
	public void location(Context context){
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
			mLocClient = new LocationClient(context);
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			boolean netWork = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// GPS is opened only when the network provider is disabled.
			if (netWork) {
				option.setOpenGps(false);
			} else {
				locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				option.setOpenGps(true); // 打开gps
			}
			option.setCoorType("bd09ll"); // 设置坐标类型
			// 设置发起定位请求的间隔时间为5000ms
			option.setScanSpan(5000);
			mLocClient.setLocOption(option);
	}
	// 定位 
	   public void start(Context context) {
		   if (mLocClient != null) {
			   mLocClient.stop();
		   }
		   location(context);
	        if (!mLocClient.isStarted()) {
	        	mLocClient.start();
	        	mLocClient.requestLocation();
	        } 
	    }
	   
	   public void stop(){
		   toggleGPS(false);
		   if (mLocClient.isStarted()) {
			   mLocClient.stop();
	        } 
	   }
	   
	   /**
	    * Replaces the whole option set, so coordinate type and scan span are repeated here.
	    */
	   public void toggleGPS(Boolean isOpen){
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(isOpen); // 打开/关闭gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(5000);
			mLocClient.setLocOption(option);
		   
	   }
	// 百度地图定位	
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null callback leaves the previous fix in place.
			if (location == null)
				return;
			loc = location;
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
