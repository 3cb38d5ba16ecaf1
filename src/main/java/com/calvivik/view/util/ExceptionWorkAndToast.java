/*
 * Turns an exception from a network or server call into feedback on the given activity. Host,
 * connection and socket failures and timeouts show fixed string resources, and NoDataException
 * shows its own message. ServerMessageException messages of the form "text@code" are split, and
 * the code decides whether a toast appears and whether the stored login flags are cleared and
 * LoginActivity is started. Any other exception shows the request-failed text.
 */
package com.calvivik.view.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.exception.NoDataException;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.exception.TimeOutException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ExceptionWorkAndToast {
    public static void ExceptionToast(Activity activity, Exception e) {
        // HttpHostConnectException is itself a SocketException, while SocketTimeoutException and
        // ConnectTimeoutException are not, so timeouts fall through to the next branch.
        if (e instanceof UnknownHostException || e instanceof HttpHostConnectException
                || e instanceof SocketException) {
            ActivityUtil.DisplayToast(activity, activity.getResources().getString(R.string.no_wifi_or_server_error));

        } else if (e instanceof TimeOutException || e instanceof SocketTimeoutException
                || e instanceof ConnectTimeoutException) {
            ActivityUtil.DisplayToast(activity, activity.getResources().getString(R.string.connection_timeout));

        } else if (e instanceof NoDataException) {
            ActivityUtil.DisplayToast(activity, e.getMessage());
        } else if (e instanceof ServerMessageException) {
            String exceptionMessage = e.getMessage();
            exceptionMessage = exceptionMessage.trim();
            String eMessage = exceptionMessage;
            String errorCode = "";
            // Text with no "@" gives one element, so errorCode stays "" and the code falls through
            // to the plain toast with no redirect.
            String exceptionArray[] = exceptionMessage.split("@");
            if (exceptionArray.length >= 1) {
                eMessage = exceptionArray[0];
            }
            if (exceptionArray.length >= 2) {
                errorCode = exceptionArray[1];
            }

            // Keeps what lies between the first ':' and the first ')', including the ')'. For
            // example "code:Not found)@120" shows "Not found)"; without a ':' after position 0 and
            // a ')' after it, the whole text is shown.
            int start = eMessage.indexOf(":");
            int end = eMessage.indexOf(")");
            if (start > 0 && end > 0 && end > start) {
                eMessage = eMessage.substring(start + 1, end + 1);
            }

            // Code 005 shows the message and does not redirect.
            if ("005".equals(errorCode)) {
                ActivityUtil.DisplayToast(activity, eMessage);
                if (activity instanceof BaseActivity) {
                    if (!(activity instanceof LoginActivity)) {
                        if (!activity.isFinishing()) {
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (activity.isDestroyed()) {
                                }
                            }
                        }
                    }
                }
            } else {
                // Codes 100, 112 and 132 skip this toast; 132 shows its own below, so no code gets
                // two toasts.
                if (!"100".equals(errorCode) && !"112".equals(errorCode) && !"132".equals(errorCode)) {// 100 和 112 不提示错误
                    ActivityUtil.DisplayToast(activity, eMessage);
                }
                // Code 132 commits hasLogined=false and isLoginOut=true before starting
                // LoginActivity and finishing the current screen. All of this is skipped when the
                // current screen is LoginActivity itself.
                if ("132".equals(errorCode)) {
                    ActivityUtil.DisplayToast(activity, eMessage);
                    if (!(activity instanceof LoginActivity)) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
                        editor.putBoolean("hasLogined", false);
                        editor.putBoolean("isLoginOut", true);
                        editor.commit();

                        activity.startActivity(intent);
                        activity.finish();
                    }

                } else if ("102".equals(errorCode) || "103".equals(errorCode)
                        || "104".equals(errorCode) || "110".equals(errorCode) || "111".equals(errorCode)
                        || "119".equals(errorCode) || "120".equals(errorCode) || "134".equals(errorCode)
                        || "135".equals(errorCode) || "003".equals(errorCode)
                        || "004".equals(errorCode) || "007".equals(errorCode)
                        || "008".equals(errorCode)) {


                    if (!(activity instanceof LoginActivity)) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
                        editor.putBoolean("hasLogined", false);
                        editor.putBoolean("isLoginOut", true);
                        editor.commit();
                        activity.startActivity(intent);
                        activity.finish();

                    }
                }
            }
        } else {
            ActivityUtil.DisplayToast(activity, activity.getResources().getString(R.string.request_failed));
        }
    }

    @SuppressWarnings("unused")
    private static void toLoginActivity(Activity activity) {
        SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
        editor.putBoolean("autoLogin", false);

        editor.commit();
        Intent it = new Intent(activity, LoginActivity.class);
        activity.startActivity(it);
    }

}
