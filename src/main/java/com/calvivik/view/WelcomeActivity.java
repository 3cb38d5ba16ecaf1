/*
 * Shows the launch screen, runs the startup checks, and then sends the user to the login screen,
 * to a gesture-lock screen, or to the work center. On a normal start, _onCreate makes sure the
 * storage and phone-state permissions are held, then fades in the welcome image. When the fade
 * ends, onAnimationEnd runs the checks; after a permission grant, onRequestPermissionsResult runs
 * them instead. These checks cover the package signature and the device, may bring up the SSL VPN,
 * and finally reach openOperation. The VPN path is asynchronous: InitSslVpnTask resolves the host,
 * vpnInit starts the library, and vpnCallback drives doVpnLogin until afterVPNSuccess or
 * afterVPNFailed is reached. In lock mode the pattern view shows at once, and onPatternDetected
 * chooses between unlock, a counted failure, or a forced logout.
 */
package com.calvivik.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.AddressFragment;
import com.valberen.view.fragment.WorkCenterLockFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.ApacheUtility;
import com.calvivik.view.AsynImage.AsyncImageLoader;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.common.MobileVersion;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.listener.ShakeListener;
import com.calvivik.view.push.PushManager;
import com.calvivik.view.push.xmpp.XmppConnection;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.EmobileSK;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.util.LogUtils;
import com.calvivik.view.util.MD5;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.LockPatternView;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;
import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 欢迎页面
 */
public class WelcomeActivity extends BaseActivity implements Animation.AnimationListener,LockPatternView.OnPatternListener, IVpnDelegate {

    private static final String TAG = "WelcomeActivity";



    private ImageView welcome;
    private Animation mShakeAnim;
    /**
     * Public handle to this instance; it is assigned as the first step of _onCreate, before the
     * base class can reject the start.
     */
    public WelcomeActivity welcomeActivity = null;
    private ImageLoader mImageLoader;
    private View lock_layout;
    private ImageView user_head;
    private View to_login;
    private View forget_pass;
    private LockPatternView lock_view;
    /**
     * The initial true is always overwritten in _onCreate by the "isLockMode" intent extra, which
     * defaults to false.
     */
    boolean isLockMode = true;
    private TextView tip_text;
    /**
     * Session values loaded once in _onCreate; hasLogined() reads them to decide whether the login
     * screen can be skipped.
     */
    private boolean hasLogined;
    private String userName;
    private String passWord;
    private String serverAdd;//服务端地址
    private String serverVersion;//服务端版本

    SensorManager sensorManager;
    /**
     * Registered only between onResume and onPause, so shakes are sensed only while this screen is
     * in the foreground.
     */
    private ShakeListener shakeListener = new ShakeListener();


    /**
     * Relies on _onCreate having already assigned sensorManager, because onResume runs after it in
     * the activity lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //加速度传感器  
        Sensor accSens = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(shakeListener, accSens,
                SensorManager.SENSOR_DELAY_UI);       //摇一摇监听


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the accelerometer listener does not outlive
        // the visible screen.
        sensorManager.unregisterListener(shakeListener);
    }

    /**
     * Asks HMS push for a token; the handler only logs rtnCode, and the token result is not used
     * in this class.
     */
    private void getHWToken() {
        LogUtils.showErrorLog("huawei", "get token: begin");

        HMSAgent.Push.getToken(new GetTokenHandler() {

            @Override
            public void onResult(int rtnCode,TokenResult tokenResult) {
                LogUtils.showErrorLog("huawei", "" + rtnCode);
            }
        });
    }



    /**
     * Returns false without building the screen when the base class's _onCreate refuses the start;
     * the layout must be set before any findViewById below.
     */
    @Override
    public boolean _onCreate(Bundle savedInstanceState) {
        welcomeActivity = this;
        if (!super._onCreate(savedInstanceState)) {
            return false;
        }

        setContentView(R.layout.welcome);
        //清除桌面图标右上角未读数字
        PushManager.getInstance().cleanPush(this);
      //判断华为手机
        if(ActivityUtil.isHuaWeiPhone()) {

            // The push connect and the token request run only on devices that
            // ActivityUtil.isHuaWeiPhone accepts.
            HMSAgent.connect(this, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    LogUtils.showErrorLog("huawei", "" + rst);
                }
            });

