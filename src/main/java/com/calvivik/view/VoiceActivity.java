/*
 * Records microphone audio as raw 16-bit mono PCM, converts it to MP3 through a native encoder, or
 * plays back an existing file, depending on the "flag" extra ("record", "play" or anything else
 * for view-only playback). _onCreate reads the path and flags from the Intent, builds the
 * AudioRecord and native encoder, then findViews sets up the buttons and may start playback at
 * once. In record mode a background write task streams samples to a .raw file while mIsRecording
 * is set, and stopRecorder starts an encode task that waits for that writer, encodes to .mp3 and
 * switches currentRecordPath to it. finish and onDestroy both wait for that encoding before
 * closing, and onDestroy also waits before freeing the encoder. A Handler on the main thread runs
 * the five-minute recording limit and the playback level animation.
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.FlowFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.workflow.FlowWebFragment;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 
 * 录音类
 * 
 */
public class VoiceActivity extends BaseActivity {
	static {
		// Must load before any native method runs; initEncoder, destroyEncoder and encodeFile are
		// bound to this library.
		System.loadLibrary("mp3lame");
	}

	private static final String TAG = "AudioRecordActivity";

	/**
	 * SAMPLE_RATE is used by both AudioRecord and initEncoder, so the PCM written and the encoder
	 * input share one rate.
	 */
	public static final int SAMPLE_RATE = 16000;
	public static final int MODE = 1;
	public static final int NUM_CHANNELS = 1;
	public static final int BITRATE = 128;
	public static final int QUALITY = 2;

	public static final int START_PLAY = 1;
	public static final int PLAYING = 2;
	public static final int PAUSE_PLAY = 3;
	public static final int STOP_PLAY = 0;

	/**
	 * Holds STOP_PLAY, PLAYING or PAUSE_PLAY; startPlayer uses it to choose between start, resume
	 * and pause.
	 */
	private int playState;

	/**
	 * Set once the start/stop button is pressed in record mode; the confirm button shows "没有录音"
	 * and stays open while it is false.
	 */
	private boolean isRecordClicked;

	/**
	 * Caller-given path; becomes the .raw path while recording and the .mp3 path after a
	 * successful encode.
	 */
	private String currentRecordPath;
	//上传编号
	private String uploadKey;
	//上传失败
	private String uploadFailure;
	//状态标识
	private String flag;
	//录音是否因超过时长限制而结束
	public static boolean isLimited = false;

	public static final int VOICE_SUCESS_CODE = 4;

	private Button mStartStop, mSure;

	private ImageButton mClose;

	private VoiceActivity context;

	private TextView pleaseSpeak;

	private ImageView mMicPlayImage;

	private int mPreviousVUMax;

	/**
	 * Volatile because the write task's background loop polls it while the UI thread clears it in
	 * stopRecorder.
	 */
	private volatile boolean mIsRecording = false;
	private AudioRecord recorder;
	/**
	 * The encode task calls get() on this so the .raw file is flushed and closed before encoding
	 * reads it.
	 */
	private AsyncTask<Void, Integer, Void> mWriteTask;
	/** Encodes the stopped recording off the UI thread; null when no encoding runs. */
	private AsyncTask<Void, Void, Integer> mEncodeTask;
	/**
	 * Set when finish is called mid-encode; the encode task's onPostExecute then calls finish
	 * again.
	 */
	private boolean finishAfterEncode;
	private MyClick mMyClick;

	private MediaPlayer mPlayer;

	private short[] mBuffer;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {   //录音Activity
		// Must come before setContentView, otherwise the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Fixed 600 x 540 dip window, centred, so the screen shows as a dialog-sized panel.
		lp.width = DensityUtil.dip2px(this, 600); // 设置宽度
		lp.height = DensityUtil.dip2px(this, 540); // 设置高度
		getWindow().setAttributes(lp);
		getWindow().setGravity(Gravity.CENTER);
		
		setContentView(R.layout.audio_record);
		// The flag is static and outlives earlier instances, so each new screen clears it.
		isLimited = false;  //录音是否超时，默认false
		context = this;
		mMyClick = new MyClick();  //点击事件
		
		//接受Intent信息
		Intent data = getIntent();
		flag = data.getStringExtra("flag");
		uploadKey = data.getStringExtra("uploadID");
		uploadFailure = data.getStringExtra("uploadFailure");
		currentRecordPath = data.getStringExtra("currentRecordPath");
		
		playState = STOP_PLAY;
		
		// Recorder, encoder and views are only set up when the base class allows it, yet true is
		// returned either way.
		if (super._onCreate(savedInstanceState)) {
			initRecorder();
			initEncoder(MODE, SAMPLE_RATE, BITRATE, NUM_CHANNELS, QUALITY);
			findViews();
			mMyClick = new MyClick();
		}
		return true;
	}
  
