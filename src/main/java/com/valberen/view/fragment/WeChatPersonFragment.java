/*
 * Shows and runs a one-to-one chat with a single contact. It loads stored message rows for the
 * contact's login ID into a shared list that an inner adapter draws. It sends text, image, voice
 * and location messages through one XMPP chat; each send builds a string map, stores it in the
 * MessageRecord table, appends it to the list and redraws. Voice is recorded as raw PCM by a
 * background task while a button is held, then converted to MP3 before sending. Failed sends show
 * an icon that resends the row in place. Broadcasts append incoming rows, clear the list or remove
 * the fragment.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.AsynImage.util.CommonUtil;
import com.calvivik.view.HandWritingActivity;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.common.CameraToolForFragment;
import com.calvivik.view.common.CopyOrPaste;
import com.calvivik.view.common.FaceConversionUtil;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.dialog.FavoriteCharacterDialogFragment;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.util.HandSighManager;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.util.MP3Encoder;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.DisPatchView;
import com.calvivik.view.widget.FaceRelativeLayout;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.xmpp.XmppConnection;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.util.Base64Encoder;

/**
 * 聊天详情fragment
 * */
public class WeChatPersonFragment extends ChatBaseFragment {
	/**
	 * Camera and gallery helper, created once in initView; onActivityResult hands request codes
	 * 1130 and 1131 to it and then reads the picked image path back with getCachePath.
	 */
	private CameraToolForFragment cameraTool;
	/**
	 * Root view; the dispatch hook set in onActivityCreated sees every touch on the screen, which
	 * is how taps outside the input area hide the keyboard and the bottom panel.
	 */
	private DisPatchView mainView;//主view
	private RefreshableListView chatListView;//聊天记录列表
	private FaceRelativeLayout faceRelativeLayout;//输入界面布局
	private EditText contentEditText;//输入框
	private Button sendButton;//发送按钮
	private View inputLayout;//输入排版面
	
	/**
	 * Shared message rows read directly by the adapter. Keys include uuid, create_date, content,
	 * content_type ("0" text, "1" image, "2" voice, "3" location, as switched on in getView),
	 * send_status ("1" means failed) and create_type ("0" selects the contact's layout). Any
	 * change must be followed by notifyDataSetChanged on the main thread.
	 */
	private ArrayList<Map<String, String>> dataList;//数据列表
	private ChatAdapter chatAdapter;//适配器

	/**
	 * Taken from the "loginid" argument; it keys the database queries, the chat address, the
	 * app-wide open-contact marker and the filtering of broadcasts.
	 */
	private String contactLoginId;//要聊天的人的登录ID
	private Map<String, String> userMap;//要聊天的人
	
	/**
	 * Volatile because stopRecorder clears it on the main thread while the write task's loop polls
	 * it on a background thread; clearing it is what ends that loop.
	 */
	private volatile boolean mIsRecording = false; // 是否正在录音
	/**
	 * Kept so stopRecorder can block on get() until the raw file is flushed and closed before the
	 * encoder reads it.
	 */
	private AsyncTask<Void, Integer, Void> mWriteTask;//写入录音数据的任务
	private final String TAG = "WeChatActivity";//log标志
	private AudioRecord mRecorder; // 录音对象
	/**
	 * Allocated with the length that getMinBufferSize returns, and each read asks for up to that
	 * many 16-bit samples.
	 */
	private short[] mBuffer; // 录音时的缓存器
	
	private LinearLayout recordLin;//录音按钮界面
	private TextView micText;//录音状态说明
	private ImageView recordMic;//录音音量
	private TextView recordPress;//录音按钮
	
	private String theLarge;
	private TextView titleView;
	
	/**
	 * Set on ACTION_DOWN of the record button; ACTION_UP subtracts it from the current time to get
	 * the hold length.
	 */
	private Date lastTime;//最后一次录音时间
	
	private final int MESSAGE_WHAT_THUMBILE=100;
	/**
	 * Compared with whole seconds after integer division, so a 1.9 s hold becomes 1 and is
	 * rejected, while 2.0 s passes.
	 */
	private final int MIN_RECORD_TIME=2;//最短录音时间（秒）
	
