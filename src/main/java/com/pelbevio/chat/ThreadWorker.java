/*
 * Starts a named HandlerThread in the constructor and forwards each message delivered to its
 * Handler to every registered listener in registration order, on that thread. obtainMessage,
 * sendMessageDelayed, removeMessage and post all go through this one handler, and quit stops the
 * thread.
 */
package com.pelbevio.chat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 工作线程：HandlerThread 加 Handler，把消息转给各个监听者
 */
public class ThreadWorker {

	public interface HandlerMessageListener {
		void handleMessage(Message msg);
	}

	private final HandlerThread mThread;
	private final Handler mHandler;
	/**
	 * Copy-on-write lets listeners be added from any thread while the worker thread iterates.
	 */
	private final CopyOnWriteArrayList<HandlerMessageListener> mListeners = new CopyOnWriteArrayList<HandlerMessageListener>();

	public ThreadWorker(String name) {
		mThread = new HandlerThread(name);
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Every listener sees every message, so each one must check msg.what itself.
				for (HandlerMessageListener l : mListeners) {
					l.handleMessage(msg);
				}
			}
		};
	}

	public void addMessageListener(HandlerMessageListener listener) {
		mListeners.add(listener);
	}

	public Message obtainMessage() {
		return mHandler.obtainMessage();
	}

	/**
	 * Drops pending messages with this what that have not been delivered yet.
	 */
	public void removeMessage(int what) {
		mHandler.removeMessages(what);
	}

	public void sendMessageDelayed(Message msg, long delayMillis) {
		mHandler.sendMessageDelayed(msg, delayMillis);
	}

	public void post(Runnable r) {
		mHandler.post(r);
	}

	/** 处理完已排队的任务后退出线程 */
	public void quit() {
		// quitSafely needs API 18; messages already due are handled first, and delayed ones not
		// yet due are dropped.
		mThread.quitSafely();
	}
}
