/*
 * Records microphone audio to a raw PCM file, encodes it to MP3 with a native encoder, plays
 * recordings back and animates a level icon for each. A background write task reads 16-bit mono
 * samples into the .raw file. When recording stops, an encode task waits for that writer, converts
 * the file and swaps currentRecordPath to the .mp3. The shared fields mIsRecording, playState,
 * mEncodeTask and finishAfterEncode sequence the buttons, the back key, the five-minute limit and
 * teardown. finish() is deferred while encoding runs, and onDestroy waits for the encoder before
 * destroying it.
 */
package com.calvivik.pad;

import android.app.Activity;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

public class AudioRecordActivity extends BaseLoginedActivity {
	/**
	 * The recorder and initEncoder share this rate, so the raw file holds 16000 mono 16-bit
	 * samples per second, which is 32000 bytes per second of recording.
	 */
	public static final int SAMPLE_RATE = 16000;
	public static final int MODE = 1;
	public static final int NUM_CHANNELS = 1;
	public static final int BITRATE = 128;
	public static final int QUALITY = 2;
	/**
	 * Sized from getMinBufferSize, which counts bytes, but this array holds shorts, so each read
	 * asks for that many samples.
	 */
	private short[] mBuffer;
	/**
	 * playState moves STOP_PLAY to PLAYING in startPlayer, PLAYING to PAUSE_PLAY in pausePlayer,
	 * and back to STOP_PLAY in stopPlayer or on completion outside "play" mode.
	 */
	public static final int STOP_PLAY = 0;// 停止播放
	public static final int START_PLAY = 1;// 开始播放--播放
	public static final int PLAYING = 2;// 播放中
	public static final int PAUSE_PLAY = 3;// 暂停播放
	private MyClick mMyClick;
	private static final String TAG = "AudioRecordActivity";
	private int playState;
	/**
	 * Volatile because the write task's background loop reads it while stopRecorder clears it on
	 * the UI thread.
	 */
	private volatile boolean mIsRecording = false;
	private TextView pleaseSpeak;
	private TextView MVU;// 测试数据分贝值
	private ImageView mMicPlayImage;
	private int mPreviousVUMax;
	private Button mSure;
	private Button mReset;
	private View mClose;
	private Button mStartStop;
	private int playVU = 0;// 播放分贝值
	private MediaPlayer mPlayer;
	private String flag;
	private String uploadKey;
	private LinearLayout mVUMeterLayout;
	private String uploadFailure;
	private AudioRecord recorder;
	/**
	 * Holds the .raw path while recording and becomes the .mp3 path only after encodeFile returns
	 * 0.
	 */
	private String currentRecordPath;
	private LimitRecordTime limitTimeRunnable;
	private final Handler mHandler = new Handler();
	private VoiceRunnable voiceRunnable;
	/**
	 * The encode task calls get() on this so that encoding starts only after the raw file is
	 * flushed and closed.
	 */
	private AsyncTask<Void, Integer, Void> mWriteTask;
	/** Encodes the stopped recording off the UI thread; null when no encoding runs. */
	private AsyncTask<Void, Void, Integer> mEncodeTask;
	/**
	 * Set by finish() while encoding runs; the encode task's onPostExecute then calls finish()
	 * again.
	 */
	private boolean finishAfterEncode;
	/**
	 * Static, so it outlives this screen; LimitRecordTime sets it and _onCreate resets it.
	 */
	public static boolean isLimited = false;// 录音是否自动停止
	private boolean isRecordClicked;

	static {
		// Loads the native library that implements initEncoder, encodeFile and destroyEncoder; it
		// must load before any of them is called.
		System.loadLibrary("mp3lame");
	}

	// 录音机处理方法
	private native void initEncoder(int mode, int sampleRate, int bitrate,
			int numChannels, int quality);

	/**
	 * Returns 0 on success, which is the only result that makes onPostExecute delete the raw file
	 * and adopt the .mp3 path.
	 */
	private native int encodeFile(String sourcePath, String targetPath);

