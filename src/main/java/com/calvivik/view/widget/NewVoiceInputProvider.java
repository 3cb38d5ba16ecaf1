/*
 * Adds a voice-input plugin to the chat input panel. Clicking it checks the record-audio
 * permission, opens a popup sized to the message input area and starts a speech recognizer.
 * Recognition callbacks store partial results in arrival order, join them and push the joined text
 * into the primary text input on each result. The last result, an error or any dismissal of the
 * popup ends the session. Volume callbacks drive the popup's clip drawable, and a loading
 * animation shows between end of speech and the last result.
 */
package com.calvivik.view.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.MsgConversationFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.common.JsonParser;
import com.calvivik.view.util.ActivityUtil;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.fragment.MessageInputFragment;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.TextInputProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *语音功能   需要语音权限！
 *新UI
 */
public class NewVoiceInputProvider extends InputProvider.ExtendProvider
{

    private SpeechRecognizer iatRecognizer;
    /**
     * Partial results keyed by their "sn" value. LinkedHashMap keeps first-insertion order, so
     * joining follows arrival order, and a repeated sn replaces its text in place.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private View frame_loading;
    private ImageView voiceInputLoading;
    /**
     * Set only in obtainPluginDrawable, so that call must come before a click; onPluginClick casts
     * it to the hosting activity.
     */
    private Context context;
    private Animation voiceLoadAnimation;
    private TextView tipTextView;
    /**
     * Volume meter whose level (0 to 10000) decides how much of the image is drawn.
     */
    private ClipDrawable mClipDrawable;
    /**
     * Recreated on each click; the buttons and the recognizer callbacks all close the current one.
     */
    private PopupWindow pop = null;

    public NewVoiceInputProvider(RongContext context)
    {
        super(context);
    }


    @Override
    public Drawable obtainPluginDrawable(Context context)
    {
        // Kept because onPluginClick receives only a view and needs this context to reach the
        // activity and its fragments.
        this.context = context;
        return context.getResources().getDrawable(R.drawable.new_voice_input);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context)
    {
        return context.getString(R.string.voice_input);
    }



