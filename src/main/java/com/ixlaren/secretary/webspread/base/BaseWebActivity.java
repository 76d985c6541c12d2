/*
 * Provides a swipe-back activity base that implements WebCallback with empty hooks and releases
 * the PresenterWebView held in webView when the activity is destroyed. Subclasses set webView and
 * override the page hooks they need. onPrepared and onLoadingUrl are final here, so no subclass
 * can react to them.
 */
package com.ixlaren.secretary.webspread.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ixlaren.secretary.base.SwipeBackActivity;
import com.ixlaren.secretary.webspread.callback.WebCallback;
import com.ixlaren.secretary.webspread.view.PresenterWebView;

public class BaseWebActivity extends SwipeBackActivity implements WebCallback {
    /**
     * Stays null until a subclass assigns it; onDestroy skips all WebView teardown while it is
     * null.
     */
    protected PresenterWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The view is detached from its parent before any teardown, because WebView.destroy
            // expects a WebView that is no longer in the view hierarchy.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            // Loading is stopped and JavaScript turned off before history, content and child views
            // are cleared, so the page has no further work to do when destroy runs.
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            // Any Throwable from destroy is swallowed so onDestroy still completes;
            // super.onDestroy has already run by this point.
            try {
                webView.destroy();
            } catch (Throwable ex) {

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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

    /**
     * Final and empty, so a subclass of this activity cannot act when the page reports that it is
     * prepared.
     */
    @Override
    public final void onPrepared() {

    }

    @Override
    public final void onLoadingUrl(WebView webView, String url, boolean isReload) {

    }

    @Override
    public void reload() {

    }
}
