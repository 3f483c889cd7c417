/*
 * Hosts the game's web front end in a full-screen activity. onCreate builds a root FrameLayout
 * holding a black web-view layer with a LoadingView overlay above it, and the first onResume
 * checks permissions before startLoadX5Core picks a web view. That step either starts QbSdk and
 * waits up to MAX_WAIT_X5_TIME seconds for onViewInitFinished, or goes straight to DWebView; the
 * chosen view is kept in mWebView, which most methods null-check. Progress from a timer, the H5
 * page and home downloads flows through updateProcess into LoadingView until hideLogoView swaps
 * the overlay for the web view. Most lifecycle callbacks first call PPC.rcP and return early when
 * it answers Boolean true.
 */
package com.sf.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.col.buzz.PPC;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ga.flat.LoadingView;
import com.sf.flat.da.DAManager;
import com.sf.flat.da.DefendHelper;
import com.sf.flat.da.IDaViewSupport;
import com.sf.flat.event.Events;
import com.sf.flat.social.social.core.SocialHandler;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.LogcatManager;
import com.sf.flat.support.utils.ReflectUtils;
import com.sf.flat.support.utils.RxBus;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;
import com.sf.script.EVHelper;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity implements IDaViewSupport, QbSdk.PreInitCallback {

    /**
     * Static handle to the latest created instance, assigned in onCreate and read through
     * getMainActivity and safeExit.
     */
    private static MainActivity mainActivity;
    private FrameLayout rootView=null;
    private FrameLayout webViewframeLayout = null;
    private LoadingView mLoadingView = null;
    /**
     * The one active web view, an XWebView or a DWebView; both load methods return at once if it
     * is already set, so only the first successful load creates a view.
     */
    public IWebView mWebView = null;
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult continues startup only
     * for this code.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Checked together by shouldAskStoragePermission and requested together in one system prompt.
     */
    public static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    public static MainActivity getMainActivity(){
        return mainActivity;
    }


    /**
     * The banner, express and splash containers are created in onCreate and exposed through the
     * IDaViewSupport getters; this class never adds them to rootView itself.
     */
    private ViewGroup mBannerContainer;
    private ViewGroup mExpressContainer;


    private ViewGroup mSplashContainer = null;

    @Override
    public ViewGroup getBannerContainer() {
        return mBannerContainer;
    }

    @Override
    public ViewGroup getExpressContainer() {
        return mExpressContainer;
    }

    @Override
    public ViewGroup getSplashContainer() {
        return mSplashContainer;
    }

    @Override
    public void addAdView(View newAd, ViewGroup.LayoutParams lp) {
        // Ads are stacked inside webViewframeLayout; the web view is inserted at index 0 there, so
        // ad views sit above it.
        webViewframeLayout.addView(newAd,lp);
    }

    /**
     * Cleared by whichever X5 outcome comes first, onViewInitFinished or the timeout in
     * startLoadX5Core, so the later one does nothing and only one web view is built.
     */
    private boolean waitX5Init = true;
    /**
     * Measured in seconds and multiplied by 1000 for postDelayed, so 10 gives a 10000 ms wait
     * before falling back to DWebView.
     */
    private int MAX_WAIT_X5_TIME = 10;//n秒没有初始化成功，则使用android自带WebVeiw
    /**
     * Also passed as the second argument of LoadingView.updateProgress; downloadH5Progress uses
     * mode 3 and the timer uses mode 0.
     */
    private int loadingType = 0; //0没有设定 1首次加载 2二次加载

    // X Web View
    private void updateXWebViewProgress(int p){
        updateProcess(p, 0);
    }

    /**
     * mLoadingView is nulled by hideLogoView, after which every progress update is silently
     * dropped.
     */
    private void updateProcess(int p, int x5){
        if(mLoadingView!=null) {
            mLoadingView.updateProgress(p, x5);
        }
    }

    /**
     * Request code for the gallery pick started by lauchGallery and matched in onActivityResult.
     */
    private static final int SHARE_REQ = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When PPC.rcP returns Boolean true the whole setup below is skipped, including
        // setContentView.
        Object ppcr =  PPC.rcP(6, 0, MainActivity.this, new Object[]{savedInstanceState});
        if (ppcr!=null && ppcr instanceof Boolean && ((Boolean)ppcr ==true)){
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // A non-null static here means an earlier instance existed in this process, so
        // XFramework.onRestart runs before the reference is replaced.
        if(mainActivity!=null){
            XFramework.onRestart();
        }
        mainActivity = this;

        hideSystemUI();


        // Subscribes to share events before any view exists.
        init();

        if(!EVHelper.isSFOwnPhone()){
            // 1000 * 30 = 30000 ms of background time before a new analytics session starts.
            MobclickAgent.setSessionContinueMillis(1000 * 30);
        }

        // Both layers use -1 (MATCH_PARENT) in each dimension so they fill the screen.
        rootView = new FrameLayout(this);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        webViewframeLayout = new FrameLayout(this);
        webViewframeLayout.setBackgroundColor(0xFF000000);
        rootView.addView(webViewframeLayout,new FrameLayout.LayoutParams(-1, -1));
        mLoadingView = new LoadingView(this);
        // On EVHelper.isSFOwnPhone the loading view is created but never attached, so updates
        // still reach it without being seen.
        if (!EVHelper.isSFOwnPhone()) {
            rootView.addView(mLoadingView, new FrameLayout.LayoutParams(-1, -1));
        }
        setContentView(rootView);
        // Starts the bar at 1, the value fakeXWebViewProgress counts up from.
        updateXWebViewProgress(1);
        mBannerContainer = new FrameLayout(this);
        mExpressContainer = new FrameLayout(this);
        mSplashContainer = new FrameLayout(this);

        // Bound before the splash list plays so tryPlaySplashList can use the containers from the
        // getters.
        DAManager.getInstance().bindActivity(this, this);

        // A pending splash list is read and cleared straight away, so it plays on this launch
        // only.
        String splashListData = XFramework.getJSData("cmd.da.nextSplash2", null);
        XFramework.clearJSData("cmd.da.nextSplash2");
        if(splashListData!=null){
            try{
                // The overlay is hidden while splashes play; the completion callback shows it
                // again, or shows the web view if the overlay is already gone.
                mLoadingView.setVisibility(View.INVISIBLE);
                JSONArray l = new JSONArray(splashListData);
                DAManager.getInstance().tryPlaySplashList(l, () -> {
                    if(mLoadingView!=null){
                        mLoadingView.setVisibility(View.VISIBLE);
                    } else if(mWebView !=null){
                        mWebView.setVisibility(View.VISIBLE);
                    }
                });
            }catch (Throwable t){
                // Malformed JSON or a failed play attempt restores the overlay so startup progress
                // stays visible.
                mLoadingView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Reached once, from the first onResume; when any permission is missing, startup waits for
     * onRequestPermissionsResult instead of going on here.
     */
    private void checkPermission(){
        if(shouldAskStoragePermission(this,PERMISSIONS_STORAGE)) {
            requestStoragePermissions(this);
        } else {
            startLoadX5Core();
        }
    }

    /**
     * Chooses the web view in one of three ways: DWebView at once on EVHelper.isSFOwnPhone, X5
     * asynchronously when its core is not yet ready, or XWebView at once when it is.
     */
    private void startLoadX5Core(){
        PPC.init(MainActivity.this,  "" + XGPathHelper.GameID);
        DefendHelper.instance().init(this);

        if(Utils.isDebug()){
            LogcatManager.getInstance().startLogcat();
        }

        // The timer starts before the branch so the bar moves during the whole X5 wait.
        fakeXWebViewProgress();

        if (EVHelper.isSFOwnPhone()) {
            // Clearing waitX5Init makes any later onViewInitFinished a no-op.
            waitX5Init = false;
            dloadWebView();
        } else if (!QbSdk.isTbsCoreInited()) {
            LogHelper.log("process x5 start init");
            // The result comes back in onViewInitFinished; the delayed runnable is the fallback if
            // it never arrives in time.
            QbSdk.initX5Environment(getApplicationContext(), this);
            UIKit.postDelayed(MAX_WAIT_X5_TIME * 1000, () -> {
                if (waitX5Init) {
                    LogHelper.log("x5 init timeout loadingType: " + loadingType + " waitX5Init:" + waitX5Init);
                    waitX5Init = false;
                    dloadWebView();
                }
            });
        } else {
            LogHelper.log("x5 inited");
            xloadWebView();
        }
    }

    /**
     * At 100 percent during the first load (loadingType 1) with a home download pending, the
     * overlay stays and isCanShowHome is set so the download handlers or their 20 s timeout hide
     * it; any other case hides it now.
     */
    public void updateH5Loading(int percent){
        LogHelper.log("updateH5Loading:"+percent);
        if(mLoadingView==null) {
            return ;
        }

        updateProcess(percent, loadingType);

        if(percent==100) {
            if (hasNewHome && loadingType == 1) {
                isCanShowHome = true;
            } else {
                hideLogoView();
            }
        }
    }

    public void downloadH5Progress(int percent){
        updateProcess(percent,3);
    }

    /**
     * Relaunches the app through its launch intent with a REBOOT extra, then System.exit(0) ends
     * the current process; any throw, such as a null launch intent, is only logged.
     */
    public void forceUsedX5() {
        UIKit.post(() -> {
            try {
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("REBOOT", "reboot");
                startActivity(i);
                System.exit(0);
            } catch (Throwable e) {
                LogHelper.e(TAG, "Throwable forceUsedX5" + e.getMessage());
            }
        });
    }

    /**
     * Runs on the UI thread and does nothing until both the overlay and the web view exist;
     * afterwards mLoadingView is null, which other methods read as "overlay gone".
     */
    public void hideLogoView(){
        LogHelper.e(TAG,"hideLogoView");
        UIKit.post(() -> {
            if (mLoadingView == null || mWebView == null) {
                return;
            }
            mWebView.setVisibility(View.VISIBLE);
            mLoadingView.timeCancel();
            if (!EVHelper.isSFOwnPhone()) {
                rootView.removeView(mLoadingView);
            }
            mLoadingView = null;
        });
    }

    /**
     * Shows a non-cancelable retry dialog, skipped while finishing; an empty title falls back to
     * the default no-network message, and Retry runs callBack as script.
     */
    public void onLoadErr(String callBack,String title){
        UIKit.post(() -> {
            if(isFinishing()){
                return;
            }
            AlertDialog.Builder b=new AlertDialog.Builder(MainActivity.this);
            b.setTitle("提示");
            if (TextUtils.isEmpty(title)) {
                b.setMessage("当前网络不可用，请确认是否连接了可用的Wifi或移动网络，再点击重试~~");
            } else {
                b.setMessage(title);
            }
            b.setPositiveButton("重试", (di, which) -> {
                di.dismiss();
                JavaScriptSupport.get().doJavaScriptSafe(callBack);
            });
            b.setCancelable(false);
            b.show();
        });
    }

    /**
     * Builds the system-WebView variant; it is added at index 0 of webViewframeLayout so ad views
     * stay above it.
     */
    public void dloadWebView(){
      if(mWebView!=null){
        return;
      }

      try {

          DWebView iwebView = new DWebView(MainActivity.this);
          mWebView = iwebView;
          webViewframeLayout.addView(iwebView,0, new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

          if(!EVHelper.isSFOwnPhone()) {
              // Kept hidden until hideLogoView, except on EVHelper.isSFOwnPhone where no overlay
              // is attached to cover it.
              iwebView.setVisibility(View.INVISIBLE);
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              // The webDebug launch extra enables remote debugging of web contents on KitKat and
              // later.
              boolean enableDebug = getIntent().getBooleanExtra("webDebug", false);
              if (enableDebug) {
                  DWebView.setWebContentsDebuggingEnabled(true);
              }
          }
          // A forceUrl launch extra overrides the home path; otherwise XGPathHelper.getHomePath
          // resolves it with the bundled asset index as default.
          String forceUrl = getIntent().getStringExtra("forceUrl");
          String homeUrl = forceUrl != null ? forceUrl
                  : XGPathHelper.getHomePath("file:///android_asset/app/index.html", true);

          iwebView.loadUrl(homeUrl);
          iwebView.setBackgroundColor(0);
          iwebView.onResume();
          iwebView.setFocusable(true);

          // Marks the first load, which updateH5Loading uses to decide whether to wait for a home
          // download.
          loadingType = 1;
      }catch (Throwable t){
          LogHelper.e(TAG,"!! dloadWebView: "+t.getMessage());
      }
    }

    /**
     * Same steps as dloadWebView but with XWebView; on any throw mWebView is reset to null first
     * so the fallback dloadWebView passes its null check.
     */
    public void xloadWebView(){
        if(mWebView!=null){
            return;
        }

        try {

            XWebView iwebView = new XWebView(this);
            mWebView = iwebView;
            webViewframeLayout.addView(iwebView,0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iwebView.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean enableDebug = getIntent().getBooleanExtra("webDebug", false);
                if (enableDebug) {
                    XWebView.setWebContentsDebuggingEnabled(true);
                }
            }
            String forceUrl = getIntent().getStringExtra("forceUrl");
            String homeUrl = forceUrl != null ? forceUrl
                    : XGPathHelper.getHomePath("file:///android_asset/app/index.html", true);

            iwebView.loadUrl(homeUrl);
            iwebView.setBackgroundColor(0);
            iwebView.onResume();
            iwebView.setFocusable(true);

            loadingType = 1;
        } catch (Throwable t) {
            mWebView=null;
            dloadWebView();
            LogHelper.e(TAG, "!! xloadWebView: " + t.getMessage());
        }
    }

    /**
     * Every 100 ms asks for appPercent + 1 and reschedules itself while appPercent is below 100;
     * it stops once the overlay is released.
     */
    private void fakeXWebViewProgress(){
        UIKit.postDelayed(100L, () -> {
            if(mLoadingView!=null) {
                updateXWebViewProgress(mLoadingView.appPercent + 1);
                if(mLoadingView.appPercent<100) {
                    fakeXWebViewProgress();
                } else {
                    LogHelper.log("fakeXWebViewProgress finish");
                }
            }
        });
    }

    /**
     * Startup is driven only by onViewInitFinished, so this callback does nothing.
     */
    @Override
    public void onCoreInitFinished() {

    }

    /**
     * False until a web view exists; afterwards the view itself reports whether it is X5-backed.
     */
    public boolean isX5() {
        if(mWebView!=null) {
            return mWebView.isX5();
        }

        return false;

    }


    @Override
    protected void onPause() {
        super.onPause();
        // When PPC.rcP does not intercept, the web view and analytics are paused.
        Object ppcr =  PPC.rcP(6, 3, MainActivity.this, new Object[0]);
        if (ppcr!=null && ppcr instanceof Boolean && ((Boolean)ppcr ==true)){
            return;
        }
        if(mWebView!=null) {
            mWebView.onPause();
        }

        if(!EVHelper.isSFOwnPhone()){
            MobclickAgent.onPause(this);
        }
    }

    /**
     * Requests sticky immersive full screen with hidden navigation; on API 28 and later the cutout
     * mode field is written by reflection before the attributes are applied.
     */
    private void hideSystemUI() {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if(Build.VERSION.SDK_INT >= 28) {
            ReflectUtils.setObjecField(params, "layoutInDisplayCutoutMode", 0x00000001);
        }
        this.getWindow().setAttributes(params);
    }

    /**
     * True while a home download is pending; cleared by failure or by the 20 s timeout.
     */
    private boolean hasNewHome = false;
    /**
     * Cleared by success, failure or timeout, so the 20 s timeout acts only when neither outcome
     * has arrived.
     */
    public boolean isNeedWaiting =false;
    /**
     * Set by updateH5Loading when the first page finished while a home download was pending.
     */
    private boolean isCanShowHome=false;
    /**
     * Public flag read here: it disables the 20 s timeout and turns download failure into a retry
     * dialog.
     */
    public boolean isMandatoryUpdate=false;
    /**
     * Handed back to JavaScriptSupport.update when the mandatory-update retry is pressed.
     */
    public JSONArray retryUpdateInfo=null;
    public boolean isForceApkUpdate=false;
    /**
     * Index 5 of this array is read as the target APK version code in onResume.
     */
    public JSONArray retryUpdateApkInfo=null;

    public boolean hasNewHome(){
        return hasNewHome;
    }

    /**
     * Unless the update is mandatory, arms a 20000 ms timeout; if it fires first and the page is
     * already complete the overlay is hidden, and otherwise the cleared hasNewHome lets
     * updateH5Loading hide it at 100 percent.
     */
    public void onStartDownloadHome(){
        LogHelper.e(TAG,"onStartDownloadHome");
        hasNewHome=true;
        isNeedWaiting =true;
        if(isMandatoryUpdate){
            return;
        }

        UIKit.postDelayed(20000L, () -> {
            if(isNeedWaiting){
                    isNeedWaiting=false;
                    hasNewHome =false;
                    if(isCanShowHome) {
                        LogHelper.e(TAG, "time out 20");
                        hideLogoView();
                    }
                }
         });
    }

    /**
     * Only while the overlay is still up: reloads the home path, and onSecondLoadStart sets
     * loadingType 2 so the next 100 percent hides the overlay.
     */
    public void onHomeDownloadSuccess(){
        LogHelper.e(TAG,"onHomeDownloadSuccess");
        UIKit.post(() -> {
            isNeedWaiting =false;
            if(mLoadingView!=null){
                restartCommon();
                this.onSecondLoadStart();
            } else {
                LogHelper.e(TAG, "!! mLoadingView null");
            }
        });
    }

    /**
     * A forced APK update ignores the failure; a mandatory update shows a non-cancelable retry
     * that resends retryUpdateInfo; otherwise the flags are cleared and the overlay is hidden if
     * the page is ready.
     */
    public void onHomeDownloadFail(){
        LogHelper.e(TAG,"onHomeDownloadFail");

        if(isForceApkUpdate){
            return;
        }

        UIKit.post(() -> {
            if(isMandatoryUpdate){
                AlertDialog.Builder b=new AlertDialog.Builder(MainActivity.this);
                b.setTitle("提示");
                b.setMessage("当前网络不可用，请确认是否连接了可用的Wifi或移动网络，再点击重试~~");
                b.setCancelable(false);
                b.setPositiveButton("重试", (di, which) -> {
                    di.dismiss();
                    try {
                        JavaScriptSupport.get().update(retryUpdateInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                b.show();
        }else{
        isNeedWaiting =false;
        hasNewHome =false;
        if(isCanShowHome){
            hideLogoView();
        }
        }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Object ppcr =  PPC.rcP(6, 2, MainActivity.this, new Object[0]);
        if (ppcr!=null && ppcr instanceof Boolean && ((Boolean)ppcr ==true)){
            return;
        }
        // The first resume starts permission checks and web view loading once; later resumes only
        // restore state.
        if(!webViewInited){
            webViewInited=true;
            checkPermission();
        } else {
            hideSystemUI();
            if (mWebView!=null) {
                // After the overlay is gone the web view must be visible, so a view left hidden is
                // shown again.
                if (mLoadingView == null && !mWebView.isShown()) {
                    mWebView.setVisibility(View.VISIBLE);
                }
                mWebView.onResume();
            }

            // After returning from a social app, waits 200 ms; if no social callback fired yet and
            // one is registered, JS receives {"r":"fail"} and both flags are reset.
            if (Utils.isSocial) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isSocialCB) {
                            if (Utils.getCalback() != null) {
                                Utils.isSocialCB = true;
                                Utils.isSocial = false;
                                LogHelper.log("qq onResume");
                                JavaScriptSupport.get().doJavaScript(Utils.getCalback(), "{\"r\":\"fail\"}");
                            }
                        }
                    }
                }, 200);
            }


            LogHelper.log(" onResume: isForceApkUpdate->" + isForceApkUpdate);
            if (isForceApkUpdate) {
                int apkVersionCode = 0;
                // Index 5 exists only when length is above 5; e.g. [5] = 120 with installed code
                // 110 repeats the update, while 120 or higher installed clears isForceApkUpdate.
                if (retryUpdateApkInfo != null && retryUpdateApkInfo.length() > 5) {
                    apkVersionCode = retryUpdateApkInfo.optInt(5, 0);
                }
                if (XFramework.getVersionCode() < apkVersionCode) {
                    try {
                        JavaScriptSupport.get().update(retryUpdateApkInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    isForceApkUpdate =false;
                }
            }
        }

        // Runs on every resume, including the first.
        if(!EVHelper.isSFOwnPhone()) {
            MobclickAgent.onResume(this);
        }

    }

    /**
     * Ignored when no web view exists yet.
     */
    public void loadURLCommon(String url){
        if(mWebView!=null){
            mWebView.loadUrl(url);
        }
    }

    /**
     * XFramework.onRestart runs at once, then the ad manager and the web view restart on the UI
     * thread with the home path; a forceUrl extra is not used here.
     */
    public void restartCommon(){
        LogHelper.log("restartCommon");
        XFramework.onRestart();
        UIKit.post(() ->{
            if(mWebView!=null){
                DAManager.getInstance().onRestart();
                String homePath = XGPathHelper.getHomePath("file:///android_asset/app/index.html", true);
                mWebView.restart(homePath);
            }
        });
    }

    public void onSecondLoadStart(){
        loadingType =2;
    }


    /**
     * Guards the one-time startup in onResume.
     */
    private boolean webViewInited=false;
    @Override
    public void onViewInitFinished(boolean x5Loaded) {
        LogHelper.log("process x5 onViewInitFinished:" + x5Loaded + " waitX5Init:" + waitX5Init);
        if (waitX5Init) {
            waitX5Init = false;
            UIKit.post(() -> {
                mLoadingView.onWebViewInited();
                updateXWebViewProgress(30);
                if (x5Loaded) {
                    xloadWebView();
                } else {
                    dloadWebView();
                }
            });
        }
    }

    /**
     * Checks only above API 22; returns true when any listed permission is not granted, and false
     * on older systems or on any exception, letting startup continue without a prompt.
     */
    public static boolean shouldAskStoragePermission(Activity activity, String[] permissions) {
        try {
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)) {
                ArrayList<String> permissionList = new ArrayList<String>();
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int hasPermission = ActivityCompat.checkSelfPermission(activity, permission);
                    if (hasPermission!= PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(permission);
                    }
                }
                if (permissionList.size() > 0) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Prompts the user to grant the permissions in PERMISSIONS_STORAGE
     *
     * @param activity
     */
    public static void requestStoragePermissions(Activity activity) {
        // We don't have permission so prompt the user
        ActivityCompat.requestPermissions(
                activity,
                PERMISSIONS_STORAGE,
                REQUEST_EXTERNAL_STORAGE
        );
    }

    /**
     * Startup continues whatever the user chose; the ad SDK is also given the chance to request
     * its own permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            TTAdSdk.getAdManager().requestPermissionIfNecessary(this);
            startLoadX5Core();
        }
    }

    /**
     * Lets the user pick an image for a pending share; the result comes back under SHARE_REQ.
     */
    public void lauchGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, SHARE_REQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When not intercepted, a picked image is shared by event.type; a failure to decode it
        // reports {"r":"fail"} to the event callback.
        Object ppcr = PPC.rcP(6, 7, MainActivity.this, new Object[]{requestCode, resultCode, data});
        if (ppcr!=null && ppcr instanceof Boolean && ((Boolean)ppcr ==true)){
            return;
        }
        if(!EVHelper.isSFOwnPhone()) {
            if (resultCode == RESULT_OK && requestCode == SHARE_REQ) {
                if (data != null) {
                    try {
                        Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        // event holds the last WXShareEvent, which triggered this gallery pick.
                        if (event != null && image != null) {
                            // 1: share to friend, 2: share to timeline
                            if (event.type == 1) {
                                JavaScriptSupport.get().getSocialJSDelegate().wxShareImageImpl(image, event.callback);
                            } else if (event.type == 2) {
                                JavaScriptSupport.get().getSocialJSDelegate().wxShareImageTimeLine(image, event.callback);
                            }
                        }
                    } catch (Throwable e) {
                        if (event != null) {
                            JavaScriptSupport.get().doJavaScript(event.callback, "{\"r\":\"fail\"}");
                        }
                    }

                }
            }

            // Social handlers see every activity result, not just the share request.
            SocialHandler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Passes new intents to the social handler unless PPC.rcP intercepts.
        Object ppcr = PPC.rcP(6, 11, MainActivity.this, new Object[]{intent});
        if (ppcr != null && ppcr instanceof Boolean && ((Boolean) ppcr == true)) {
            return;
        }
        if (!EVHelper.isSFOwnPhone()) {
            SocialHandler.onNewIntent(intent);
        }
        super.onNewIntent(intent);
    }


    /**
     * The latest share request from RxBus, read when the gallery returns.
     */
    private Events.WXShareEvent event = null;
    private Disposable shareEvents;

    /**
     * Each WXShareEvent on the bus is delivered on the main thread, stored in event and opens the
     * gallery.
     */
    private void init() {

        shareEvents = RxBus.getInstance().toObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).   //UI线程
                subscribe(obj -> {
                    if (obj instanceof Events.WXShareEvent) {
                        event = (Events.WXShareEvent) obj;
                        lauchGallery();
                    }
                });
    }

    /**
     * Finishes whatever instance getMainActivity returns, posted to the UI thread.
     */
    public static void safeExit() {
        UIKit.post(() -> getMainActivity().finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposed before the PPC.rcP check so the subscription is released even when the rest is
        // intercepted.
        if (shareEvents != null) {
            shareEvents.dispose();
        }
        Object ppcr = PPC.rcP(6, 5, MainActivity.this, new Object[0]);
        if (ppcr != null && ppcr instanceof Boolean && ((Boolean) ppcr == true)) {
            return;
        }
        LogcatManager.getInstance().stopLogcat();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Apart from the PPC.rcP check, onStart adds nothing.
        Object ppcr = PPC.rcP(6, 1, MainActivity.this, new Object[0]);
        if (ppcr != null && ppcr instanceof Boolean && ((Boolean) ppcr == true)) {
            return;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Apart from the PPC.rcP check, onStop adds nothing.
        Object ppcr = PPC.rcP(6, 4, MainActivity.this, new Object[0]);
        if (ppcr != null && ppcr instanceof Boolean && ((Boolean) ppcr == true)) {
            return;
        }
    }


    @Override
    public void onRestart() {
        super.onRestart();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the current orientation.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            LogHelper.log("onConfigurationChanged land");
        }else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            LogHelper.log("onConfigurationChanged port");
        }

    }

    /**
     * Takes a Configuration.ORIENTATION_* value; no request is made when it matches the current
     * one, and any value but landscape requests portrait.
     */
    public void updateOrientation(int orientation){
        if(orientation!= this.getResources().getConfiguration().orientation) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the page through eventBack; super is never called, so the activity does not
        // finish on back by itself.
        Object ppcr = PPC.rcP(6, 8, MainActivity.this, new Object[0]);
        if (ppcr != null && ppcr instanceof Boolean && ((Boolean) ppcr == true)) {
            return;
        }
        LogHelper.log("back onBackPressed");
        JavaScriptSupport.get().eventBack();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Unlike the other hooks, any Boolean answer is returned as the dispatch result; otherwise
        // PPC.dt sees the event before normal dispatch.
        Object ppcr = PPC.rcP(6, 10, MainActivity.this, new Object[]{ev});
        if (ppcr != null && ppcr instanceof Boolean) {
            return (Boolean) ppcr;
        }
        PPC.dt(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Each button is added only when its label is non-empty; ok sends {"r":"ok"} and cancel sends
     * {"r":"cancel"} to callBack.
     */
    public void onShowDialog(String callBack, String title, String content, String okStr, String cancelStr){
        UIKit.post(() -> {
            if(isFinishing()){
                return;
            }
            AlertDialog.Builder b=new AlertDialog.Builder(MainActivity.this);
            if(!TextUtils.isEmpty(title)){
                b.setTitle(title);
            }
            b.setMessage(content);
            if(!TextUtils.isEmpty(okStr)) {
                b.setPositiveButton(okStr, (di, which) -> {
                    di.dismiss();
                    JavaScriptSupport.get().doJavaScript(callBack, "{\"r\":\"ok\"}");
                });
            }
            if(!TextUtils.isEmpty(cancelStr)) {
                b.setNegativeButton(cancelStr, (di, which) -> {
                    di.dismiss();
                    JavaScriptSupport.get().doJavaScript(callBack, "{\"r\":\"cancel\"}");
                });
            }
            b.setCancelable(false);
            b.show();
        });
    }
}
