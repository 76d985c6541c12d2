/*
 * Keeps one process-wide monitor whose receiver listens for the close-system-dialogs broadcast. It
 * sets interrupted when the reason extra is the home or recent-apps key. register sets the flag
 * straight away and registers the receiver on the stored context. markActive clears the flag and
 * stamps the time, and isInterrupted reports the flag. A caller therefore sees true after register
 * and after each home or recents press, until the next markActive.
 */
package com.ixlaren.secretary.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

/**
 * 用于判断应用程序是否是从后台切换到了前台
 *
 * 原理：截获HOME键或最近任务键，记录截获时的时间戳并设置标记，应用程序再次active时重置该标记
 *
 * 调用：
 * 		isInterrupted()				---		是否从后台切换到了前台
 * 		register()					---		注册HOME键监听
 * 		markActive()				---		更新时间戳并重置标记
 */
public final class HomeKeyMonitor {

    private Context appContext;

    private static HomeKeyMonitor instance = null;

    /**
     * Created with the singleton and writes that instance's interrupted and lastActiveTime fields
     * directly.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        String reasonKey = "reason";
        String homeKey = "homekey";
        String recentApps = "recentapps";

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 监听HOME键
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);

                if (TextUtils.equals(reason, homeKey)) {
                    // 是HOME键
                    if (!interrupted) {
                        interrupted = true;
                        lastActiveTime = System.currentTimeMillis();
                    }
                } else if (TextUtils.equals(reason, recentApps)) {
                    // 是最近任务键
                    if (!interrupted) {
                        interrupted = true;
                        lastActiveTime = System.currentTimeMillis();
                    }
                }
            }
        }
    };

    private boolean interrupted;

    /**
     * Holds the time of the latest markActive, or of the first home or recents press after it,
     * whichever came later.
     */
    private long lastActiveTime;

    private HomeKeyMonitor(Context context) {
        appContext = context;
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static HomeKeyMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new HomeKeyMonitor(context);
        }

        return instance;
    }

    public final void register() {
        // Starts out interrupted, so isInterrupted reports true until the first markActive.
        interrupted = true;

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        appContext.registerReceiver(homeKeyReceiver, filter);
    }

    public final boolean isInterrupted() {
        return interrupted;
    }

    public final void markActive() {
        lastActiveTime = System.currentTimeMillis();

        if (interrupted) {
            interrupted = false;
        }
    }

}
