/*
 * Exposes Java methods to the page's JavaScript through @JavascriptInterface and forwards most of
 * them to a DefaultWebCallback attached with setWebDelegate. Each forwarding method checks the
 * delegate first, so before attachment, or after detaching with null, calls do nothing and queries
 * fall back to "", false or the store's value. getuuid reads PluginUuidStore directly, and
 * clearCache resets it through the delegate, so the two share that store. Bridge methods run on
 * the WebView's JavaScript thread rather than the main thread, and so do the delegate calls they
 * make.
 */
package com.ixlaren.secretary.webspread.callback;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ixlaren.secretary.plugin.PluginUuidStore;
import com.ixlaren.secretary.util.net.JsonUtils;
import com.ixlaren.secretary.webspread.share.model.ShareEntity;

/**
 * JSBridge
 */
@SuppressWarnings("unused")
public final class JsInterface {
    /**
     * The single forwarding target; every forwarding method below checks it for null before use.
     */
    private DefaultWebCallback webDelegate;



    public final void setWebDelegate(DefaultWebCallback webDelegate) {
        this.webDelegate = webDelegate;
    }

    @JavascriptInterface
    public final String getsessionid() {
        // Answers the empty string whatever state the app is in.
        return "";
    }

    @JavascriptInterface
    public final void register(final String mobilePhone, final String pwd, final String code, final String callback) {
       
    }

    @JavascriptInterface
    public final void anonymousLogin(final String callback) {
       
    }

    @JavascriptInterface
    public final void login(final String user, final String pwd, final String callback) {
    }

    @JavascriptInterface
    public final void modifyLoginPwd(String oldPwd, String newPwd, String callback) {
       
    }

    @JavascriptInterface
    public final void resetLoginPwd(String mobilePhone, String pwd, String code, String callback) {
        
    }

    @JavascriptInterface
    public final void sendSms(int type, final String mobilePhone, final String callback) {
        
    }

    /**
     * 获取内容
     * @param url url
     * @param htmlClass htmlClass
     */
    @JavascriptInterface
    public final void getContentByUrl(String url, String htmlClass) {
        if (webDelegate != null) {
            webDelegate.getContent(url, htmlClass);
        }
    }

    /**
     * 使用外部浏览器打开
     * @param url URL
     */
    @JavascriptInterface
    public final void openUrlWithBrowser(String url) {
        // The one-argument form always passes isAutoClose as false.
        if (webDelegate != null) {
            webDelegate.openUrlWithBrowser(url, false);
        }
    }

    /**
     * 使用外部浏览器打开
     * @param url URL
     * @param isAutoClose true:自动关闭当前页面
     */
    @JavascriptInterface
    public final void openUrlWithBrowser(String url, boolean isAutoClose) {
        if (webDelegate != null) {
            webDelegate.openUrlWithBrowser(url, isAutoClose);
        }
    }

    /**
     * 内嵌浏览器打开
     *
     * @param url URL
     */
    @JavascriptInterface
    public final void openWebView(String url) {
        if (webDelegate != null) {
            // The one-argument form passes a null title on to the delegate.
            webDelegate.openWebView(url, null);
        }
    }

    /**
     * 内嵌浏览器打开
     *
     * @param url   URL
     * @param title 标题
     */
    @JavascriptInterface
    public final void openWebView(String url, String title) {
        if (webDelegate != null) {
            webDelegate.openWebView(url, title);
        }
    }

    @JavascriptInterface
    public final void closeWebView() {
        if (webDelegate != null) {
            webDelegate.closeWebView();
        }
    }

    @JavascriptInterface
    public final void openUpdatePage() {
        
    }
    /**
     * 用户行为统计
     * @param key key
     */
    @JavascriptInterface
    public final void useraction(String key) {
    }

    /**
     * 带参数用户行为
     * @param key key
     * @param name name
     */
    @JavascriptInterface
    public final void useraction(String key, String name) {
    }

    @JavascriptInterface
    public final void tel(String tel, String message) {
        if (webDelegate != null) {
            webDelegate.dial(tel, message);
        }
    }

    @JavascriptInterface
    public final void logout(String callback) {
        
    }

    /**
     * 获取应用版本
     *
     * @return 应用版本，无回调时为空字符串
     */
    @JavascriptInterface
    public final String getAppVersion() {
        // The empty string covers only the no-delegate case; a delegate's null result reaches the
        // page unchanged.
        return webDelegate != null  ? webDelegate.getAppVersion() : "";
    }

    /**
     * 开启导航
     * @param json 地理位置信息
     */
    @JavascriptInterface
    public final void startLocation(String json) {
        // The page's json string is handed over as the delegate's callback argument.
        if (webDelegate != null) {
            webDelegate.startLocation(json);
        }
    }