	/**
	 * Runs on the main thread. What 0 toasts theLarge; MESSAGE_WHAT_THUMBILE redraws the list
	 * after a resend has set the row's final status.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(), theLarge, Toast.LENGTH_LONG).show();
				break;
			case MESSAGE_WHAT_THUMBILE:
				chatAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	private ChatManager cm;
	/**
	 * Created once per fragment instance and addressed to contactLoginId@SERVER_DOMAIN/mobile;
	 * every send and resend method goes through it.
	 */
	private Chat newchat;
	private LayoutInflater mInflater;
	/**
	 * At most one clip plays at a time: a voice click, a press on the record button and onDestroy
	 * each stop and release the player held here.
	 */
	private MediaPlayer player;
	/**
	 * Raw screen Y at the press; y2 holds the latest move or release Y, and y1 - y2 is how far the
	 * finger slid up.
	 */
	private float y1;
	private float y2;
	/**
	 * Builds a microphone recorder for mono 16 kHz 16-bit PCM; the 16000 here is the same rate
	 * passed to the MP3 encoder's initEncoder in onActivityCreated. The recorder is released in
	 * onDestroy.
	 */
	private void initRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(16000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[bufferSize];
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The root is inflated without a parent and kept in mainView, which getMainView returns.
		mainView=(DisPatchView) inflater.inflate(R.layout.we_chat_xmpp, null);
		View back=mainView.findViewById(R.id.btn_wechat_top_leftBtn);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button closes this fragment only when the host is
				// WorkCenterPadActivity; in any other host the click does nothing.
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity)activity).removeRightFragMent(WeChatPersonFragment.this);
				}
			}
		});
		return mainView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The recorder and the encoder are set up here and released in onDestroy, so record and
		// stopRecorder are only usable between the two.
		initRecorder();
		MP3Encoder.getInstance().initEncoder(1, 16000, 128, 1, 2);
		mainView.setDisPachEvent(new DisPatchView.DisPachEvent() {
			@Override
			public void patchEvent(MotionEvent event) {
				// On each press anywhere on the screen: a press outside the send button hides the
				// soft keyboard and clears input focus, so tapping send keeps typing open; a press
				// outside the input layout collapses the bottom panel.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					if(!inRangeOfView(sendButton, event)){
						View view = getActivity().getCurrentFocus();
						if (view != null) {
							IBinder token = view.getWindowToken();
							if (token != null) {
								imm.hideSoftInputFromWindow(token, 0);
								contentEditText.clearFocus();
							}
						}
					}
					
					if(!inRangeOfView(inputLayout, event)){
						faceRelativeLayout.hideBottomLayout();
					}
				}
			}
		});
		// The login ID must be read before the open-contact marker, the person lookup and the chat
		// are set up; without arguments it stays null.
		Bundle bundler = getArguments();
		if (bundler!=null) {
			contactLoginId=bundler.getString("loginid");
		}
		// Marks this contact as the open chat app-wide; onDestroy resets the marker to "".
		EMobileApplication.mApplication.setChatToLoginId(contactLoginId);
		userMap=SQLTransaction.getInstance().queryPersonByLoginID(contactLoginId);
		cm = ChatManager.getInstanceFor(XmppConnection.getConnection());
		if(newchat==null){
		newchat = cm.createChat(contactLoginId + "@"
				+ XmppConnection.SERVER_DOMAIN + "/mobile", null);// 建立会话实例
		}
		// initView has to run before the list is filled, because it creates dataList and
		// chatAdapter.
		initView();
		mInflater=LayoutInflater.from(getActivity());
		dataList.clear();
		// The list was just cleared, so the count asked for is 0 + 5 = 5; pull-to-refresh uses the
		// same size + 5 formula, so each refresh asks for five more rows than are shown, e.g. 12
		// shown gives 17.
		dataList.addAll(SQLTransaction.getInstance().getContent(contactLoginId, dataList.size() + 5, Constants.lowerUser()));
		chatAdapter.notifyDataSetChanged();
		//转发信息处理
		Bundle bundle = getArguments().getBundle("forward");
		// A "forward" bundle, built by onListItemSelected in another chat, makes this chat send
		// the forwarded content at once; a VoiceContent string in it is also placed in the input
		// box.
		if(bundle != null){
			sendForwardMsg(bundle);//转发消息
			String voiceContent = bundle.getString("VoiceContent");
			if(voiceContent != null){
				contentEditText.setText(voiceContent);
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered on the application context in onStart and removed in onStop,
		// so broadcasts only change the list while the fragment is started.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.WeXinMainActivity");
		filter.addAction("com.calvivik.pad.WeChatActivity");
		filter.addAction("com.calvivik.pad.WeChatPersonActivity.finish");
		filter.addAction("com.calvivik.pad.WeChatActivity.clearHistory");
		getActivity().getApplicationContext().registerReceiver(broadcastReceiver,filter);
	}
	@Override
	public void onStop() {
		super.onStop();
		getActivity().getApplicationContext().unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * Finds the views, creates a fresh dataList and adapter, and wires every input control.
	 * Because the list and adapter are replaced here, it must run before anything reads or fills
	 * them.
	 */
	private void initView(){
		inputLayout =findViewById(R.id.input_layout);
		faceRelativeLayout=(FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		titleView=(TextView)findViewById(R.id.text_wechat_top_middle);
		contentEditText = (EditText) findViewById(R.id.et_sendmessage);
		contentEditText.setOnFocusChangeListener(onFocusChangeListener);
		sendButton = (Button) findViewById(R.id.btn_send);
		recordLin=(LinearLayout) findViewById(R.id.record_lin);
		micText=(TextView) findViewById(R.id.mic_tv);
		chatListView = (RefreshableListView) findViewById(R.id.wechat_list);
		dataList = new ArrayList<Map<String, String>>();
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		setListRefresh();
		recordMic=(ImageView) findViewById(R.id.mic_record);
		recordPress=(TextView) findViewById(R.id.record_press);
		recordPress.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press: stop any playing clip and its icon animation so the microphone does not
				// record the playback, note the start time, start recording and keep the press Y.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					//停止播放
					if(player != null && player.isPlaying()){
						player.stop();
						player.release();
						player = null;
					}
					if(chatAdapter != null){
						if (chatAdapter.voiceRunnable != null) {
							chatAdapter.voiceRunnable.removeRun(chatAdapter.voiceRunnable);
						}
					}
					lastTime = new Date();
					record();
					y1 = event.getRawY();
				}
				if(event.getAction()==MotionEvent.ACTION_MOVE){
					y2 = event.getRawY();
					float upDistance = y1 - y2;
					// Sliding more than 30 px up shows the message_upfigner text on a highlighted
					// background, otherwise message_upslip on a transparent one; e.g. y1 = 800 and
					// y2 = 760 gives 40, which is more than 30.
					if(upDistance > 30){
						micText.setText(getResources().getString(R.string.message_upfigner));
						micText.setBackgroundResource(R.drawable.voice_record_text_bg);
					} else {
						micText.setText(getResources().getString(R.string.message_upslip));
						micText.setBackgroundColor(Color.parseColor("#00000000"));
					}
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					recordLin.setVisibility(View.GONE);
					// Hold length in ms turned into whole seconds; a release 2400 ms after the
					// press gives 2, which meets MIN_RECORD_TIME.
					long time = Math.abs(new Date().getTime() - lastTime.getTime());
					long secon = time / 1000;
					// A short hold still stops and converts the recording but sends nothing.
					if(secon<MIN_RECORD_TIME){
						Toast.makeText(getActivity(), "录音时间太短！", Toast.LENGTH_SHORT).show();
						stopRecorder();
					}else{
						stopRecorder();
						micText.setBackgroundColor(Color.parseColor("#00000000"));
						y2 = event.getRawY();
						float upDistance = y1 - y2;
						// A release more than 30 px above the press discards the clip; otherwise
						// currentRecordPath is sent, which stopRecorder has already pointed at the
						// .mp3 when conversion returned 0.
						if(upDistance > 30){
							//取消发送
							
						} else {
							sendVoice(currentRecordPath);
						}
					}
				}
				return false;
			}
		});
		// Switches between voice and keyboard input on press; returning true consumes the whole
		// gesture.
		findViewById(R.id.torecord).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					faceRelativeLayout.switchVoiceOrInputMode(v);
				}
				return true;
			}
		});
		
		if(userMap != null){
			titleView.setText(StringUtils.defaultString(userMap.get("Name"), ""));
		}
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Surrounding whitespace is trimmed first, so input of only spaces counts as
				// empty: the box is cleared and a toast is shown instead of sending.
				String contentStr = contentEditText.getText().toString();
				contentStr=contentStr.trim();
				if (!contentStr.equals("")) {
					send(contentStr);
				} else {
					contentEditText.setText("");
					Toast.makeText(getActivity(), R.string.content_is_empty,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The tool is created only once per instance, so a recreated view reuses the same helper.
		if (cameraTool == null) {
			cameraTool=new CameraToolForFragment(this);
		}
		cameraTool.setCrop(false, 320, 320);
		
		findViewById(R.id.take_photo).setOnClickListener(onClickListener);
		findViewById(R.id.album).setOnClickListener(onClickListener);
		findViewById(R.id.btn_wechat_top_rightBtn).setOnClickListener(onClickListener);
		
		// Each of these controls is handled by the shared onClickListener, which switches on the
		// view ID.
		findViewById(R.id.pen_paint).setOnClickListener(onClickListener);
		findViewById(R.id.map_position).setOnClickListener(onClickListener);
	}
	
	@Override
	public void onDestroy() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}	
		mHandler.removeCallbacksAndMessages(null);
		mRecorder.release();//释放录音对象
		MP3Encoder.getInstance().destroyEncoder();
		EMobileApplication.mApplication.setChatToLoginId("");
		super.onDestroy();
	}
	
	private String currentRecordPath;
	
	/**
	 * Creates an empty UUID-named .raw file under the external storage chat audio folder, stores
	 * its path in currentRecordPath and starts recording. When getSDPath returns null a toast is
	 * shown and nothing is recorded.
	 */
	private void record(){
		String recordPath = getSDPath();
		Log.i(TAG, "recordPath---->" + (recordPath == null));
		if(recordPath != null){
			File filePath=new File(recordPath + "/Android/data/com.calvivik.view/chat/send/audio/");
			if(!filePath.exists()){
				filePath.mkdirs();
			}
			
			currentRecordPath=filePath.getAbsolutePath() + "/" + UUID.randomUUID() + ".raw";
			File mediaFile=new File(currentRecordPath);
			if(!mediaFile.exists()){
				try {
					mediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			Log.i(TAG, mediaFile.getPath());
		
			// While a recording is running this guard keeps a second press from starting a second
			// recorder and write task.
			if(!mIsRecording){
				startRecorder();
			}
        }else{
        	DisplayToast("No SDCard!");
        }
	}

	// 开始录音
	public void startRecorder() {
		try {
			mIsRecording = true;
			recordLin.setVisibility(View.VISIBLE);
			mRecorder.startRecording();
			startBufferedWrite(new File(currentRecordPath));
			Log.d(TAG, "af mRecorder.prepare()");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background loop: reads samples from the recorder and writes each one with writeShort, which
	 * stores it big-endian. It also reports the root mean square of each buffer to the UI thread.
	 * Example: samples 300 and -400 give (90000 + 160000) / 2 = 125000, whose root is 353, shown
	 * as volume_3. Squaring a short as int cannot overflow, since 32768 squared fits in an int.
	 */
	private void startBufferedWrite(final File file) {//开辟子线程，录制的过程中写入原始音频数据
		mWriteTask = new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
					while (mIsRecording) {
						double sum = 0;
						int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);//将录制的音频数据读到mBuffer中
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
							sum += mBuffer[i] * mBuffer[i];
						}
						// A read returning 0 or a negative error code writes and reports nothing,
						// and the loop reads again while the flag stays true.
						if (readSize > 0) {
							final double amplitude = sum / readSize;
							publishProgress((int) Math.sqrt(amplitude));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Flush and close happen in finally, so the file is complete even when a write
					// throws; stopRecorder relies on this when get() returns.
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
				// Eight volume images by RMS bounds 100, 300, 600, 900, 1200, 1500 and 1800; e.g.
				// 1000 shows volume_5 and 2000 shows volume_8.
				if(values[0]<=100){
					recordMic.setImageResource(R.drawable.volume_1);
				}else if(values[0]<=300){
					recordMic.setImageResource(R.drawable.volume_2);
				}else if(values[0]<=600){
					recordMic.setImageResource(R.drawable.volume_3);
				}else if(values[0]<=900){
					recordMic.setImageResource(R.drawable.volume_4);
				}else if(values[0]<=1200){
					recordMic.setImageResource(R.drawable.volume_5);
				}else if(values[0]<=1500){
					recordMic.setImageResource(R.drawable.volume_6);
				}else if(values[0]<=1800){
					recordMic.setImageResource(R.drawable.volume_7);
				}else{
					recordMic.setImageResource(R.drawable.volume_8);
				}
				super.onProgressUpdate(values);
			}
		}.execute();
	}

	/**
	 * Does nothing unless recording. Clears the flag, stops the recorder, waits for the write
	 * task, then encodes the raw file to a sibling .mp3, e.g. abc.raw becomes abc.mp3. On result 0
	 * the raw file is deleted and currentRecordPath points at the mp3; on any other result it
	 * still names the raw file.
	 */
	public void stopRecorder() {
		try {
			Log.d(TAG, "Stop recording ...");
			if (mIsRecording) {
				mIsRecording = false;
				mRecorder.stop();
				// Blocking here keeps the encoder from reading a file the writer has not finished
				// and closed.
				mWriteTask.get();
				String encodePath=currentRecordPath.substring(0, currentRecordPath.lastIndexOf("."))+".mp3";
				int encodeResult=MP3Encoder.getInstance().encodeFile(currentRecordPath, encodePath);
				if(encodeResult==0){//转码成功
					File f=new File(currentRecordPath);
					if(f.isFile() && f.exists()){
						f.delete();
					}
					currentRecordPath=encodePath;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores one row in MessageRecord; send and sendPosition use this, while sendVoice and
	 * sendImage call insert directly.
	 */
	private void addMsgToDataBase(Map<String, String> map) {
			SQLTransaction.getInstance().insert("MessageRecord", map);
	}
	
	/**
	 * 发送语音
	 * 
	 * @param voicePaht 语音文件路径
	 * */
	@Override
	public void sendVoice(String voicePaht) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uuid", StringUtil.getUid());
		map.put("create_date", StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
		map.put("content_type", "2");
		map.put("content", voicePaht);
		map.put("contact_id", contactLoginId);
		map.put("receive_login_id", Constants.lowerUser());
		map.put("from_login_id", Constants.lowerUser());
		map.put("create_type", "1");
		SQLTransaction.getInstance().inserOrUpdateRecentContact(contactLoginId, "0", "[语音]", true, null, map.get("create_date"),Constants.lowerUser());
		
		// The file name is the text after the last '/', e.g. ".../audio/abc.mp3" gives "abc.mp3";
		// the same name goes in both messages.
		String fileName = voicePaht.substring(voicePaht.lastIndexOf("/") + 1);// 获取文件名称
		try {
			String filestrring = StringUtil.encodeBase64FileToString(voicePaht);
			String voiceBoy = "<voice filename=\"" + fileName + "\">" + filestrring + "</voice>";
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			message.setBody(Base64Encoder.getInstance().encode(voiceBoy)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			newchat.sendMessage(message);
			String content = "<TextFlow color=\"#000000\" fontFamily=\"Microsoft YaHei\" fontSize=\"14\" fontStyle=\"normal\" fontWeight=\"normal\" textDecoration=\"none\" whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\"><p><voice source=\""
					+ fileName + "\"/>" + " </p></TextFlow>";
			content = Base64Encoder.getInstance().encode(content) + "|[|(time)|]|2013-12-16 14:34:46";
			newchat.sendMessage(content);
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		SQLTransaction.getInstance().insert("MessageRecord", map);//数据存入数据库
		dataList.add(map);
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(dataList.size() - 1);
		notifyRecent();
	}
	
	@Override
	public void send(String contentString) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uuid", StringUtil.getUid());
		map.put("create_date", StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
		map.put("content_type", "0");
		map.put("content", contentString);
		map.put("contact_id", contactLoginId);
		map.put("receive_login_id", Constants.lowerUser());
		map.put("from_login_id", Constants.lowerUser());
		map.put("create_type", "1");

		try {
			String content = "<TextFlow color=\"#000000\" fontFamily=\"Microsoft YaHei\" fontSize=\"14\" fontStyle=\"normal\" fontWeight=\"normal\" textDecoration=\"none\" whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\"><span>"
					+ TextUtils.htmlEncode(contentString) + "</span></TextFlow>";
			newchat.sendMessage(Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		contentEditText.setText("");
		
		addMsgToDataBase(map);
		
		dataList.add(map);
		chatAdapter.notifyDataSetChanged();

		StringBuffer content = FaceConversionUtil.getInstace().getExpressionToString(contentString);		
		SQLTransaction.getInstance().inserOrUpdateRecentContact(contactLoginId, "0", content.toString(), true, null, map.get("create_date"),Constants.lowerUser());
		notifyRecent();
	}
	/**
	 * 发送位置
	 * */
	@Override
	public void sendPosition(String positison,String latLon){
		Map<String, String> map=new HashMap<String,String>();
		try {
			map.put("uuid", StringUtil.getUid());
			map.put("create_date", StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
			map.put("content_type", "3");
			map.put("content", positison);
			map.put("content_big_img", latLon);
			map.put("contact_id", contactLoginId);
			map.put("receive_login_id", Constants.lowerUser());
			map.put("from_login_id", Constants.lowerUser());
			map.put("create_type", "1");
			String content = "<Map><address>" +positison + "</address><latLon>"
					+ latLon + "</latLon></Map>";
			newchat.sendMessage(Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		contentEditText.setText("");
		
		addMsgToDataBase(map);
		
		dataList.add(map);
		chatAdapter.notifyDataSetChanged();

		SQLTransaction.getInstance().inserOrUpdateRecentContact(contactLoginId, "0", "[位置]", true, null, map.get("create_date"),Constants.lowerUser());
		notifyRecent();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The input layout is hidden for every result, including cancelled ones; only RESULT_OK
		// goes on to the request-code switch.
		faceRelativeLayout.hideInputLayout();
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Location picker started with code 999; the LatLonPoint becomes "lat,lon" text, e.g.
			// latitude 30.5 and longitude 114.3 give "30.5,114.3".
			case 999://选择位置
				String address=data.getStringExtra("address");
				LatLonPoint latLonData=data.getParcelableExtra("latlon");
				String contentString=latLonData.getLatitude()+","+latLonData.getLongitude();
				sendPosition(address, contentString);
				break;
			case 100://手写
				
				HandSighManager sighHandManager = HandSighManager.getInstance();
				// Only when the handwriting manager is not empty. The fixed handwriting.jpg is
				// copied to a UUID-named file, so the path stored in the row keeps pointing at
				// this image after later drawings replace the fixed file.
				if(!sighHandManager.isEmpty()){
					String imageFile=Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.calvivik.view/image/handwriting.jpg";
					
					File mfile=new File(imageFile);
					if(mfile.exists()&&mfile!=null){
						String imagePath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.calvivik.view/chat/send/image/" + StringUtil.getUUID() + ".jpg";
						FileUtils.copyFile(imageFile, imagePath, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.calvivik.view/chat/send/image/");
						sendImage(imagePath);
					}
				}
				break;
			// 1130 and 1131 are the requests started by the camera tool for the album and the
			// camera; the tool handles the result first, and a non-empty cache path is then sent
			// as an image.
			case 1130:
			case 1131:
				if (cameraTool!=null) {
					cameraTool.onActivityResult(requestCode, resultCode, data);
					String imagePath = cameraTool.getCachePath();
					if (StringUtil.isNotEmpty(imagePath)) {
						sendImage(imagePath);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 发图
	 * @param imagePath 图片路径
	 * */
	@Override
	public void sendImage(String imagePath) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("uuid", StringUtil.getUid());
		map.put("create_date", StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
		map.put("content_type", "1");
		map.put("content", imagePath);
		map.put("contact_id", contactLoginId);
		map.put("receive_login_id", Constants.lowerUser());
		map.put("from_login_id", Constants.lowerUser());
		map.put("create_type", "1");
		SQLTransaction.getInstance().inserOrUpdateRecentContact(contactLoginId, "0", "[图片]", true, null, map.get("create_date"),Constants.lowerUser());
		
		try {
			String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
			String filestrring = StringUtil.encodeBase64FileToString(imagePath);
			String content = "<img filename='" + fileName + "'>" + filestrring+ "</img>";
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			message.setBody(Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			newchat.sendMessage(message);
			content = "<TextFlow color=\"#000000\" fontFamily=\"Microsoft YaHei\" fontSize=\"14\" fontStyle=\"normal\" fontWeight=\"normal\" textDecoration=\"none\" whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\"><p><img source=\""
					+ fileName + "\"/></p> " + "</TextFlow>";
			content = Base64Encoder.getInstance().encode(content) + "|[|(time)|]|2013-12-16 14:34:46";
			newchat.sendMessage(content);
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		SQLTransaction.getInstance().insert("MessageRecord", map);
		dataList.add(map);
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(dataList.size() - 1);		
	}
	
	
	/**
	 * 重发图片
	 * **/
	private void reSendPic(Map<String, String> map) {
		map.put("is_show_progress", "1");
		map.put("send_status", "0");
		chatAdapter.notifyDataSetChanged();
		String filePath=map.get("content");
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		try {
			String filestrring = StringUtil.encodeBase64FileToString(filePath);
			String content = "<img filename='" + fileName + "'>" + filestrring
					+ "</img>";
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			message.setBody(Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			newchat.sendMessage(message);
			content = "<TextFlow color=\"#000000\" fontFamily=\"Microsoft YaHei\" fontSize=\"14\" fontStyle=\"normal\" fontWeight=\"normal\" textDecoration=\"none\" whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\"><p><img source=\""
					+ fileName + "\"/></p> " + "</TextFlow>";
			content = Base64Encoder.getInstance().encode(content) + "|[|(time)|]|2013-12-16 14:34:46";
			newchat.sendMessage(content);
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		map.put("is_show_progress", "0");
		if ("0".endsWith(map.get("send_status"))) {
			// 更新发送
			SQLTransaction.getInstance().updateContent("MessageRecord",
					map.get("uuid"), "0");
		}
		Message message = new Message();
		message.what = MESSAGE_WHAT_THUMBILE;
		mHandler.sendMessage(message);
	}
	/**
	 * Same resend steps as reSendPic, but the file is sent inside a voice element, followed by the
	 * TextFlow voice markup.
	 */
	private void reSendVoice(Map<String, String> map) {
		map.put("is_show_progress", "1");
		map.put("send_status", "0");
		chatAdapter.notifyDataSetChanged();
		String voicePath = map.get("content");
		String fileName = voicePath.substring(voicePath.lastIndexOf("/") + 1);
		try {
			String filestrring = StringUtil.encodeBase64FileToString(voicePath);
			String content = "<voice filename=\"" + fileName + "\">" + filestrring
					+ "</voice>";
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			message.setBody(Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			newchat.sendMessage(message);
			content = "<TextFlow color=\"#000000\" fontFamily=\"Microsoft YaHei\" fontSize=\"14\" fontStyle=\"normal\" fontWeight=\"normal\" textDecoration=\"none\" whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\"><p><voice source=\""
					+ fileName + "\"/>" + " </p></TextFlow>";
			content = Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46";
			newchat.sendMessage(content);
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		map.put("is_show_progress", "0");
		if ("0".endsWith(map.get("send_status"))) {
			// 更新发送
			SQLTransaction.getInstance().updateContent("MessageRecord",
					map.get("uuid"), "0");
		}
		Message message = new Message();
		message.what = MESSAGE_WHAT_THUMBILE;
		mHandler.sendMessage(message);
	}
	
	/**
	 * 重发文本
	 * */
	private void reSendText(Map<String, String> map) {
		map.put("is_show_progress", "1");
		chatAdapter.notifyDataSetChanged();
		
		String content = "<TextFlow color=\"#000000\" fontFamily=\"Microsoft YaHei\" fontSize=\"14\" fontStyle=\"normal\" fontWeight=\"normal\" textDecoration=\"none\" whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\"><span>"
			+ TextUtils.htmlEncode(map.get("content")) + "</span></TextFlow>";
		try {
			newchat.sendMessage(Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		map.put("is_show_progress", "0");
		if ("0".endsWith(map.get("send_status"))) {
			// 更新发送
			SQLTransaction.getInstance().updateContent("MessageRecord",
					map.get("uuid"), "0");
		}
		Message message = new Message();
		message.what = MESSAGE_WHAT_THUMBILE;
		mHandler.sendMessage(message);
	}
	
	/**
	 * 重发位置
	 * */
	private void reSendPosition(Map<String, String> map) {
		map.put("is_show_progress", "1");
		chatAdapter.notifyDataSetChanged();
		String content;
		try {
			content = "<Map><address>" +map.get("content") + "</address><latLon>"+map.get("content_big_img") + "</latLon></Map>";
			newchat.sendMessage(Base64Encoder.getInstance().encode(content)
					+ "|[|(time)|]|2013-12-16 14:34:46");
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		map.put("is_show_progress", "0");
		if ("0".endsWith(map.get("send_status"))) {
			// 更新发送
			SQLTransaction.getInstance().updateContent("MessageRecord",
					map.get("uuid"), "0");
		}
		Message message = new Message();
		message.what = MESSAGE_WHAT_THUMBILE;
		mHandler.sendMessage(message);
	}
	

	/**
	 * Both the view position and the event use screen coordinates, and the edges count as inside;
	 * e.g. a 50 x 40 view at (100, 200) contains (150, 240) but not (151, 240).
	 */
	private boolean inRangeOfView(View view, MotionEvent ev) {
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		if (ev.getRawX() < x
				|| ev.getRawX() > (x + view.getWidth())
				|| ev.getRawY() < y
				|| ev.getRawY() > (y + view.getHeight())) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Pull-to-refresh queries size + 5 rows on a background thread and replaces the whole list on
	 * the main thread. A null result keeps the current rows, and onRefreshComplete is called
	 * either way so the header closes.
	 */
	private void setListRefresh(){
		chatListView.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				AsyncTask<Void, Void, ArrayList<Map<String, String>>> task=new AsyncTask<Void, Void, ArrayList<Map<String,String>>>() {
					@Override
					protected ArrayList<Map<String, String>> doInBackground(Void... params) {
						return SQLTransaction.getInstance().getContent(contactLoginId, dataList.size() + 5, Constants.lowerUser());
					}
					
					@Override
					protected void onPostExecute(ArrayList<Map<String, String>> result) {
						super.onPostExecute(result);
						if (result!=null) {
							dataList.clear();
							dataList.addAll(result);
							chatAdapter.notifyDataSetChanged();
						}
						chatListView.onRefreshComplete();
					}
				};
				task.execute();
			}
		});
	}
	
	/**
	 * 长按菜单
	 * @param index 在聊天列表中的索引
	 */
	private void longClickDialog(int index){
		// Builds the long-press menu: a copy entry only for text rows and a forward entry for all
		// rows, each with text, icon and row index. The dialog title is the contact's name for
		// create_type "0" rows and the user's own lastname otherwise.
		ArrayList<Hashtable<String,Object>> temp = new ArrayList<Hashtable<String,Object>>();
		if(Integer.parseInt(dataList.get(index).get("content_type")) == 0){
			Hashtable<String,Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("text", "复制");
			hashtable.put("image", R.drawable.copy_icon);
			hashtable.put("index", index);
			temp.add(hashtable);
		}
		
		Hashtable<String,Object> hashtable1 = new Hashtable<String, Object>();
		hashtable1.put("text", "转发");
		hashtable1.put("image", R.drawable.forward_icon);
		hashtable1.put("index", index);
		temp.add(hashtable1);
		
		String personName = "";
		if("0".endsWith(dataList.get(index).get("create_type"))){
			personName = userMap != null ? userMap.get("Name") : "";
		}else{
			personName = StringUtils.defaultString(Constants.contactItem.lastname, "");
		}
		FavoriteCharacterDialogFragment.show(WeChatPersonFragment.this, personName, temp);
	}
	/**
	 * 长按菜单项选择
	 * @param value 选择值
	 * @param index 在聊天列表中的索引
	 */
	@Override
	public void onListItemSelected(String value, int index){
		// The chosen text decides the action: copy puts the row's content on the clipboard unless
		// it is blank. Every other choice forwards, opening ForwardFragment with chatType 9 and a
		// "forward" bundle of the row's type, content and content_big_img. This is the same key
		// that onActivityCreated reads in the target chat.
		Map<String, String> contentMap = dataList.get(index);
		if("复制".equals(value)){
			String content = contentMap.get("content");
			if(!StringUtils.isBlank(content)){
				CopyOrPaste.copy(content,  getActivity());
				Toast.makeText(getActivity(), "已复制", Toast.LENGTH_SHORT).show();
			}
		}else{
			Bundle newBundle = new Bundle();
			newBundle.putInt("chatType", 9);
			Bundle bundle = new Bundle();
			bundle.putString("content_type", contentMap.get("content_type"));
			bundle.putString("content", contentMap.get("content"));
			bundle.putString("content_big_img", contentMap.get("content_big_img"));
			newBundle.putBundle("forward", bundle);
			((WorkCenterPadActivity)getActivity()).addFragment("12", "", "", "", "12,ForwardFragment", R.id.right, false, newBundle);
		}
	}
	/**
	 * 聊天列表适配器
	 * */
	private class ChatAdapter extends BaseAdapter{

		public ChatAdapter() {
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The ID is just the position, so it changes when refresh replaces the list.
			return position;
		}
		private final int TYPE_FROM=0;
		private final int TYPE_TO=1;
		@Override
		public int getItemViewType(int position) {
			if ("0".endsWith(dataList.get(position).get("create_type"))) {
				return TYPE_FROM;
			}
			return TYPE_TO;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder;
			if (convertView==null) {
				chatHolder = new ChatHolder();
				switch (getItemViewType(position)) {
				case TYPE_FROM:
					convertView=mInflater.inflate(R.layout.chat_from_item_xmpp, null);
					chatHolder.headPic=(ImageView) convertView.findViewById(R.id.chat_from_image);
					chatHolder.picLayout=(LinearLayout) convertView.findViewById(R.id.pic_layout);
					chatHolder.contentPic=(ImageView) convertView.findViewById(R.id.content_pic);
					chatHolder.contentVoice=(ImageView) convertView.findViewById(R.id.content_voice);
					chatHolder.contentText=(TextView) convertView.findViewById(R.id.content_text);
					chatHolder.createDate=(TextView) convertView.findViewById(R.id.tv_time);
					chatHolder.voiceLayout=(LinearLayout) convertView.findViewById(R.id.voice_layout);
					chatHolder.leftPlayTime=(TextView) convertView.findViewById(R.id.left_play_time);
					chatHolder.rightPlayTime=(TextView) convertView.findViewById(R.id.right_play_time);
					chatHolder.personName=(TextView) convertView.findViewById(R.id.person_name);
					chatHolder.mapView=convertView.findViewById(R.id.chat_position);
					chatHolder.locationInfo=(TextView)convertView.findViewById(R.id.chatting_location_info);
					break;
				case TYPE_TO:
					convertView=mInflater.inflate(R.layout.chat_to_item_xmpp, null);
					chatHolder.headPic=(ImageView) convertView.findViewById(R.id.chat_to_image);
					chatHolder.picLayout=(LinearLayout) convertView.findViewById(R.id.pic_layout);
					chatHolder.contentPic=(ImageView) convertView.findViewById(R.id.content_pic);
					chatHolder.contentVoice=(ImageView) convertView.findViewById(R.id.content_voice);
					chatHolder.contentText=(TextView) convertView.findViewById(R.id.content_text);
					chatHolder.sendFailed=(ImageView) convertView.findViewById(R.id.chat_item_send_failed);
					chatHolder.sendProgrBar=(ProgressBar) convertView.findViewById(R.id.chat_item_send_prg);
					chatHolder.createDate=(TextView) convertView.findViewById(R.id.tv_time);
					chatHolder.voiceLayout=(LinearLayout) convertView.findViewById(R.id.voice_layout);
					chatHolder.leftPlayTime=(TextView) convertView.findViewById(R.id.left_play_time);
					chatHolder.rightPlayTime=(TextView) convertView.findViewById(R.id.right_play_time);
					chatHolder.personName=(TextView) convertView.findViewById(R.id.person_name);
					chatHolder.mapView=convertView.findViewById(R.id.chat_position);
					chatHolder.locationInfo=(TextView)convertView.findViewById(R.id.chatting_location_info);
					break;
				default:
					break;
				}
				convertView.setTag(chatHolder);
			}else{
				chatHolder=(ChatHolder) convertView.getTag();
			}
			
			// The time header always shows on the first row; on later rows it is hidden when
			// compareTime with the previous row's date and 3 returns false.
			if (position > 0&& !StringUtil.compareTime(dataList.get(position).get("create_date"),dataList.get(position - 1).get("create_date"), 3)) {
				chatHolder.createDate.setVisibility(View.GONE);
			} else {
				chatHolder.createDate.setVisibility(View.VISIBLE);
				chatHolder.createDate.setText(dataList.get(position).get("create_date"));
			}
			switch (getItemViewType(position)) {
			case TYPE_FROM:
				// The avatar URL is serverAdd with "client" replaced by "downloadpic", plus the
				// contact's HeaderURL and a thumbnail flag; without a HeaderURL the placeholder
				// image is shown.
				if (userMap != null && !StringUtils.isBlank(userMap.get("HeaderURL"))) {
					String headUrl =Constants.serverAdd.replace("client", "downloadpic") +"?url="
							+ userMap.get("HeaderURL") + "&thumbnail=1";
					ImageLoader.getInstance(getActivity()).DisplayImage(headUrl, chatHolder.headPic, false);
				}else {
					chatHolder.headPic.setImageResource(R.drawable.widget_dface_loading);
				}
				// Tag 0 tells ContactOnclickListener to open the contact's info; the TYPE_TO
				// branch uses 1 for the user's own.
				chatHolder.headPic.setTag(0);
				chatHolder.headPic.setOnClickListener(new ContactOnclickListener());
				chatHolder.personName.setText(userMap != null ? userMap.get("Name") : "");
				break;
			case TYPE_TO:
				if(!StringUtils.isBlank(Constants.headpic)){
					String headUrl = Constants.serverAdd.replace("client","downloadpic") + "?url=" + Constants.headpic;
					ImageLoader.getInstance(getActivity()).DisplayImage(headUrl,chatHolder.headPic, false);
				}else {
					chatHolder.headPic.setImageResource(R.drawable.widget_dface_loading);
				}
				chatHolder.headPic.setTag(1);
				chatHolder.headPic.setOnClickListener(new ContactOnclickListener());
				chatHolder.sendFailed.setVisibility("1".equals(dataList.get(position).get("send_status"))?View.VISIBLE:View.GONE);
				// The row position travels in the tag so SendFailedOnclickListener can find the
				// row to resend.
				chatHolder.sendFailed.setTag(position);
				chatHolder.sendFailed.setOnClickListener(new SendFailedOnclickListener());
			    chatHolder.sendProgrBar.setVisibility("1".equals(dataList.get(position).get("is_show_progress"))?View.VISIBLE:View.GONE);
			    chatHolder.personName.setText(StringUtils.defaultString(Constants.contactItem.lastname, ""));
				break;
			default:
				break;
			}
			// Each content branch hides the other content views, because a recycled row may still
			// show the previous row's kind of content.
			switch (Integer.parseInt(dataList.get(position).get("content_type"))) {
			case 0:
				if (getItemViewType(position)==TYPE_FROM) {
					chatHolder.contentText.setTextColor(getResources().getColor(R.color.chat_left_text));
				} else {
					chatHolder.contentText.setTextColor(getResources().getColor(R.color.chat_right_text));
				}
				chatHolder.contentText.setText(FaceConversionUtil.getInstace().getExpressionString(getActivity(), dataList.get(position).get("content").toString()));
				chatHolder.contentText.setVisibility(View.VISIBLE);
				chatHolder.contentText.setOnLongClickListener(new ContentLongClickListener(position));
				chatHolder.picLayout.setVisibility(View.GONE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				//去除上次地理位置消息显示
				chatHolder.mapView.setVisibility(View.GONE);
				break;
			case 1:
				chatHolder.contentPic.setImageResource(R.drawable.sms_default);
				String imgName = dataList.get(position).get("content").toString();
				
				chatHolder.contentPic.setImageDrawable(ImageUtils.getThumbNailDrawable(screenInfo, imgName));
				chatHolder.contentPic.setOnClickListener(new ShowLargePicListener(position));
				chatHolder.contentPic.setOnLongClickListener(new ContentLongClickListener(position));
				chatHolder.picLayout.setVisibility(View.VISIBLE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				chatHolder.contentText.setVisibility(View.GONE);
				//去除上次地理位置消息显示
				chatHolder.mapView.setVisibility(View.GONE);
				break;
			
			case 2:
				String voicePath = dataList.get(position).get("content");
				chatHolder.contentVoice.setTag(voicePath);
				int playTime = CommonUtil.Mp3PlayTime(getActivity(), voicePath);
				// The value from Mp3PlayTime is divided by 10 and rounded up for the label, e.g.
				// 23 gives 3 and shows as 3'. The raw value becomes padding, so a larger value
				// draws a wider voice bubble.
				int showTime = (int) Math.ceil(playTime / 10f);
                if (getItemViewType(position)==TYPE_FROM) {
                	chatHolder.leftPlayTime.setText("");
                	chatHolder.rightPlayTime.setText(showTime + "'");
                	chatHolder.contentVoice.setPadding(0, 0, playTime, 0);
                	chatHolder.contentVoice.setImageResource(R.drawable.chat_accept3);
                	chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(true));
				} else {
					chatHolder.leftPlayTime.setText(showTime + "'");
					chatHolder.rightPlayTime.setText("");
					chatHolder.contentVoice.setPadding(playTime, 0, 0, 0);
					chatHolder.contentVoice.setImageResource(R.drawable.chat_sound3);
					chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(false));
				}
                chatHolder.contentVoice.setOnLongClickListener(new ContentLongClickListener(position));
				chatHolder.voiceLayout.setVisibility(View.VISIBLE);
			    chatHolder.contentText.setVisibility(View.GONE);
			  //去除上次地理位置消息显示
				chatHolder.mapView.setVisibility(View.GONE);
				chatHolder.picLayout.setVisibility(View.GONE);
				break;
			case 3:
				chatHolder.locationInfo.setText(dataList.get(position).get("content"));
				chatHolder.mapView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String[] temps=dataList.get(position).get("content_big_img").split(",");
						if(temps==null||temps.length!=2){
							return;
						}
						Intent intent=new Intent(getActivity(), PickOrShowMapActvity.class);
						intent.putExtra("lat", NumberUtils.toDouble(temps[0]));
						intent.putExtra("lon", NumberUtils.toDouble(temps[1]));
						intent.putExtra("addr", dataList.get(position).get("content"));
						startActivity(intent);
					}
				});
				chatHolder.mapView.setOnLongClickListener(new ContentLongClickListener(position));
			    chatHolder.contentText.setVisibility(View.GONE);
				chatHolder.mapView.setVisibility(View.VISIBLE);
				chatHolder.picLayout.setVisibility(View.GONE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			return convertView;
		}

		/**
		 * Opens DailogActivity with the image path of the captured row, always passing create_type
		 * "1".
		 */
		private class ShowLargePicListener implements OnClickListener{
			int index=0;
			public ShowLargePicListener(int position){
				this.index=position;
			}
				@Override
				public void onClick(View v) {
					Map<String, String> map=dataList.get(index);
					Intent intent=new Intent();
					intent.putExtra("content", map.get("content"));
					intent.putExtra("create_type", "1");
					intent.setClass(WeChatPersonFragment.this.getActivity(), DailogActivity.class);
					WeChatPersonFragment.this.startActivity(intent);
				}
			}
		
		/**
		 * 重发消息监听事件
		 * */
		private class SendFailedOnclickListener implements OnClickListener{

			/**
			 * Resends the tapped row according to its content_type; a row with any other type is
			 * ignored.
			 */
			@Override
			public void onClick(View v) {
				int index=(Integer) v.getTag();
				Map<String, String> map=dataList.get(index);
				if ("0".equals(map.get("content_type"))) {//发送文本
					reSendText(map);
				}else if ("1".equals(map.get("content_type"))) {//发送图片
					reSendPic(map);	
				}else if ("2".equals(map.get("content_type"))) {//发送语音
					reSendVoice(map);	
				}else if("3".equals(map.get("content_type"))){//位置分享
					reSendPosition(map);	
				}
			}
			
		}
		
		/**
		 * The animation of the clip now playing; a new play, a press on the record button and
		 * playback completion stop it.
		 */
		private VoiceRunnable voiceRunnable;
		/**
		 * 播放语音监听事件
		 * */
		private class VoiceOnclickListener implements OnClickListener{
			boolean isComeMsg;
			public VoiceOnclickListener(boolean isComeMsg) {
				this.isComeMsg=isComeMsg;
			}
			@Override
			public void onClick(View v) {
				String voicePath = (String) v.getTag();
				if (voicePath != null) {
					if (voiceRunnable != null) {
						voiceRunnable.removeRun(voiceRunnable);
					}
					voiceRunnable = new VoiceRunnable((ImageView) v, isComeMsg);
					Uri playUri = Uri.parse(voicePath);
					//停止播放
					if (player != null) {
						if (player.isPlaying()) {
							player.stop();
						}
						player.release();
						player = null;
					}
					if (playUri != null) {
						player = MediaPlayer.create(getActivity(), playUri);
						try {
							player.start();
							voiceRunnable.updatePlayerVUM(voiceRunnable);
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									voiceRunnable.removeRun(voiceRunnable);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), "播放异常！", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		
		/**
		 * 内容长按事件监听
		 * */
		private class ContentLongClickListener implements OnLongClickListener {
			int index;

			public ContentLongClickListener(int index) {
				this.index = index;
			}

			@Override
			public boolean onLongClick(View v) {
				longClickDialog(index);
				return true;
			}
		}
		
		private class ChatHolder{
			public ImageView headPic;//头像
			public LinearLayout picLayout;//多媒体布局
			public View mapView;//地点分享view
			public ImageView contentPic;//多媒体图片
			public ImageView contentVoice;//多媒体语音
			public TextView contentText;//聊天信息
			public ImageView sendFailed;//发送是否失败
			public ProgressBar sendProgrBar;//发送进度
			public TextView createDate;//发送日期
			public LinearLayout voiceLayout;//语音布局
			public TextView leftPlayTime;//语音左
			public TextView rightPlayTime;//语音右
			public TextView personName;//人名
			public TextView locationInfo;//位置信息
		}
	}
	
	/**
	 * Animates the speaker icon during playback, using the accept images for incoming clips and
	 * the sound images for the user's own. Each call shows frame playVU, advances it through 0, 1
	 * and 2, and posts voiceRun again after 500 ms. Callers pass the runnable itself, so it
	 * repeats until removeRun cancels it and shows the resting frame 3.
	 */
	class VoiceRunnable implements Runnable {
		final ImageView view;
		final boolean isComeMsg;
		VoiceRunnable voiceRun;
		public VoiceRunnable(ImageView view, boolean isComeMsg) {
			this.view = view;
			this.isComeMsg = isComeMsg;
		}

		public void run() {
			updatePlayerVUM(voiceRun);
		}

		public void updatePlayerVUM(VoiceRunnable voiceRun) {
			this.voiceRun = voiceRun;
			if (this.isComeMsg) {
				if (playVU == 0) {
					view.setImageResource(R.drawable.chat_accept0);
				} else if (playVU == 1) {
					view.setImageResource(R.drawable.chat_accept1);
				} else if (playVU == 2) {
					view.setImageResource(R.drawable.chat_accept2);
				}
			} else {
				if (playVU == 0) {
					view.setImageResource(R.drawable.chat_sound0);
				} else if (playVU == 1) {
					view.setImageResource(R.drawable.chat_sound1);
				} else if (playVU == 2) {
					view.setImageResource(R.drawable.chat_sound2);
				}
			}
			playVU++;
			if (playVU > 2) {
				playVU = 0;
			}
			mHandler.postDelayed(voiceRun, 500);
		}

		public void removeRun(VoiceRunnable voiceRun) {
			mHandler.removeCallbacks(voiceRun);
			if (isComeMsg) {
				view.setImageResource(R.drawable.chat_accept3);
			} else {
				view.setImageResource(R.drawable.chat_sound3);
			}
		}
	}

	/**
	 * Shared by every VoiceRunnable, so a new animation starts at whatever frame the last one
	 * reached.
	 */
	private int playVU = 0;
	private OnFocusChangeListener onFocusChangeListener=new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// When the input box gains focus the list jumps to the last row.
			if (hasFocus) {
				chatListView.setSelection(dataList.size() - 1);
			}
		}
	};
	/**
	 * 头像的点击监听<br>
	 * tag为0表示联系人的头像，为1表示自己的头像
	 * */
	private class ContactOnclickListener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			int tag=(Integer) v.getTag();
			if (tag==0) {
				showPersonInfo(userMap.get("ID"));
			}else if (tag==1) {
				showPersonInfo(Constants.contactItem.id);
			}
		}
	}
	
	
	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An incoming-message broadcast is applied only when its loginid matches this chat;
			// its serialized rows are appended to the list and drawn.
			if (intent.getAction().equals("com.calvivik.pad.WeChatActivity")) {
				if (intent.getStringExtra("loginid").equals(contactLoginId)) {
					ArrayList<Map<String, String>> list=(ArrayList<Map<String, String>>) intent.getSerializableExtra("data");
					dataList.addAll(list);
					chatAdapter.notifyDataSetChanged();
				}
			}else if (intent.getAction().equals("com.calvivik.pad.WeXinMainActivity")) {
				intent.getIntExtra("packType", -1);
			}else if (intent.getAction().equals("com.calvivik.pad.WeChatActivity.clearHistory")) {
				// Clearing history empties only the list in memory and only when loginID matches
				// this contact.
				if(contactLoginId.equals( intent.getStringExtra("loginID"))){
					dataList.clear();
					chatAdapter.notifyDataSetChanged();
				}
			}else if (intent.getAction().equals("com.calvivik.pad.WeChatPersonActivity.finish")) {
				// A finish broadcast removes this fragment through the host's support fragment
				// manager.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(WeChatPersonFragment.this).commit();
			}
		}
	};
	private OnClickListener onClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Album and camera go through cameraTool, whose results arrive as 1130 or 1131.
			// Handwriting first clears the manager and returns as 100, and the map picker returns
			// as 999. The top-right button opens the person settings fragment with chatType 3 and
			// a list holding the contact, or an empty list when userMap is null.
			switch (v.getId()) {
			case R.id.album:
				cameraTool.getPictureFromGallery();
				break;
			case R.id.take_photo:
				cameraTool.takePicture();
				break;
			case R.id.pen_paint:
				HandSighManager manager=HandSighManager.getInstance();
				manager.removeAll();
				Intent painIntent=new Intent(getActivity(), HandWritingActivity.class);
				startActivityForResult(painIntent, 100);
				break;
			case R.id.map_position:
				Intent mapIntent=new Intent(getActivity(),PickOrShowMapActvity.class);
				startActivityForResult(mapIntent, 999);
				break;
			case R.id.btn_wechat_top_rightBtn:
				Bundle bundle=new Bundle();
				ArrayList<Map<String, String>> temp=new ArrayList<Map<String,String>>();
				if(userMap!=null){
					temp.add(userMap);
				}
				bundle.putSerializable("person", temp);
				bundle.putInt("chatType", 3);
				((WorkCenterPadActivity)getActivity()).addFragment("12", "", "" ,"", "12personsetting",R.id.right, false,bundle);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View getMainView() {
		return mainView;
	}
	@Override
	public View leftMenuId() {
		return null;
	}
	
	@Override
	public void updateMenu() {
	}
	@Override
	public void firstNotLoadedDestroy() {
		
	}
}
