// Stand-in for the Baidu map SDK (not available here): the key check belongs to the outside service, so any key is accepted and nothing is reported.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}
}