    /**
     *
     * @param color color
     * @param useDarkIcon 状态栏图标是否是黑色
     */
    @JavascriptInterface
    public final void setStatusBarColor(String color, boolean useDarkIcon) {
        if (webDelegate != null) {
            webDelegate.setStatusBarColor(color, useDarkIcon);
        }
    }

    /**
     * 关注微信公众号
     * @param callback json string
     */
    @JavascriptInterface
    public final void attention(String callback) {
    }

    /**
     * 重新加载当前url页面
     */
    @JavascriptInterface
    public final void reloadPage() {
        if (webDelegate != null) {
            webDelegate.reload();
        }
    }

    /**
     * 在线升级插件
     */
    @JavascriptInterface
    public final void updatePlugin(String url) {
        // Without braces, only the single call on the next line is guarded by the null check.
        if (webDelegate != null)
            webDelegate.updatePlugin(url);
    }

    /**
     * 全量升级插件
     * @param url url
     */
    @JavascriptInterface
    public final void reloadResource(String url) {
        if (webDelegate != null)
            webDelegate.reloadResource(url);
    }

    /**
     * 应用升级
     */
    @JavascriptInterface
    public final void applyUpdate() {
        // Goes through reloadResource with the fixed tag "plugin", so it shares that method's null
        // check.
        reloadResource("plugin");
    }

    /**
     * 当vue启动完成后调用插件接口
     */
    @JavascriptInterface
    public final void onVuePrepared() {
        // The delegate type is DefaultWebCallback, so this reaches DefaultWebCallback.onPrepared,
        // not the activities' own onPrepared.
        if (webDelegate != null)
            webDelegate.onPrepared();
    }

    @JavascriptInterface
    public final void wxshare(String json, String callback) {
        // The share's JSON rules are in h5Share; the platform is fixed to WX whatever the JSON
        // says.
        h5Share(ShareEntity.PLATFORM_WX, json, callback);
    }

    /**
     * 清除缓存uuid
     */
    @JavascriptInterface
    public final void clearCache() {
        if (webDelegate != null)
            webDelegate.clearCache();
    }

    /**
     * 获取uuid
     * @return uuid
     */
    @JavascriptInterface
    public final String getuuid() {
        // Read straight from the store, so it answers even with no delegate attached; a delegate's
        // clearCache changes what it returns next.
        return PluginUuidStore.getInstance().getUuid();
    }

    /**
     * 微信登录
     * @param callback json string
     */
    @JavascriptInterface
    public final void wxlogin(String callback) {
        if (webDelegate != null)
            webDelegate.wxLogin(callback);
    }

    /**
     * 判读终端是否开通了微信
     * @return boolean
     */
    @JavascriptInterface
    public final boolean isWxSupported() {
        // Short-circuits to false with no delegate, so the delegate's method is only called when
        // one is present.
        return webDelegate != null && webDelegate.isWxSupported();
    }

    /**
     * Not annotated, so the page cannot call it directly; it is reached through wxshare or from
     * Java. An empty json, or a parse that yields null, ends without any call.
     */
    public final void h5Share(@ShareEntity.Platform int which, String json, String callback) {
        if (!TextUtils.isEmpty(json)) {
            ShareEntity shareEntity = JsonUtils.fromJson(json, ShareEntity.class);
            if (shareEntity != null) {
                // Overwrites whatever platform the JSON carried; for example, JSON naming another
                // platform still becomes PLATFORM_WX when it comes through wxshare.
                shareEntity.platform = which;
                if (webDelegate != null) {
                    // Only PLATFORM_WX has a case; an entity for any other platform is parsed and
                    // tagged, then not passed on.
                    switch (which) {
                        case ShareEntity.PLATFORM_WX:
                            webDelegate.share(shareEntity);
                            break;
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public final void getAppInfo(String function, String callbackid) {
        if (webDelegate != null) {
            webDelegate.getAppInfo(function, callbackid);
        }
    }

    @JavascriptInterface
    public final void senseOrientation(int orientation) {
        if (webDelegate != null) {
            // The integer from the page is passed to onOrientationChanged; the string form in
            // setRequestedOrientation goes to a different delegate method.
            webDelegate.onOrientationChanged(orientation);
        }
    }

    @JavascriptInterface
    public final void setRequestedOrientation(String orientation) {
        if (webDelegate != null) {
            webDelegate.setRequestedOrientation(orientation);
        }
    }

    @JavascriptInterface
    public final void getSupportedMapApp(String callback) {
        if (webDelegate != null) {
            webDelegate.getSupportedMapApp(callback);
        }
    }

    @JavascriptInterface
    public final void startMapApp(String dataString, String packageName) {
        if (webDelegate != null) {
            webDelegate.startMapApp(dataString, packageName);
        }
    }

    @JavascriptInterface
    public final void shareToEmail(final String emailContent, String callback) {
       
    }

}
