// Stand-in for the Baidu location SDK (not available here): one fix, in the coordinate type LocationClientOption asked for.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float derect;

	BDLocation(double latitude, double longitude, float radius, float derect) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.derect = derect;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	// accuracy in metres
	public float getRadius() {
		return radius;
	}

	// direction of travel in degrees (the SDK's own spelling)
	public float getDerect() {
		return derect;
	}
}
