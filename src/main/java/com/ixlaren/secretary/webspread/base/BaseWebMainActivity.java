/*
 * Gives a plain BaseActivity the WebCallback hooks as empty methods. The three error hooks and
 * reload are final, so subclasses cannot react to load errors or reload requests. Subclasses can
 * override only page start and finish, onPrepared, onLoadingUrl and setStatusBarColor.
 */
package com.ixlaren.secretary.webspread.base;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.webspread.callback.WebCallback;

public class BaseWebMainActivity extends BaseActivity implements WebCallback {
    /**
     * Final and empty, so every subclass ignores main-frame load errors; the resource and HTTP
     * error hooks below behave the same way.
     */
    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

    }

    @Override
    public final void onReceivedResourceError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {

    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {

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
    public void onLoadingUrl(WebView webView, String url, boolean isReload) {

    }

    @Override
    public final void reload() {

    }

    /**
     * Not part of WebCallback; it matches DefaultWebCallback.setStatusBarColor in shape but is a
     * separate, empty method.
     */
    public void setStatusBarColor(String color, boolean useDarkIcon) {

    }

}
