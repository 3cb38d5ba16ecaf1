/*
 * Base for the blog activities: it shows each one as a centred window 60% of the screen wide and
 * full height. It also turns failed server replies into either a forced re-login or a toast.
 * Subclasses implement doAfterReceiveErrorData, which showException calls on every failure path
 * except re-login, passing the type value the subclass supplied.
 */
package com.calvivik.view.blog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.common.MobileVersion;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;

import org.json.JSONObject;

/**
 * 微博模块Activity的基类，以窗口形式显示，并集中处理请求出错时的异常
 */
public abstract class BlogBaseActivty extends BaseActivity {

    protected int screenWidth;// 实际的屏幕宽度
    protected int screenHeight;// 实际的屏幕高度
    protected int windowWidth;// 更改窗口宽度之后的窗口宽度
    protected int windowHeight;// 更改窗口高度之后的窗口高度

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before any subclass calls setContentView, which
        // requestWindowFeature needs in order to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();

        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        // For example, a 1280x800 display gives a 768x800 window; screenWidth and screenHeight
        // keep the full size.
        windowWidth = (int) (d.getWidth() * 0.6);
        windowHeight = (int) (d.getHeight() * 1.0);

        p.height = windowHeight;
        p.width = windowWidth;

        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.CENTER);
        // Hides the soft keyboard on entry and pans rather than resizes the window when the
        // keyboard appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * 执行一些出错时必要的动作
     */
    protected abstract void doAfterReceiveErrorData(int type);

    /**
     * 显示未知异常
     */
    protected void showUnKnowException(final Exception e) {
        // Posted to the UI thread so this can be called from request threads.
        runOnUiThread(new Runnable() {
            public void run() {
                ExceptionWorkAndToast.ExceptionToast(BlogBaseActivty.this, e);
            }
        });
    }

    /**
     * 显示一些特殊的异常，比如005用户信息无效
     * json有可能为空
     */
    protected void showException(JSONObject jsonObject, Exception e) {
        // Uses BLOG_SHOW_EXCEPTION_CODE_NULL as the type, for callers with no type-specific
        // cleanup.
        showException(jsonObject, BlogConstant.BLOG_SHOW_EXCEPTION_CODE_NULL, e);
    }

    /**
     * 显示一些特殊的异常，比如005用户信息无效
     * json有可能为空
     */
    protected void showException(JSONObject jsonObject, int type, Exception e) {
        // A response object is read for its errorno and error fields; without one, the caught
        // exception itself is shown.
        if (jsonObject != null) {// has error information
            try {
                String errorno = jsonObject.getString("errorno");
                final String error = jsonObject.getString("error");
                //用户登录信息无效的错误
                if (errorno.equals("005")|| error.contains("错误: 当前用户信息无效，请重新登录(005)")) {
                    // Re-login path: logs out, clears the auto-login and logged-in flags, closes
                    // other activities through AppClose and opens LoginActivity;
                    // doAfterReceiveErrorData is not called here.
                    EMobileHttpClient.sendLogOut();
                    // 自动登录标志位置为false
                    SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
                    editor.putBoolean("autoLogin", false);
                    editor.putBoolean("hasLogined", false);
                    // The stored password is blanked only when a server version is known and
                    // MobileVersion ranks it above 4.5.
                    if (Constants.serverVersion != null
                            && new MobileVersion(Constants.serverVersion).compareTo("4.5") > 0) {
                        editor.putString("password", "");
                    }
                    editor.commit();
                    //关闭所有的Activity
                    AppClose.getInstance().CloseOther();
                    Intent mainIntent = new Intent(this, LoginActivity.class);
                    startActivity(mainIntent);
                } else {
                    //执行一些例行的动作
                    doAfterReceiveErrorData(type);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(BlogBaseActivty.this, "" + error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e1) {
                //出现异常，执行一些例行的动作
                doAfterReceiveErrorData(type);
                // A response lacking errorno or error lands here, so the JSON exception is shown
                // instead of the original one.
                showUnKnowException(e1);
            }
        } else {
            //jsonObject为空，也showException
            //执行一些例行的动作
            doAfterReceiveErrorData(type);
            showUnKnowException(e);
        }
    }
}
