// Stand-in for the Baidu location SDK (not available here): the fix is the newest last known location of Android's LocationManager (GPS or network provider), converted from WGS-84 to the asked coordinate type and handed to the listeners on the main thread.
package com.baidu.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private static final double A = 6378245.0, EE = 0.00669342162296594323, X_PI = Math.PI * 3000.0 / 180.0;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private volatile LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	// After start(): a fix now, then every scanSpan ms (when it is 1000 or more) until stop().
	private final Runnable scan = new Runnable() {
		public void run() {
			deliver();
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	// One extra fix now, for a started client.
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(new Runnable() {
			public void run() {
				if (started) {
					deliver();
				}
			}
		});
		return 0;
	}

	// No last known location yet: nothing is delivered, the next scan tries again.
	private void deliver() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (RuntimeException e) {
				// provider missing or permission refused
			}
		}
		if (best == null) {
			return;
		}
		double lat = best.getLatitude(), lon = best.getLongitude();
		String type = option.coorType;
		if ("gcj02".equalsIgnoreCase(type) || "bd09ll".equalsIgnoreCase(type)) {
			if (lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
				// WGS-84 -> GCJ-02 (inside China only)
				double x = lon - 105.0, y = lat - 35.0;
				double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
						+ wave(x) + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
						+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
				double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
						+ wave(x) + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
						+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
				double rad = lat / 180.0 * Math.PI;
				double magic = 1 - EE * Math.sin(rad) * Math.sin(rad);
				double sqrtMagic = Math.sqrt(magic);
				lat += (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
				lon += (dLon * 180.0) / (A / sqrtMagic * Math.cos(rad) * Math.PI);
			}
			if ("bd09ll".equalsIgnoreCase(type)) {
				// GCJ-02 -> BD-09
				double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
				double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
				lon = z * Math.cos(theta) + 0.0065;
				lat = z * Math.sin(theta) + 0.006;
			}
		}
		BDLocation fix = new BDLocation(lat, lon, best.getAccuracy(), best.getBearing());
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(fix);
		}
	}

	private static double wave(double x) {
		return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
	}
}
