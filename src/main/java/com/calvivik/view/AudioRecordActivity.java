/*
 * Records microphone audio to an MP3 file, or plays an existing recording, depending on the "flag"
 * extra. Recording writes raw 16-bit mono PCM at 16 kHz to a ".raw" file from a background task,
 * and shows the input level as it goes. stopRecorder ends that loop and starts a second task. That
 * task waits for the writer, then hands the file to the native encoder, and on success points
 * currentRecordPath at the ".mp3". finish is deferred while mEncodeTask is set, and onDestroy
 * blocks on it before destroyEncoder. Playback steps playState between STOP_PLAY, PLAYING and
 * PAUSE_PLAY, while VoiceRunnable animates the icon.
 */
package com.calvivik.view;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.WebViewFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class AudioRecordActivity extends BaseActivity {
	private TextView pleaseSpeak;

	private static final String TAG = "AudioRecordActivity";
	private final Handler mHandler = new Handler();
	private Button mStartStop;
	private View mClose;
	private Button mSure;
	private Button mReset;
	private MediaPlayer mPlayer;
	/**
	 * Written on the UI thread and polled by the writer's background loop, so it is volatile;
	 * clearing it is what ends the loop.
	 */
	private volatile boolean mIsRecording = false;

	// recorder configs
	public static final int NUM_CHANNELS = 1;
	/**
	 * Shared by the AudioRecord and by initEncoder; the recorder's channel count is fixed to mono
	 * separately from NUM_CHANNELS.
	 */
	public static final int SAMPLE_RATE = 16000;
	public static final int BITRATE = 128;
	public static final int MODE = 1;
	public static final int QUALITY = 2;

	/**
	 * Sized from getMinBufferSize in initRecorder; each read fills at most mBuffer.length samples.
	 */
	private short[] mBuffer;
	private AudioRecord recorder;
	private AsyncTask<Void, Integer, Void> mWriteTask;
	/** Encodes the stopped recording off the UI thread; null when no encoding runs. */
	private AsyncTask<Void, Void, Integer> mEncodeTask;
	/**
	 * Set by finish while an encode runs; the encode task's onPostExecute then calls finish again.
	 */
	private boolean finishAfterEncode;
	// UI element
	private ImageView mMicPlayImage;

	// For recorder display stuff
	private int mPreviousVUMax;
	private LimitRecordTime limitTimeRunnable;
	private AudioRecordActivity context;
	// controll flag
	private String flag;
	private String currentRecordPath;
	private boolean isRecordClicked;
	/**
	 * Static so other screens can read it; true only after the five-minute cap ended a recording,
	 * and reset on each create.
	 */
	public static boolean isLimited;
	private MyClick mMyClick;

	public static final int STOP_PLAY = 0;
	public static final int START_PLAY = 1;
	public static final int PLAYING = 2;
	public static final int PAUSE_PLAY = 3;
	private int playState;
	private VoiceRunnable voiceRunnable;
	/**
	 * Index 0 to 3 of the playback icon; it is kept across plays, so the animation resumes where
	 * it stopped.
	 */
	private int playVU = 0;
	private String uploadKey;

	private String uploadFailure;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_record);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// The extras must be read before findViews, which branches on flag and may start playing
		// currentRecordPath at once.
		isLimited = false;
		context = this;
		mMyClick = new MyClick();
		Intent intent = this.getIntent();
		flag = intent.getStringExtra("flag");
		uploadKey = intent.getStringExtra("uploadID");
		uploadFailure = intent.getStringExtra("uploadFailure");
		currentRecordPath = intent.getStringExtra("currentRecordPath");
		playState = STOP_PLAY;
		// Recorder, encoder and views are only set up when the base class accepts the create; true
		// is returned either way.
		if (super._onCreate(savedInstanceState)) {
			initRecorder();
			initEncoder(MODE, SAMPLE_RATE, BITRATE, NUM_CHANNELS, QUALITY);
			findViews();
			mMyClick = new MyClick();
		}
		return true;
	}

	private void initRecorder() {
		final int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[minBuffer];
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBuffer);
	}

	@Override
	protected void onPause() {
		// Pausing moves playState to PAUSE_PLAY, so a later startPlayer call resumes instead of
		// restarting.
		if (playState == PLAYING) {
			pausePlayer();
		}
		super.onPause();
	}

	@Override
	public void finish() {
		// The caller reads the .mp3 once this screen closes, so closing waits for the encoding.
		if (mEncodeTask != null) {
			finishAfterEncode = true;
			return;
		}
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			stopPlayer();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		// Nulling the recorder makes the same check in onDestroy skip a second release.
		if (recorder != null) {

			recorder.release();
			recorder = null;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// If still recording, this starts an encode task, which the get() below then waits for on
		// the UI thread.
		stopRecorder();
		if (mEncodeTask != null) {
			try {
				// destroyEncoder below must not run while the encoder is in use.
				mEncodeTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			stopPlayer();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		if (recorder != null) {

			recorder.release();
			recorder = null;
		}
		destroyEncoder();
		super.onDestroy();
	}

	private void findViews() {
		mSure = (Button) findViewById(R.id.audio_record_sure);
		mClose = this.findViewById(R.id.audio_record_close);
		mStartStop = (Button) findViewById(R.id.audio_record_startstop);
		mMicPlayImage = (ImageView) findViewById(R.id.micPlayImageView);
		voiceRunnable = new VoiceRunnable(mMicPlayImage);
		pleaseSpeak = (TextView) findViewById(R.id.please_speak);
		// "record" waits for the user to start; "play" starts playback with the upload/close
		// choice; any other flag plays only, with the start/stop and sure buttons hidden.
		if ("record".equals(flag)) {
			mMicPlayImage.setImageResource(R.drawable.icon_power_0);
			mStartStop.setText(getResources().getString(R.string.begin_audio));
		} else if ("play".equals(flag)) {
			mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
			pleaseSpeak.setText("正在播放");
			if ("1".equals(uploadFailure)) {
				mSure.setText("上传");
			} else {
				mSure.setText("关闭");
			}
			startPlayer(currentRecordPath);
			mStartStop.setText(getResources().getString(R.string.clear_audio));
		} else {
			mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
			pleaseSpeak.setText("正在播放");
			mStartStop.setVisibility(View.GONE);
			mSure.setVisibility(View.GONE);
			startPlayer(currentRecordPath);
			mStartStop.setText(getResources().getString(R.string.clear_audio));
		}

		mSure.setOnClickListener(mMyClick);
		mClose.setOnClickListener(mMyClick);
		mStartStop.setOnClickListener(mMyClick);

	}

	class MyClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The start/stop button is disabled while encoding, so its clicks are dropped until
			// onPostExecute enables it.
			if (v.isEnabled()) {
				switch (v.getId()) {
				case R.id.audio_record_close:
					// Closing discards the recording path that both web screens share.
					WebViewActivity.currentRecordPath = null;
					WebViewFragment.currentRecordPath = null;
					if ("record".equals(flag)) {// 录音状态
						if (mIsRecording) {
							stopRecorder();
							mStartStop.setText(getResources().getString(R.string.start));
							context.finish();
						} else {
							context.finish();
						}

					} else if ("play".equals(flag)) {
						if (playState == STOP_PLAY) {
							context.finish();
						} else {
							stopPlayer();
							mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
							mStartStop.setText(getResources().getString(R.string.play));
							context.finish();
						}
					} else {
						stopPlayer();
						mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
						context.finish();
					}
					break;

				case R.id.audio_record_startstop:
					if ("record".equals(flag)) {
						isRecordClicked = true;
						if (mIsRecording) {
							stopRecorder();
							mStartStop.setText(getResources().getString(R.string.begin_audio));
							pleaseSpeak.setText(getResources().getString(R.string.begin_to_speak));
						} else {
							mStartStop.setText(getResources().getString(R.string.true_stop));
							pleaseSpeak.setText(getResources().getString(R.string.please_speak));
							startRecorder();
						}
					}
					if ("play".equals(flag)) {
						if (playState == STOP_PLAY) {
							startPlayer(currentRecordPath);
							mStartStop.setText(getResources().getString(R.string.stop));
						} else {
							if (playState != STOP_PLAY) {
								stopPlayer();
							} else {
								mPlayer.reset();
								mPlayer.release();
							}
							Intent it = new Intent();
							it.putExtra("playerResult", "clearAudio");
							setResult(RESULT_OK, it);
							finish();
						}
						break;
					}
					break;
				case R.id.audio_record_sure:
					// If the user never pressed record here and the upload had not failed, the
					// shared path is cleared.
					if (!isRecordClicked) {
						if (!"1".equals(uploadFailure)) {
							WebViewActivity.currentRecordPath = null;
						}
					}
					if (mIsRecording) {
						stopRecorder();
						mStartStop.setText(getResources().getString(R.string.start));
						context.finish();
					} else {
						if (!isRecordClicked && !"1".equals(uploadFailure)) {
							WebViewActivity.currentRecordPath = null;
							WebViewFragment.currentRecordPath = null;
						}
						context.finish();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Posted 300000 ms (5 x 60 x 1000) after recording starts; stopRecorder removes it, so it only
	 * fires when a recording runs the full five minutes.
	 */
	public class LimitRecordTime implements Runnable {

		@Override
		public void run() {
			stopRecorder();
			isLimited = true;
			mStartStop.setText(AudioRecordActivity.this.getResources().getString(R.string.start));
			context.finish();
		}

	}

	public void startRecorder() {
		try {
			// Set before the writer starts so its loop does not exit at once; the catch clears it
			// again and restores the labels.
			mIsRecording = true;
			if (currentRecordPath.endsWith(".mp3")) {
				// Records to a sibling raw file, e.g. "/a/b.mp3" becomes "/a/b.raw"; the encoder
				// later writes the ".mp3" name back.
				currentRecordPath = currentRecordPath.substring(0, currentRecordPath.lastIndexOf(".")) + ".raw";
			}
			recorder.startRecording();
			startBufferedWrite(new File(currentRecordPath));
			limitTimeRunnable = new LimitRecordTime();
			mHandler.postDelayed(limitTimeRunnable, 5 * 60 * 1000);

		} catch (Exception e) {
			e.printStackTrace();
			mIsRecording = false;
			mStartStop.setText(getResources().getString(R.string.begin_audio));
			pleaseSpeak.setText(getResources().getString(R.string.begin_to_speak));
		}

	}

	private void startBufferedWrite(final File file) {
		mWriteTask = new AsyncTask<Void, Integer, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
					// Each pass writes the samples read, big-endian, and sums their squares; a
					// negative readSize writes nothing and publishes nothing.
					while (mIsRecording) {
						double sum = 0;
						int readSize = recorder.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
							sum += mBuffer[i] * mBuffer[i];
						}
						if (readSize > 0) {
							final double amplitude = sum / readSize;
							// Publishes the RMS level: samples 1000 and -1000 give sum 2000000,
							// mean 1000000 and level 1000. A squared short fits in an int (at most
							// 32768 squared, 1073741824).
							publishProgress((int) Math.sqrt(amplitude));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Flush and close must finish before the encode task reads the file; that task
					// waits on this task for it.
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				// Level thresholds: up to 500 shows level 0, up to 1500 level 1, up to 2000 level
				// 2, above that level 3; e.g. 1000 shows level 1.
				if (progress[0] <= 500) {
					mMicPlayImage.setImageResource(R.drawable.icon_power_0);
				} else if (progress[0] <= 1500) {
					mMicPlayImage.setImageResource(R.drawable.icon_power_1);
				} else if (progress[0] <= 2000) {
					mMicPlayImage.setImageResource(R.drawable.icon_power_2);
				} else {
					mMicPlayImage.setImageResource(R.drawable.icon_power_3);
				}

				super.onProgressUpdate(progress);
			}
		}.execute();
	}

	// 停止录音
	public void stopRecorder() {
		try {
			// Only acts while recording, so repeated calls from close, back and onDestroy start a
			// single encode.
			if (mIsRecording) {
				mIsRecording = false;
				recorder.stop();

				final String rawFile = currentRecordPath;
				// Swaps the extension, e.g. "/a/b.raw" gives "/a/b.mp3".
				final String mp3File = currentRecordPath.substring(0, currentRecordPath.lastIndexOf(".")) + ".mp3";
				// Encoding a long recording takes seconds, so it runs in the background; the
				// start button waits for it, and finish waits too.
				mStartStop.setEnabled(false);
				mEncodeTask = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						try {
							if (mWriteTask != null) {
								// Waits for the writer to flush and close the raw file before the
								// encoder reads it.
								mWriteTask.get();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return encodeFile(rawFile, mp3File);
					}

					@Override
					protected void onPostExecute(Integer result) {
						// 0 counts as success: the raw file is removed and later playback and
						// callers get the MP3 path. On any other result the raw path stays.
						if (result == 0) {
							new File(rawFile).delete();
							currentRecordPath = mp3File;
						}
						// Cleared before calling finish, so finish does not defer again.
						mEncodeTask = null;
						mStartStop.setEnabled(true);
						if (finishAfterEncode) {
							finish();
						}
					}
				}.execute();
				// Cancels the five-minute cap for this recording.
				mHandler.removeCallbacks(limitTimeRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void clearAudio() {
		EMobileTask.doAsync(this, null, null, new Callable<String>() {
			@Override
			public String call() throws Exception {
				// A fresh id is generated and sent as uploadID with method "delupload", with the
				// session key in the query string.
				uploadKey = StringUtil.getUid();

				EMobileHttpClient mClient = EMobileApplication.mClient;
				String serviceAddress = Constants.serverAdd + "?" + "sessionkey" + "=" + Constants.sessionKey;
				Map<String, String> params = new HashMap<String, String>();
				params.put("uploadID", uploadKey);
				params.put("method", "delupload");
				String result = mClient.uploadMediaFile(serviceAddress, params, null).getString("result");
				return result;
			}
		}, new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				if (pCallbackValue.equals("1")) {
				}

			}
		});
	}

	// 播放
	/**
	 * @param path
	 *            录音的保存路径
	 */
	public void startPlayer(String path) {

		Uri playUri = Uri.parse(path);
		// A playing player is released so that a new one is created from path below.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		// MediaPlayer.create returns null when it cannot open the file; the start call then throws
		// and the toast below is shown.
		if (playUri != null) {
			if (mPlayer == null)
				mPlayer = MediaPlayer.create(this, playUri);
			try {
				// One entry point toggles playback: stopped starts, paused resumes, playing
				// pauses.
				if (playState == STOP_PLAY) {
					mPlayer.start();
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceRunnable.removeRun(voiceRunnable);
							mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
							pleaseSpeak.setText(getResources().getString(R.string.play_over));
							// Under "play" the state stays PLAYING after completion, so the
							// start/stop button then clears the audio; other modes return to
							// STOP_PLAY and can replay.
							if (!flag.equals("play")) {
								playState = STOP_PLAY;
								mStartStop.setText(getResources().getString(R.string.play));
							}
						}
					});
					playState = PLAYING;
				} else if (playState == PAUSE_PLAY) {
					mPlayer.start();
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceRunnable.removeRun(voiceRunnable);
						}
					});
					playState = PLAYING;
				} else if (playState == PLAYING) {
					pausePlayer();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "播放异常！", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void pausePlayer() {
		mPlayer.pause();
		playState = PAUSE_PLAY;
	}

	/**
	 * reset returns the player to idle without releasing it; finish and onDestroy release it.
	 */
	public void stopPlayer() {
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			mPlayer.stop();
			mPlayer.reset();
			voiceRunnable.removeRun(voiceRunnable);
			playState = STOP_PLAY;
		}
	}

	// 监听返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _result = false;
		// Only the first back press is handled; finish still waits for any encode that
		// stopRecorder has just started.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			WebViewActivity.currentRecordPath = null;
			stopRecorder();
			stopPlayer();
			finish();
			_result = true;
		} else {
			_result = super.onKeyDown(keyCode, event);
		}
		return _result;
	}

	/**
	 * Shows the icon for playVU, advances it 0, 1, 2, 3 and back to 0, and reposts itself every
	 * 500 ms until removeRun.
	 */
	class VoiceRunnable implements Runnable {
		final ImageView view;
		VoiceRunnable voiceRun;

		public VoiceRunnable(ImageView view) {
			this.view = view;
		}

		@Override
		public void run() {
			updatePlayerVUM(voiceRun);
		}

		public void updatePlayerVUM(VoiceRunnable voiceRun) {
			// Kept so that run() can repost the same instance; startPlayer passes this runnable
			// itself.
			this.voiceRun = voiceRun;
			if (playVU == 0) {
				view.setImageResource(R.drawable.icon_micro_sound0);
			} else if (playVU == 1) {
				view.setImageResource(R.drawable.icon_micro_sound1);
			} else if (playVU == 2) {
				view.setImageResource(R.drawable.icon_micro_sound2);
			} else {
				view.setImageResource(R.drawable.icon_micro_sound3);
			}
			playVU++;
			if (playVU > 3) {
				playVU = 0;
			}
			mHandler.postDelayed(voiceRun, 500);
		}

		public void removeRun(VoiceRunnable voiceRun) {
			mHandler.removeCallbacks(voiceRun);
			view.setImageResource(R.drawable.icon_micro_sound0);
		}

	}

	// 停止录音时转换录音格式
	private native int encodeFile(String source, String mp3);

	// 初始化
	private native void initEncoder(int mode, int sampleRate, int bitrate, int chanles, int quality);

	private native void destroyEncoder();

	static {
		// Loads the native library before any of the native methods above can be called.
		System.loadLibrary("mp3lame");
	}

}
