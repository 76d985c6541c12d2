package com.ixlaren.secretary.webspread.callback;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Events passed from the web layer to its host: load errors, page lifecycle, readiness of the page
 * script, and reload requests.
 */
public interface WebCallback {
    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);
    void onReceivedResourceError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError);
    void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse);
    void onPageFinished(WebView webView, String url);
    void onPageStarted(WebView webView, String url, Bitmap favicon);
    /**
     * Called once the page's Vue app has started, through JsInterface.onVuePrepared.
     */
    void onPrepared();
    void reload();

    /**
     * 加载URL
     * @param webView webView
     * @param url URL
     * @param isReload 是否为重新加载
     */
    void onLoadingUrl(WebView webView, String url, boolean isReload);
}
