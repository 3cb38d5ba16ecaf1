/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a headerless .raw file, converts it to
 * .mp3 through native encoder methods, or plays an existing recording, depending on the "flag"
 * intent extra ("record", "play", or any other value for a preview). startRecorder starts
 * AudioRecord and a background writer task that loops while mIsRecording, sending RMS levels to a
 * power icon. stopRecorder clears that flag and starts an encode task, which waits for the writer
 * before encoding and then points currentRecordPath at the .mp3. finish and onDestroy both wait
 * for the encode task, so destroyEncoder never runs during an encode. Playback uses MediaPlayer
 * driven by the playState values, while VoiceRunnable cycles icon frames every 500 ms on mHandler.
 */
package com.calvivik.pad;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.view.base.BaseLoginedActivity;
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

/**
 * 类描述：录音界面
 */
public class VoiceActivity extends BaseLoginedActivity {

	static {
		// Loads the native library behind initEncoder, encodeFile and destroyEncoder; the static
		// block runs before any instance exists, so the native methods resolve on first call.
		System.loadLibrary("mp3lame");
	}

	private static final String TAG = "AudioRecordActivity";
	public static final int VOICE_SUCESS_CODE = 0X0004;// 返回码
	/**
	 * 开始停止播放
	 */
	public static final int STOP_PLAY = 0;
	public static final int START_PLAY = 1;
	public static final int PLAYING = 2;
	/**
	 * PAUSE_PLAY lets startPlayer resume the same player instead of restarting; stopPlayer acts
	 * only in PLAYING or PAUSE_PLAY.
	 */
	public static final int PAUSE_PLAY = 3;

	/**
	 * The .raw file holds only samples, so these constants are the only record of its format;
	 * initRecorder uses SAMPLE_RATE with mono 16-bit input, and the same values go to initEncoder.
	 */
	public static final int NUM_CHANNELS = 1;
	public static final int SAMPLE_RATE = 16000;
	public static final int MODE = 1;
	public static final int BITRATE = 128;
	public static final int QUALITY = 2;

	/**
	 * Volatile because stopRecorder writes it on the UI thread while the writer task reads it on a
	 * background thread; without it the loop might never see the stop.
	 */
	private volatile boolean mIsRecording = false;

	/**
	 * The encode task calls get() on this task, so encoding begins only after the raw file has
	 * been flushed and closed.
	 */
	private AsyncTask<Void, Integer, Void> mWriteTask;
	/** Encodes the stopped recording off the UI thread; null when no encoding runs. */
	private AsyncTask<Void, Void, Integer> mEncodeTask;
	/**
	 * Set when finish is called during encoding; the encode task's onPostExecute then calls finish
	 * again after clearing mEncodeTask.
	 */
	private boolean finishAfterEncode;

	/**
	 * Stays false until the start/stop button is pressed in record mode; until then the sure
	 * button only shows a toast.
	 */
	private boolean isRecordClicked;

	private VoiceActivity context; // 当前Activity
	private MyClick mMyClick; // 按钮监听类

	private Button mSure; // 确定
	private View mClose; // 关闭
	private Button mStartStop;// 开始,重录，删除,停止播放,重新播放
	private Button mReset;

	private ImageView mMicPlayImage; // 声音强度图片
	private LinearLayout mVUMeterLayout;// 声音强度折线图的LinearLayout

	private MediaPlayer mPlayer = null;

	private int playState;// 播放状态

	private VoiceRunnable voiceRunnable;// 更改播放图片的线程
	/**
	 * Frame index 0 to 3 for the playback icon; updatePlayerVUM advances it and wraps after 3.
	 */
	private int playVU = 0;

	private int mPreviousVUMax = 0;

	private TextView MVU;
	private TextView pleaseSpeak;// 文本提示
	private String flag;
	private String uploadKey;
	private String uploadFailure;
	/**
	 * Starts as the intent's path; startRecorder changes an .mp3 extension to .raw, and a
	 * successful encode changes it back to the .mp3 path.
	 */
	private String currentRecordPath;
	// 录音相关
	private AudioRecord recorder;
	/**
	 * Its length in shorts equals the byte count returned by getMinBufferSize, so each read asks
	 * for up to that many samples.
	 */
	private short[] mBuffer;
	/**
	 * Static and public, so it outlives the instance; only LimitRecordTime sets it true, and
	 * _onCreate resets it.
	 */
	public static boolean isLimited = false;

