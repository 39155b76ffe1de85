/*
 * Immutable holder of a voice file path and the IEvent callbacks for playback start and stop, read
 * through package-private fields.
 */
package com.pelbevio.chat;

/**
 * 语音播放参数：文件路径和开始、停止时的回调
 */
public class VoicePlayCallBack {
	final String filePath;
	final IEvent onStart;
	final IEvent onStop;

	public VoicePlayCallBack(String filePath, IEvent onStart, IEvent onStop) {
		this.filePath = filePath;
		this.onStart = onStart;
		this.onStop = onStop;
	}
}
