/*
 * Builds descriptive strings about the device and app. The main one is a multi-line report of app
 * name and version, system, model and Android ID, optionally followed by network type and
 * operator.
 */
package com.ixlaren.secretary.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.util.net.NetworkUtils;

/**
 * 设备与应用的描述信息
 */
public final class DeviceInfo {

    public static String getDeviceId() {
        String id = Settings.Secure.getString(BaseApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may come back null, which is returned as "".
        return id == null ? "" : id;
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }

    public static String getSystemInfo() {
        return "[Android " + Build.VERSION.RELEASE + "]";
    }

    public static String getNetworkType(Context context) {
        return "[" + NetworkUtils.getNetworkName(context) + "]";
    }

    /**
     * context is not used; the result takes the form [maker model] from the Build fields.
     */
    public static String getDeviceModel(Context context) {
        return "[" + Build.MANUFACTURER + " " + Build.MODEL + "]";
    }

    /**
     * @param withNetwork true时附带网络类型和运营商
     */
    public static String getDeviceInfo(Context context, boolean withNetwork) {
        StringBuilder sb = new StringBuilder();
        sb.append("应用：").append(getAppName(context)).append(' ').append(AppConfig.appVersion).append('\n');
        sb.append("系统：").append(getSystemInfo()).append('\n');
        sb.append("机型：").append(getDeviceModel(context)).append('\n');
        sb.append("设备：").append(getDeviceId());
        if (withNetwork) {
            sb.append('\n').append("网络：").append(getNetworkType(context));
            sb.append('\n').append("运营商：").append(NetworkUtils.getOperatorName(context));
        }
        return sb.toString();
    }
}
