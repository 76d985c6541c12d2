/*
 * Registers the app with Xiaomi push and detects MIUI. Registration runs only in the main process,
 * which is the running process whose pid matches the current one and whose name equals the package
 * name. It uses the app id and key from the application's push configuration.
 */
package com.ixlaren.secretary.push.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.push.model.PushConfig;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Iterator;
import java.util.List;

public final class MiPushHelper {

    public static void registerMiPush(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String limitProcessName = context.getPackageName();
        int pid = android.os.Process.myPid();
        boolean isMainProcess = false;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processList.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo process = iterator.next();
            // A process whose name differs from the package name, such as a separate service
            // process, does not match and skips registration.
            if (process.pid == pid && limitProcessName.equals(process.processName)) {
                isMainProcess = true;
                break;
            }
        }
        if (isMainProcess) {
            BaseApplication application = BaseApplication.getInstance();
            // Without an application or app info, nothing is registered and no error is raised.
            if (application != null && application.getAppInfo() != null) {
                PushConfig pushConfig = application.getAppInfo().getPushConfig();
                String appId = pushConfig.getAppId();
                String appKey = pushConfig.getAppKey();
                // Missing credentials raise an exception instead of registering with empty values.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                    throw new RuntimeException("WindConfig info error. ");
                }
                MiPushClient.registerPush(context, appId, appKey);
            }
        }
    }

    public static boolean isMiui() {
        String miuiVersionName = ConfigReader.getSystemProperty("ro.miui.ui.version.name");
        if (TextUtils.isEmpty(miuiVersionName)) {
            return false;
        }
        return true;
    }
}
