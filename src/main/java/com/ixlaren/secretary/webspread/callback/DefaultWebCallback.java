/*
 * Holds a Context, given at construction, and a PresenterWebView, attached later through
 * setWebView, for the subclasses that handle page requests. JsInterface forwards most page calls
 * to the public methods here by name. Each forwarded call lands in an empty method, so a subclass
 * overrides only the requests it handles. clearCache resets the shared PluginUuidStore, and
 * isWxSupported answers true.
 */
package com.ixlaren.secretary.webspread.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ixlaren.secretary.plugin.PluginUuidStore;
import com.ixlaren.secretary.webspread.share.model.ShareEntity;
import com.ixlaren.secretary.webspread.view.PresenterWebView;
import com.ixlaren.secretary.webspread.download.DownloadInfo;

/**
 * Default target for JsInterface calls. Every hook does nothing unless overridden, except clearCache
 * and isWxSupported.
 */
public class DefaultWebCallback implements WebCallback {
    /**
     * Null until setWebView is called; no method here reads it, so a subclass that uses it must
     * have it attached first.
     */
    protected PresenterWebView webView;
    protected Context context;

    public DefaultWebCallback(Context context) {
        this.context = context;
    }

    /**
     * Final, so attaching the view cannot be intercepted by a subclass.
     */
    public final void setWebView(PresenterWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onReceivedResourceError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {

    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {

    }

    @Override
    public void onPageFinished(WebView webView, String url) {

    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void onLoadingUrl(WebView webView, String url, boolean isReload) {

    }

    /**
     * Reached from JsInterface.tel with the page's number and message passed through unchanged.
     */
    public void dial(String tel, String message) {

    }

    /**
     * The entity arrives with platform already set by JsInterface.h5Share, which only forwards the
     * WX platform.
     */
    public void share(ShareEntity shareEntity) {

    }

    public void wxLogin(String callback) {

    }

    public void updatePlugin(final String url) {

    }

    /**
     * Reached both from JsInterface.reloadResource and from JsInterface.applyUpdate, which passes
     * the fixed tag "plugin".
     */
    public void reloadResource(final String tag) {

    }

    public void onLocationResult(DownloadInfo downloadInfo) {

    }

    /**
     * Clears the stored plugin uuid, so a later JsInterface.getuuid reflects the reset.
     */
    public void clearCache() {
        PluginUuidStore.getInstance().clearUuid();
    }

    /**
     * Constant true, so JsInterface.isWxSupported reports true whenever any delegate without an
     * override is attached.
     */
    public boolean isWxSupported() {
        return true;
    }

    /**
     * Returns null by default, and JsInterface.getAppVersion passes that null on to the page.
     */
    public String getAppVersion() {
        return null;
    }

    public void getAppInfo(String function, String callbackid) {

    }

    public void getContent(String url, String htmlClass) {

    }

    /**
     * JsInterface.startLocation passes its json argument into this callback parameter.
     */
    public void startLocation(String callback) {

    }

    public void setStatusBarColor(String color, boolean useDarkIcon) {

    }

    /**
     * 打开外部浏览器
     * @param url URL
     * @param isAutoClose true:自动关闭当前页面
     */
    public void openUrlWithBrowser(String url, boolean isAutoClose) {

    }

    /**
     * title is null when the page used the one-argument JsInterface.openWebView.
     */
    public void openWebView(String url, String title) {

    }

    public void closeWebView() {
    }

    /**
     * 当手机屏幕角度改变的时候，回调webview
     * @param orientation orientation
     */
    public void onOrientationChanged(int orientation) {
    }

    /**
     * Receives the page's orientation string as is; the int hook onOrientationChanged is a
     * separate path, reached from JsInterface.senseOrientation.
     */
    public void setRequestedOrientation(String orientation){
    }

    public void getSupportedMapApp(String callback) {
    }

    public void startMapApp(String dataString, String packageName) {

    }

}
