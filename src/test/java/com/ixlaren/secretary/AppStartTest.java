/*
 * Boots the app through TestSupport.startApp with a push extra and checks that the main screen
 * loads a local file and exposes a windshell bridge. It then checks that the push reaches the page
 * once the bridge reports ready, and that a second start loads the same page without rewriting the
 * file.
 */
package com.ixlaren.secretary;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ixlaren.secretary.webspread.callback.JsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the manifest's Application, then its launcher activity, then
 * every screen it opens. Prints the screens it passes and the page the main screen loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Reads the activity's webView field directly, and throws ClassCastException if the last
     * screen is not PbcMainActivity.
     */
    static WebView mainWebView(Activity main) {
        return ((PbcMainActivity) main).webView;
    }

    @Test
    public void startShowsInstalledPluginPageWithItsBridge() throws Exception {
        // msg_from_jump carries a JSON payload, which the later check expects nested under pushMsg
        // in the escaped javascript call.
        Intent push = new Intent().putExtra("msg_from_jump", "{\"id\":7}");
        Activity main = TestSupport.startApp(push);
        assertTrue(main instanceof PbcMainActivity);
        WebView webView = mainWebView(main);
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("page: " + page);
        assertTrue(new File(page.substring("file://".length())).isFile());

        JsInterface windshell = (JsInterface) shadowOf(webView).getJavascriptInterface("windshell");
        assertNotNull(windshell);
        windshell.onVuePrepared();
        // Runs work posted to the main thread, so the bridge's reaction reaches the web view
        // before the URL is read.
        ShadowLooper.idleMainLooper();
        // The push arrives as a javascript: call to onPushMessage with a single-quoted JSON string
        // whose inner quotes are backslash-escaped.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onPushMessage('"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\\\"pushMsg\\\":{\\\"id\\\":7}"));

        // Taken before the restart; an equal time afterwards shows the second start reused the
        // file rather than writing it again.
        long installed = new File(page.substring("file://".length())).lastModified();
        Activity again = TestSupport.startApp(null);
        assertEquals(page, shadowOf(mainWebView(again)).getLastLoadedUrl());
        assertEquals(installed, new File(page.substring("file://".length())).lastModified());
    }
}
