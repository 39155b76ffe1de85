// Stand-in for Umeng update (not available here): status 0 = an update exists, 1 = none.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
