/*
 * Records AMR voice clips and plays audio through a ThreadWorker. Recorder and player work is
 * posted to that worker, and the callbacks are invoked from those posted tasks. Starting playback
 * first stops the current clip and runs its onStop, so only one clip plays at a time.
 */
package com.pelbevio.chat;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

/**
 * 录音（AMR）和语音播放，都在自己的线程上执行
 */
public class CwChatWorker extends ThreadWorker {
	private MediaRecorder mRecorder;
	private volatile boolean mRecording = false;
	private String mRecordPath = "";
	private long mStartTime = 0;
	private long mRecordTime = 0;

	private MediaPlayer mPlayer;
	private VoicePlayCallBack mPlaying;

	public CwChatWorker() {
		super("CwChatWorker");
	}

	public boolean isRecording() {
		return mRecording;
	}

	/** callBack 收到 Boolean：是否开始录音 */
	public void startRecord(final ICallBack callBack) {
		// Set before posting so isRecording reports true at once; the posted task corrects it if
		// the start fails.
		mRecording = true;
		post(new Runnable() {
			@Override
			public void run() {
				boolean started = false;
				try {
					// Each recording gets a fresh random file name under the audio root.
					mRecordPath = Utils.getUniqueFileName(Utils.getAudioRoot(), UUID.randomUUID().toString() + ".amr");
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mRecorder.setOutputFile(mRecordPath);
					mRecorder.prepare();
					mRecorder.start();
					mStartTime = System.currentTimeMillis();
					started = true;
				} catch (Exception e) {
					CLog.e(e);
					// A failed prepare or start releases the recorder and leaves mRecorder null,
					// so a later stopRecord reports "".
					releaseRecorder();
				}
				mRecording = started;
				callBack.onPostExecute(started);
			}
		});
	}

	/** callBack 收到录音文件路径，没有录到时为 "" */
	public void stopRecord(final ICallBack callBack) {
		post(new Runnable() {
			@Override
			public void run() {
				String path = "";
				if (mRecorder != null) {
					// The duration is measured before stop, counting from the start time recorded
					// when recording began.
					mRecordTime = System.currentTimeMillis() - mStartTime;
					try {
						mRecorder.stop();
						path = mRecordPath;
					} catch (RuntimeException e) {
						CLog.e(e);
						new File(mRecordPath).delete();
					}
					releaseRecorder();
				}
				mRecording = false;
				callBack.onPostExecute(path);
			}
		});
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** 录音时长（毫秒） */
	public long getRecordTime() {
		return mRecordTime;
	}

	/** 当前音量 0..32767 */
	public int getAmp() {
		// getAmp is not posted to the worker, so the field is read once into a local in case the
		// worker releases it meanwhile.
		MediaRecorder recorder = mRecorder;
		if (recorder == null || !mRecording) {
			return 0;
		}
		try {
			return recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public void playAudio(final VoicePlayCallBack callBack) {
		post(new Runnable() {
			@Override
			public void run() {
				// Stops any current clip first, so its callback gets onStop before the new clip
				// starts.
				stopPlaying();
				MediaPlayer player = new MediaPlayer();
				try {
					player.setDataSource(callBack.filePath);
					player.prepare();
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopPlaying();
						}
					});
					player.start();
				} catch (Exception e) {
					// On failure the caller gets onStop without ever getting onStart.
					CLog.e(e);
					player.release();
					callBack.onStop.run();
					return;
				}
				// These are set only after start succeeds, so stopPlaying never sees a
				// half-prepared player.
				mPlayer = player;
				mPlaying = callBack;
				callBack.onStart.run();
			}
		});
	}

	public void stopAudio(final VoicePlayCallBack callBack) {
		post(new Runnable() {
			@Override
			public void run() {
				// Stops only when this callback owns the current clip, so a stale stop request
				// cannot cut off a different clip.
				if (mPlaying == callBack) {
					stopPlaying();
				}
			}
		});
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			VoicePlayCallBack callBack = mPlaying;
			mPlaying = null;
			callBack.onStop.run();
		}
	}

	@Override
	public void quit() {
		// The cleanup is posted before super.quit, so playback and recording are released by a
		// posted task.
		post(new Runnable() {
			@Override
			public void run() {
				stopPlaying();
				if (mRecorder != null) {
					try {
						mRecorder.stop();
					} catch (RuntimeException e) {
						CLog.e(e);
					}
					releaseRecorder();
				}
				mRecording = false;
			}
		});
		super.quit();
	}
}
