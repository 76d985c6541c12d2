/*
 * Drives WebViewActivity under Robolectric the way the plugin page reaches it. The main app is
 * started, its windshell bridge's openWebView is called with a page url and a config string, and
 * the next started activity is launched. Each test then calls the web view's chrome and client
 * callbacks by hand (progress, errors, page start and finish, key events) and checks what the
 * screen loads, shows or starts. A MockWebServer with a fail-fast queue is set as
 * AppConfig.pluginServer in setUp and the old value is put back in tearDown, so any request it
 * gets is answered at once with an error response.
 */
package com.ixlaren.secretary.webspread;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.webspread.callback.JsInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Asset page the tests expect after a host-lookup failure (-2) on the page url itself.
     */
    static final String NET_ERROR = "file:///android_asset/errorpage/netnotfound.html";
    /**
     * Asset page the tests expect after a timeout (-8), a main-frame HTTP error, or 15 seconds
     * without a title.
     */
    static final String PAGE_ERROR = "file:///android_asset/errorpage/pagenotfound.html";

    /**
     * One shared 404 response for onReceivedHttpError; the cases below differ only in the
     * request's main-frame flag.
     */
    static final WebResourceResponse NOT_FOUND = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * shuts down.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * The AppConfig value from before setUp, kept so tearDown can restore the static field for
     * later tests.
     */
    String pluginServer;
    String pageUrl;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else so state left in shared instances by an earlier test cannot
        // leak into this one.
        TestSupport.resetSingletons();
        QueueDispatcher fail = new QueueDispatcher();
        // With fail-fast on and nothing queued, each request gets an error response at once
        // instead of waiting for a queued one.
        fail.setFailFast(true);
        server.setDispatcher(fail);
        pluginServer = AppConfig.pluginServer;
        // The trailing slash keeps the base url usable as a directory for paths joined onto it.
        AppConfig.pluginServer = server.url("/plugin/").toString();
        pageUrl = server.url("/news/1.html").toString();
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.pluginServer = pluginServer;
        server.shutdown();
    }

    /** Opens the screen as the plugin page does, through windshell.openWebView. */
    WebViewActivity open(String config) throws Exception {
        // openWebView only asks the main activity to start the screen; Robolectric records that
        // intent without starting it, so it is read back from the shadow and launched here.
        Activity main = TestSupport.startApp(null);
        WebView mainWeb = TestSupport.webView(main);
        JsInterface windshell = (JsInterface) shadowOf(mainWeb).getJavascriptInterface("windshell");
        windshell.openWebView(pageUrl, config);
        return (WebViewActivity) TestSupport.launch(shadowOf(main).getNextStartedActivity());
    }

    static WebView web(Activity screen) {
        return screen.findViewById(R.id.comm_web);
    }

    /**
     * Idling first runs any loadUrl the screen has posted; the shadow records loadUrl calls, not
     * real navigation.
     */
    static String loaded(Activity screen) {
        ShadowLooper.idleMainLooper();
        return shadowOf(web(screen)).getLastLoadedUrl();
    }

    /**
     * The latest popup in the whole application; tests read it right after a click, so it is the
     * one that click opened.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Every method but getUrl answers mainFrame, so only getUrl and boolean getters such as
     * isForMainFrame give sensible answers; a method with another return type would throw a
     * ClassCastException.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void pageOpenedWithConfigShowsTitleProgressShareAndMedia() throws Exception {
        // The config is single-quoted JSON whose shareOptions and mediaID values are themselves
        // strings holding JSON.
        WebViewActivity screen = open("{'title':'要闻','shareOptions':'{\"title\":\"要闻\"}','mediaID':'{\"id\":\"m1\"}'}");
        assertEquals(pageUrl, loaded(screen));
        assertEquals("要闻", screen.getTitleView().getText().toString());

        ProgressBar bar = screen.findViewById(R.id.pro_web);
        WebChromeClient chrome = shadowOf(web(screen)).getWebChromeClient();
        // Progress below 100 shows the bar with that value; 100 hides it.
        chrome.onProgressChanged(web(screen), 40);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web(screen), 100);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.getVisibility());

        screen.getShareLayout().performClick();
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        // The browser option both dismisses the popup and starts a VIEW intent on the page url.
        popup.getContentView().findViewById(R.id.share_browser).performClick();
        assertFalse(popup.isShowing());
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse(pageUrl), browser.getData());

        screen.getTitleView().performClick();
        Dialog media = ShadowDialog.getLatestDialog();
        // A JSON media id is shown as one key:value line per entry, here "id:m1" plus a newline;
        // the copy button puts it on the clipboard without that newline and closes the dialog.
        assertEquals("id:m1\n", ((EditText) media.findViewById(R.id.media_edit_text)).getText().toString());
        media.findViewById(R.id.media_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("id:m1", clipboard.getText().toString());
        assertFalse(media.isShowing());
    }

    @Test
    public void configRules() throws Exception {
        // With a null config the title is empty, the share button is hidden and a title click
        // opens no dialog.
        WebViewActivity plain = open(null);
        assertEquals("", plain.getTitleView().getText().toString());
        assertEquals(View.GONE, plain.getShareLayout().getVisibility());
        plain.getTitleView().performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // A media id that is not JSON is shown as it is; WeChat options need WeChat installed.
        WebViewActivity screen = open("{'shareOptions':'{\"title\":\"t\"}','mediaID':'M-42'}");
        // Other keys without 'title' still leave the title empty.
        assertEquals("", screen.getTitleView().getText().toString());
        screen.getTitleView().performClick();
        assertEquals("M-42", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.media_edit_text)).getText().toString());
        screen.getShareLayout().performClick();
        PopupWindow popup = popup();
        popup.getContentView().findViewById(R.id.share_wx).performClick();
        ShadowLooper.idleMainLooper();
        // Toast text the test expects when the share_wx option is picked with that app absent.
        assertEquals("请先下载微信", ShadowToast.getTextOfLatestToast());
        screen.getShareLayout().performClick();
        popup = popup();
        popup.getContentView().findViewById(R.id.share_cancel).performClick();
        assertFalse(popup.isShowing());
        // Neither the share_wx option nor cancel started an activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void errorsShowErrorPagesAndReloadBringsPageBack() throws Exception {
        WebViewActivity screen = open(null);
        WebView web = web(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Errors of other urls (sub-resources) and connect errors (-6) leave the page.
        client.onReceivedError(web, -2, "lookup", pageUrl + "/logo.png");
        // -6 is WebViewClient.ERROR_CONNECT, which the test expects to leave the page loaded.
        client.onReceivedError(web, -6, "connect", pageUrl);
        // An HTTP error on a request that is not for the main frame leaves the page as well.
        client.onReceivedHttpError(web, request(pageUrl, false), NOT_FOUND);
        assertEquals(pageUrl, loaded(screen));

        // -2 is ERROR_HOST_LOOKUP and -8 is ERROR_TIMEOUT; each replaces the page with a different
        // asset.
        client.onReceivedError(web, -2, "lookup", pageUrl);
        assertEquals(NET_ERROR, loaded(screen));
        client.onReceivedError(web, -8, "timeout", pageUrl);
        assertEquals(PAGE_ERROR, loaded(screen));

        JsInterface windshell = (JsInterface) shadowOf(web).getJavascriptInterface("windshell");
        // The screen's own windshell reload goes back to the opened url, not to the error page
        // last loaded.
        windshell.reloadPage();
        assertEquals(pageUrl, loaded(screen));

        // The same 404 now marked as main frame switches to the page error.
        client.onReceivedHttpError(web, request(pageUrl, true), NOT_FOUND);
        assertEquals(PAGE_ERROR, loaded(screen));
        windshell.reloadPage();
        assertEquals(pageUrl, loaded(screen));
    }

    @Test
    public void pageWithoutTitleAfter15SecondsTimesOut() throws Exception {
        WebViewActivity screen = open(null);
        WebView web = web(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Robolectric's WebView gives the last loaded url as its title: a page with a title.
        client.onPageStarted(web, pageUrl, null);
        // A full 15 seconds pass after the start, but the page has a title, so nothing else is
        // loaded.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(pageUrl, loaded(screen));

        // An empty history entry stands for a page that has sent no title yet.
        shadowOf(web).pushEntryToHistory("");
        client.onPageStarted(web, pageUrl, null);
        // Finishing before the delay ends means no error page follows, even with the untitled
        // entry.
        client.onPageFinished(web, pageUrl);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(pageUrl, loaded(screen));

        client.onPageStarted(web, pageUrl, null);
        // Started and never finished, still untitled: nothing at 14 seconds, the error page once
        // the 15th second passes.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals(pageUrl, loaded(screen));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PAGE_ERROR, loaded(screen));
    }

    @Test
    public void backTitleBackAndEscLeaveWithTransition() throws Exception {
        WebViewActivity screen = open(null);
        Intent intent = screen.getIntent();
        // Back finishes the screen and sets push_top_in as the exit animation.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.push_top_in, shadowOf(screen).getPendingTransitionExitAnimationResourceId());

        // The first instance is finishing, so the same intent is launched again to get a fresh
        // screen for each exit path.
        WebViewActivity again = (WebViewActivity) TestSupport.launch(intent);
        again.findViewById(R.id.title_back).performClick();
        assertTrue(again.isFinishing());
        assertEquals(R.anim.push_top_in, shadowOf(again).getPendingTransitionExitAnimationResourceId());

        WebViewActivity third = (WebViewActivity) TestSupport.launch(intent);
        // An unhandled Escape key-up also finishes the screen; idling first lets any work posted
        // by the key handler run.
        shadowOf(web(third)).getWebViewClient().onUnhandledKeyEvent(web(third), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        ShadowLooper.idleMainLooper();
        assertTrue(third.isFinishing());
    }
}
