/*
 * Runs a plugin update with no screen and reports its outcome to the context that started it.
 * start keeps that context in a static callback when it implements PluginUpdateCallback and sends
 * an intent carrying URL, MD5, size and version. onHandleIntent rebuilds a PluginInfo for pluginId
 * "dist" and hands PluginManager.updatePlugin to the shared executor. The boolean result comes
 * back as message 995 on handler, which calls onResult.
 */
package com.ixlaren.secretary.webspread;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ixlaren.secretary.util.ToastUtils;
import com.ixlaren.secretary.util.net.NetworkUtils;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;
import com.ixlaren.secretary.webspread.model.PluginInfo;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;

public class PluginUpdateService extends IntentService {

    /**
     * Static, so each call to start replaces the receiver for every pending update; a context that
     * does not implement the interface clears it, and any result is then dropped.
     */
    private static PluginUpdateCallback callback;

    public PluginUpdateService() {
        super("PluginUpdateService");
    }

    public static void start(Context context, String url, String md5, long size, String tempVersion) {
        if (context instanceof PluginUpdateCallback) {
            callback = (PluginUpdateCallback) context;
        } else {
            callback = null;
        }
        Intent intent = new Intent(context, PluginUpdateService.class);
        intent.setAction("com.ixlaren.secretary.webspread.action.pluginupdate");
        intent.putExtra("key_plugin_url", url);
        intent.putExtra("key_plugin_md5", md5);
        intent.putExtra("key_plugin_size", size);
        intent.putExtra("key_plugin_update_version", tempVersion);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null && "com.ixlaren.secretary.webspread.action.pluginupdate".equals(intent.getAction())) {
            final String url = intent.getStringExtra("key_plugin_url");
            final String md5 = intent.getStringExtra("key_plugin_md5");
            final long size = intent.getLongExtra("key_plugin_size", 0);
            final String tempVersion = intent.getStringExtra("key_plugin_update_version");

            if (!NetworkUtils.isNetworkConnected()) {
                ToastUtils.show("当前暂无网络，请稍候再试", Toast.LENGTH_SHORT);
                return;
            }
            final PluginInfo info = new PluginInfo();
            info.pluginId = "dist";
            info.url = url;
            info.md5 = md5;
            info.skipCheckMD5 = false;
            info.filesize = size;
            info.pluginVersion = tempVersion;
            // onHandleIntent returns as soon as the task is submitted, so the IntentService may
            // stop before the update ends; the result travels through handler instead.
            ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = PluginManager.getInstance().updatePlugin(info, null);
                    try {
                        Message msg = handler.obtainMessage(995);
                        // arg1 carries the result as 1 for success and 0 for failure;
                        // handleMessage turns it back into a boolean by comparing with 1.
                        msg.arg1 = result ? 1 : 0;
                        handler.sendMessage(msg);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    /**
     * Built when the service instance is created, so onResult runs on that thread's looper, not on
     * the executor thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 995 && callback != null) {
                try {
                    callback.onResult(msg.arg1 == 1);
                } catch (Exception ignore) {
                }
            }
        }
    };

}
