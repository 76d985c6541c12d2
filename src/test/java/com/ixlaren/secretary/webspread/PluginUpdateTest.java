/*
 * Robolectric tests of the plugin update flow, with MockWebServer playing the plugin server at
 * AppConfig.pluginServer. Starting the app makes the main screen ask update.do for an offer. The
 * offer's forced value picks a blocking update screen ("true"), a skippable one ("false") or a
 * background service ("none"). A download must match the offered MD5 and hold a dist folder before
 * it replaces the installed page. When the page file is missing, starting the app opens a recovery
 * screen that reinstalls from the saved zip or downloads again.
 */
package com.ixlaren.secretary.webspread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlaren.secretary.PbcMainActivity;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.webspread.callback.JsInterface;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;
import com.ixlaren.secretary.webspread.model.PluginInfo;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plugin update (forced, optional, background) and recovery, the plugin server played by MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

    /**
     * The page inside newPlugin; finding it in the installed page file shows that newPlugin is
     * installed.
     */
    private static final String NEW_PAGE = "<html>v2</html>";

    private final MockWebServer server = new MockWebServer();
    /**
     * Saved so tearDown can restore the shared static after the test points it at the mock server.
     */
    private final String savedServer = AppConfig.pluginServer;
    private byte[] newPlugin;
    private File page;
    /**
     * Executor threads already active before the test; settle does not wait for them.
     */
    private int busyBefore;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Read after resetting singletons but before starting anything, so only earlier, unrelated
        // work is counted.
        busyBefore = ((ThreadPoolExecutor) ExecutorHolder.getInstance().getExecutor()).getActiveCount();
        server.start();
        AppConfig.pluginServer = server.url("/plugin/").toString();
        newPlugin = zip("dist/index.html", NEW_PAGE);
        // The installed page file; a download must unzip dist/index.html to this path.
        page = new File(PluginManager.getInstance().getPluginPath());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppConfig.pluginServer = savedServer;
    }

    @Test
    public void forcedUpdateDownloadsUnzipsAndOpensTheNewPage() throws Exception {
        Activity main = TestSupport.startApp(null);
        // Responses may be queued after startApp, since MockWebServer's default queue holds a
        // request until a response is enqueued. The first response answers the check, the second
        // the download.
        server.enqueue(offer("2", "true", newPlugin));
        server.enqueue(file(newPlugin));
        PluginUpdateActivity update = (PluginUpdateActivity) TestSupport.launch(next(main));
        // A forced update hides the row of buttons that would let the user skip it.
        assertEquals(View.GONE, update.buttonLayout.getVisibility());

        update.onBackPressed();
        // Back on a forced update asks for confirmation instead of leaving.
        assertEquals("确定放弃本次升级吗？", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        ShadowDialog.getLatestDialog().dismiss();

        update.updateButton.performClick();
        TestSupport.waitFor(() -> "更新完成".equals(text(update.statusText)));
        // When done, the progress reads 100% and the page holds the new version.
        assertEquals("100%", text(update.progressText));
        assertEquals(NEW_PAGE, read(page));
        // The first check sends an empty version; the download then uses the offer's updateurl.
        assertEquals("/plugin/update.do?pluginId=dist&version", server.takeRequest().getPath());
        assertEquals("/dist.zip", server.takeRequest().getPath());

        // Advances the clock by one second so the update screen goes on to start the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.enqueue(offer("2", "true", newPlugin));
        Activity newMain = TestSupport.launch(next(update));
        assertEquals("file://" + page, shadowOf(TestSupport.webView(newMain)).getLastLoadedUrl());
        // the installed version is sent, and the same version is not offered again
        assertTrue(server.takeRequest().getPath().endsWith("update.do?pluginId=dist&version=2"));
        settle();
        assertNull(shadowOf(newMain).getNextStartedActivity());
    }

    @Test
    public void failedUpdatesShowTheirErrorWithARetry() throws Exception {
        byte[] notPlugin = zip("other/index.html", NEW_PAGE);
        Activity main = TestSupport.startApp(null);
        // Kept to show that none of the failed downloads touches the installed page.
        String installed = read(page);
        // The offered MD5 is that of notPlugin, so only a download of notPlugin passes the check.
        server.enqueue(offer("2", "true", notPlugin));
        PluginUpdateActivity update = (PluginUpdateActivity) TestSupport.launch(next(main));

        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 answer fails the download itself.
        failsWith(update, "下载失败...");
        server.enqueue(file(newPlugin));
        // newPlugin downloads, but its MD5 differs from the one offered.
        failsWith(update, "MD5校验失败...");
        server.enqueue(file(notPlugin));
        // notPlugin matches the MD5 but lacks the dist/ entry the installer expects.
        failsWith(update, "非约定的插件文件");
        assertEquals(installed, read(page));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the retry shows a toast and sends no request.
        shadowOf(network).setActiveNetworkInfo(null);
        update.updateButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前暂无网络，请稍候再试", ShadowToast.getTextOfLatestToast());
        // Four requests: the check and the three downloads; the offline retry adds none.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void postponedOptionalUpdateIsOfferedAgainOnlyWhenThePageAsks() throws Exception {
        Activity main = TestSupport.startApp(null);
        server.enqueue(offer("2", "false", newPlugin));
        PluginUpdateActivity update = (PluginUpdateActivity) TestSupport.launch(next(main));
        // An optional update hides the update button; cancel finishes the screen and postpones
        // this version.
        assertEquals(View.GONE, update.updateButton.getVisibility());
        update.cancelButton.performClick();
        assertTrue(update.isFinishing());

        main = TestSupport.startApp(null);
        server.enqueue(offer("2", "false", newPlugin));
        // Consumes the checks from the first and second start, so the postponed offer is known to
        // have been answered.
        server.takeRequest();
        server.takeRequest();
        settle();
        // The postponed version starts no screen at start-up.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The page's own request for an update, made next, bypasses the postponement.
        server.enqueue(offer("2", "false", newPlugin));
        ((JsInterface) shadowOf(TestSupport.webView(main)).getJavascriptInterface("windshell")).updatePlugin("");
        Intent offered = next(main);
        assertEquals(PluginUpdateActivity.class.getName(), offered.getComponent().getClassName());
        // The flag extra passes the offer's forced value on to the update screen.
        assertEquals("false", offered.getStringExtra("key_plugin_update_flag"));

        // a finished update clears the postponement: the next version is offered at start
        PluginUpdateActivity again = (PluginUpdateActivity) TestSupport.launch(offered);
        server.enqueue(file(newPlugin));
        // sureButton starts the download on the optional screen.
        again.sureButton.performClick();
        TestSupport.waitFor(() -> "更新完成".equals(text(again.statusText)));
        main = TestSupport.startApp(null);
        server.enqueue(offer("3", "false", newPlugin));
        // Version 3 is offered at the next start, since the finished update cleared the
        // postponement.
        assertEquals(PluginUpdateActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void backgroundUpdateInstallsAndReloadsTheMainPage() throws Exception {
        Activity main = TestSupport.startApp(null);
        server.enqueue(offer("2", "none", newPlugin));
        server.enqueue(file(newPlugin));
        Intent[] service = {null};
        // The holder array lets the lambda store the started service; "none" leads to a service
        // start instead of a screen.
        TestSupport.waitFor(() -> (service[0] = shadowOf(main.getApplication()).getNextStartedService()) != null);
        // Runs the service's work directly on the test thread, downloading and installing.
        Robolectric.buildIntentService(PluginUpdateService.class, service[0]).create().handleIntent();

        WebView web = TestSupport.webView(main);
        // Once the install finishes, the main page's cache is cleared and the page is reloaded
        // from the installed file.
        TestSupport.waitFor(() -> shadowOf(web).wasClearCacheCalled());
        assertEquals("file://" + page, shadowOf(web).getLastLoadedUrl());
        assertEquals(NEW_PAGE, read(page));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void recoveryRestoresThePluginFromTheSavedZip() throws Exception {
        server.enqueue(file(newPlugin));
        PluginInfo info = new PluginInfo();
        info.url = server.url("/dist.zip").toString();
        // Installs the plugin directly so a saved zip exists; deleting the page then makes the
        // next start open the recovery screen.
        assertTrue(PluginManager.getInstance().updatePlugin(info, null));
        assertTrue(page.delete());

        Activity recover = TestSupport.startApp(null);
        assertTrue(recover instanceof PluginRecoverActivity);
        // Lets the recovery screen's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("数据已恢复", shadowOf(dialog).getMessage().toString());
        assertEquals(NEW_PAGE, read(page));
        // Recovery uses the saved zip: the only request is the download at the test's start.
        assertEquals(1, server.getRequestCount());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(PbcMainActivity.class.getName(), next(recover).getComponent().getClassName());

        // a saved zip that fails its MD5 offers a retry, which downloads the plugin again
        Files.write(new File(info.pluginZipPath).toPath(), new byte[]{1});
        // With one byte in place of the saved zip its MD5 check fails; deleting the page again
        // sends the next start to recovery.
        assertTrue(page.delete());
        PluginRecoverActivity again = (PluginRecoverActivity) TestSupport.startApp(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the failure, the action button becomes visible and enabled as a retry.
        TestSupport.waitFor(() -> again.actionButton.isEnabled() && again.actionButton.getVisibility() == View.VISIBLE);
        assertEquals("MD5校验失败...", text(again.statusText));
        server.enqueue(file(newPlugin));
        again.actionButton.performClick();
        // A new dialog, different from the first, marks the retried install as done.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals(NEW_PAGE, read(page));
    }

    @Test
    public void checksWithoutANewVersionOfferNothing() throws Exception {
        Activity main = TestSupport.startApp(null);
        // Three unusable answers: a server error for the check at start, then text that is not
        // JSON and an offer without a version for the two page requests.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody("{\"forced\":\"true\"}"));
        JsInterface windshell = (JsInterface) shadowOf(TestSupport.webView(main)).getJavascriptInterface("windshell");
        windshell.updatePlugin("");
        windshell.updatePlugin("");
        TestSupport.waitFor(() -> server.getRequestCount() == 3);
        settle();
        // None of the three answers starts an update screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // Without a network the request is not sent at all, so the count stays at 3.
        windshell.updatePlugin("");
        settle();
        assertEquals(3, server.getRequestCount());
    }

    private void failsWith(PluginUpdateActivity update, String error) throws Exception {
        update.updateButton.performClick();
        // Waits because the download runs off the main thread; after the error, the button is
        // enabled again and offers a retry.
        TestSupport.waitFor(() -> error.equals(text(update.statusText)));
        assertTrue(update.updateButton.isEnabled());
        assertEquals("点击重试", text(update.updateButton));
    }

    private MockResponse offer(String version, String forced, byte[] zip) {
        // The offer's md5 and filesize describe the given zip, which need not be the one later
        // served; the tests use this to force MD5 failures.
        return new MockResponse().setBody("{\"version\":\"" + version + "\",\"forced\":\"" + forced
                + "\",\"updateurl\":\"" + server.url("/dist.zip") + "\",\"md5\":\"" + ByteString.of(zip).md5().hex()
                + "\",\"filesize\":" + zip.length + "}");
    }

    /** A zip of the given entry names and texts. */
    private static MockResponse file(byte[] bytes) {
        // Serves the given bytes unchanged as the response body.
        return new MockResponse().setBody(new Buffer().write(bytes));
    }

    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        // Arguments alternate entry name and text, so zip("dist/index.html", NEW_PAGE) makes one
        // entry.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Waits for the screen that the app starts next. */
    private static Intent next(Activity from) throws Exception {
        Intent[] started = {null};
        // The holder array lets the lambda keep what it took, since getNextStartedActivity removes
        // the intent it returns.
        TestSupport.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Waits until the shared executor has finished this test's work, then runs what it posted. Its
     * threads busy before the test (a crash report keeps one for good) are not waited for.
     */
    private void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorHolder.getInstance().getExecutor();
        TestSupport.waitFor(() -> pool.getActiveCount() <= busyBefore);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        // The cast lets fields of any view type be read as text.
        return ((TextView) view).getText().toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
