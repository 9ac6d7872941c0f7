/*
 * Records voice to an AMR_NB file under the app's files dir voice/ and plays files back with
 * MediaPlayer. recorder starts recording and polls the input level every 200 ms on the main
 * looper. sendRecorder or cancelRecorder stops and releases the recorder, then either hands the
 * file to the listener or deletes it. playVoice releases any earlier player before starting a new
 * one. Both listeners are optional and can be set or replaced at any time.
 */
package com.teltaria.app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 语音消息：录音（MediaRecorder，AMR 格式）和播放（MediaPlayer）
 */
public class VoiceManager {
	private static final String TAG = "VoiceManager";
	// 录音音量回调的间隔
	private static final int RECORDING_INTERVAL = 200;

	public interface IRecoderListener {
		void startRecorder(MediaRecorder mr);

		void recording(int db);

		void stoppedRecorder(MediaRecorder mr, File out);

		void cancelRecorder();
	}

	public interface IPlayListener {
		void startPlay(MediaPlayer mediaPlayer);

		void stopPlay(MediaPlayer mediaPlayer);
	}

	private IRecoderListener iRecoderListener;
	private IPlayListener iPlayListener;

	private MediaRecorder mediaRecorder;
	private File recordFile;
	private MediaPlayer mediaPlayer;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable recordingRunnable = new Runnable() {
		@Override
		public void run() {
			if (mediaRecorder != null) {
				int amplitude = mediaRecorder.getMaxAmplitude();
				// Turns peak amplitude into a decibel-like level: amplitude 1000 gives 20 * 3 =
				// 60, while 0 or 1 give 0, which keeps log10 away from zero.
				int db = amplitude > 1 ? (int) (20 * Math.log10(amplitude)) : 0;
				if (iRecoderListener != null) {
					iRecoderListener.recording(db);
				}
				// Reschedules itself only while a recorder exists, so stopRecorder's
				// removeCallbacks and this null check together end the loop.
				handler.postDelayed(this, RECORDING_INTERVAL);
			}
		}
	};

	public void setiRecoderListener(IRecoderListener iRecoderListener) {
		this.iRecoderListener = iRecoderListener;
	}

	public void setiPlayListener(IPlayListener iPlayListener) {
		this.iPlayListener = iPlayListener;
	}

	/**
	 * 开始录音，文件在应用目录 voice/ 下
	 */
	public void recorder(Context context) {
		File dir = new File(context.getFilesDir(), "voice");
		dir.mkdirs();
		// The random UUID name gives each recording its own file.
		recordFile = new File(dir, UUID.randomUUID().toString() + ".amr");

		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			LogUtil.e(TAG, "prepare recorder failed", e);
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		}
		mediaRecorder.start();
		if (iRecoderListener != null) {
			iRecoderListener.startRecorder(mediaRecorder);
		}
		handler.postDelayed(recordingRunnable, RECORDING_INTERVAL);
	}

	/**
	 * 结束录音，把文件交给监听者发送
	 */
	public void sendRecorder() {
		// Keeps the reference because stopRecorder nulls the field, so the listener receives the
		// recorder already released.
		MediaRecorder recorder = mediaRecorder;
		if (recorder == null) {
			return;
		}
		stopRecorder();
		if (iRecoderListener != null) {
			iRecoderListener.stoppedRecorder(recorder, recordFile);
		}
	}

	/**
	 * 取消录音，删除文件
	 */
	public void cancelRecorder() {
		if (mediaRecorder == null) {
			return;
		}
		stopRecorder();
		recordFile.delete();
		if (iRecoderListener != null) {
			iRecoderListener.cancelRecorder();
		}
	}

	private void stopRecorder() {
		handler.removeCallbacks(recordingRunnable);
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// 录音时间太短时 stop 会抛出异常，文件无有效内容
			LogUtil.e(TAG, "stop recorder failed", e);
		}
		mediaRecorder.release();
		mediaRecorder = null;
	}

	/**
	 * 播放语音文件，播放完成时回调 stopPlay
	 */
	public void playVoice(File file) {
		if (mediaPlayer != null) {
			// The earlier player is released without a stopPlay callback for it.
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (iPlayListener != null) {
					iPlayListener.stopPlay(mp);
				}
				mp.release();
				// Clears the field only if no newer playVoice has replaced this player, so a later
				// player is not lost.
				if (mediaPlayer == mp) {
					mediaPlayer = null;
				}
			}
		});
		try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepare();
		} catch (IOException e) {
			LogUtil.e(TAG, "play voice failed: " + file, e);
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		mediaPlayer.start();
		if (iPlayListener != null) {
			iPlayListener.startPlay(mediaPlayer);
		}
	}
}
