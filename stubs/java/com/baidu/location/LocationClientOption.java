// Stand-in for the Baidu location SDK (not available here): options of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
	String coorType = "gcj02";
	int scanSpan;

	// Kept for the call; LocationClient reads both the GPS and network fixes either way.
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
