/*
 * Abstract base for chat screens. Subclasses supply sending of text, images, voice and positions,
 * and sendForwardMsg routes a forwarded message bundle to one of them by its content_type. While a
 * chat screen is resumed it switches message notifications off. It turns them back on at destroy
 * when the screen was opened from a push, and it closes with a slide-right animation on Back.
 */
package com.calvivik.view.base;

import android.os.Bundle;
import android.view.KeyEvent;

import com.calvivik.pad.R;
import com.calvivik.pad.service.MessageService;
import com.calvivik.view.dialog.IFavoriteCharacterDialogListener;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class ChatBaseActivity extends WeChatBaseActivity implements IFavoriteCharacterDialogListener
{

    /**
     * These codes match the content_type values 0 to 3 handled by sendForwardMsg.
     */
    protected static final int TYPE_TEXT = 0;

    protected static final int TYPE_PIC = 1;

    protected static final int TYPE_VOICE = 2;

    protected static final int TYPE_MAP = 3;

    protected final String SEND = "1";

    protected final String RECEIVE = "0";

    protected final int FRESH_COUNT = 5;

    public abstract void send(String text);

    public abstract void sendImage(String imgPath);

    public abstract void sendVoice(String audioPath);

    public abstract void sendPosition(String type, String address);

    private final String File_CHAT = "/Android/data/com.calvivik.view/chat/";

    private final String File_RECEIVE_DIR = "/Android/data/com.calvivik.view/chat/receive/";

    private final String File_SEND_DIR = "/Android/data/com.calvivik.view/chat/send/";

    public final String File_IMG_RECEIVE_DIR = "/Android/data/com.calvivik.view/chat/receive/image/";

    public final String File_AUDIO_RECEIVE_DIR = "/Android/data/com.calvivik.view/chat/receive/audio/";

    public final String File_IMG_SEND_DIR = "/Android/data/com.calvivik.view/chat/send/image/";

    public final String File_AUDIO_SEND_DIR = "/Android/data/com.calvivik.view/chat/send/audio/";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    protected void sendForwardMsg(Bundle bundle)
    {
        // toInt gives -1 for a missing or non-numeric content_type, and -1 matches no case, so
        // nothing is sent.
        int type = NumberUtils.toInt(bundle.getString("content_type"), -1);
        switch (type)
        {
            case 0:// text
                send(bundle.getString("content"));
                break;
            case 1:// img
                sendImage(bundle.getString("content"));
                break;
            case 2:// audio
                sendVoice(bundle.getString("content"));
                break;
            case 3:// position
                // A position passes content as the type argument and content_big_img as the
                // address.
                sendPosition(bundle.getString("content"),
                        bundle.getString("content_big_img"));
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MessageService.isSendNotify = false;
    }

    @Override
    protected void onDestroy()
    {
        // Only a screen started with the fromPush extra set to true turns notifications back on;
        // otherwise this method leaves the flag as it is.
        if (getIntent().getBooleanExtra("fromPush", false))
        {
            MessageService.isSendNotify = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event)
    {
        boolean returnVal = false;
        // Only the first Back press, not key repeats, finishes here; every other key goes to the
        // parent.
        if (KeyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            returnVal = true;
        }
        else
        {
            returnVal = super.onKeyDown(KeyCode, event);
        }
        return returnVal;
    }

}
