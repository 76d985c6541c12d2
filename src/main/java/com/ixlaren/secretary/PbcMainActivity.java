/*
 * Hosts the installed H5 plugin page in a PresenterWebView wired to a JsBridge, and hands push
 * content to that page once it reports ready. Push text comes from the launching intent or a later
 * onNewIntent and is parked in pendingPushMsg. It is sent only after onPrepared sets pagePrepared,
 * and every reload through loadPlugin clears that flag again. The activity also serves as the
 * plugin update callback, reloading the page after a successful background update. When the exit
 * broadcast arrives it finishes every tracked activity.
 */
package com.ixlaren.secretary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.webspread.PluginUpdateCallback;
import com.ixlaren.secretary.webspread.base.BaseWebMainActivity;
import com.ixlaren.secretary.webspread.callback.JsBridge;
import com.ixlaren.secretary.webspread.model.H5Response;
import com.ixlaren.secretary.webspread.model.H5ResponseBody;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;
import com.ixlaren.secretary.webspread.view.PresenterWebView;

/**
 * 主界面：在PresenterWebView中显示已安装的插件页面，页面通过windshell调用原生功能
 */
public class PbcMainActivity extends BaseWebMainActivity implements PluginUpdateCallback {

    PresenterWebView webView;

    private JsBridge jsBridge;

    /**
     * True only between onPrepared and the next loadPlugin; pushes that arrive while it is false
     * wait in pendingPushMsg.
     */
    private boolean pagePrepared;

    /**
     * 推送打开应用时带来的内容，页面准备好后交给页面
     */
    private String pendingPushMsg;

    /**
     * Handles the "PBC_ACTION_EXIT" action registered in onCreate and closes every activity the
     * application is tracking.
     */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseApplication.getInstance().finishAllActivities();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new PresenterWebView(this);
        setContentView(webView);
        jsBridge = new JsBridge(this, this);
        webView.setWebDelegate(jsBridge);
        // Paired with unregisterReceiver in onDestroy; the two must stay together.
        registerReceiver(exitReceiver, new IntentFilter("PBC_ACTION_EXIT"));
        pendingPushMsg = getIntent().getStringExtra("msg_from_jump");
        loadPlugin();
        PluginManager.getInstance().checkUpdate(this, false);
    }

    private void loadPlugin() {
        // Cleared before loading so a push that arrives during the reload waits for the new page's
        // onPrepared instead of going to a page that is still loading.
        pagePrepared = false;
        webView.loadUrl("file://" + PluginManager.getInstance().getPluginPath());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A newer push replaces any undelivered one, and setIntent above keeps getIntent in step
        // with the newest launch.
        pendingPushMsg = intent.getStringExtra("msg_from_jump");
        if (pagePrepared) {
            deliverPushMsg();
        }
    }

    @Override
    public void onPrepared() {
        pagePrepared = true;
        deliverPushMsg();
    }

    /**
     * Sends the parked push once and then clears it. Text that parses as JSON is passed as that
     * object. Anything else, such as plain hello, makes parseObject throw and is wrapped as
     * {"content":"hello"}. The response carries code SUCCESS and goes to the page's onPushMessage
     * function.
     */
    private void deliverPushMsg() {
        if (TextUtils.isEmpty(pendingPushMsg)) {
            return;
        }
        H5ResponseBody body = new H5ResponseBody(0);
        try {
            body.pushMsg = JSON.parseObject(pendingPushMsg);
        } catch (Exception e) {
            body.pushMsg = new JSONObject();
            body.pushMsg.put("content", pendingPushMsg);
        }
        pendingPushMsg = null;
        H5Response<H5ResponseBody> response = new H5Response<H5ResponseBody>();
        response.code = H5Response.SUCCESS;
        response.body = body;
        jsBridge.callJs(JSON.toJSONString(response), "onPushMessage");
    }

    @Override
    public void setStatusBarColor(String color, boolean useDarkIcon) {
        setStatusBarColor(Color.parseColor(color), useDarkIcon);
    }

    /**
     * 后台更新插件的结果
     */
    @Override
    public void onResult(boolean success) {
        if (success && webView != null) {
            // Drops the WebView's in-memory cache (false keeps disk files) so the reload below
            // reads the newly extracted files.
            webView.clearCache(false);
            loadPlugin();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(exitReceiver);
        super.onDestroy();
    }
}
