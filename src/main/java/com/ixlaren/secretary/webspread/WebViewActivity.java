/*
 * Shows a web page whose URL, plus an optional JSON config for title, share options and media
 * text, come from the launching intent. onCreate wires the WebView to a JsBridge delegate, this
 * activity's progress listener and a chrome client that forwards progress, then loads the URL.
 * Each page start arms delayed message 104513, which is cancelled when the page finishes or the
 * activity is destroyed; if it fires while the page has no title and little progress, it is
 * reported as an error. Errors for the main URL swap in a bundled error page, and reload retries
 * the URL that failed.
 */
package com.ixlaren.secretary.webspread;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.config.ScreenMetrics;
import com.ixlaren.secretary.util.net.JsonUtils;
import com.ixlaren.secretary.webspread.base.BaseWebActivity;
import com.ixlaren.secretary.webspread.callback.JsBridge;
import com.ixlaren.secretary.webspread.model.JsonRightConner;
import com.ixlaren.secretary.webspread.callback2.ProgressListener;
import com.ixlaren.secretary.webspread.view.PresenterWebView;
import com.ixlaren.secretary.webspread.view.SharePopup;

import java.util.Map;
import java.util.Set;

public class WebViewActivity extends BaseWebActivity implements ProgressListener {

    private ProgressBar progressBar;

    String url;

    /**
     * Set by both error callbacks and read by reload; nothing shown here clears it after a later
     * successful load.
     */
    private String failedUrl;

    EditText mediaEditText;

    /**
     * Null when the config extra is empty; otherwise its title, shareOptions and mediaID decide
     * whether the title text, the share button and the media dialog are used.
     */
    JsonRightConner shareConfig;

    Dialog mediaDialog;