    @Override
    public void onPluginClick( View view) {
        // Returns with no popup when the record-audio permission is missing; the helper is given
        // the message to show.
        if (!ActivityUtil.hasPermission((Activity)context,Manifest.permission.RECORD_AUDIO,EMobileApplication.mApplication.getString(R.string.no_audio_permission)))return;
        try {
            // Walks from the activity to the right fragment, the conversation fragment and then
            // the input fragment to size the popup. A wrong cast or a null is caught below, and
            // nothing after it runs.
            WorkCenterPadActivity activiy=(WorkCenterPadActivity)context;
            MsgConversationFragment ms=(MsgConversationFragment)activiy.getCurrentRightFragment();
            ConversationFragment conversationfragment=(ConversationFragment) ms.getChildFragmentManager().findFragmentById(R.id.fr_fragment);
            MessageInputFragment inputFragment = (MessageInputFragment)conversationfragment.getChildFragmentManager().findFragmentById(android.R.id.toggle);

            // The popup covers the input area minus the chat title height. For example, 600 px
            // minus a 48 px title gives 552 px.
            int height=inputFragment.getView().getHeight()-activiy.getResources().getDimensionPixelSize(R.dimen.chat_title_height);
            View popview= View.inflate(context,  R.layout.voice_pop_layout, null);
            pop = new PopupWindow(popview,inputFragment.getView().getWidth(), height,true);
            pop.setOutsideTouchable(true);
            pop.setFocusable(true);
            // Every way of closing the popup, including outside touches, cancels the recognizer
            // here.
            pop.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    if (iatRecognizer != null) {
                        iatRecognizer.cancel();
                    }
                }
            });
            // Setting a background drawable lets the focusable, outside-touchable popup close on
            // touches outside it.
            pop.setBackgroundDrawable(new BitmapDrawable());
            pop.showAtLocation(activiy.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);


            // This button and the close image below behave the same way: they stop and destroy a
            // recognizer that is still listening, then close the popup.
            ImageButton  ibRecordStart=(ImageButton)popview.findViewById(R.id.btn_record_start);
            ibRecordStart.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (iatRecognizer != null && iatRecognizer.isListening()) {
                        // 停止录音
                        iatRecognizer.stopListening();
                        iatRecognizer.destroy();
                    }
                    pop.dismiss();
                }
            });
            ImageView tv_backclose=(ImageView)popview.findViewById(R.id.tv_backclose);
            tv_backclose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (iatRecognizer != null && iatRecognizer.isListening()) {
                        // 停止录音
                        iatRecognizer.stopListening();
                        iatRecognizer.destroy();
                    }
                    pop.dismiss();
                }
            });
            

            frame_loading = popview.findViewById(R.id.frame_loading);
            voiceInputLoading = (ImageView) popview.findViewById(R.id.image_loading);
            voiceLoadAnimation = AnimationUtils.loadAnimation(context, R.anim.voiceinput_loading);
            tipTextView = (TextView) popview.findViewById(R.id.blog_write_blog_tv_tip_textview);
            ImageView voiceWeave = (ImageView) popview.findViewById(R.id.image_volume1);

            // The cast assumes the layout gives this image a clip drawable.
            mClipDrawable = (ClipDrawable) voiceWeave.getDrawable();
            // Recognition starts only after every view is bound, because the callbacks use them.
            showIatInvisble();
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    private void showIatInvisble()
    {

        // Drops text from an earlier session so it is not joined into this one.
        mIatResults.clear();
        // Creates a new recognizer for each session; its parameters are set before startListening.
        iatRecognizer = SpeechRecognizer.createRecognizer(context, null);
        iatRecognizer.setParameter("cloud_grammar", null);
        iatRecognizer.setParameter("domain", "iat");
        iatRecognizer.setParameter("sample_rate", "16000");
        tipTextView.setText(context.getResources().getString(R.string.click_over));
        iatRecognizer.startListening(recognizerListener);

    }




    /**
     * A single listener is shared by all sessions, so oldvolume and level carry over from the
     * previous session.
     */
    private RecognizerListener recognizerListener = new RecognizerListener()
    {
        int oldvolume=0;
        int level=3000;
        @Override
        public void onBeginOfSpeech()
        {

        }
        @Override
        public void onEndOfSpeech()
        {
            // Stopping here makes the recognizer finish and deliver its remaining results. The
            // loading view then shows until the last one arrives.
            if (iatRecognizer != null && iatRecognizer.isListening()) {
                iatRecognizer.stopListening();
            }
            startLoadingAnimation();
        }
        @Override
        public void onError(SpeechError err)
        {

            // This error code gets its own message. Any other error shows the recognizer's
            // description; in both cases the popup is closed.
            if (err.getErrorCode() == 10118) {
                Toast.makeText(context, "你好像没有说话额", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, err.getPlainDescription(true), Toast.LENGTH_LONG).show();
            }
                
            // Stops listening, hides the loading view and dismisses the popup; the dismissal also
            // runs the cancel in the dismiss listener.
            if(iatRecognizer != null && iatRecognizer.isListening()) {
                iatRecognizer.stopListening();
            }
            stopLoadingAnimation();
            pop.dismiss();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj)
        {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast)
        {
            String text = JsonParser.parseIatResult(results.getResultString());
            // Stays null if the JSON cannot be parsed. The text is then stored under a null key,
            // which LinkedHashMap accepts.
            String sn = null;
            try
            {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            mIatResults.put(sn, text);
            // Rebuilds the whole text from all segments each time, so a corrected segment replaces
            // the older one in the input box.
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet())
            {
                resultBuffer.append(mIatResults.get(key));
            }

            TextInputProvider textInputProvider=(TextInputProvider) RongContext.getInstance().getPrimaryInputProvider();
            textInputProvider.setEditTextContent(resultBuffer.toString());
            // Only the last result resets the tip text and the meter and closes the popup.
            if(isLast){
                tipTextView.setText(context.getResources().getString(R.string.click_speak));
                stopLoadingAnimation();
                // 设置录音为最小音量
                mClipDrawable.setLevel(1000);
                pop.dismiss();
            }

        }

        @Override
        public void onVolumeChanged(int volume, byte[] data)
        {
            // Rising volume adds 700, while falling or equal volume takes away 150, and the value
            // is then clamped to 3000..8000. For example, level 3000 with volume going up from 2
            // to 6 gives 3700; the random step then gives 3800 or 3600.
            if(volume>oldvolume){
                level+=700;
            }else if (volume<=oldvolume){
                level-=150;
            }
            if(level>8000)level=8000;
            if(level<3000)level=3000;
            int ran=(int)(Math.random()*10);
            // After the clamp this always holds, so the random step of plus or minus 100 runs on
            // every callback and keeps the meter moving.
            if(level<=8000&&level>=3000){
                if(ran<5){
                    level+=100;
                }else{
                    level-=100;
                }
            }
            mClipDrawable.setLevel(level);
            oldvolume=volume;
        }
    };




    private void startLoadingAnimation()
    {
        // Clearing first makes the animation restart from its beginning if it is already running.
        voiceInputLoading.clearAnimation();
        frame_loading.setVisibility(View.VISIBLE);
        voiceInputLoading.startAnimation(voiceLoadAnimation);
    }

    /**
     * Called on error and on the last result.
     */
    private void stopLoadingAnimation()
    {
        frame_loading.setVisibility(View.GONE);
        voiceInputLoading.clearAnimation();
    }


}
