/*
 * A WebView that sets itself up in its constructor (JavaScript, DOM storage, zoom, geolocation)
 * and exposes a JsInterface to pages under the name "windshell". It passes page start, finish,
 * error, history and download events on to a DefaultWebCallback, and load progress on to a
 * ProgressListener. Both start out null, so any event that fires before setWebDelegate or
 * setProgressListener is called is dropped. setWebDelegate wires one callback into both the view
 * and the JsInterface, so page script and view events reach the same object.
 */
package com.ixlaren.secretary.webspread.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlaren.secretary.webspread.callback.DefaultWebCallback;
import com.ixlaren.secretary.webspread.callback.JsInterface;
import com.ixlaren.secretary.webspread.download.DownloadInfo;
import com.ixlaren.secretary.webspread.callback2.ProgressListener;

public class PresenterWebView extends WebView implements
        DownloadListener {
    /**
     * Stays null until setWebDelegate gets a non-null callback. Every forwarding site checks it
     * for null first.
     */
    private DefaultWebCallback webDelegate;

    private JsInterface jsInterface;
    private ProgressListener progressListener;
    /**
     * Kept only so onUnhandledKeyEvent can send a back key, and only when the context is an
     * Activity.
     */
    private Context  context;

    public PresenterWebView(Context context) {
        this(context, null);
    }



    public PresenterWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Java runs field initializers once super() returns, so webViewClient and chromeClient are
        // already built when they are passed in here.
        setWebViewClient(this.webViewClient);
        setWebChromeClient(this.chromeClient);
        setDownloadListener(this);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // setAllowFileAccessFromFileURLs and setAllowUniversalAccessFromFileURLs exist from API
        // 16. File URLs may load, but script in them may not reach other file or web origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowFileAccess(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // From KitKat on, WebView manages its own database path and ignores this setting, so it is
        // set only on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases/");
        }
        settings.setGeolocationEnabled(true);
        // getDir creates an app-private directory if needed; the platform stores it as
        // "app_database".
        settings.setGeolocationDatabasePath(getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        // The interface has no delegate until setWebDelegate runs, so calls that page script makes
        // before then get no delegate.
        jsInterface = new JsInterface();
        addJavascriptInterface(jsInterface, "windshell");
    }


    /**
     * A null callback is ignored, and any earlier delegate stays in place. The callback receives
     * this view before it is handed to jsInterface and stored.
     */
    public final void setWebDelegate(DefaultWebCallback callback) {
        if (null != jsInterface && callback != null) {
            callback.setWebView(this);
            jsInterface.setWebDelegate(callback);
            webDelegate = callback;
        }
    }

    /**
     * Passing null stops progress reporting.
     */
    public final void setProgressListener(ProgressListener listener) {
        progressListener = listener;

    }

    WebChromeClient chromeClient = new WebChromeClient()
    {

        // newProgress runs from 0 to 100 and reaches the listener before the default handling.
        @Override
        public final void onProgressChanged(WebView view, int newProgress) {
            if (progressListener != null) {
                progressListener.onProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

    };


    WebViewClient webViewClient = new WebViewClient() {
        // The default returns false, so the WebView loads every URL itself and the delegate is
        // never asked.
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (webDelegate != null) {
                webDelegate.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (webDelegate != null) {
                webDelegate.onPageFinished(view, url);
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (webDelegate != null) {
                webDelegate.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (webDelegate != null) {
                webDelegate.onReceivedHttpError(view, request, errorResponse);
            }
        }

        // This overload exists from API 23. The super default passes main-frame errors on to the
        // older onReceivedError above, so on those releases one main-frame failure reaches the
        // delegate twice: once through onReceivedResourceError and once through onReceivedError.
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (webDelegate != null) {
                webDelegate.onReceivedResourceError(view, request, error);
            }
        }

        // Every certificate error cancels the load. The super method is skipped and the delegate
        // is not told.
        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // The super default declines to resend the form.
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // isReload is true when the entry comes from reloading the current page; the delegate
            // receives it as onLoadingUrl.
            super.doUpdateVisitedHistory(view, url, isReload);
            if (webDelegate != null) {
                webDelegate.onLoadingUrl(view, url, isReload);
            }
        }

        @Override
        public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            //松开 Esc 键时向 Activity 派发返回键
            if (event.getAction()== KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                // The Escape release is turned into a full back-key down/up pair on the UI thread.
                // super still runs for every key, Escape included.
                if (context != null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ((Activity) context).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                            ((Activity) context).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        }
                    });
                }
            }
            super.onUnhandledKeyEvent(view, event);
        }
    };

    /**
     * The view downloads nothing itself. It packs the request into a DownloadInfo and hands it to
     * the delegate's onLocationResult, and without a delegate the download is ignored.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.userAgent = userAgent;
        info.contentDisposition = contentDisposition;
        info.mimeType = mimetype;
        info.size = contentLength;
        if (webDelegate != null) {
            webDelegate.onLocationResult(info);
        }
    }
}