	private native void destroyEncoder();

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_record);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Reset here because the static value would otherwise carry over from an earlier instance.
		isLimited = false;
		context = this;
		mMyClick = new MyClick();
		Intent it = getIntent();
		//判断是录音，还是播放
		flag = it.getStringExtra("flag");
		uploadKey = it.getStringExtra("uploadID");
		uploadFailure = it.getStringExtra("uploadFailure");
		currentRecordPath = it.getStringExtra("currentRecordPath");// 当前录音的完整路径
		Log.i("AudioDebug", "playState = STOP_PLAY;");
		playState = STOP_PLAY;

		// The recorder, encoder and views are set up only when the base class accepts the
		// creation; otherwise recorder stays null and onDestroy skips release and destroyEncoder.
		if (super._onCreate(savedInstanceState)) {
			initRecorder();
			// 初始化录音传递的参数
			int inMode = 1;
			int inChannel = 1;
			int inEncodingBitrate = 128;
			int inQuality = 2;
			initEncoder(inMode, SAMPLE_RATE, inEncodingBitrate, inChannel,
					inQuality);
			findViews();
			// findViews has already attached the instance from the earlier assignment, so this new
			// instance is only stored in the field.
			mMyClick = new MyClick();
		}
		return true;
	}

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
		if (playState == PLAYING) {// 如果在播放的时候上一页面压到后台，则暂停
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
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (playState == PLAYING || playState == PAUSE_PLAY) {// 如果当前是播放中或者暂停之后走到了销毁
			stopPlayer();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		mHandler.removeCallbacks(voiceRunnable);
		stopRecorder();
		if (mEncodeTask != null) {
			try {
				// destroyEncoder below must not run while the encoder is in use.
				mEncodeTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (recorder != null) {
			recorder.release();
			destroyEncoder();
		}
		super.onDestroy();
	}

	private void findViews() {
		mSure = (Button) findViewById(R.id.audio_record_sure);
		mClose = findViewById(R.id.audio_record_close);
		mStartStop = (Button) findViewById(R.id.audio_record_startstop);
		mMicPlayImage = (ImageView) findViewById(R.id.micPlayImageView);
		voiceRunnable = new VoiceRunnable(mMicPlayImage);
		MVU = (TextView) findViewById(R.id.audio_infor);
		mVUMeterLayout = (LinearLayout) findViewById(R.id.vumeter_layout);
		pleaseSpeak = (TextView) findViewById(R.id.please_speak);

		// "record" waits for the start button, "play" starts playback at once and offers a clear
		// button, and any other value plays with the start/stop and sure buttons hidden.
		if ("record".equals(flag)) {
			mMicPlayImage.setImageResource(R.drawable.icon_power_0);
			mStartStop.setText(getResources().getString(R.string.begin_audio));
		} else if ("play".equals(flag)) {
			mMicPlayImage.setImageResource(R.drawable.icon_micro_sound0);
			pleaseSpeak.setText("正在播放");
			// A value of "1" marks a return after a failed upload, so the sure button is labelled
			// for uploading.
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

	// 开始录音
	public void startRecorder() {
		try {
			mIsRecording = true;
			// Records into a sibling .raw file, for example /x/a.mp3 becomes /x/a.raw; a null path
			// throws here and the catch resets the UI.
			if (currentRecordPath.endsWith(".mp3")) {
				currentRecordPath = currentRecordPath.substring(0, currentRecordPath.lastIndexOf(".")) + ".raw";
			}
			// Started before the write task so that its first read already returns samples.
			recorder.startRecording();
			startBufferedWrite(new File(currentRecordPath));
			limitTimeRunnable = new LimitRecordTime();
			// 5 * 60 * 1000 = 300000 ms, so a recording is stopped after five minutes.
			mHandler.postDelayed(limitTimeRunnable, 5 * 60 * 1000);

		} catch (Exception e) {
			e.printStackTrace();
			mIsRecording = false;
			mStartStop.setText(getResources().getString(R.string.begin_audio));
			pleaseSpeak.setText(getResources().getString(R.string.begin_to_speak));
		}
	}

	// 写入录音数据并动态改变分贝显示效果
	private void startBufferedWrite(final File file) {
		mWriteTask = new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					// Exits after the read in progress when stopRecorder clears the flag; that
					// last buffer is still written.
					while (mIsRecording) {
						double sum = 0;
						int readSize = recorder.read(mBuffer, 0, mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							// DataOutputStream writes each sample high byte first.
							output.writeShort(mBuffer[i]);
							// One square is at most 32768 * 32768 = 1073741824, which still fits
							// in an int before being added to the double.
							sum += mBuffer[i] * mBuffer[i]; // 计算每次读取内采样平方总和
						}
						if (readSize > 0) {
							// Mean square, then square root, gives the RMS level; samples 1000 and
							// -1000 give sum 2000000, mean 1000000 and level 1000, which shows
							// icon_power_1.
							double amplitude = sum / readSize;
							// 等效值
							publishProgress((int) Math.sqrt(amplitude));
						}
					
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Flushes then closes in nested finally blocks so that a failed flush still
					// closes the file.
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

			protected void onProgressUpdate(Integer... progress) {
				// Levels up to 500, 1500 and 2000 map to power icons 0, 1 and 2; anything louder
				// shows icon 3.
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
			};
		}.execute();
	}

	// 停止录音函数
	public void stopRecorder() {
		try {
			// Acts only while recording, so the repeated calls from close, sure, back and
			// onDestroy do nothing once stopped.
			if (mIsRecording) {
				mIsRecording = false;
				recorder.stop();
				final String rawFile = currentRecordPath;
				// Derives the MP3 target from the raw path, for example /x/a.raw becomes /x/a.mp3.
				final String outPut = currentRecordPath.substring(0, currentRecordPath.lastIndexOf(".")) + ".mp3";
				// Encoding a long recording takes seconds, so it runs in the background; the
				// start button waits for it, and finish waits too.
				mStartStop.setEnabled(false);
				mEncodeTask = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						try {
							// Wait until the writer has flushed and closed the raw file.
							mWriteTask.get();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return encodeFile(rawFile, outPut);
					}

					@Override
					protected void onPostExecute(Integer result) {
						// 将raw类型的文件删掉
						if(result == 0){
							// On a nonzero result the raw file stays and currentRecordPath keeps
							// pointing at it.
							File file = new File(rawFile);
							if (file.isFile() && file.exists()) {
								file.delete();
							}
							currentRecordPath = outPut;
						}
						// Clearing the task first lets the finish() call below pass the deferral
						// check and close the screen.
						mEncodeTask = null;
						mStartStop.setEnabled(true);
						if (finishAfterEncode) {
							finish();
						}
					}
				}.execute();
				// Cancels the pending five-minute stop once recording has ended.
				mHandler.removeCallbacks(limitTimeRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted when recording starts; it stops the recording, flags the auto-stop and closes the
	 * screen, and that close waits for encoding.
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

	
	private void clearAudio() {
		// Runs the delete request in the background and hands the server's "result" string to the
		// callback, which logs it.
		EMobileTask.doAsync(context, null, null, new Callable<String>() {  
			@Override  
			public String call() throws Exception {
				// The request carries this freshly generated id, replacing the id received in the
				// intent.
				uploadKey = StringUtil.getUid();
				EMobileHttpClient client = EMobileApplication.mClient;
				String url = Constants.serverAdd + "?sessionkey="
						+ Constants.sessionKey;
				Log.i(TAG, url + "/");
				Map<String, String> params = new HashMap<String, String>();
				params.put("uploadID", uploadKey);
				params.put("method", "delupload");
				String result = client.uploadMediaFile(url, params, null).getString("result");

				if (result.equals("1")) {
					Log.i("AudioDebug", "上传成功");
				} else {
					Log.i("AudioDebug", "上传失败");
				}
				return result;
			}
		}, new Callback<String>() {  
			@Override  
			public void onCallback(String pCallbackValue) {
				if(pCallbackValue.equals("1")){
				}
				Log.i(TAG, "uploadFile " + pCallbackValue);  
			}
		});
	}

	//播放
	public void startPlayer(String url) {
		Uri playUri = Uri.parse(url);
		// A paused player is kept, so a later call can resume it from PAUSE_PLAY.
		if(mPlayer!=null && mPlayer.isPlaying()){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if (playUri != null) {
			if (mPlayer == null) {
				// MediaPlayer.create returns null when the player cannot be created, and the
				// resulting exception at start() is caught and shown as a toast.
				mPlayer = MediaPlayer.create(AudioRecordActivity.this, playUri);
			}
			try {
				if (playState == STOP_PLAY) {
					mPlayer.start();
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceRunnable.removeRun(voiceRunnable);
							mMicPlayImage
									.setImageResource(R.drawable.icon_micro_sound0);
							pleaseSpeak.setText(getResources().getString(
									R.string.play_over));
							// In "play" mode the state stays PLAYING after completion, so the next
							// start/stop click takes the clear branch.
							if (!flag.equals("play")) {
								playState = STOP_PLAY;
								mStartStop.setText(getResources().getString(
										R.string.play));
							}
						}
					});
					playState = PLAYING;
				} else if (playState == PAUSE_PLAY) {
					mPlayer.start();
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					// On resume this replaces the first listener with one that only stops the
					// animation.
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
		// Callers reach this only when playState is PLAYING, so mPlayer has been created.
		mPlayer.pause();
		playState = PAUSE_PLAY;
	}

	// 停止播放
	public void stopPlayer() {
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			mPlayer.stop();
			// reset returns the player to its idle state without releasing it; onDestroy releases
			// it.
			mPlayer.reset();
			Log.i("AudioDebug", "playState = STOP_PLAY;");
			playState = STOP_PLAY;
		}
	}
	
	//更新播放声音点的动画
	class VoiceRunnable implements Runnable {
		/**
		 * Re-posts itself every 500 ms through voiceRun, which callers set to this same instance
		 * so that removeRun can cancel it.
		 */
		final ImageView view;
		VoiceRunnable voiceRun;

		public VoiceRunnable(ImageView view) {
			this.view = view;
		}

		public void run() {
			updatePlayerVUM(voiceRun);
		}

		public void updatePlayerVUM(VoiceRunnable voiceRun) {
			this.voiceRun = voiceRun;
			// playVU cycles 0, 1, 2, 3 and wraps to 0, so each sound icon shows for 500 ms and a
			// full cycle takes two seconds.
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
	 * Set to this activity in _onCreate; LimitRecordTime and MyClick close the screen through it.
	 */
	private AudioRecordActivity context;

	/**
	 * 处理button点击按钮
	 * 
	 */
	class MyClick implements OnClickListener {
		public void onClick(View v) {
			// The start button is disabled while encoding runs, so clicks are ignored until
			// onPostExecute enables it again.
			if (!v.isEnabled()) {
				return;
			}
			switch (v.getId()) {
			case R.id.audio_record_startstop: {
				if ("record".equals(flag)) {
					isRecordClicked = true;
					if (mIsRecording) {
						stopRecorder();
						mStartStop.setText(getResources().getString(
								R.string.begin_audio));
						pleaseSpeak.setText(getResources().getString(
								R.string.begin_to_speak));
					} else {
						mStartStop.setText(getResources().getString(
								R.string.true_stop));
						pleaseSpeak.setText(getResources().getString(
								R.string.please_speak));
						startRecorder();
					}
				}
				if ("play".equals(flag)) {
					Log.i("AudioDebug", "点击 startstop, playState----->"
							+ playState);
					// 如果当前为停止状态，开始播放
					if (playState == STOP_PLAY) {
						startPlayer(currentRecordPath);
						mStartStop.setText(getResources().getString(
								R.string.stop));
					} else {// 如果是播放态，单击下后转为没有播放的状态
						if (playState != STOP_PLAY) {
							stopPlayer();
						} else {
							mPlayer.reset();
							mPlayer.release();
						}

						// Tells the caller through the result extra to clear the audio, then
						// closes.
						Intent it = new Intent();
						it.putExtra("playerResult", "clearAudio");
						setResult(Activity.RESULT_OK, it);
						finish();
					}
				}
				break;
			}
			case R.id.audio_record_sure: {
				Log.i("AudioDebug", " 按下确定按钮----isRecordClicked-----"+ isRecordClicked);
				// Pressing sure without ever recording clears the shared path, except when
				// returning after a failed upload.
				if(!isRecordClicked){
					Log.i("AudioDebug", " 重来没有录过音");
					//如果不是再次进来的上传失败的情况将这个清掉
					if(!"1".equals(
							uploadFailure)){
						WebViewActivity.currentRecordPath = null;
					}
				}
				// Stopping starts the encode task, so the finish call below is deferred until
				// encoding completes.
				if (mIsRecording) {
					stopRecorder();
					mStartStop.setText(getResources().getString(
							R.string.start));
					context.finish();
				} else {
					context.finish();
				}
				break;
			}
			case R.id.audio_record_close: {// 停掉当前录音和当前的播放
				// Close clears the shared path in every mode before stopping recording or
				// playback.
				WebViewActivity.currentRecordPath = null;
				if ("record".equals(flag)) {
					if (mIsRecording) {
						stopRecorder();
						mStartStop.setText(getResources().getString(
								R.string.start));
						context.finish();
					} else {
						context.finish();
					}
				} else if ("play".equals(flag)) {
					if (playState == STOP_PLAY) {
						context.finish();
					} else {
						stopPlayer();
						mMicPlayImage
								.setImageResource(R.drawable.icon_micro_sound0);
						mStartStop.setText(getResources()
								.getString(R.string.play));
						context.finish();
					}
				} else {
					stopPlayer();
					mMicPlayImage
							.setImageResource(R.drawable.icon_micro_sound0);
					context.finish();
				}
				break;
			}

			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key acts; stopRecorder and stopPlayer do nothing
		// when idle.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			WebViewActivity.currentRecordPath = null;
			stopRecorder();
			stopPlayer();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