            getHWToken();
        }
        //友盟统计 begin
        //开启调试模式
        com.umeng.analytics.MobclickAgent.setDebugMode(true);
        //友盟统计 end
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);

        mImageLoader = ImageLoader.getInstance(this);

        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

        welcome = (ImageView) findViewById(R.id.welcome);
        isLockMode = getIntent().getBooleanExtra("isLockMode", false);
        lock_layout = findViewById(R.id.lock_layout);
        user_head =(ImageView)findViewById(R.id.user_head);
        String userHeadpic=mPref.getString("userHeadpic","");
        if(!ActivityUtil.isNull(userHeadpic)){
            if(!userHeadpic.startsWith("http")) userHeadpic=Constants.serverAdd.replace("/client.do","")+userHeadpic;
            mImageLoader.DisplayImage(userHeadpic, user_head, false);
        }
        to_login = findViewById(R.id.to_login);
        // Both buttons log out in the same way; each step has its own try block, so a failure
        // while clearing the saved password still lets logoutToLogin run.
        to_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EMobileApplication.mApplication.setPassWord("");
                try {
                    clearFilePsd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    logoutToLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        forget_pass = findViewById(R.id.forget_pass);
        forget_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EMobileApplication.mApplication.setPassWord("");
                try {
                    clearFilePsd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    logoutToLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });




        tip_text = (TextView) findViewById(R.id.tip_text);
        lock_view = (LockPatternView) findViewById(R.id.lock_view);
        lock_view.setTactileFeedbackEnabled(true);
        lock_view.setOnPatternListener(this);


        hasLogined = mPref.getBoolean("hasLogined",false);
        userName = mPref.getString("username",null);
        // The password comes from the application object rather than from preferences, so it is
        // present only if something earlier in the process stored it there.
        passWord = EMobileApplication.mApplication.getPassWord();
        serverAdd = mPref.getString("serverAdd",null);
        serverVersion = mPref.getString("serverVersion",null);


        sensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);


        // Lock mode shows the pattern pad at once and skips the fade and the permission check;
        // otherwise, if a permission is missing, no fade starts and the flow resumes in
        // onRequestPermissionsResult.
        if(isLockMode) {
            lock_layout.setVisibility(View.VISIBLE);
            welcome.setVisibility(View.INVISIBLE);
        } else {
            boolean hasFilePression = checkFilePression();
            if(hasFilePression){
                // Fades alpha from 0.1 to 1.0 over 3000 ms; onAnimationStart clears the image
                // cache and onAnimationEnd continues the startup routing.
                AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
                fadeIn.setDuration(3000);
                initImageView();
                welcome.startAnimation(fadeIn);
                fadeIn.setAnimationListener(this);
            }

        }

        return true;
    }

    /**
     *
     * @Title: initImageView
     * @Description: 初始化默认背景图片
     */
    private void initImageView() {
        // Shows the cached welcome background if the file is non-empty; a new image is downloaded
        // in the background and appears only on a later launch, since nothing sets the bitmap
        // again after the download.
        SharedPreferences preferences = EMobileApplication.mPref;
        String welcomebgimg = preferences.getString("welcomepadbgimg", "");
        if (!ActivityUtil.isNull(welcomebgimg)) {    //只有从服务端获取到新的地址才会去下载图片，不然每次打开应用都要下载
            File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.calvivik.view/welcomebgimg/");
            if (!dir.exists()) dir.mkdirs();

            File file = new File(dir.getAbsolutePath(), "welcomebgimg");  // 文件名称为图片报错路径，所以不能改
            if (file.exists() && file.length() > 0) welcome.setImageBitmap(ImageUtils.getBitmapByPath(file.getAbsolutePath()));    //将存储的图片设置为背景

            String currwelcomebgimg = preferences.getString("currwelcomebgimg", "");  //当前welcomebgimg
            // A download is needed when the URL changed since the last launch, or when the cached
            // file is missing or empty.
            if (!welcomebgimg.equals(currwelcomebgimg) || !file.exists() || file.length() == 0) {   //图片地址不一致或者图片不存在，需要下载 并保存
                final File fimage = file;
                final String url = welcomebgimg;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fimage.createNewFile();
                            ApacheUtility.DownLoadImgUrl(url, fimage.getAbsolutePath());//图片不存在就去下载
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Removing a partial file on failure makes the missing-file test above
                            // trigger a new download next time.
                            fimage.delete();
                        }

                    }
                }).start();


            }

        }
        // Recorded even when no URL is configured, so currwelcomebgimg always mirrors the latest
        // welcomepadbgimg value.
        mPref.edit().putString("currwelcomebgimg", welcomebgimg).commit();   //更新currwelcomebgimg
    }


    /**
     * 转到工作中心前检查是否登录过,
     * 如果登录过，直接转到工作中心
     * 如果没登录过，转到登录界面
     *
     */
    private boolean hasLogined() {
        // Every condition must hold: a server version greater than "4.5" by
        // MobileVersion.compareTo, the hasLogined flag, and a non-empty user name, password and
        // server address.
        if(serverVersion!=null&&new MobileVersion(serverVersion).compareTo("4.5")>0&&hasLogined && userName!=null&& !userName.equals("")
                && passWord!=null&& !passWord.equals("") && serverAdd!=null && !serverAdd.equals("")) {
            EMobileApplication.mApplication.setUserName(userName);
            EMobileApplication.mApplication.setPassWord(passWord);
            EMobileApplication.mApplication.setServerAdd(serverAdd);

            //重新给Constants.serverAdd赋值，防止为空
            if(serverAdd.indexOf("https://")!=-1){  // 如果包含https
                Constants.serverAdd = serverAdd+"/client.do";
            } else if(serverAdd.indexOf("http://")!=-1){  // 如果包含http
                Constants.serverAdd = serverAdd+"/client.do";
            } else {
                Constants.serverAdd = "http://"+serverAdd+"/client.do";
            }

            return true;
        } else {
            return false;
        }
    }


    /**
     * 删除该目录下的图片
     *
     * @param file
     *            图片缓存目录
     */
    public void deleteAll(File file) {
        // Deletes only the direct entries of the directory; File.delete returns false for a
        // non-empty subdirectory, and that result is ignored.
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }

    }

    /**
     * On first launch the stored version is "", so the cache is always cleared once. The version
     * is saved only after deleteAll, so an exception leaves it unsaved and the clear is retried
     * next launch.
     */
    public void onAnimationStart(Animation animation) {
        try {
            String versionName = getVersionName();
            String sdkversion = EMobileApplication.mPref.getString("versionName", "");

		//保存的版本号与当前版本不同时清空图片缓存并保存版本号
            if (!sdkversion.equals(versionName)) {

                File file = new File(AsyncImageLoader.FILE_PATH);
                deleteAll(file);

                EMobileApplication.mPref.edit().putString("versionName", versionName).commit();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Checks run in a fixed order: signature first, then the device check, then the optional VPN,
     * and only after those does openOperation route the user.
     */
    public void onAnimationEnd(Animation animation) {
        if(isTwickPack()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.prompt));
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.keystore_error));
            builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create();
            builder.show();
            // Either tapping the button or the 3-second timer closes the activity, so the user
            // cannot continue past a failed signature check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);

            return;
        }

        //植入地图被攻击检测
        if (!isAllowJailBreakForLocation() && !Build.MODEL.equals("EBEN 80001")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.prompt));
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.mobile_rooted));
            builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create();
            builder.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }

        else{


            boolean isusevpn = EMobileApplication.mPref.getBoolean("isusevpn", false);
            if(isusevpn) {
                SangforAuth sfAuth = SangforAuth.getInstance();
                int status = sfAuth.vpnQueryStatus();
                // A vpnQueryStatus result of 5 skips the VPN login and continues straight to
                // routing.
                if(5 == status) {
                    openOperation();
                }else{
                    // Loads the saved address, user and decrypted password; the loading dialog
                    // stays up until afterVPNSuccess or afterVPNFailed dismisses it.
                    editVpnIp = EMobileApplication.mPref.getString("vpnIP","");
                    splitEditVpnIp(editVpnIp);
                    vpnusername = EMobileApplication.mPref.getString("vpnusername", "");
                    vpnpassword = getVpnPsw();
                    //默认端口443

                    dialog = ActivityUtil.createLoadingDialog(this,"正在登录VPN...");
                    dialog.show();

                    operateVPN();

                }
            }else{
                openOperation();
            }

        }
    }

    /**
     * Raw saved VPN address; splitEditVpnIp derives vpnIP and VPN_PORT from it, and
     * doResourceRequest saves it back after a successful login.
     */
    public String editVpnIp ;
    public String vpnIP ;
    /**
     * Default port; a port parsed from the saved address overwrites it.
     */
    public int VPN_PORT = 443;
    public String vpnusername;
    public String vpnpassword;
    public InetAddress m_iAddr = null;
    /**
     * Loading dialog shared by the VPN path and dismissed by either final VPN handler.
     */
    private Dialog dialog;
    public String TAG1 = "VPNTAG";


    /**
     * Not logged in leads to login with auto-pass; logged in with the gesture lock on and a saved
     * pattern shows the pad in place without leaving; otherwise the work center opens.
     */
    private void openOperation (){
        if(!hasLogined()) {
            openLoginActivity(true);
        }else{
            //是否开启了手势密码
            if(mPref.getBoolean("isOpenLocked", false) && mLockPatternUtils!=null && mLockPatternUtils.savedPatternExists()) {
                lock_layout.setVisibility(View.VISIBLE);
                welcome.setVisibility(View.INVISIBLE);
            }else{
                openWorkCenter();
            }
        }
    }

    /**
     * On API 23 and up, requests whichever of the three permissions are not yet granted, using
     * code 100, and returns false so the caller does not start the fade. Below API 23 it always
     * returns true.
     */
    private boolean checkFilePression(){

        //6.0的权限申请，目前低于6.0，不执行以下
        if(Build.VERSION.SDK_INT>=23){
            String[] arr = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
            List<String> persionList = new ArrayList<String>();
            for(String persion : arr){
                if(checkSelfPermission(persion)!=PackageManager.PERMISSION_GRANTED){
                    persionList.add(persion);
                }
            }

            if(!persionList.isEmpty()){
                requestPermissions(persionList.toArray(new String[persionList.size()]),100);
                return false;
            }

        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        //如果返回数组不空
        if (requestCode == 100 && grantResults.length>0) {

            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.prompt));
                    builder.setCancelable(false);
                    if(Manifest.permission.READ_PHONE_STATE.equals(permissions[i])){
                        builder.setMessage(getResources().getString(R.string.no_phone_permission));
                    } else {
                        builder.setMessage(getResources().getString(R.string.no_writting_permission));
                    }
                    builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create();
                    builder.show();
                    return;
                }
            }

            // Passing null is enough because onAnimationEnd never reads its argument; it re-enters
            // the same checks and shows their closing dialogs.
            if (isTwickPack() || (!isAllowJailBreakForLocation() && !Build.MODEL.equals("EBEN 80001"))) {
                onAnimationEnd(null);
                return;
            }
            // Repeats the VPN branch of onAnimationEnd, because on this path the fade, and with it
            // onAnimationEnd, never ran.
            boolean isusevpn = EMobileApplication.mPref.getBoolean("isusevpn", false);
            if (isusevpn) {
                SangforAuth sfAuth = SangforAuth.getInstance();
                int status = sfAuth.vpnQueryStatus();
                if (5 == status) {
                    openOperation();
                } else {
                    editVpnIp = EMobileApplication.mPref.getString("vpnIP", "");
                    splitEditVpnIp(editVpnIp);
                    vpnusername = EMobileApplication.mPref.getString("vpnusername", "");
                    vpnpassword = getVpnPsw();
                    //默认端口443

                    dialog = ActivityUtil.createLoadingDialog(this, "正在登录VPN...");
                    dialog.show();

                    operateVPN();

                }
            } else {
                openOperation();
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     *
     * @Title: openWorkCenter
     * @Description: 打开工作中心
     */
    private void openWorkCenter() {
        // Always marks the launch with isFromMobile. For a push launch, the payload is copied,
        // with the "alert" extra forwarded as "title".
        Intent mainIntent = new Intent(WelcomeActivity.this, WorkCenterPadActivity.class);
        Intent intent = getIntent();
        mainIntent.putExtra("isFromMobile", true);
        if (intent.getBooleanExtra("isFromPush", false)) {
            String moduleid = intent.getStringExtra("moduleid");
            String scopeid = intent.getStringExtra("scopeid");
            String title = intent.getStringExtra("alert");
            String detailid = intent.getStringExtra("detailid");
            mainIntent.putExtra("moduleid", moduleid);
            mainIntent.putExtra("scopeid", scopeid);
            mainIntent.putExtra("title", title);
            mainIntent.putExtra("detailid", detailid);
            mainIntent.putExtra("isFromPush", true);
        }

        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); //打开工作中心的切换动画
        // Finishing here, together with CLEAR_TOP, keeps the welcome screen off the back stack.
        WelcomeActivity.this.finish();
    }

    /**
     * 注销成功，转到登录界面
     */

    private void logoutToLogin() throws Exception {
        //断开融云监听应用内、应用间广播消息
        if (io.rong.imkit.RongIM.getInstance() != null) {
            RongIM.getInstance().disconnect(false);
        }
        //清空缓存
        if(AddressFragment.allUserList!=null)AddressFragment.allUserList.clear();
        try {  // xmpp登出
            if (XmppConnection.getConnection() != null) {
                XmppConnection.closeConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActivityUtil.clearGusture(mLockPatternUtils, mPref);			//跳转之前，要把手势密码清空了，不然再次进主界面会弹手势密码

        // 通知服务端退出当前登录人
        EMobileHttpClient.sendLogOut();

        String ryudid = mPref.getString("ryudid", "");
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("autoLogin", false);
        editor.putBoolean("hasLogined", false);
        // Removes the preference whose key is the stored ryudid value itself; the ryudid entry is
        // then blanked below.
        editor.remove(ryudid);
        // Uses the global Constants.serverVersion rather than the serverVersion field read in
        // _onCreate.
        if (Constants.serverVersion != null && new MobileVersion(Constants.serverVersion).compareTo("4.5") > 0) {  // 4.5之后的版本不在登录页面显示密码
            editor.putString("password", "");
        }
        editor.putBoolean("isAsyncDatas", false);
        editor.putString("save_app_key", "");
        editor.putString("ryudid", "");
        editor.commit();

        AppClose.getInstance().CloseOther();

        // False keeps the login screen from skipping ahead with the session that was just cleared.
        openLoginActivity(false);



    }

    /**
     *
     * @Title: openLoginActivity
     * @Description: 打开登录界面
     * @param shouldAutoPass 是否自动跳过登录
     */
    private void openLoginActivity(boolean shouldAutoPass) {
        // The shouldAutoPass flag is true only when openOperation finds no usable saved session;
        // logout and VPN failure pass false.
        Intent mainIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
        mainIntent.putExtra("shouldAutoPass", shouldAutoPass);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        WelcomeActivity.this.finish();
    }

    @Override
    public void onPatternStart() {
        // Cancels a pending clear from an earlier wrong attempt, so the pattern the user has just
        // started drawing is not wiped.
        lock_view.removeCallbacks(mClearPatternRunnable);
        patternInProgress();

    }

    @Override
    public void onPatternCleared() {
        lock_view.removeCallbacks(mClearPatternRunnable);

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {

        Intent intent = getIntent();
        boolean isCloseLock = intent.getBooleanExtra("isCloseLock", false);
        boolean isModifyLock = intent.getBooleanExtra("isModifyLock", false);

        // On success, the lock flag is reset, and the isCloseLock or isModifyLock extra reports
        // the result to WorkCenterLockFragment. Lock mode then finishes back to its caller, while
        // startup mode opens the work center.
        if(mLockPatternUtils.checkPattern(pattern)) {
            lock_view.setDisplayMode(LockPatternView.DisplayMode.Correct);
            tip_text.setTextColor(getResources().getColor(R.color.work_center_list_bottom_title));
            tip_text.setText("解锁成功");
            setShouldOpenLock(false);

            if(isCloseLock) WorkCenterLockFragment.setCloseLockSuccess(true);
            else if(isModifyLock) WorkCenterLockFragment.setModifyLockSuccess(true);

            if(isLockMode) {
                finish();
            } else {
                openWorkCenter();
            }

        } else {
            lock_view.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // The wrong pattern stays visible for 1000 ms before mClearPatternRunnable erases it.
            lock_view.postDelayed(mClearPatternRunnable, 1000);

            // Patterns shorter than 4 cells are rejected without counting. Each counted failure
            // lowers retry from 5: the first shows 4, and the fifth reaches 0 and forces a logout.
            if (pattern.size() >= 4) {
                mFailedPatternAttemptsSinceLastTimeout++;
                int retry = 5
                        - mFailedPatternAttemptsSinceLastTimeout;
                if (retry >= 0) {
                    tip_text.setTextColor(Color.RED);
                    tip_text.setText("密码错误，还可以再输入"+retry+"次");
                    tip_text.startAnimation(mShakeAnim);//提示处 抖动效果
                    if (retry == 0) {

                        if(isCloseLock) WorkCenterLockFragment.setCloseLockSuccess(false);
                        else if(isModifyLock) WorkCenterLockFragment.setModifyLockSuccess(false);

                        //退出到登录界面
                        EMobileApplication.mApplication.setPassWord("");
                        try {
                            clearFilePsd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            logoutToLogin();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        }
    }


    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            lock_view.clearPattern();
        }
    };
    /**
     * Counts wrong patterns of at least 4 cells for this activity instance only; it starts at 0
     * and nothing in this class resets it.
     */
    private int mFailedPatternAttemptsSinceLastTimeout = 0;





    private void clearFilePsd() throws Exception {
        // Each line is comma-separated with the server first and the user name second; the first
        // line matching both originalServer and Constants.user is chosen.
        List<String> serverAddList = readFileFromDateDir("serverAdd.txt");
        int targetLine = -1;
        String originalServer = EMobileApplication.mPref.getString("originalServer", "");
        for(int i=0;i<serverAddList.size();i++){  // 遍历查询目标账户信息
            String currentStr = serverAddList.get(i);
            String[] split = currentStr.split(",");
            String server = split[0];
            String username = split[1];
            String s = split[2];
            String s1 = split[split.length - 1];
            if (StringUtil.isNotEmpty(s1)) {
                if(s1.startsWith("http"))
                    ;
            }
            /*判断地址是否一样(http化之后兼容旧版本)*/
            if((originalServer.equals(server)||originalServer.equals(server+"/client.do"))
                    && Constants.user.equals(username)){		//删除指定数据
                targetLine = i;
                break;
            }
        }
        // The matched entry moves to the end with an empty third field, "true" and today's date;
        // with no match, the file is left untouched.
        if(targetLine!=-1){   //如果匹配成功
            String info = serverAddList.get(targetLine);
            serverAddList.remove(info);
            //更新状态，服务器地址有附带/client.do
            String srverNew = originalServer+","+Constants.user+","+""+","+ true +","+ CalUtil.getCurrDateStr();
            serverAddList.add(srverNew);
            // The file removed depends on the SDK level; every remaining line is then written
            // again, in order, through saveFileToDateDir.
            String addPath = getFilesDir()+(Build.VERSION.SDK_INT >= 28 ? "/newserverAdd.txt" : "/serverAdd.txt");
            File file = new File(addPath);
            if(file.exists()){
                file.delete();
            }
            Iterator<String> it=serverAddList.iterator();
            while(it.hasNext()){
                String add1 = it.next();
                saveFileToDateDir("serverAdd.txt",add1) ;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Backing out while the pattern pad is showing flags the lock to open again; the key is
        // still passed on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && lock_layout.getVisibility() == View.VISIBLE) {
            setShouldOpenLock(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void patternInProgress() {
    }


    /**
     * Registers this activity as the delegate whose vpnCallback receives the results, sets a
     * 25-second connect timeout, and then starts host resolution. An SFException sends the user to
     * login.
     */
    public void operateVPN() {
        SangforAuth sfAuth;
        try {
            sfAuth = SangforAuth.getInstance();
            //设置Application和vpn action回调接口
            sfAuth.init(getApplication(),this,this,1);
            //设置登录超时时间
            sfAuth.setLoginParam("Auth.Connect.timeout",String.valueOf(25));
            initSslVpn();

        } catch (SFException e) {
            e.printStackTrace();
            afterVPNFailed("VPN初始化失败");
        }

    }

    /**
     * Always returns true; success or failure is reported later through InitSslVpnTask and
     * vpnCallback.
     */
    public boolean initSslVpn() {

        InitSslVpnTask initSslVpnTask = new InitSslVpnTask();
        initSslVpnTask.execute();
        return true;
    }

	public void reloginCallback(int vpnResult, int resourceKeyType) {

	}


    private void displayToast(String str) {
    }

    // 根据当前认证情况再次做相应认证
    private void doVpnLogin(int nextAuth){

        Log.d("WelcomeActivity", "doVpnLogin authType " + nextAuth);

        boolean ret = false;
        SangforAuth sfAuth = SangforAuth.getInstance();

        switch(nextAuth){
            case 0:{

                break;
            }

            // 短信认证
            case 2:{
                break;
            }

            // 用户名和密码认证
            case 1:{
                sfAuth.setLoginParam("NamePasswordAuth.name", vpnusername);
                sfAuth.setLoginParam("NamePasswordAuth.password", vpnpassword);
                ret = sfAuth.vpnLogin(1);
                break;
            }

            case 3:{
                ret = sfAuth.vpnLogin(3);
                break;
            }

            default:
                Log.w("WelcomeActivity", "default authType " + nextAuth);
                break;
        }

        if(ret){
            Log.i("WelcomeActivity", "success to call login method");
        }
    }

    /**
     * Dispatches on the result codes named in the log lines. Initialisation success starts the
     * name-and-password login, and each failure code leads to afterVPNFailed with vpnGeterr. Codes
     * 3, 4, 12, 13 and any other value only log, because displayToast does nothing.
     */
    public void vpnCallback(int vpnResult, int nextAuth) {
        SangforAuth sfAuth = SangforAuth.getInstance();
        switch (vpnResult) {
            case 1:
                Log.i("WelcomeActivity", "RESULT_VPN_INIT_SUCCESS, current vpn status is " + sfAuth.vpnQueryStatus());
                displayToast("RESULT_VPN_INIT_SUCCESS, current vpn status is " + sfAuth.vpnQueryStatus());
                doVpnLogin(1);
                break;

            case -2:
                Log.i("WelcomeActivity", "RESULT_VPN_INIT_FAIL, error is " + sfAuth.vpnGeterr());
                displayToast("RESULT_VPN_INIT_FAIL, error is " + sfAuth.vpnGeterr());
                afterVPNFailed("VPN初始化失败" + "," + sfAuth.vpnGeterr());
                break;

            case 2:{
                // A nextAuth of 17 ends the sequence and saves the settings; any other value
                // continues with that auth type.
                if(nextAuth == 17){
                    Log.i("WelcomeActivity", "welcom to sangfor sslvpn!");
                    displayToast("welcom to sangfor sslvpn!");
                    int mode = SangforAuth.getInstance().getModuleUsed();
                    if (mode == 1) {

                    } else {

                    }
                   doResourceRequest();
                }
                else {
                    Log.i("WelcomeActivity", "auth success, and need next auth, next auth type is " + nextAuth);
                    displayToast("auth success, and need next auth, next auth type is " + nextAuth);
                    // The SMS code type stops the flow here with the loading dialog still open,
                    // because doVpnLogin has no SMS step.
                    if (nextAuth == 2) {//短信口令认证
                        Toast.makeText(this, "you need send sms code.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    doVpnLogin(nextAuth);
                }
                break;
            }



            case 3:
                Log.i("WelcomeActivity", "RESULT_VPN_AUTH_LOGOUT");
                displayToast("RESULT_VPN_AUTH_LOGOUT");

                break;
            case -1:
                Log.i("WelcomeActivity", "RESULT_VPN_AUTH_FAIL, error is " + sfAuth.vpnGeterr());
                displayToast("vpn登录失败");
                displayToast("RESULT_VPN_AUTH_FAIL, error is " + sfAuth.vpnGeterr());
                afterVPNFailed("VPN登录失败" + "," + sfAuth.vpnGeterr());
                break;

            case 4:
                Log.i("WelcomeActivity", "RESULT_VPN_AUTH_CANCEL");
                displayToast("RESULT_VPN_AUTH_CANCEL");

                break;
            case 5:
                Log.i("WelcomeActivity", "RESULT_VPN_L3VPN_SUCCESS");
                displayToast("RESULT_VPN_L3VPN_SUCCESS");
                doResourceRequest();
                break;
            case -3:
                Log.i("WelcomeActivity", "RESULT_VPN_L3VPN_FAIL, error is " + sfAuth.vpnGeterr());
                displayToast("RESULT_VPN_L3VPN_FAIL, error is " + sfAuth.vpnGeterr());
                afterVPNFailed("VPN连接失败" + "," + sfAuth.vpnGeterr());
                break;

            case 12:
                Log.i("WelcomeActivity", "online");
                displayToast("online");

                break;
            case 13:
                Log.i("WelcomeActivity", "offline");
                displayToast("offline");

                break;
            default:
                Log.i("WelcomeActivity", "default result, vpn result is " + vpnResult);
                displayToast("default result, vpn result is " + vpnResult);
                break;
        }
    }
    public void vpnRndCodeCallback(byte[] rndCode) {

    }

    private void doResourceRequest() {

        // Settings are written back only after a successful login. The password is encrypted with
        // the same resource key that getVpnPsw uses to decrypt it.
        EMobileApplication.mPref.edit().putString("vpnIP", editVpnIp).commit();
        EMobileApplication.mPref.edit().putString("vpnusername", vpnusername).commit();
        EMobileApplication.mPref.edit().putString("vpnpassword", EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), vpnpassword)).commit();

        afterVPNSuccess();

    }


    // 加密保存的VPN密码；旧版本存的明文原样返回
    private String getVpnPsw() {
        return EmobileSK.decryptStoredEmobileSK(getString(R.string.emobileSuperKey),
                EMobileApplication.mPref.getString("vpnpassword", ""));
    }

    /**
     * DisplayToast, with a capital D, comes from the base class, unlike the empty displayToast
     * above.
     */
    public void afterVPNSuccess(){
        DisplayToast("VPN登录成功");
        if(dialog!=null&&dialog.isShowing())dialog.dismiss();
        openOperation();


    }
    /**
     * Any VPN failure goes to login with auto-pass off, even when a saved session exists.
     */
    public void afterVPNFailed(String error) {
        DisplayToast(error);
        if(dialog!=null&&dialog.isShowing())dialog.dismiss();
        openLoginActivity(false);

    }

    /**
     * Resolves vpnIP in the background because Android forbids network calls on the main thread;
     * onPostExecute then runs on the UI thread to start the library.
     */
    class InitSslVpnTask extends AsyncTask<Void, Void, Boolean> {
        InetAddress m_iAddr = null;

        @Override
        protected  Boolean doInBackground(Void... params) {
            try {
                // Any lookup error leaves m_iAddr null, which onPostExecute treats as a resolution
                // failure.
                m_iAddr = InetAddress.getByName(vpnIP);

            } catch (Exception e) {
                e.printStackTrace();

            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            SangforAuth sfAuth = SangforAuth.getInstance();
            String strHost = "";
            if (null != m_iAddr) {
                strHost = m_iAddr.getHostAddress();
            }
            if (android.text.TextUtils.isEmpty(strHost)) {  //IP错误,解析失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterVPNFailed("解析VPN服务器地址失败");
                    }
                });
            } else {
                // vpnInit takes the address as a long from VpnCommon.ipToLong plus the parsed
                // port. A false result fails at once; otherwise the next step arrives in
                // vpnCallback.
                long host = VpnCommon.ipToLong(strHost);//IP转为long
                if (!sfAuth.vpnInit(host, VPN_PORT)) {
                    afterVPNFailed("VPN初始化失败");
                }
            }

        }

    }
    public void splitEditVpnIp(String vpnAddress) {

            if (vpnAddress.contains("https://")) {
                vpnIP = vpnAddress.replace("https://", "");
            } else if (vpnAddress.contains("http://")) {
                vpnIP = vpnAddress.replace("http://", "");
            }else{
                vpnIP = vpnAddress;
            }

            if(vpnIP.contains(":")){
                String[] split = vpnIP.split(":");
                vpnIP = split[0];
                try {
                    String port = split[1];
                    int slash = port.indexOf('/');
                    // Cuts any path after the port, so that "8443/portal" parses as 8443.
                    if (slash >= 0) port = port.substring(0, slash);
                    VPN_PORT = Integer.parseInt(port);
                } catch (Exception e) {
                    // 端口有误时同VPN登录页一样用默认端口443
                    e.printStackTrace();
                }
                return;
            }

    }



    /**
     * 检测篡包
     * @return 签名不匹配时返回true
     */
    private boolean isTwickPack() {
        try {
            ApplicationInfo applicationInfo = getApplicationInfo();
            int flags = applicationInfo.flags;
            // Debuggable builds are never checked and always return false.
            if (0 == (flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                //非开发版才检查签名
                PackageManager packageManager = getPackageManager();
                String packagename = getPackageName();

                PackageInfo pInfo = packageManager.getPackageInfo(packagename, PackageManager.GET_SIGNATURES); // 获取签名

                // The issuer DN of the first signing certificate is hashed with MD5 and compared
                // to the fixed value; a mismatch reports the package as altered. Any exception
                // returns false.
                Signature sign = pInfo.signatures[0];
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign.toByteArray()));

                String issuername = cert.getIssuerDN().toString();


                MD5 md = new MD5();
                String signMd5 = md.getMD5ofStr(issuername);


                if(!"FA5304E19F3375816144FAD41B562E32".equals(signMd5)) {
                    return true;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
