/*
 * Base for chat screens that prepares the input method manager, the app-wide preferences and
 * screen size on create. It offers helpers to show or hide the keyboard, show a toast and find the
 * SD card path. A receiver for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends for example
 * when Home is pressed, turns message notifications back on.
 */
package com.calvivik.view.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.service.MessageService;
import com.calvivik.view.bean.ScreenInfo;

public class WeChatBaseActivity extends BaseActivity
{

    protected InputMethodManager imm;

    protected SharedPreferences mPref;

    /**
     * Width for pictures, 350/720 of the screen width: 1080 pixels gives 1080*350/720 = 525.
     * Multiplying first keeps integer division from losing precision.
     */
    protected int pictureWith;

    public ScreenInfo screenInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the two calls pair up for each screen.
        receiver = new HomeKeyEventBroadCastReceiver();
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        mPref = EMobileApplication.mPref;
        screenInfo = new ScreenInfo(this);
        pictureWith = screenInfo.getWidthPixels()*350/720;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected void CloseSoftInput(View view)
    {
        // Skips a null view or one not attached to a window, which has no token.
        if (view != null && view.getWindowToken() != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void hideOrShowSoftInput(boolean isShow, EditText view)
    {
        if (isShow)
        {
            imm.showSoftInput(view, 0);
        }
        else
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void DisplayToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getSDPath()
    {
        // Null comes back when external storage is not mounted, so callers must handle it.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist)
        {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    private HomeKeyEventBroadCastReceiver receiver;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * 监听Home键
     */
    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                MessageService.isSendNotify = true;
            }
        }
    }

}
