/*
 * A chat screen for one contact that shows stored and newly fetched messages and sends text,
 * picture and voice messages. Every message is a Map<String, String> row in dataList, which
 * ChatAdapter renders, and every send path adds a row with is_show_progress "1", does the network
 * work off the UI thread, then sets send_status and clears the progress flag before refreshing the
 * list. Voice is recorded as 16-bit mono PCM at 16000 Hz into a .raw file by a background task and
 * then converted by native methods from the mp3lame library. _onCreate must set up the recorder
 * and encoder and build the views before loading rows, and receive() then polls the server every
 * 10 seconds until onDestroy removes the pending poll.
 */
package com.calvivik.pad;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.widget.ActionItem;
import com.calvivik.pad.widget.QuickAction;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.widget.RemoteImageView;
import com.calvivik.view.AsynImage.AsyncImageLoader;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.base.OnTabActivityResultListener;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.RefreshableListView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeChatActivity extends BaseLoginedActivity implements OnTabActivityResultListener
{
    private static final String TAG = "WeChatActivity";
    /**
     * Compared against a row's create_type: rows this screen creates carry "1", and the adapter
     * picks the incoming layout through RECEIVE.
     */
    public static final String SEND = "1";
    public static final String RECEIVE = "0";
    /**
     * Type names passed to sendMediaMsg; only MSG_TYPE_IMG is tested there, and any other value
     * gets the audio content type.
     */
    private static final String MSG_TYPE_TXT = "txt";
    private static final String MSG_TYPE_IMG = "image";
    private static final String MSG_TYPE_AUDIO = "voice";
    /**
     * These paths are relative and are always appended to the storage root returned by getSDPath
     * before use, as record and downloadLoadReceiveImg do.
     */
    private static final String File_CHAT = "/Android/data/com.calvivik.view/chat/";
    private static final String File_SEND_DIR = "/Android/data/com.calvivik.view/chat/send/";
    private static final String File_RECEIVE_DIR = "/Android/data/com.calvivik.view/chat/receive/";
    public static final String File_IMG_SEND_DIR = "/Android/data/com.calvivik.view/chat/send/image/";
    public static final String File_IMG_RECEIVE_DIR = "/Android/data/com.calvivik.view/chat/receive/image/";
    public static final String File_AUDIO_SEND_DIR = "/Android/data/com.calvivik.view/chat/send/audio/";
    public static final String File_AUDIO_RECEIVE_DIR = "/Android/data/com.calvivik.view/chat/receive/audio/";
    /**
     * Holds the cache path of the last picture taken or picked, copied into the new row's content
     * in onTabActivityResult.
     */
    private String File_PATH;

    private String title;
    private String image;
    
    /**
     * Path of the current recording: record sets it to a .raw file, and stopRecorder replaces it
     * with the .mp3 path only when encoding returns 0, so the touch handler reads whichever file
     * survived.
     */
    public static String currentRecordPath;
    
    private RelativeLayout chatRoot;
    private Button sendButton = null;
    private TextView titleView;
    private View returnBtn;
    private EditText contentEditText = null;
    private RefreshableListView chatListView = null;
    private ChatAdapter chatAdapter = null;
    private LayoutInflater mInflater = null;
    /**
     * Rows shown by ChatAdapter, with keys uuid, create_date, content_type, content, contact_id
     * and create_type, plus the display flags is_show_progress and send_status ("1" means failed).
     * Worker threads change values inside rows, but the list itself is only changed on the UI
     * thread.
     */
    private ArrayList<Map<String, String>> dataList;

    public static final int REQUEST_CODE_IMG_TAKE = 1;
    public static final int REQUEST_CODE_IMG_ALBUM = 2;
    private ImageButton selectImg;

    private ImageView recordMic;
    private TextView recordPress;
    private TextView micText;

    private ImageButton toRecord;

    private Intent contactIntent;

    private ExecutorService pool;

    /**
     * What code posted by worker threads so that notifyDataSetChanged runs on the thread that owns
     * mHandler.
     */
    private static final int MESSAGE_WHAT_THUMBILE = 100;
    /**
     * Page size for loading from the database: each load asks for the current row count plus 5, so
     * 10 shown rows lead to a request for 15.
     */
    private static final int FRESH_COUNT = 5;
    // 相邻消息显示时间的间隔
    private final int BETTWEEN_TIME = 3;
    
    /**
     * Volatile because the UI thread sets it and the writer task's loop reads it on a background
     * thread to decide when to stop.
     */
    private volatile boolean mIsRecording = false;  
    /**
     * stopRecorder calls get() on this task so the raw file is flushed and closed before
     * encodeFile reads it.
     */
    private AsyncTask<Void, Integer, Void> mWriteTask;
 // 定义的录音对象  
    private AudioRecord mRecorder;  
    // 定义一个缓冲区  
    private short[] mBuffer;  
    private int mPreviousVUMax;
    
    /**
     * Shared by AudioRecord and initEncoder, so the encoder's input rate matches the recorded
     * samples.
     */
    public static final int SAMPLE_RATE = 16000;  
    /**
     * One channel, matching the CHANNEL_IN_MONO setting in initRecorder.
     */
    public static final int NUM_CHANNELS = 1;  
    public static final int BITRATE = 128;  
    public static final int MODE = 1;  
    public static final int QUALITY = 2;  
    static {        
        System.loadLibrary("mp3lame");  
    }  
    private String module;
    private String scope;
    private String detailid;
    /**
     * Raw screen Y of the finger at ACTION_DOWN; y2 holds the latest Y, and a rise of more than 30
     * pixels marks the gesture as cancelled.
     */
    private float y1;
    private float y2;
    
    /**
     * Runs the base class check first and builds nothing if it returns false. The order matters:
     * initView creates dataList and chatAdapter, which the loading lines below use, and receive()
     * starts the repeating poll.
     */
    @Override
    protected boolean _onCreate(Bundle savedInstanceState)
    {
        // Registers with AppClose even before the base check, so the activity is known to AppClose
        // whatever super._onCreate returns.
        AppClose.getInstance().Add(this);
        if (super._onCreate(savedInstanceState))
        {
            setContentView(R.layout.we_chat);
            initRecorder();
            initEncoder(NUM_CHANNELS, SAMPLE_RATE, BITRATE, MODE, QUALITY);
            pool = Executors.newFixedThreadPool(3);
            Intent intent = getIntent();
            
            detailid =intent.getStringExtra("detailid");
            title = intent.getStringExtra("title");
            
            // Avatar address of the contact, looked up in the local database by detailid and used
            // by the adapter for incoming rows.
            image = SQLTransaction.getInstance().queryFaceUrlByID(detailid);
            module = intent.getStringExtra("moduleid");
            scope = intent.getStringExtra("scopeid");
            // Without a scopeid extra, falls back to the saved "scopeid" preference, or "" if none
            // is stored.
            if(scope == null)
            {
                scope = EMobileApplication.mPref.getString("scopeid", "");
            }
            // Kept so the incoming avatar click can reopen the profile with the same extras that
            // started this chat.
            contactIntent = intent;
            mInflater = LayoutInflater.from(this);
            initView();
            
            // dataList is freshly created by initView, so after clear the request is for 0 +
            // FRESH_COUNT = 5 rows.
            dataList.clear();
            dataList.addAll(SQLTransaction.getInstance().getContent(detailid,(dataList.size()+FRESH_COUNT)));
            chatAdapter.notifyDataSetChanged();
            
            // Fetches new messages once; receive then reschedules itself through getMSG every 10
            // seconds.
            receive();
            return true;
        }
        return false;
    }

    /**
     * Sets up the microphone at 16000 Hz, mono, 16-bit PCM with the smallest legal buffer;
     * recording does not begin until startRecorder calls startRecording.
     */
    private void initRecorder() {  
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,  
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);  
        mBuffer = new short[bufferSize];  
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,  
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);  
    }  

    private void initView()
    {
        chatRoot = (RelativeLayout)findViewById(R.id.we_chat_root);
        View wechat_top = findViewById(R.id.wechat_top);
        // An alpha of 180 out of 255 makes the title bar background partly transparent.
        wechat_top.getBackground().setAlpha(180);
        titleView = (TextView)findViewById(R.id.text_wechat_top_middle);
        returnBtn = findViewById(R.id.btn_wechat_top_leftBtn);
        contentEditText = (EditText)findViewById(R.id.wechat_input);
        sendButton = (Button)findViewById(R.id.wechat_send);
        recordLin = (LinearLayout)findViewById(R.id.record_lin);
        micText = (TextView)findViewById(R.id.mic_tv);
        chatListView = (RefreshableListView)findViewById(R.id.wechat_list);
        dataList = new ArrayList<Map<String, String>>();
        chatAdapter = new ChatAdapter();
        chatListView.setAdapter(chatAdapter);
        setListRefresh();
        recordMic = (ImageView)findViewById(R.id.mic_record);
        recordPress = (TextView)findViewById(R.id.record_press);
        // Press starts recording, moving shows a cancel or keep hint, and release stops recording
        // and sends the voice message unless the finger was lifted more than 30 pixels above where
        // it went down.
        recordPress.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    record(); 
                    y1 = event.getRawY();  
                }  
                if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    y2 = event.getRawY();  
                    // For example, a press at y1 = 800 moved to y2 = 760 rises 40 pixels, so the
                    // cancel hint shows on a half-transparent red background; at y2 = 780 the rise
                    // is 20 and the normal hint returns.
                    if((y1 - y2) > 30)
                    {
                        micText.setText(getResources().getString(R.string.message_upfigner));
                        micText.setBackgroundColor(Color.parseColor("#80FF0000"));
                    } 
                    else
                    {
                        micText.setText(getResources().getString(R.string.message_upslip));
                        micText.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP)
                {  
                    // stopRecorder blocks until the writer task ends and encoding finishes, so
                    // currentRecordPath is final when it is read below.
                    stopRecorder();  
                    micText.setBackgroundColor(Color.parseColor("#00000000"));
                    
                    y2 = event.getRawY();  
                    // A cancelled gesture adds no row and sends nothing; the recorded file stays
                    // on disk.
                    if((y1 - y2) > 30)
                    {
                    }
                    else {
                        final Map<String, String> map = new HashMap<String, String>();
                        map.put("uuid", StringUtil.getUid());
                        map.put("create_date",
                                StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
                        map.put("content_type", TYPE_VOICE + "");
                        map.put("content", currentRecordPath);
                        map.put("contact_id", detailid);
                        map.put("create_type", "1");
                        // The row is stored before is_show_progress is added, so the database copy
                        // does not carry that flag.
                        SQLTransaction.getInstance().insert("MessageRecord",
                                map);
                        map.put("is_show_progress", "1");

                        dataList.add(map);
                        chatAdapter.notifyDataSetChanged();
                        chatListView.setSelection(dataList.size() - 1);
                        
                        // The upload runs on a plain thread because sendMediaMsg blocks on the
                        // network; the row is then refreshed through mHandler on the UI thread.
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                File imgfile = new File(map.get("content"));
                                String id = WeChatActivity.this.sendMediaMsg(imgfile, "voice" ,map.get("uuid"));
                                
                                // Only the reply "1" counts as success, so a null from a failed
                                // upload marks the row and its stored copy as failed ("1").
                                if ("1".equals(id)) {
                                    SQLTransaction.getInstance().updateContent(
                                            "MessageRecord", map.get("uuid"),
                                            "0");
                                    map.put("send_status", "0");
                                } else {
                                    SQLTransaction.getInstance().updateContent(
                                            "MessageRecord", map.get("uuid"),
                                            "1");
                                    map.put("send_status", "1");
                                }
                                map.put("is_show_progress", "0");
                                Message m = new Message();
                                m.what = MESSAGE_WHAT_THUMBILE;
                                mHandler.sendMessage(m);
                            }
                        }).start();
                    }
                }
                return false;
            } 
        });
        toRecord = (ImageButton)findViewById(R.id.torecord);
        toRecord.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles between voice mode, which shows the press-to-record bar, and text mode,
                // which shows the input box and send button.
                if (!isRecordMode)
                {
                    isRecordMode = true;
                    toRecord.setBackgroundResource(R.drawable.message_word);
                    recordPress.setVisibility(View.VISIBLE);
                    contentEditText.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);
                }
                else
                {
                    isRecordMode = false;
                    toRecord.setBackgroundResource(R.drawable.message_speech);
                    recordPress.setVisibility(View.GONE);
                    contentEditText.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            }
        });

        selectImg = (ImageButton)findViewById(R.id.select_img);
        selectImg.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Hides the soft keyboard before showing the picture source popup anchored on the
                // button.
                hideOrShowSoftInput(false, contentEditText);
                initPopView(v);
            }
        });
        
        titleView.setText("与"+title+"的聊天");
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stored in the msg field, which sendMediaMsg later reads as its text argument.
                msg = contentEditText.getText().toString();
                msg = msg.trim();
                if (!msg.equals(""))
                {
                    send(msg);
                }
                else
                {
                    // Input that is empty after trimming, such as only spaces, is cleared and a
                    // toast is shown instead of sending.
                    contentEditText.setText("");
                    Toast.makeText(WeChatActivity.this, WeChatActivity.this.getResources().getString(R.string.content_is_empty),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        returnBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Empties the host frame's right pane; this activity is not finished here.
                FrameActivity.rightArea.removeAllViews();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Cancels any pending poll before releasing the microphone and the native encoder, so no
     * further receive call is scheduled.
     */
    @Override
    protected void onDestroy() 
    {
        mHandler.removeCallbacks(getMSG);
        mRecorder.release();
        destroyEncoder();
        super.onDestroy();
    }
    
    /**
     * Builds a time-stamped .raw path under the send audio folder and starts recording, or shows a
     * toast when no storage root is available. A press at 14:03:05 gives a file name ending in
     * 140305.raw, so two presses within the same second reuse one name.
     */
    private void record()
    {
        String recordPath =getSDPath();
        Log.i(TAG, "recordPath---->"+(null==recordPath));
        if (null != recordPath)
        {
            File rootDir = new File(recordPath + File_AUDIO_SEND_DIR);

            if (!rootDir.exists())
            {
                rootDir.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date();
            String str = dateFormat.format(curDate);

            currentRecordPath = rootDir.getAbsolutePath() + "/record_" + str + ".raw";
            File recordFile = new File(currentRecordPath);
            if (!recordFile.exists())
            {
                try
                {
                    recordFile.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            Log.i(TAG, recordFile.getPath() );
            // Guards against a second writer task if a new press arrives while a recording is
            // still running.
            if (!mIsRecording)
            {
                startRecorder();
            }
        }
        else{
            DisplayToast("No SDCard!");
        }
    }
 
    /** 
     * 开始录音 
     */  
    public void startRecorder() 
    {  
        try {  
                mIsRecording = true;
                recordLin.setVisibility(View.VISIBLE);
            mRecorder.startRecording();  
            File file = new File(currentRecordPath);
            startBufferedWrite(file); 
                Log.d(TAG, "af mRecorder.prepare()");
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }  
    
    /** 
     * 将pcm音频数据写到文件中 
     *  
     * @param file 
     */  
    private void startBufferedWrite(final File file)
    {  
        mWriteTask = new AsyncTask<Void, Integer, Void>() {  
            @Override  
            protected Void doInBackground(Void... params) 
            {  
                DataOutputStream output = null;  
                try 
                {  
                    output = new DataOutputStream(new BufferedOutputStream(  
                            new FileOutputStream(file)));  
                    while (mIsRecording) 
                    {  
                        // A negative return from read means an error; the loop below then writes
                        // nothing and no level is published.
                        int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);  
                        double sum = 0;  
                        for (int i = 0; i < readSize; i++) {  
                            output.writeShort(mBuffer[i]);  
                            // The int product cannot overflow: the largest square, 32768 × 32768 =
                            // 1073741824, fits in an int.
                            sum += mBuffer[i] * mBuffer[i];  
                        }  
                        if (readSize > 0) 
                        {  
                            // Mean of the squares; its square root is the RMS level. For samples
                            // 300 and -400, sum = 90000 + 160000 = 250000, the mean is 125000 and
                            // the level is about 353.
                            final double amplitude = sum / readSize;  
                            // 使用publishProgress方法发送计算后振幅大小  
                            publishProgress((int) Math.sqrt(amplitude));  
                        }  
                    }  
                } catch (IOException e) 
                { 
                    showWriteError(e);
                } 
                finally 
                {  
                    if (output != null) 
                    {  
                        try 
                        {  
                            output.flush();  
                        } catch (IOException e) {  
                            showWriteError(e);
                        } finally
                        {  
                            try {  
                                output.close();  
                            } catch (IOException e) {  
                                showWriteError(e);
                            }  
                        }  
                    }  
                }  
                return null;  
            }  
  
            // 他会自动在主线程中运行,正好用去实时显示振幅大小  
            @Override  
            protected void onProgressUpdate(Integer... values) {  
                // Maps the level to one of four microphone images: up to 100, 101 to 500, 501 to
                // 1000, and above 1000. The level 353 from the example shows icon_power_1.
                if (values[0] <= 100) 
                {  
                    recordMic.setImageResource(R.drawable.icon_power_0);
                } else if (values[0] > 100 && values[0] <= 500) 
                {  
                    recordMic.setImageResource(R.drawable.icon_power_1);
                } else if (values[0] > 500 && values[0] <= 1000) 
                {  
                    recordMic.setImageResource(R.drawable.icon_power_2);
                } else 
                {  
                    recordMic.setImageResource(R.drawable.icon_power_3);
                }  
                super.onProgressUpdate(values);  
            }  
  
        }.execute();  
    }  
    
    /** Shows the writer task's IO error on the UI thread, as a toast needs a looper. */
    private void showWriteError(final IOException e)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(WeChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Native encoder from the mp3lame library: initEncoder runs in _onCreate before any encodeFile
     * call, and destroyEncoder runs in onDestroy.
     */
    private native void initEncoder(int channels, int sampleRate, int bitrate, int mode, int quality);

    private native void destroyEncoder();

    /**
     * Converts the raw file at sourcePath into targetPath; stopRecorder treats a return of 0 as
     * success.
     */
    private native int encodeFile(String sourcePath, String targetPath);
    /** 
     * 停止录音 
     */  
    public void stopRecorder() 
    {  
        try 
        {  
            Log.d(TAG, "Stop recording ...");  
            recordLin.setVisibility(View.GONE);
            if (mIsRecording)
            {
                // The flag is cleared before stopping the recorder so the writer loop exits after
                // its current read.
                mIsRecording = false;  
                mRecorder.stop();  
                // Blocks until doInBackground returns, which happens after the file is closed in
                // its finally block.
                mWriteTask.get();
                // Swaps the extension, so ".../record_140305.raw" becomes ".../record_140305.mp3".
                String targetPath = currentRecordPath.substring(0, currentRecordPath.lastIndexOf("."));
                targetPath = targetPath+".mp3";
                
                int result =  encodeFile(currentRecordPath, targetPath);
                // On success the raw file is deleted and the mp3 becomes the path that is sent; on
                // any other result the raw file stays and its path is sent instead.
                if(result == 0)
                {
                    File rawFile = new File(currentRecordPath);
                    if(rawFile.isFile()&&rawFile.exists())
                    {
                        rawFile.delete();
                    }
                    currentRecordPath = targetPath;
                }
            }
        } catch (Exception e) 
        {  
            e.printStackTrace();
        }
    }
    
    /**
     * Called after the send result is known, so the stored text row includes send_status and
     * is_show_progress.
     */
    private void addMsgToDataBase(Map<String, String> map)
    {
        SQLTransaction.getInstance().insert("MessageRecord", map);
    }

    /**
     * Shows the text row at once with a spinner and clears the input, then sends it through
     * EMobileTask, whose value or exception goes to one of the two callbacks. Unlike picture and
     * voice rows, a text row is written to the database only after the outcome is known, with
     * send_status "0" for success and "1" for failure.
     */
    private void send(String txt)
    {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("uuid", StringUtil.getUid());
        map.put("create_date", StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
        map.put("content_type", TYPE_TEXT + "");
        map.put("content", txt);
        map.put("contact_id", detailid);
        map.put("create_type", "1");
        map.put("is_show_progress", "1");
        
        dataList.add(map);
        chatAdapter.notifyDataSetChanged();
        chatListView.setSelection(dataList.size()-1);
        
        contentEditText.setText("");
        
        EMobileTask.doAsync(this, null, null, new Callable<String>()
        {
            @Override
            public String call()
                    throws Exception
            {
                String id = "";
                // Sends the txt parameter, not the msg field that the next send button press overwrites.
                id = EMobileHttpClientData.sendWeiXinMSG(module, scope, "sendmsg", txt, detailid, null, null);
                return id;
            }

        }, new Callback<String>()
        {

            @Override
            public void onCallback(String pCallbackValue)
            {
                Log.i("chat_debug","发送文本消息回调--发送成功吗？-->"+pCallbackValue);
                // Only "1" is success; any other reply, including null, marks the row failed so
                // the retry icon appears.
                if ("1".equals(pCallbackValue))
                {
                    map.put("is_show_progress", "0");
                   map.put("send_status", "0");
                }
                else
                {
                    map.put("send_status", "1");
                    chatAdapter.notifyDataSetChanged();
                }
                map.put("is_show_progress", "0");
                chatAdapter.notifyDataSetChanged();
                addMsgToDataBase(map);
            }
        }, new Callback<Exception>()
        {

            // An exception counts as a failed send: the spinner stops, the row is marked failed
            // and is stored.
            @Override
            public void onCallback(Exception pCallbackValue)
            {
                map.put("is_show_progress", "0");
                map.put("send_status", "1");
                chatAdapter.notifyDataSetChanged();
                addMsgToDataBase(map);
            }

        });
    }

    /**
     * Blocking upload used by worker threads. It sends the file with its name, a content type
     * (image/png for "image", audio/amr for anything else) and the row uid as uploadKey. It
     * returns the server reply, or null if the call throws. The text argument is the msg field,
     * which holds the last text read by the send button or null if that button was never pressed.
     */
    private String sendMediaMsg(File mediaFile, String msgType,String uid)
    {
        String id = null;
        Map<String, String> data = null;
        String contentType;
        if (msgType.equals(MSG_TYPE_IMG))
        {
            contentType = "image/png";
        }
        else
        {
            contentType = "audio/amr";
        }
        data = new HashMap<String, String>();
        data.put("uploadFileName", mediaFile.getName());
        data.put("uploadContentType", contentType);
        data.put("uploadKey", uid);   
        
        try
        {
            id = EMobileHttpClientData.sendWeiXinMediaMSG(module, scope, "sendmsg", msg,
                    detailid, msgType, data, mediaFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Wraps receive in a Runnable so mHandler can post it and onDestroy can remove it by
     * reference.
     */
    private Runnable getMSG = new Runnable()
    {
        @Override
        public void run()
        {
            receive();
        }
    };
    
    /**
     * Asks the server for new messages for this contact, appends any returned rows and scrolls to
     * the last one; errors are ignored. The next poll is posted as soon as the request is started,
     * not when it finishes, so polls come every 10 seconds however long each request takes.
     */
    private void receive()
    {
        EMobileTask.doAsync(this, null, null, new Callable<ArrayList<Map<String, String>>>()
        {
            @Override
            public ArrayList<Map<String, String>> call() throws Exception {
                ArrayList<Map<String, String>> ret = null;
                ret = EMobileHttpClientData.getWeiXinMSG(module, scope, "msglist",
                        detailid, WeChatActivity.this);
                return ret;
            }
            
        }, new Callback<ArrayList<Map<String, String>>>()
        {
            @Override
            public void onCallback(ArrayList<Map<String, String>> pCallbackValue) 
            {
                Log.i("chat_debug","Chat 收到消息--------callback, 消息的数量---->"+pCallbackValue.size());
                if (pCallbackValue.size() > 0)
                {
                    
                    dataList.addAll(pCallbackValue);
                    chatAdapter.notifyDataSetChanged();
                    chatListView.setSelection(dataList.size()-1);
                    
                }
            }
            
        }, new Callback<Exception>()
        {
            @Override
            public void onCallback(Exception pCallbackValue)
            {

            }
        });
        // 10000 ms, which gives a 10-second polling interval; onDestroy cancels it through getMSG.
        mHandler.postDelayed(getMSG, 10000);
    }
    
    /**
     * Created during construction on the UI thread, so handleMessage runs there and worker threads
     * can use it to touch views. What 0 shows theLarge as a toast, MESSAGE_WHAT_THUMBILE refreshes
     * the list, and 2000 marks the row whose uuid equals msg.obj as failed.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    Toast.makeText(WeChatActivity.this, theLarge, Toast.LENGTH_LONG).show();
                    break;
                case MESSAGE_WHAT_THUMBILE:
                    chatAdapter.notifyDataSetChanged();
                    break;
                case 2000:
                    for (Map<String,String> map : dataList)
                    {
                        // Stops at the first row whose uuid matches; if none matches, nothing
                        // changes.
                        if(map.get("uuid").equals(msg.obj.toString()))
                        {
                            map.put("send_status", "1");
                            map.put("is_show_progress", "0");
                            chatAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
            }
        };
    };
    /**
     * Stored in rows as the strings "0", "1" and "2", which SendFailedOnclickListener compares as
     * strings and getView parses back to ints.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_PIC = 1;
    private static final int TYPE_VOICE = 2;
    /**
     * Last trimmed text read by the send button; sendMediaMsg passes it along with media uploads.
     */
    private String msg;
    private String theLarge;
    private String theThumbnail;
    boolean longClicked = false;

    private boolean isRecordMode = false;
    /**
     * A single player shared by every playback path; starting a new clip stops and releases the
     * previous one first.
     */
    MediaPlayer player;

    private LinearLayout recordLin;

    private int nowPosition = -1;

    /**
     * Fetches a received voice clip or picture into the matching receive folder and then plays it,
     * shows it in imageview, or opens it in DailogActivity when imageview is null. A file that
     * already exists is returned without downloading; otherwise an empty file is created and
     * DownloadMedia's return value becomes the result.
     */
    private void downLoadReceiveImg(final String url, final String fileName, final RemoteImageView imageview ,final int type)
    {
        EMobileTask.doAsync(WeChatActivity.this, null, null, new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                String result = null;
                String rootDirPath = getSDPath();
                if (null == rootDirPath)
                {
                    // With no storage root the result is null, which the voice branch reports with
                    // a failure toast.
                    return null;
                }
                String downloadDirPath = null;
                if (type == TYPE_VOICE)
                {
                    downloadDirPath = rootDirPath + File_AUDIO_RECEIVE_DIR;
                }
                else 
                {
                    downloadDirPath = rootDirPath + File_IMG_RECEIVE_DIR;
                }

                File rootDir = new File(downloadDirPath);
                if (!rootDir.exists())
                {
                    rootDir.mkdirs();
                }
                Log.e("chat_download", fileName + "----->" + url);
                String filePath = downloadDirPath + fileName;
                result = filePath;
                File file = new File(filePath);
                if (!file.exists())
                {
                    try
                    {
                        file.createNewFile();
                        EMobileHttpClient client = EMobileApplication.mClient;
                        result = client.DownloadMedia(url, filePath);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                return result;
            }

        }, new Callback<String>()
        {
            @Override
            public void onCallback(String pCallbackValue)
            {
                Log.i("chat_debug","Chat 收到消息----------pCallbackValue-->"+pCallbackValue);
                if(type == TYPE_VOICE)
                {
                    if (pCallbackValue == null)
                    {
                        Toast.makeText(WeChatActivity.this, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Uri playUri = Uri.parse(pCallbackValue);
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            player.release();
                            player = null;
                        }
                        player = MediaPlayer.create(WeChatActivity.this, playUri);
                        player.start();  
                        // Starts the speaker animation on the adapter's current voiceRunnable; the
                        // completion listener below resets it to the idle icon.
                        chatAdapter.voiceRunnable.updatePlayerVUM(chatAdapter.voiceRunnable);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                chatAdapter.voiceRunnable.removeRun(chatAdapter.voiceRunnable);
                            }
                        });
                    }
                }
                else {
                    if(imageview != null)
                    {
                        Bitmap bitmap = BitmapFactory.decodeFile(pCallbackValue);
                        imageview.setImageBitmap(bitmap);
                    }
                    else {
                        Intent intent = new Intent(WeChatActivity.this, DailogActivity.class);
                        intent.putExtra("filePath", pCallbackValue);
                        intent.putExtra("isComeMsg", true);
                        startActivity(intent);
                    }
                }
            }
        }, new Callback<Exception>()
        {
            @Override
            public void onCallback(Exception pCallbackValue)
            {

            }
        });
    }

    private CameraTool cameraTool;

    /**
     * Lazily gets a CameraTool bound to the frame host, since results arrive through
     * onTabActivityResult. It then shows a two-item popup whose items close it before opening the
     * camera or the gallery. Cropping is off, so the 320 by 320 size is not applied.
     */
    private void initPopView(View v)
    {
        if (cameraTool == null)
        {
            cameraTool = CameraTool.getInstance(FrameActivity.frameActivity);
        }
        cameraTool.setCrop(false, 320, 320);
        final ActionItem item1 = new ActionItem();
        final QuickAction qa = new QuickAction(v);
        item1.setTitle(getResources().getString(R.string.pop_carme));
        item1.setIcon(getResources().getDrawable(R.drawable.album_icon_select));
        item1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                getdismiss(qa);
                cameraTool.takePicture();
            }
        });

        final ActionItem item2 = new ActionItem();

        item2.setTitle(getResources().getString(R.string.pop_album));
        item2.setIcon(getResources().getDrawable(R.drawable.camera_icon_select));
        item2.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                getdismiss(qa);
                cameraTool.getPictureFromGallery();
            }
        });

        qa.addActionItem(item1);
        qa.addActionItem(item2);
        qa.show();
    }

    private void getdismiss(QuickAction qa)
    {
        qa.dismiss();

    }
    
    
    /**
     * Renders dataList with two layouts: incoming rows use chat_from_item and outgoing rows use
     * chat_to_item. A ChatHolder stored in the view tag lets recycled views skip findViewById.
     */
    private class ChatAdapter extends BaseAdapter
    {
        private final int TYPE_FROM = 0;
        private final int TYPE_TO = 1;
        private AsyncImageLoader imagLoader;
        /**
         * The animation of the clip playing now, replaced on each play click and also used by
         * downLoadReceiveImg.
         */
        VoiceRunnable voiceRunnable; 

        public ChatAdapter()
        {
            imagLoader = AsyncImageLoader.getIntance();
        }

        @Override
        public int getCount()
        {
            return dataList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Returns TYPE_FROM when RECEIVE ends with the row's create_type, which holds for "0";
            // rows this screen creates carry "1" and get TYPE_TO.
            if (RECEIVE.endsWith(dataList.get(position).get("create_type")))
            {
                return TYPE_FROM;
            }
            else
            {
                return TYPE_TO;
            }

        }

        @Override
        public int getViewTypeCount()
        {
            // Must equal the number of values getItemViewType can return (0 and 1) so ListView
            // keeps a separate recycled pool for each layout and never passes a view of the wrong
            // layout as convertView.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ChatHolder chatHolder = null;

            if (null == convertView)
            {
                chatHolder = new ChatHolder();
                switch (getItemViewType(position))
                {
                    case TYPE_FROM:
                        convertView = mInflater.inflate(R.layout.chat_from_item, null);
                        chatHolder.headPic = (RemoteImageView)convertView.findViewById(R.id.chat_from_image);
                        chatHolder.contentPic = (ImageView)convertView.findViewById(R.id.content_pic);
                        chatHolder.contentVoice = (ImageView)convertView.findViewById(R.id.content_voice);
                        chatHolder.contentText = (TextView)convertView.findViewById(R.id.content_text);
                        chatHolder.createDate = (TextView)convertView.findViewById(R.id.tv_time);
                        break;
                    case TYPE_TO:
                        convertView = mInflater.inflate(R.layout.chat_to_item, null);
                        chatHolder.headPic = (RemoteImageView)convertView.findViewById(R.id.chat_to_image);
                        chatHolder.contentPic = (ImageView)convertView.findViewById(R.id.content_pic);
                        chatHolder.contentVoice = (ImageView)convertView.findViewById(R.id.content_voice);
                        chatHolder.contentText = (TextView)convertView.findViewById(R.id.content_text);
                        chatHolder.sendFailed = (ImageView)convertView.findViewById(R.id.chat_item_send_failed);
                        chatHolder.sendProgrBar = (ProgressBar)convertView
                                .findViewById(R.id.chat_item_send_prg);
                        chatHolder.createDate = (TextView)convertView.findViewById(R.id.tv_time);
                        break;
                    default:
                        break;
                }
                convertView.setTag(chatHolder);
            }
            else
            {
                chatHolder = (ChatHolder)convertView.getTag();
            }
            // 日期
            if (position > 0
                    && !StringUtil.compareTime(dataList.get(position).get("create_date"),
                            dataList.get(position - 1).get("create_date"), BETTWEEN_TIME))
            {
                // Reached for every row after the first when StringUtil.compareTime returns false
                // for this row's and the previous row's dates with BETTWEEN_TIME, so the first row
                // always shows its time.
                chatHolder.createDate.setVisibility(View.GONE);
            }
            else
            {
                chatHolder.createDate.setVisibility(View.VISIBLE);
                chatHolder.createDate.setText(dataList.get(position).get("create_date"));
            }

            // 头像
            switch (getItemViewType(position))
            {
                case TYPE_FROM:
                    // For a serverAdd containing "client", that part becomes "downloadpic",
                    // followed by "?url=" with the contact's stored avatar and "&thumbnail=1".
                    String createUserImg = new StringBuilder(Constants.serverAdd.replace("client", "downloadpic"))
                            .append("?url=").append(image)
                            .append("&thumbnail=1").toString();

                    chatHolder.headPic.setImageUrl(createUserImg);
                    
                    // The tag tells ContactOnclickListener which profile to open: 0 for the
                    // contact, 1 for the signed-in user.
                    chatHolder.headPic.setTag(0);
                    chatHolder.headPic.setOnClickListener(new ContactOnclickListener());
                    break;
                case TYPE_TO:
                    chatHolder.headPic.setImageUrl(new StringBuilder(Constants.serverAdd.replace("client", "downloadpic"))
                    .append("?url=").append(Constants.headpic).toString());
                    chatHolder.headPic.setTag(1);
                    chatHolder.headPic.setOnClickListener(new ContactOnclickListener());
                    // sendFailed and sendProgrBar exist only in the outgoing layout, which is why
                    // they are touched only in this branch. The position tag lets the retry icon
                    // find its row.
                    chatHolder.sendFailed.setVisibility("1".equals(dataList.get(position).get("send_status")) ? View.VISIBLE
                            : View.GONE);
                    chatHolder.sendFailed.setTag(position);
                    chatHolder.sendFailed.setOnClickListener(new SendFailedOnclickListener());
                    chatHolder.sendProgrBar.setVisibility("1".equals(dataList.get(position).get(
                            "is_show_progress")) ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }

            // 内容
            switch (Integer.parseInt(dataList.get(position).get("content_type")))
            {
                case TYPE_TEXT:
                    chatHolder.contentText.setText(dataList.get(position).get("content").toString());
                    chatHolder.contentText.setVisibility(View.VISIBLE);
                    chatHolder.contentPic.setVisibility(View.GONE);
                    chatHolder.contentVoice.setVisibility(View.GONE);
                    break;
                case TYPE_PIC:
                    chatHolder.contentPic.setImageResource(R.drawable.sms_default);
                    
                    // Incoming pictures are loaded by URL from content_big_img: a cached drawable
                    // is shown at once, and otherwise the loader callback sets it later. Outgoing
                    // pictures are read from the local file path in content, and both are passed
                    // through ImageUtils.getBitmap with 2.
                    if (getItemViewType(position) == TYPE_FROM)
                    {
                        String fileName_tmp = dataList.get(position).get("content_big_img").toString();
                        String realFileName = new StringBuilder(Constants.serverAdd.replace("client",
                                "downloadpic")).append("?url=").append(fileName_tmp)
                                .append("&from=emessage").toString();
                        
                        Drawable defaultHeadImage = imagLoader.loadDrawable(realFileName, fileName_tmp, chatHolder.contentPic, new AsyncImageLoader.ILoadImageCallback() {
                            
                            @Override
                            public void onObtainDrawable(
                                    Drawable drawable, ImageView imageView) {
                                imageView.setImageDrawable(ImageUtils.getDrawable(ImageUtils.getBitmap(
                                        ImageUtils.getBytes(drawable), 2)));
                            }
                        });
                        if (null != defaultHeadImage)
                        {
                            chatHolder.contentPic.setImageDrawable(ImageUtils.getDrawable(ImageUtils.getBitmap(
                                    ImageUtils.getBytes(defaultHeadImage), 2)));
                        }
                    }
                    else {
                        String fileName_tmp = dataList.get(position).get("content").toString();
                        chatHolder.contentPic.setImageDrawable(ImageUtils.getDrawable(ImageUtils
                                .getBitmap(FileUtils.getFileBytes(new File(fileName_tmp)), 2)));
                    }
                    
                    // The row position in the tag lets ShowLargePicListener find the row to open
                    // in full.
                    chatHolder.contentPic.setTag(position);
                    chatHolder.contentPic.setOnClickListener(new ShowLargePicListener());
                    chatHolder.contentPic.setVisibility(View.VISIBLE);
                    chatHolder.contentVoice.setVisibility(View.GONE);
                    chatHolder.contentText.setVisibility(View.GONE);
                    break;
                case TYPE_VOICE:
                    // The tag holds the clip location from content, a remote address for incoming
                    // rows and a local file path for outgoing ones, and the flag picks the
                    // animation frames.
                    if (getItemViewType(position) == TYPE_FROM)
                    {
                        chatHolder.contentVoice.setImageResource(R.drawable.message_accept);
                        chatHolder.contentVoice.setTag(dataList.get(position).get("content"));
                        VoiceOnclickListener voiceOnclickListener = new VoiceOnclickListener(true);
                        chatHolder.contentVoice.setOnClickListener(voiceOnclickListener);
                    }
                    else {
                        chatHolder.contentVoice.setTag(dataList.get(position).get("content"));
                        chatHolder.contentVoice.setImageResource(R.drawable.message_sound);
                        VoiceOnclickListener voiceOnclickListener = new VoiceOnclickListener(false);
                        chatHolder.contentVoice.setOnClickListener(voiceOnclickListener);
                    }
                    chatHolder.contentVoice.setVisibility(View.VISIBLE);
                    chatHolder.contentText.setVisibility(View.GONE);
                    chatHolder.contentPic.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            return convertView;
        }

        private class ChatHolder
        {
            public ImageView sendFailed;
            public ProgressBar sendProgrBar;
            public RemoteImageView headPic;
            public TextView contentText;
            public ImageView contentPic;
            public ImageView contentVoice;
            public TextView createDate;
        }

        /**
         * Stops the previous animation and player, then plays the clip named by the clicked view's
         * tag while animating that view. If MediaPlayer.create returns null, the start call throws
         * and the catch shows a playback error toast.
         */
        private class VoiceOnclickListener implements View.OnClickListener
        {
            boolean isComeMsg;
            public VoiceOnclickListener(boolean isComeMsg) {
                this.isComeMsg = isComeMsg;
            }
            
            @Override
            public void onClick(View v)
            {
                String url = (String)v.getTag();
                if (url != null) {
                    if (voiceRunnable != null) {
                        voiceRunnable.removeRun(voiceRunnable);
                    }
                    voiceRunnable = new VoiceRunnable((ImageView)v, isComeMsg);
                    Uri playUri = Uri.parse(url);
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                        player = null;
                    }
                    if (playUri != null) {
                        player = MediaPlayer.create(WeChatActivity.this, playUri);
                        try {
                            player.start();
                            // Starts the 500 ms frame loop on the new runnable; onCompletion
                            // cancels it and restores the idle icon.
                            voiceRunnable.updatePlayerVUM(voiceRunnable);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    voiceRunnable.removeRun(voiceRunnable);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(WeChatActivity.this, "播放异常！", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

    }

    /**
     * Opens DailogActivity with the clicked row's big image, content and create_type so it can
     * show the full picture from the server or from the local file.
     */
    private class ShowLargePicListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) 
        {
            int index = (Integer)view.getTag();
            Map<String, String> clickItemMap = dataList.get(index);
            Intent intent = new Intent();
            intent.putExtra("content_big_img", clickItemMap.get("content_big_img"));
            intent.putExtra("content", clickItemMap.get("content"));
            intent.putExtra("create_type", clickItemMap.get("create_type"));
            intent.setClass(WeChatActivity.this, DailogActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Picks the resend path from the row's content_type string: "0" text, "1" picture, "2" voice;
     * any other value does nothing.
     */
    private class SendFailedOnclickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View arg0)
        {
            int index = (Integer)arg0.getTag();
            Map<String, String> map = dataList.get(index);
            if ("0".equals(map.get("content_type")))
            {
                reSendText(map);
            }
            else if ("1".equals(map.get("content_type")))
            {
                reSendPic(map);
            }
            else if ("2".equals(map.get("content_type")))
            {
                reSendVoice(map);
            }
        }
    }

    /**
     * Opens a profile inside the host frame: tag 0 reuses the intent that started this chat with
     * the title added, and tag 1 builds one for the signed-in user. MainUserInfo is started
     * through the LocalActivityManager under the id "Main", and its window's decor view replaces
     * everything in the right pane.
     */
    private class ContactOnclickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = null;
            
            int index = (Integer)view.getTag();
            if(index == 0)
            {
                intent = contactIntent;
                intent.putExtra("title", title);
            }
            else if (index == 1) 
            {
                intent = new Intent();
                intent.putExtra("url",Constants.serverAdd+"?method=getuser"+"&userid="+Constants.contactItem.id);
                intent.putExtra("title", Constants.contactItem.lastname);
                intent.putExtra("icon", Constants.headpic);
            }
            intent.setClass(WeChatActivity.this, MainUserInfo.class);
            Window window = getLocalActivityManager().startActivity("Main", intent);
            View v = window.getDecorView();
            
            FrameActivity.rightArea.removeAllViews();
            FrameActivity.rightArea.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Frame loop for the speaker icon while a clip plays. Each call draws the frame for playVU,
     * advances the counter and reposts voiceRun after 500 ms. Callers pass the runnable itself, so
     * it keeps reposting until removeRun cancels it and restores the idle icon.
     */
    class VoiceRunnable implements Runnable
    {
        final ImageView view ;
        final boolean isComeMsg ;
        VoiceRunnable voiceRun;
        
        public VoiceRunnable(ImageView view , boolean isComeMsg) {
            this.view = view;
            this.isComeMsg = isComeMsg;
        }
        
        @Override
        public void run() {
            // Reposts the same stored instance so the loop continues with one runnable that
            // removeRun can cancel.
            updatePlayerVUM(voiceRun);
        }

        public void updatePlayerVUM(VoiceRunnable voiceRun) {
            // Update the voice animation frame
            this.voiceRun = voiceRun;
            if (isComeMsg) {
                if (playVU == 0) {
                    view.setImageResource(R.drawable.message_accept0);
                } else if (playVU == 1) {
                    view.setImageResource(R.drawable.message_accept1);
                } else if (playVU == 2) {
                    view.setImageResource(R.drawable.message_accept2);
                } else {
                    view.setImageResource(R.drawable.message_accept3);
                }
            } else {
                if (playVU == 0) {
                    view.setImageResource(R.drawable.message_sound0);
                } else if (playVU == 1) {
                    view.setImageResource(R.drawable.message_sound1);
                } else if (playVU == 2) {
                    view.setImageResource(R.drawable.message_sound2);
                } else {
                    view.setImageResource(R.drawable.message_sound3);
                }
            }
            // Wraps after 3, so frames run 0, 1, 2, 3, 0: frame 3 shows at 1500 ms and frame 0
            // again at 2000 ms.
            playVU++;
            if (playVU > 3) {
                playVU = 0;
            }
            // Re-run again
            mHandler.postDelayed(voiceRun, 500);
        }
        
        public void removeRun(VoiceRunnable voiceRun) {
            mHandler.removeCallbacks(voiceRun);
            if (isComeMsg) {
                view.setImageResource(R.drawable.message_accept);
            } else {
                view.setImageResource(R.drawable.message_sound);
            }
        }
    }
    
    /**
     * Shared by every VoiceRunnable, so a new animation starts from whatever frame the last one
     * reached.
     */
    private int playVU = 0;
    
    /**
     * Retries a failed picture upload on a worker thread. Success sets status "0" in the row and
     * the database; failure leaves the existing "1", and the spinner is cleared either way through
     * mHandler.
     */
    private void reSendPic(final Map<String, String> map)
    {
        map.put("is_show_progress", "1");
        chatAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                File imgfile = new File(map.get("content"));
                String id = WeChatActivity.this.sendMediaMsg(imgfile, "image" ,map.get("uuid"));
                
                if ("1".equals(id)) {
                    SQLTransaction.getInstance().updateContent(
                            "MessageRecord", map.get("uuid"),
                            "0");
                    map.put("send_status", "0");
                }
                map.put("is_show_progress", "0");
                Message m = new Message();
                m.what = MESSAGE_WHAT_THUMBILE;
                mHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Same retry flow as reSendPic, uploading the row's file as "voice".
     */
    private void reSendVoice(final Map<String, String> map)
    {
        map.put("is_show_progress", "1");
        chatAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                File imgfile = new File(map.get("content"));
                String id = WeChatActivity.this.sendMediaMsg(imgfile, "voice" ,map.get("uuid"));
                
                if ("1".equals(id)) {
                    SQLTransaction.getInstance().updateContent(
                            "MessageRecord", map.get("uuid"),
                            "0");
                    map.put("send_status", "0");
                }
                map.put("is_show_progress", "0");
                Message m = new Message();
                m.what = MESSAGE_WHAT_THUMBILE;
                mHandler.sendMessage(m);
            }
        }).start();
    }
    
    /**
     * Retries a text row with its stored content. An exception is only logged, leaving the row
     * marked failed, and the spinner is cleared in every case.
     */
    private void reSendText(final Map<String, String> map)
    {
        map.put("is_show_progress", "1");
        chatAdapter.notifyDataSetChanged();
                final Thread sendText = new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        String id = "";
                                try
                                {
                                    id = EMobileHttpClientData.sendWeiXinMSG(module, scope, "sendmsg", map.get("content"), detailid, null, null);
                                    if ("1".equals(id)) {
                                        SQLTransaction.getInstance().updateContent(
                                                "MessageRecord", map.get("uuid"),
                                                "0");
                                        map.put("send_status", "0");
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                map.put("is_show_progress", "0");
                                Message m = new Message();
                                m.what = MESSAGE_WHAT_THUMBILE;
                                mHandler.sendMessage(m);
                    }
                });
                sendText.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean retValue = false;
        // getRepeatCount() == 0 reacts only to the first event of a held back key, so holding it
        // does not call finish repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            WeChatActivity.this.finish();
            retValue = true;
        }
        else
        {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }
    
    /**
     * Pull-to-refresh reloads from the local database with FRESH_COUNT more rows than are shown
     * and replaces the whole list. For example, 12 rows lead to a request for 17, which then
     * replace the 12.
     */
    private void setListRefresh()
    {
        chatListView.setonRefreshListener(new RefreshableListView.OnRefreshListener()
        {
            public void onRefresh()
            {
                EMobileTask.doAsync(WeChatActivity.this, null, null,
                        new Callable<ArrayList<Map<String, String>>>()
                        {
                            public ArrayList<Map<String, String>> call() throws Exception
                            {
                                Log.i("chat_debug", "正在获取数据。。。。。。。。。。。。。。。。。。。。");
                                return SQLTransaction.getInstance().getContent(detailid,
                                        (dataList.size() + FRESH_COUNT));
                            }

                        }, new Callback<ArrayList<Map<String, String>>>()
                        {
                            public void onCallback(ArrayList<Map<String, String>> items_tmp)
                            {
                                dataList.clear();
                                dataList.addAll(items_tmp);
                                chatAdapter.notifyDataSetChanged();
                                chatListView.onRefreshComplete();
                            }
                        }, new Callback<Exception>()
                        {
                            public void onCallback(Exception ex)
                            {
                                // On failure the list is made visible, the error is shown, and the
                                // pull indicator is reset so the user can pull again.
                                chatListView.setVisibility(View.VISIBLE);
                                ExceptionWorkAndToast.ExceptionToast(WeChatActivity.this, ex);
                                chatListView.onRefreshComplete();
                            }
                        });
            }
        });
    }
    
    /**
     * Handles picture results only when resultCode is RESULT_OK, forwarding codes 100130 and
     * 100131 to cameraTool and then reading its cache path. A non-empty path becomes a picture
     * row, which is stored first, shown with a spinner and uploaded on a worker thread, exactly
     * like a voice message.
     */
    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {                
                case 100130:
                case 100131:
                    if (cameraTool != null)
                    {
                        cameraTool.onActivityResult(requestCode, resultCode, data);
                        final String path = cameraTool.getCachePath();
                        // An empty cache path means no picture was produced, so no row is added.
                        if (StringUtil.isNotEmpty(path))
                        {
                            File_PATH = path;
                            final Map<String, String> map = new HashMap<String, String>();
                            map.put("uuid", StringUtil.getUid());
                            map.put("create_date",
                                    StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
                            map.put("content_type", TYPE_PIC + "");
                            map.put("content", File_PATH);
                            map.put("contact_id", detailid);
                            map.put("create_type", "1");
                            SQLTransaction.getInstance().insert("MessageRecord",
                                    map);
                            map.put("is_show_progress", "1");

                            dataList.add(map);
                            chatAdapter.notifyDataSetChanged();
                            chatListView.setSelection(dataList.size()-1);
                            
                            new Thread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    File imgfile = new File(map.get("content"));
                                    String id = WeChatActivity.this.sendMediaMsg(imgfile, "image" ,map.get("uuid"));
                                    
                                    if ("1".equals(id)) {
                                        SQLTransaction.getInstance().updateContent(
                                                "MessageRecord", map.get("uuid"),
                                                "0");
                                        map.put("send_status", "0");
                                    } else {
                                        SQLTransaction.getInstance().updateContent(
                                                "MessageRecord", map.get("uuid"),
                                                "1");
                                        map.put("send_status", "1");
                                    }
                                    map.put("is_show_progress", "0");
                                    Message m = new Message();
                                    m.what = MESSAGE_WHAT_THUMBILE;
                                    mHandler.sendMessage(m);
                                }
                            }).start();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
