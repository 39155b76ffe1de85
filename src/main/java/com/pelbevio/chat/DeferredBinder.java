/*
 * Queues image-load tasks while a list is scrolling, then runs them all on the caller's thread
 * when bindAll is called.
 */
package com.pelbevio.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表滑动时推迟的图片加载，停下后 bindAll 一次执行
 */
public class DeferredBinder {
	private final List<Runnable> mPending = new ArrayList<Runnable>();

	public synchronized void defer(Runnable load) {
		mPending.add(load);
	}

	public void bindAll() {
		List<Runnable> loads;
		synchronized (this) {
			// Takes a snapshot and clears the queue under the lock, then runs the tasks outside
			// it; loads deferred during the run wait for the next bindAll.
			loads = new ArrayList<Runnable>(mPending);
			mPending.clear();
		}
		for (Runnable load : loads) {
			load.run();
		}
	}
}
