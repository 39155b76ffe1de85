/*
 * Starts an AsyncTask with its params on the shared thread pool, not the default serial executor.
 */
package com.pelbevio.chat;

import android.os.AsyncTask;

public class AsyncTaskUtils {

	// 并行执行，避免互相等待
	public static <P> void exe(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
