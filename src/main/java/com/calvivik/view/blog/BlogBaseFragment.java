/*
 * Base for the blog fragments: it reads moduleid and scopeid from the fragment arguments, gets the
 * shared BitmapLoader, and listens for BLOG_BROADCAST_ACTION broadcasts, passing each one to the
 * subclass's onReceiveResponse. The receiver is registered in onActivityCreated and removed in
 * onDestroy, which also cancels bitmap tasks. Error handling mirrors BlogBaseActivty:
 * showException either forces a re-login, or calls doAfterReceiveErrorData and toasts the server's
 * error text through the host activity.
 */
package com.calvivik.view.blog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.blog.photo.BitmapLoader;
import com.calvivik.view.common.MobileVersion;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;

import org.json.JSONObject;

/**
 * 微博模块Fragment的基类，用于集中管理一些Fragment使用的数据，比如对应的moduleid、scopeid等
 * <p/>
 * 这是一个抽象基类
 */
public abstract class BlogBaseFragment extends BaseFragment {
    /**
     * Filled in onCreateView, so they are null until the view is first created.
     */
    public String moduleid;
    public String scopeid;
    //图片加载相关工具
    public BitmapLoader bitmapLoader;

    //注册广播用的BroadcastReceiver
    private BroadcastReceiver receiver;

    public BlogBaseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //初始化常用的参数moduleid、scopeid
        Bundle bundle = getArguments();
        // getArguments must return a bundle here; a fragment created without arguments would throw
        // a NullPointerException.
        moduleid = bundle.getString("moduleid");
        scopeid = bundle.getString("scopeid");
        //图像加载
        bitmapLoader = BitmapLoader.getInstance(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //注册广播
        registerReceiver();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 广播响应事件
     */
    protected abstract void onReceiveResponse(Intent intent);

    private void registerReceiver() {
        // Any receiver left from an earlier call is removed first, so the fragment holds at most
        // one registration; a failure to remove it is only printed.
        if (receiver != null) {
            try {
                unregisterReceiver();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each matching broadcast is forwarded to onReceiveResponse on the main thread.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                onReceiveResponse(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BlogConstant.BLOG_BROADCAST_ACTION);

        // The receiver is registered on the host activity, which is why removing it requires the
        // fragment to still be attached.
        getActivity().registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver() {
        // Does nothing when no receiver was registered or the fragment is detached.
        if (receiver != null && getActivity() != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels pending image loads and then unregisters, both before super.onDestroy; a failed
        // unregister is printed, not thrown.
        if (bitmapLoader != null) {
            bitmapLoader.cancelAllTasks();
        }
        try {
            unregisterReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 执行一些出错时必要的动作
     */
    protected abstract void doAfterReceiveErrorData(int type);

    /**
     * 显示未知异常
     */
    protected void showUnKnowException(final Exception e) {
        // Skipped when the fragment is detached, since there is then no activity to toast on.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ExceptionWorkAndToast.ExceptionToast(getActivity(), e);
                }
            });
        }
    }

    /**
     * 显示一些特殊的异常，比如005用户信息无效
     * json有可能为空
     */
    protected void showException(JSONObject jsonObject, Exception e) {
        // Passes BLOG_SHOW_EXCEPTION_CODE_NULL as the type, for callers with no type-specific
        // cleanup.
        showException(jsonObject, BlogConstant.BLOG_SHOW_EXCEPTION_CODE_NULL, e);
    }

    /**
     * 显示一些特殊的异常，比如005用户信息无效
     * json有可能为空
     */
    protected void showException(JSONObject jsonObject, int type, Exception e) {
        if (jsonObject != null) {// has error information
            try {
                String errorno = jsonObject.getString("errorno");
                final String error = jsonObject.getString("error");
                //用户登录信息无效的错误
                if (errorno.equals("005")||error.contains("错误: 当前用户信息无效，请重新登录(005)")) {
                    // Re-login path: logs out, clears the auto-login and logged-in flags, closes
                    // the other activities and opens LoginActivity from the host activity;
                    // doAfterReceiveErrorData is skipped.
                    EMobileHttpClient.sendLogOut();
                    // 自动登录标志位置为false
                    SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
                    editor.putBoolean("autoLogin", false);
                    editor.putBoolean("hasLogined", false);
                    // The password is blanked only when a server version is known and
                    // MobileVersion ranks it above 4.5.
                    if (Constants.serverVersion != null
                            && new MobileVersion(Constants.serverVersion).compareTo("4.5") > 0) {
                        editor.putString("password", "");
                    }
                    editor.commit();
                    //关闭所有的Activity
                    AppClose.getInstance().CloseOther();
                    Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(mainIntent);
                } else {
                    //执行一些例行的动作
                    doAfterReceiveErrorData(type);
                    // Posted to the UI thread so showException can be called off the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(), "" + error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e1) {
                //出现异常，执行一些例行的动作
                doAfterReceiveErrorData(type);
                // A response lacking errorno or error lands here, so the JSON exception is shown
                // rather than the original.
                showUnKnowException(e1);
            }
        } else {
            //jsonObject为空，也showException
            //执行一些例行的动作
            doAfterReceiveErrorData(type);
            // With no response object, the original exception is shown.
            showUnKnowException(e);
        }
    }
}
