/*
 * Singleton that stores and reads int values in the app's default SharedPreferences. The
 * preferences and one shared editor are created from BaseApplication.appContext when the instance
 * is built. putInt commits each value synchronously, and getInt returns 0 for a missing key.
 */
package com.ixlaren.secretary.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixlaren.secretary.base.BaseApplication;

@SuppressLint("CommitPrefEdits")
public final class PrefsHelper {

    // 单例的引用
    private static PrefsHelper instance = null;

    // 获取单例
    public static PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    // 类初始化时，不初始化这个对象(延时加载，真正用的时候再创建)
    private PrefsHelper() {
    }

    private Context context = null;

    /**
     * Field initializers run when getInstance first constructs the object, so
     * BaseApplication.appContext must already be set by then.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);

    /**
     * One editor is reused across calls, and each putInt commits right away.
     */
    SharedPreferences.Editor editor = prefs.edit();

    public final void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public final int getInt(String key) {
        // The default of 0 means a stored 0 and a missing key cannot be told apart.
        return prefs.getInt(key, 0);
    }


}
