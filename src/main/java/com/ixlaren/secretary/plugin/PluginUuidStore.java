/*
 * Keeps one identifier for the page user in the "plugin_uuid" preferences file. It creates and
 * saves a random UUID on first read and lets callers replace or clear it. The methods are
 * synchronized so concurrent first reads save just one value.
 */
package com.ixlaren.secretary.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixlaren.secretary.base.BaseApplication;

import java.util.UUID;

/**
 * 页面使用的用户标识，保存在本地；微信登录后为unionid，没有时生成一个随机标识
 */
public final class PluginUuidStore {

    private static final String KEY_UUID = "uuid";

    private static final PluginUuidStore instance = new PluginUuidStore();

    private PluginUuidStore() {
    }

    public static PluginUuidStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return BaseApplication.appContext.getSharedPreferences("plugin_uuid", Context.MODE_PRIVATE);
    }

    public synchronized String getUuid() {
        String uuid = prefs().getString(KEY_UUID, null);
        // A missing or empty value both lead to a fresh UUID, so after clearUuid the next read
        // returns a new one.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            saveUuid(uuid);
        }
        return uuid;
    }

    public synchronized void saveUuid(String uuid) {
        // commit writes synchronously, so the value is stored before the lock is released.
        prefs().edit().putString(KEY_UUID, uuid).commit();
    }

    public synchronized void clearUuid() {
        prefs().edit().remove(KEY_UUID).commit();
    }
}