    /**
     * Forwards chrome progress to onProgress, so it and the WebView's own ProgressListener drive
     * the same bar.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            onProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    /**
     * Builds a new dialog on each call, sized from ScreenMetrics: on a 1080 by 1920 screen it is
     * 918 wide and 1186 high.
     */
    private void showMediaDialog(String mediaContent) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.mediaid_show, null);

        mediaDialog = new Dialog(this, R.style.Update_Resource_AlertDialog);
        mediaDialog.setContentView(dialogView);
        mediaDialog.setCanceledOnTouchOutside(true);
        mediaDialog.setCancelable(true);

        Window window = mediaDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);

        lp.width = (int) (ScreenMetrics.screenWidth * 0.85f);
        lp.height = (int) (0.618f * ScreenMetrics.screenHeight);
        window.setAttributes(lp);

        mediaEditText = (EditText) dialogView.findViewById(R.id.media_edit_text);

        dialogView.findViewById(R.id.media_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the field's current text, trimmed, so edits the user made in the dialog
                // are what reach the clipboard.
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cmb.setText(mediaEditText.getText().toString().trim());
                mediaDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.media_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaDialog != null) {
                    mediaDialog.dismiss();
                }
            }
        });
        // A JSON object becomes one "key:value" line per entry, so {"a":1} shows as "a:1"; if
        // parsing throws, the raw text is shown unchanged.
        StringBuffer stringBuffer = new StringBuffer();
        try {
            JSONObject jsonObject = JSON.parseObject(mediaContent);
            Set<Map.Entry<String, Object>> entrySet = jsonObject.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                stringBuffer.append(entry.getKey());
                stringBuffer.append(":");
                stringBuffer.append(entry.getValue());
                stringBuffer.append("\n");
            }
        } catch (Exception e) {
            stringBuffer.append(mediaContent);
        }

        mediaEditText.setText(stringBuffer.toString());

        if (stringBuffer.length() > 1) {
            stringBuffer.delete(0, stringBuffer.length() - 1);
        }

        mediaDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_screen);
        setStatusBarColor(Color.parseColor("#b71b1c"), false);
        webView = (PresenterWebView) findViewById(R.id.comm_web);
        progressBar = (ProgressBar) findViewById(R.id.pro_web);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        String jsonShareConfig = intent.getStringExtra("config");
        // Parsed only when the extra is non-empty, so shareConfig is null rather than an empty
        // object when no config is passed.
        shareConfig = TextUtils.isEmpty(jsonShareConfig) ? null : JsonUtils.fromJson(jsonShareConfig, JsonRightConner.class);
        if (shareConfig != null) {
            if (!TextUtils.isEmpty(shareConfig.title)) {
                setTitleText(shareConfig.title);
            }
        }
        if (shareConfig != null && !TextUtils.isEmpty(shareConfig.shareOptions)) {
            getShareLayout().setVisibility(View.VISIBLE);
            getShareLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on each tap, sharing the current url with the
                    // configured options.
                    SharePopup sharePopup = new SharePopup(WebViewActivity.this, shareConfig.shareOptions);
                    sharePopup.setUrl(url);
                    sharePopup.show();
                }
            });
        }
        // Tapping the title opens the media dialog only when the config carries a non-empty
        // mediaID.
        getTitleView().setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  if (shareConfig != null && !TextUtils.isEmpty(shareConfig.mediaID)) {
                                                      showMediaDialog(shareConfig.mediaID);
                                                  }
                                              }
                                          }
        );
        webView.setWebDelegate(new JsBridge(this, this));
        webView.setProgressListener(this);
        webView.setWebChromeClient(chromeClient);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.clearHistory();
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_top_in);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout armed in onPageStarted.
        cancelMessages(104513);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The timeout counts as an error only when the page still has no title and progress is 10
        // or less; it is reported with code -8 and the activity's own url, so loadErrorPage
        // accepts it.
        if (webView != null && TextUtils.isEmpty(webView.getTitle()) && 10 >= webView.getProgress()) {
            onReceivedError(webView, -8, "链接超时", url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Arms a 15000 ms timeout for each page start; onPageFinished cancels it, so handleMessage
        // only runs for a page that has not finished within that time.
        sendDelayedMessage(104513, 15000L);
    }

    @Override
    public void goBack() {
        super.goBack();
        overridePendingTransition(0, R.anim.push_top_in);
    }

    @Override
    public void onProgress(final int progress) {
        // Applied in a posted task; the bar is shown on any update and hidden only when progress
        // is exactly 100.
        postTask(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The failing URL is kept so reload can try it again.
        failedUrl = failingUrl;
        loadErrorPage(errorCode, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedResourceError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedResourceError(view, request, error);
        // Stores the main url rather than the resource URL; loadErrorPage then drops the error
        // unless the request was for that same url, so a failing sub-resource leaves the page as
        // it is.
        this.failedUrl = url;
        loadErrorPage(error.getErrorCode(), String.valueOf(request.getUrl()));
    }

    /**
     * Proceeds only when the activity url is empty or equals failingUrl, the code is not -6 and
     * the WebView exists. For example, url "page" with a failing "page.png" is skipped. Code -2
     * loads the network asset page and every other code loads the generic one.
     */
    private void loadErrorPage(final int errorCode, String failingUrl) {
        if (!(!TextUtils.isEmpty(url) && !url.equals(failingUrl)) && -6 != errorCode && webView != null) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    if (errorCode == -2) {
                        webView.loadUrl("file:///android_asset/errorpage/netnotfound.html");
                    } else {
                        webView.loadUrl("file:///android_asset/errorpage/pagenotfound.html");
                    }
                }
            });
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only an HTTP 404 on the main frame counts as a page error; it is passed as code -1, so
        // the generic error page is chosen.
        if (request.isForMainFrame() && 404 == errorResponse.getStatusCode()) {
            loadErrorPage(-1, String.valueOf(request.getUrl()));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The page finished, so the pending timeout is removed.
        cancelMessages(104513);
    }

    @Override
    public void reload() {
        super.reload();
        // After the base reload, a stored failed URL is loaded again in a posted task, replacing
        // the error page with another try at the address that failed.
        if (!TextUtils.isEmpty(failedUrl) && webView != null) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(failedUrl);

                }
            });
        }
    }
}