	//初始化录音
	private void initRecorder() {
		// getMinBufferSize result is used as the element count of the short buffer that each read
		// fills.
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[bufferSize];
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
	}

	@Override
	protected void onPause() {
		//判断是否正在播放录音
		if (playState == PLAYING) {
			pausePlayer(); //暂停播放
		}
		super.onPause();
	}

	@Override
	public void finish() {
		// The caller reads the .mp3 once this screen closes, so closing waits for the encoding.
		if (mEncodeTask != null) {
			// super.finish is skipped here; the real close happens when the encode task finishes
			// and calls finish again.
			finishAfterEncode = true;
			return;
		}
		//判断是否正在播放或是暂停
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			stopPlayer(); //停止播放
		}
		// stopPlayer only stops and resets, so the player is released here.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// May start an encode task, which the get() below then waits for on the UI thread.
		stopRecorder();
		if (mEncodeTask != null) {
			try {
				// destroyEncoder below must not run while the encoder is in use.
				mEncodeTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//判断是否正在播放或是暂停
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			stopPlayer(); //停止播放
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

	//查找控件
	private void findViews() {
		mSure = (Button) findViewById(R.id.audio_record_sure);
		mClose = (ImageButton) findViewById(R.id.audio_record_close);
		mStartStop = (Button) findViewById(R.id.audio_record_startstop);
		mMicPlayImage = (ImageView) findViewById(R.id.micPlayImageView);
		// Must be created before startPlayer below, which drives this animation.
		voiceRunnable = new VoiceRunnable(mMicPlayImage);
		
		pleaseSpeak = (TextView) findViewById(R.id.please_speak);

		//按钮显示
		if ("record".equals(flag)) {
		    mMicPlayImage.setImageDrawable(null);
			mStartStop.setText(getResources().getString(R.string.begin_audio));//开始语音
		}else if ("play".equals(flag)) {
		    mMicPlayImage.setImageDrawable(null);
			pleaseSpeak.setText("正在播放");
			// Only the confirm button's label differs; in play mode it still just closes the
			// screen.
			if ("1".equals(uploadFailure)) {
				mSure.setText("上传");
			} else {
				mSure.setText("关闭");
			}
			startPlayer(currentRecordPath);
			mStartStop.setText(getResources().getString(R.string.clear_audio));//清除语音
		} else {
		    mMicPlayImage.setImageDrawable(null);
			pleaseSpeak.setText("正在播放");
			mStartStop.setVisibility(View.GONE);
			mSure.setVisibility(View.GONE);
			startPlayer(currentRecordPath);
			mStartStop.setText(getResources().getString(R.string.clear_audio));//清除语音
		}
		
		mSure.setOnClickListener(mMyClick);
		mClose.setOnClickListener(mMyClick);
		mStartStop.setOnClickListener(mMyClick);
	}

	//开始录音的方法
	public void startRecorder() {
		try {
			mIsRecording = true;
			// Swaps the extension so PCM lands beside the target, e.g. /a/b.mp3 becomes /a/b.raw;
			// stopRecorder derives b.mp3 back. A null path throws here and the catch resets the
			// labels.
			if (currentRecordPath.endsWith(".mp3")) {
				currentRecordPath = currentRecordPath.substring(0,
						currentRecordPath.lastIndexOf(".")) + ".raw";
			}
			recorder.startRecording();
			startBufferedWrite(new File(currentRecordPath));
			//设置处理事件
			limitTimeRunnable = new LimitRecordTime();
			// 300000 ms is the five-minute limit enforced by LimitRecordTime.
			mHandler.postDelayed(limitTimeRunnable, 300000);
		} catch (Exception e) {
			e.printStackTrace();
			mIsRecording = false;
			mStartStop.setText(getResources().getString(R.string.begin_audio));
			pleaseSpeak.setText(getResources().getString(R.string.begin_to_speak));
		}
	}

	//开始录音写到流的方法
	private void startBufferedWrite(final File file) {
				AsyncTask<Void, Integer, Void> execute = new AsyncTask<Void, Integer, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						DataOutputStream output = null;
						try {
							//写到输出流中
							output = new DataOutputStream(
									new BufferedOutputStream(
											new FileOutputStream(file)));
							// Loops until stopRecorder clears the flag; the last buffer read is
							// still written before the stream closes.
							while (mIsRecording) {
								double sum = 0;
								int readSize = recorder.read(mBuffer, 0,
										mBuffer.length);
								for (int i = 0; i < readSize; i++) {
									// DataOutputStream writes each sample as two bytes, high byte
									// first.
									output.writeShort(mBuffer[i]);
									// Sum of squares for a root-mean-square level, e.g. samples 3
									// and -4 give 25, mean 12.5, level 3.
									sum += mBuffer[i] * mBuffer[i];
								}
								// Skips empty or negative (error) reads, which would otherwise
								// divide by zero or publish nonsense.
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
						// Levels map in steps of 400, e.g. a level of 1000 shows voice_volume2 and
						// anything above 2400 shows voice_volume6.
						if (values[0] <= 400) {
						    mMicPlayImage.setImageDrawable(null);
						} else if (values[0] <= 800) {
						    mMicPlayImage.setImageResource(R.drawable.voice_volume1);
						} else if (values[0] <= 1200) {
						    mMicPlayImage.setImageResource(R.drawable.voice_volume2);
						} else if (values[0] <= 1600) {
						    mMicPlayImage.setImageResource(R.drawable.voice_volume3);
						} else if (values[0] <= 2000) {
						    mMicPlayImage.setImageResource(R.drawable.voice_volume4);
						} else if (values[0] <= 2400) {
						    mMicPlayImage.setImageResource(R.drawable.voice_volume5);
						} else {
						    mMicPlayImage.setImageResource(R.drawable.voice_volume6);
						}
						super.onProgressUpdate(values);
					}
				};
				mWriteTask = execute.execute();
	}
   
	//停止录音
	public void stopRecorder() {
		try {
			// Makes repeat calls from close, back key, time limit and onDestroy harmless.
			if (mIsRecording) {
				mIsRecording = false;
				recorder.stop();
				// Captured now because currentRecordPath is rewritten when encoding succeeds.
				final String rawFileName = currentRecordPath;
				// Replaces the last extension, e.g. /a/b.raw becomes /a/b.mp3.
				final String mp3FileName = currentRecordPath.substring(0,
						currentRecordPath.lastIndexOf("."))
						+ ".mp3";
				// Encoding a long recording takes seconds, so it runs in the background; the
				// start button waits for it, and finish waits too.
				mStartStop.setEnabled(false);
				mEncodeTask = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						try {
							// Failure to wait is only logged; encoding still proceeds.
							mWriteTask.get();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return encodeFile(rawFileName, mp3FileName);
					}

					@Override
					protected void onPostExecute(Integer result) {
						// encodeFile returning 0 counts as success; otherwise the .raw file stays
						// and the path keeps pointing at it.
						if (result == 0) {
							new File(rawFileName).delete();
							currentRecordPath = mp3FileName;
						}
						// Cleared before finish so the deferred finish no longer returns early.
						mEncodeTask = null;
						mStartStop.setEnabled(true);
						if (finishAfterEncode) {
							finish();
						}
					}
				}.execute();
				// Cancels the pending five-minute limit; when the limit itself called this,
				// removal is harmless.
				mHandler.removeCallbacks(limitTimeRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//清除录音
	private void clearAudio() {
		// Generates a new id into uploadKey and posts it as uploadID with method "delupload"; the
		// callback compares the result with "1" but takes no action.
		EMobileTask.doAsync(this, null, null, new Callable<String>() {  //doAsync 网络访问线程
			@Override
			public String call() throws Exception {
				uploadKey = StringUtil.getUid();  //获取编号
				EMobileHttpClient mClient = EMobileApplication.mClient;
				String url = Constants.serverAdd + "?sessionkey="
						+ Constants.sessionKey;
				Map<String, String> params = new HashMap<String, String>();
				params.put("uploadID", uploadKey);
				params.put("method", "delupload");
				JSONObject json = mClient.uploadMediaFile(url, params, null);   //请求删除上传文件
				String result = json.getString("result");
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

	//播放录音文件的方法
	public void startPlayer(String currentFile) {
		//将地址转化为Uri
		Uri playUri = Uri.parse(currentFile);
		//判断播放器正在播放，则停止播放,并且释放资源
		if (mPlayer != null && mPlayer.isPlaying()) {
			// A playing player is discarded so a fresh one is created for the given file.
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if (playUri != null) {
			//播放器为空，创建播放器
			if (mPlayer == null) {
				// MediaPlayer.create returns a prepared player or null; null makes start throw,
				// which the catch shows as a toast.
				mPlayer = MediaPlayer.create(this, playUri);
			}
			try {
				//判断是否处于停止状态
				if (playState == STOP_PLAY) {
					//开始播放
					mPlayer.start();
					// Starts the 500 ms self-reposting level animation.
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceRunnable.removeRun(voiceRunnable);
							mMicPlayImage.setImageDrawable(null);
							pleaseSpeak.setText(getResources().getString(R.string.play_over));//播放完成
							// In "play" mode the state stays PLAYING and the button keeps its
							// clear label.
							if (!"play".equals(flag)) {
								playState = STOP_PLAY;
								mStartStop.setText(getResources().getString(R.string.play));//开始播放
							}
						}
					});
					playState = PLAYING;
				} else if (playState == PAUSE_PLAY) {
					//继续播放
					mPlayer.start();
					voiceRunnable.updatePlayerVUM(voiceRunnable);
					// This listener only stops the animation, so playState stays PLAYING after a
					// resumed file ends.
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						    voiceRunnable.removeRun(voiceRunnable);
						}
					});
					playState = PLAYING;
				} else if (playState == PLAYING) {
					//暂停播放
					pausePlayer();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "播放异常！", Toast.LENGTH_LONG).show();
			}
		}
    
	}

	//暂停播放
	public void pausePlayer() {
		// Assumes mPlayer exists; callers only reach it while PLAYING.
		mPlayer.pause();
		playState = PAUSE_PLAY;
	}

	//停止播放
	public void stopPlayer() {
		// reset leaves the player idle but unreleased; finish and onDestroy release it.
		if (playState == PLAYING || playState == PAUSE_PLAY) {
			mPlayer.stop();
			mPlayer.reset();
			voiceRunnable.removeRun(voiceRunnable);
			playState = STOP_PLAY;
		}
	}

	class MyClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// A disabled view closes the screen, stopping playback first when any is active.
			if(!v.isEnabled()){  //判断控件是否可用
				//不可用则关闭
				if(playState == STOP_PLAY){
					context.finish();
				} else {
					stopPlayer();
					 context.finish();
				}
			} else {
				switch (v.getId()) {
				//点击按钮销毁录音activity
				case R.id.audio_record_close:
						if("record".equals(flag)){
						    // Stopping first lets finish defer until the new .mp3 is encoded.
						    if(mIsRecording){
						        mMicPlayImage.setImageDrawable(null);
						        stopRecorder();
						        mStartStop.setText(getResources().getString(R.string.start));
						        context.finish();
						    }else{
						        context.finish();
						    }
						} else if("play".equals(flag)){
							if(playState == STOP_PLAY){
								context.finish();
							} else {
							    mMicPlayImage.setImageDrawable(null);
							    stopPlayer();
							    mStartStop.setText(getResources().getString(R.string.play));
							    context.finish();
							}
						}else{
						    mMicPlayImage.setImageDrawable(null);
						    stopPlayer();
							context.finish();
						}
					break;
				case R.id.audio_record_startstop:
					if ("record".equals(flag)) {
						//开始录音时标记
						isRecordClicked = true;
						if (mIsRecording) {
							//停止录音
							stopRecorder();
							mStartStop.setText(getResources().getString(R.string.begin_audio));
							pleaseSpeak.setText(getResources().getString(R.string.begin_to_speak));
						} else {
							//开始录音
							mStartStop.setText(getResources().getString(	R.string.true_stop));
							pleaseSpeak.setText(getResources().getString(R.string.please_speak));
							startRecorder();
						}
					}
					// Clear: returns RESULT_OK, closes, deletes the recording and nulls the shared
					// path; finish only schedules the close, so the lines after it still run.
					if ("play".equals(flag)) {
						//设置返回结果
						setResult(RESULT_OK);
						if(playState == STOP_PLAY){
							context.finish();
						} else {
							stopPlayer();
							context.finish();
						}
						//删除录音文件
						File tempFile = new File(currentRecordPath);
						if (tempFile!=null && tempFile.exists()) {
							tempFile.delete();
						}
						FlowWebFragment.currentRecordPath = null;
					}
					break;
				case R.id.audio_record_sure:  //确认返回按钮
					if ("play".equals(flag)) {
					    context.finish();
					} else {
						//录音按钮没按
						if (!isRecordClicked) {
							if ("1".equals(uploadFailure)) {
							}
							DisplayToast("没有录音");
						} else {
							// Set before finish so the result is delivered with the close.
							setResult(RESULT_OK);
							if (mIsRecording) {
								stopRecorder();
								mStartStop.setText(getResources().getString(R.string.start));
								//停止销毁
								context.finish();
							} else {
							    context.finish();
							}
						}
					}
					break;
				}
			}
		}
	}

	//初始化编码器
	private native void initEncoder(int mode, int sampleRate, int bitRate, int aMode, int quality);
 
	//释放编码器
	private native void destroyEncoder();  

	/**
	 * Returns 0 on success, as checked in the encode task's onPostExecute.
	 */
	private native int encodeFile(String source, String target);

	private LimitRecordTime limitTimeRunnable;
	private VoiceRunnable voiceRunnable;
	/**
	 * Animation frame counter; 0 draws nothing, then 1 to 6 pick voice_volume1 to voice_volume6
	 * and 7 wraps back to 1.
	 */
	private int playVU = 0;
	/**
	 * Created with the activity on the UI thread, so the limit and animation runnables touch views
	 * there.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * 
	 * 限制录音的类
	 * 
	 */
	public class LimitRecordTime implements Runnable {
		@Override
		public void run() {
			//录音不能超过5分钟
			stopRecorder();
			// Set after the stop and left in the static field after the screen closes.
			isLimited = true;
			mStartStop.setText(getResources().getString(R.string.start));
			// finish waits for the encoding started by stopRecorder.
			context.finish();
		}
	}
	
	/**
	 * 
	 * 播放时的音量动画效果
	 * 
	 */
	class VoiceRunnable implements Runnable {
		final ImageView view;
		/**
		 * The runnable reposted every tick; startPlayer passes this same instance, so it reposts
		 * itself until removeRun.
		 */
		VoiceRunnable voiceRun;

		public VoiceRunnable(ImageView view) {
			this.view = view;
		}

		@Override
		public void run() {
			// Each tick redraws and schedules the next one through the stored runnable.
			updatePlayerVUM(voiceRun);
		}

		public void updatePlayerVUM(VoiceRunnable voiceRun) {
			this.voiceRun = voiceRun;
			if (playVU != 0) {
				if (playVU == 1) {
				    view.setImageResource(R.drawable.voice_volume1);
				} else if (playVU == 2) {
				    view.setImageResource(R.drawable.voice_volume2);
				} else if (playVU == 3) {
				    view.setImageResource(R.drawable.voice_volume3);
				} else if (playVU == 4) {
				    view.setImageResource(R.drawable.voice_volume4);
				} else if (playVU == 5) {
				    view.setImageResource(R.drawable.voice_volume5);
				} else  {
				    view.setImageResource(R.drawable.voice_volume6);
				}
			}
			playVU++;
			if (playVU > 6) {
				playVU = 1;
			}
			// Reposts every 500 ms with no end condition; only removeRun stops the cycle.
			mHandler.postDelayed(voiceRun, 500);
		}

		public void removeRun(VoiceRunnable voiceRun) {
			// Removes pending ticks and blanks the image so no stale level remains.
			mHandler.removeCallbacks(voiceRun);
			mMicPlayImage.setImageDrawable(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   // 遇到点击返回键
		// Repeat count 0 makes a held back key act once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			FlowFragment.currentRecordPath = null;
			stopRecorder();  //停止录音
			stopPlayer();  //停止播放
			// Goes through the overridden finish, which waits for any running encode.
			finish();  // 停止Activity
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