	@Override
	protected boolean _onCreate(Bundle pSavedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_record);
		isLimited = false;
		context = this;
		mMyClick = new MyClick();
		// 获取flag,用来判断是直接启动录音,还是从其他界面点击控件进入
		Intent intent = getIntent();
		flag = intent.getStringExtra("flag");
		uploadKey = intent.getStringExtra("uploadID");
		uploadFailure = intent.getStringExtra("uploadFailure");
		currentRecordPath = intent.getStringExtra("currentRecordPath");
		Log.i("voicedebug", "playState = STOP_PLAY;");
		playState = STOP_PLAY;
		// Recorder, encoder and views are set up only when the base class accepts the creation;
		// otherwise recorder, mBuffer and the view fields stay null.
		if (super._onCreate(pSavedInstanceState)) {
			initRecorder();
			// 初始化转码参数（JNI）
			initEncoder(MODE, SAMPLE_RATE, BITRATE, NUM_CHANNELS, QUALITY);
			findViews();
			mMyClick = new MyClick();
		}
		return true;
	}

	/**
	 * 初始化录音
	 */
	private void initRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[bufferSize];
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
	}

	@Override
	protected void onPause() {
		// Pausing rather than stopping leaves playState at PAUSE_PLAY, so a later startPlayer
		// resumes from the same position.
		if (playState == PLAYING) {
			pausePlayer();
		}
		super.onPause();
	}

	@Override
	public void finish() {
		// The caller reads the .mp3 once this screen closes, so closing waits for the encoding.
		if (mEncodeTask != null) {
			// Returning without super.finish keeps the screen open; the second finish call, made
			// after mEncodeTask is cleared, reaches super.finish.
			finishAfterEncode = true;
			return;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			stopPlayer();
		}
		// 释放播放器
		if (mPlayer != null)
			mPlayer.release();
		// stopRecorder may start an encode task if recording is still running, so the wait on
		// mEncodeTask must come after it.
		stopRecorder();
		if (mEncodeTask != null) {
			try {
				// destroyEncoder below must not run while the encoder is in use.
				mEncodeTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// recorder is null only when setup was skipped, in which case initEncoder never ran
		// either; destroyEncoder is therefore paired with a prior initEncoder.
		if (recorder != null) {
			recorder.release();
			destroyEncoder();
		}
		super.onDestroy();
	}

	/**
	 * 初始化视图
	 */
	private void findViews() {

		mSure = (Button) findViewById(R.id.audio_record_sure);// 确定重录按钮
		mClose = (View) findViewById(R.id.audio_record_close);// 关闭按钮
		mStartStop = (Button) findViewById(R.id.audio_record_startstop);// 开始录音按钮

		mMicPlayImage = (ImageView) findViewById(R.id.micPlayImageView);// 更换图片的ImageView

		voiceRunnable = new VoiceRunnable(mMicPlayImage);

		MVU = (TextView) findViewById(R.id.audio_infor);

		// 调节声波的LinearLayout
		mVUMeterLayout = (LinearLayout) findViewById(R.id.vumeter_layout);

		pleaseSpeak = (TextView) findViewById(R.id.please_speak);// 请开始你的演讲文本

		// 录音视图
		if ("record".equals(flag)) {
			mMicPlayImage.setImageResource(R.drawable.icon_power_0);
			mStartStop.setText(getResources().getString(R.string.begin_audio));
		}
		// 播放视图
		else if ("play".equals(flag)) {
			mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
			pleaseSpeak.setText("正在播放");
			// A value of "1" labels the sure button "upload"; in play mode onClick only finishes
			// for this button, whatever its label.
			if ("1".equals(uploadFailure)) {// 显示上传
				mSure.setText("上传");
			} else {
				mSure.setText("关闭");
			}
			// playState was set to STOP_PLAY in _onCreate, so this call starts playback from the
			// beginning.
			startPlayer(currentRecordPath);
			// 停止播放
			mStartStop.setText(getResources().getString(R.string.clear_audio));
		}
		// 试听视图
		else {
			mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
			pleaseSpeak.setText("正在播放");
			// Preview mode hides both buttons, which leaves the close view as the only control.
			mStartStop.setVisibility(View.GONE);
			mSure.setVisibility(View.GONE);
			startPlayer(currentRecordPath);
			// 清理试听
			mStartStop.setText(getResources().getString(R.string.clear_audio));
		}
		mSure.setOnClickListener(mMyClick);
		mClose.setOnClickListener(mMyClick);
		mStartStop.setOnClickListener(mMyClick);
	}

	/**
	 * 监听类
	 */
	class MyClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!v.isEnabled()) {
				if (playState == STOP_PLAY) {
					context.finish();
				} else {
					stopPlayer();
					context.finish();
				}
			} else {
				switch (v.getId()) {
				case R.id.audio_record_startstop:
					// 录音界面
					if ("record".equals(flag)) {
						isRecordClicked = true;
						// 重新录制
						if (mIsRecording) {
							stopRecorder();
							mStartStop.setText(getResources().getString(
									R.string.begin_audio));
							pleaseSpeak.setText(getResources().getString(
									R.string.begin_to_speak));
						}
						// 开始录制
						else {
							mStartStop.setText(getResources().getString(
									R.string.true_stop));
							pleaseSpeak.setText(getResources().getString(
									R.string.please_speak));
							startRecorder();
						}
					}
					// 播放界面
					if ("play".equals(flag)) {
						// finish only schedules closing, so the file deletion and the clearing of
						// FlowActivity's shared path below still run in this call.
						setResult(RESULT_OK);
						if (playState == STOP_PLAY) {
							context.finish();
						} else {
							stopPlayer();
							context.finish();
						}
						File file = new File(currentRecordPath);
						if (file != null && file.exists()) {
							file.delete();
						}
						FlowActivity.currentRecordPath = null;
					}
					break;
				case R.id.audio_record_sure:
					// 播放界面,直接关闭当前界面
					if ("play".equals(flag)) {
						context.finish();
					} else if (!isRecordClicked) {
						Log.i("voicedebug", " 重来没有录过音");
						DisplayToast("没有录音");
					} else {
						// RESULT_OK is set before stopping; finish then waits for the encode task
						// through mEncodeTask.
						setResult(RESULT_OK);
						if (mIsRecording) {
							stopRecorder();
							mStartStop.setText(getResources().getString(
									R.string.start));
							context.finish();
						} else {
							context.finish();
						}
					}

					break;
				case R.id.audio_record_close:
					// 录音界面,直接关闭当前界面
					if ("record".equals(flag)) {
						if (mIsRecording) {
							stopRecorder();
							mStartStop.setText(getResources().getString(
									R.string.start));
							context.finish();
						} else {
							context.finish();
						}

					}
					// 播放界面
					else if ("play".equals(flag)) {
						if (playState == STOP_PLAY) {
							context.finish();
						} else {
							stopPlayer();
							mMicPlayImage
									.setImageResource(R.drawable.icon_micro_sound0);
							mStartStop.setText(getResources().getString(
									R.string.play));
							context.finish();
						}
					}
					// 直接播放,停止播放后直接关闭当前界面
					else {
						stopPlayer();
						mMicPlayImage
								.setImageResource(R.drawable.icon_micro_sound0);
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
	 * 开始录音
	 */
	public void startRecorder() {
		try {
			mIsRecording = true;

			// For example, "/x/a.mp3" becomes "/x/a.raw"; stopRecorder later derives "/x/a.mp3"
			// back from it.
			if (currentRecordPath.endsWith(".mp3")) {
				currentRecordPath = currentRecordPath.substring(0,
						currentRecordPath.lastIndexOf("."))
						+ ".raw";
			}
			// If any step throws, the catch clears the flag and restores the idle labels, so the
			// button stays usable.
			recorder.startRecording();
			startBufferedWrite(new File(currentRecordPath));
			// 300000 ms is five minutes; stopRecorder removes this callback, so the cap applies
			// only to the recording that posted it.
			limitTimeRunnable = new LimitRecordTime();
			// 录音时长上限
			mHandler.postDelayed(limitTimeRunnable, 300000);
		} catch (Exception e) {
			e.printStackTrace();
			mIsRecording = false;
			mStartStop.setText(getResources().getString(R.string.begin_audio));
			pleaseSpeak.setText(getResources().getString(R.string.begin_to_speak));
		}
	}

	private LimitRecordTime limitTimeRunnable;

	/**
	 * Posted on mHandler, so it runs on the main thread and may touch views; it ends the recording
	 * through the same path as the buttons.
	 */
	public class LimitRecordTime implements Runnable {
		@Override
		public void run() {
			stopRecorder();
			isLimited = true;
			mStartStop.setText(getResources().getString(R.string.start));
			context.finish();
		}

	}

	/**
	 * 开始写入raw
	 * 
	 * @param file
	 */
	private void startBufferedWrite(final File file) {
		mWriteTask = new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					// The loop checks the flag once per read and exits after stopRecorder clears
					// it; the finally block then flushes and closes the stream so the encode task
					// reads a complete file.
					while (mIsRecording) {
						// 保存数据
						int readSize = recorder.read(mBuffer, 0,
								mBuffer.length);
						double sum = 0;
						for (int i = 0; i < readSize; i++) {
							// DataOutputStream writes each sample as two big-endian bytes.
							output.writeShort(mBuffer[i]);
							// Each squared 16-bit sample fits in an int; the loop adds up the
							// squares, and sqrt(sum / readSize) is the RMS level. Samples 1000 and
							// -1000 give 2,000,000 / 2 = 1,000,000, whose square root is 1000.
							sum += (mBuffer[i] * mBuffer[i]);
						}
						// A read of zero or a negative error code publishes nothing, which avoids
						// dividing by a zero or negative count.
						if (readSize > 0) {
							double amplitude = sum / readSize;
							publishProgress((int) Math.sqrt(amplitude));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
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
			protected void onProgressUpdate(Integer... values) {
				// 调节声波大小
				if (values[0] <= 500) {
					mMicPlayImage.setImageResource(R.drawable.icon_power_0);
				} else if (values[0] <= 1500) {
					mMicPlayImage.setImageResource(R.drawable.icon_power_1);
				} else if (values[0] <= 2000) {
					mMicPlayImage.setImageResource(R.drawable.icon_power_2);
				} else {
					mMicPlayImage.setImageResource(R.drawable.icon_power_3);
				}

				super.onProgressUpdate(values);
			}
		}.execute();
	}

	/**
	 * 停止录音
	 */
	public void stopRecorder() {
		try {
			// The guard makes repeated calls do nothing; onKeyDown, onDestroy and LimitRecordTime
			// all call this method.
			if (mIsRecording) {
				mIsRecording = false;
				recorder.stop();
				// 开始转码
				final String rawFile = currentRecordPath;
				// For example, "/x/a.raw" becomes "/x/a.mp3".
				final String out = currentRecordPath.substring(0,
						currentRecordPath.lastIndexOf("."))
						+ ".mp3";
				// Encoding a long recording takes seconds, so it runs in the background; the
				// start button waits for it, and finish waits too.
				mStartStop.setEnabled(false);
				mEncodeTask = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						try {
							// Wait until the writer has flushed and closed the raw file.
							if (mWriteTask != null) {
								mWriteTask.get();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return encodeFile(rawFile, out);
					}

					@Override
					protected void onPostExecute(Integer result) {
						// Only a result of 0 deletes the raw file and switches the path; otherwise
						// the raw file stays and currentRecordPath still points to it.
						if (result == 0) {
							new File(rawFile).delete();
							currentRecordPath = out;
						}
						// This is cleared before the finish call below, so that finish passes
						// through to super.finish.
						mEncodeTask = null;
						mStartStop.setEnabled(true);
						if (finishAfterEncode) {
							finish();
						}
					}
				}.execute();
				// Whether the stop came from a button, the back key or LimitRecordTime, the
				// five-minute callback is cancelled here.
				mHandler.removeCallbacks(limitTimeRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除语音
	 */
	private void clearAudio() {
		// The Callable first replaces uploadKey with StringUtil.getUid(), sends a "delupload"
		// request with that ID and returns the response's "result" field, which the Callback only
		// logs.
		EMobileTask.doAsync(this, null, null, new Callable<String>() {
			@Override
			public String call() throws Exception {
				uploadKey = StringUtil.getUid();
				EMobileHttpClient _client = EMobileApplication.mClient;
				String _url = Constants.serverAdd + "?sessionkey="
						+ Constants.sessionKey;
				Log.i(TAG, _url + "/");
				Map<String, String> _params = new HashMap<String, String>();
				_params.put("uploadID", uploadKey);
				_params.put("method", "delupload");
				String result = _client.uploadMediaFile(_url, _params, null)
						.getString("result");
				if (result.equals("1")) {
					Log.i("voicedebug", "上传成功");
				} else {
					Log.i("voicedebug", "上传失败");
				}
				return result;
			}
		}, new Callback<String>() {

			@Override
			public void onCallback(String pCallbackValue) {
				if (pCallbackValue.equals("1")) {
				}
				Log.i(TAG, "uploadFile " + pCallbackValue);
			}
		});
	}

	/**
	 * 开始播放
	 * 
	 * @param paths
	 */
	public void startPlayer(String paths) {
		// currentRecordPath is a plain file path here, parsed into a Uri for MediaPlayer.create.
		Uri uri = Uri.parse(paths);

		// 如果正在播放。。。就停止
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}

		if (uri != null) {
			if (mPlayer == null)
				mPlayer = MediaPlayer.create(this, uri);
			try {
				// 从头开始播放
				if (playState == STOP_PLAY) {
					mPlayer.start();
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceRunnable.removeRun(voiceRunnable);
							mMicPlayImage
									.setImageResource(R.drawable.icon_micro_sound0);

							pleaseSpeak.setText(getResources().getString(
									R.string.play_over));
							// Outside play mode, completion returns to STOP_PLAY so the next
							// startPlayer plays from the start.
							if (!"play".equals(flag)) {
								playState = STOP_PLAY;// 播放完成,恢复到初始状态
								mStartStop.setText(getResources().getString(
										R.string.play));
							}
						}
					});
					playState = PLAYING;
				}
				// 继续播放
				else if (playState == PAUSE_PLAY) {
					mPlayer.start();
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceRunnable.removeRun(voiceRunnable);
						}
					});
					playState = PLAYING;
				}
				// 播放暂停
				else if (playState == PLAYING) {
					pausePlayer();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "播放异常！", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 暂停播放
	 */
	public void pausePlayer() {
		// Assumes mPlayer exists; the callers in the shown code invoke this only while playState
		// is PLAYING.
		mPlayer.pause();
		playState = PAUSE_PLAY;

	}

	/**
	 * 停止播放
	 */
	public void stopPlayer() {
		// reset returns the player to its idle state without releasing it; onDestroy releases it.
		if ((playState == PLAYING) || (playState == PAUSE_PLAY)) {
			voiceRunnable.removeRun(voiceRunnable);
			mPlayer.stop();
			mPlayer.reset();
			Log.i("voicedebug", "playState = STOP_PLAY;");
			playState = STOP_PLAY;
		}
	}

	/**
	 * Created during field initialization on the main thread; it drives both the playback icon
	 * cycle and the recording-time cap.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * startPlayer passes this instance to itself, so run reposts the same object and
	 * removeCallbacks with it cancels the cycle.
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
			this.voiceRun = voiceRun;
			// Frames advance 0, 1, 2, 3, then back to 0, one every 500 ms, so a full cycle takes
			// two seconds.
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

	/**
	 * 返回键监听
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears FlowActivity's shared path, stops recording and playback, and calls finish,
		// which waits if encoding is still running.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			FlowActivity.currentRecordPath = null;
			stopRecorder();
			stopPlayer();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 初始化转码（JNI）
	 * 
	 * @param numChannels
	 * @param sampleRate
	 * @param bitRate
	 * @param mode
	 * @param quality
	 */
	private native void initEncoder(int numChannels, int sampleRate,
			int bitRate, int mode, int quality);

	/**
	 * 转码-由raw转mp3（JNI）
	 * 
	 * @param source
	 *            源路径
	 * @param target
	 *            转码后的路径
	 * @return 0：成功
	 */
	private native int encodeFile(String source, String target);

	/**
	 * 销毁
	 */
	private native void destroyEncoder();
}
