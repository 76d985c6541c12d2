/*
 * Static helpers over the "push_config" preferences: the push on/off switch, the saved push
 * channel type and token, and a reflective read of Android system properties.
 */
package com.ixlaren.secretary.push.channel;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.push.model.PushChannelInfo;

/**
 * 推送开关、当前推送渠道和系统属性
 */
public final class ConfigReader {

    private static final String PREFS = "push_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isPushEnabled(Context context) {
        // Defaults to enabled when the switch was never saved.
        return prefs(context).getBoolean("push_enabled", true);
    }

    /**
     * @return 保存的推送渠道，没有保存过时为null
     */
    public static PushChannelInfo getChannelInfo() {
        SharedPreferences prefs = prefs(BaseApplication.appContext);
        // Checked first so a never-saved channel gives null rather than a channel of type 0.
        if (!prefs.contains("channel_type")) {
            return null;
        }
        PushChannelInfo info = new PushChannelInfo(prefs.getInt("channel_type", 0));
        info.setToken(prefs.getString("channel_token", null));
        return info;
    }

    public static void setChannelInfo(PushChannelInfo info) {
        prefs(BaseApplication.appContext).edit()
                .putInt("channel_type", info.getType())
                .putString("channel_token", info.getToken())
                .commit();
    }

    /**
     * 读取Android系统属性，读不到时为空串
     */
    public static String getSystemProperty(String key) {
        // SystemProperties is a hidden platform class, so it is reached through reflection; a
        // missing class or method, any other failure, or a null value all give "".
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Object value = clazz.getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
