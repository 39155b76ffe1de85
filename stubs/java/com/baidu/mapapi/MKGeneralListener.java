// Stand-in for the Baidu map SDK (not available here): listener given to BMapManager.init; the stand-in never calls it.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
