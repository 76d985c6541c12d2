/*
 * Sets up process-wide state when the app starts. This covers the static instance and context,
 * screen metrics, AppInfo registered in AppConfig, crash handling, the image loader and the WeChat
 * API. A lifecycle listener keeps a list of live activities and the one currently resumed. That
 * list lets finishAllActivities close the whole app, and getCurrentContext find the foreground
 * screen. getInstance and appContext stay null until onCreate has run.
 */
package com.ixlaren.secretary.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.ixlaren.secretary.config.AppInfo;
import com.ixlaren.secretary.config.ScreenMetrics;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.util.CrashHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：初始化全局配置、崩溃收集、图片加载和微信API，并记录当前在前台的界面
 */
public class BaseApplication extends Application {

    /**
     * Set in onCreate; static helpers that read it must not run before the application is created.
     */
    public static Context appContext;

    private static BaseApplication instance;

    private AppInfo appInfo;

    IWXAPI wxApi;

    /**
     * Added on create and removed on destroy, so it holds every activity not yet destroyed.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    private Activity currentActivity;

    private Handler mainHandler;

    /**
     * 投递到主线程执行的任务
     */
    public interface Task extends Runnable {
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        ScreenMetrics.density = dm.density;
        ScreenMetrics.screenWidth = dm.widthPixels;
        ScreenMetrics.screenHeight = dm.heightPixels;

        appInfo = new AppInfo(this);
        // AppInfo is registered with AppConfig here, before the crash handler starts; AppInit
        // fills it in later only if it is still unset.
        AppConfig.setUserInfo(appInfo);

        CrashHandler.getInstance().init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // true asks the SDK to check the app signature; registerApp must use the same app ID as
        // createWXAPI.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only if the pausing activity is still the current one, so a screen
                // resumed in between is not lost.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * @return 当前在前台的界面，没有时为null
     */
    public Context getCurrentContext() {
        return currentActivity;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public void postTask(Task task) {
        mainHandler.post(task);
    }

    public void finishAllActivities() {
        // Iterates a copy because onActivityDestroyed removes entries from the list; activities
        // already finishing are skipped.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
