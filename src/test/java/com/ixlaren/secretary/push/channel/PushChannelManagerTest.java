/*
 * Tests PushChannelManager.updatePushChannel across device types by overriding system properties
 * and installed packages, pointing AppConfig.pushServer at a MockWebServer and reading the form
 * posted to 05.do. Each test checks which push SDK started or stopped through the logs under the
 * PushManager, HMSAgent and MiPushClient tags. It also checks what ConfigReader stores as channel
 * info and which registration fields were sent. setUp resets singletons, Baidu's started flag and
 * the server URL, and tearDown restores the URL for later tests.
 */
package com.ixlaren.secretary.push.channel;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.baidu.android.pushservice.PushManager;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.plugin.PluginUuidStore;
import com.ixlaren.secretary.push.model.PushChannelInfo;
import com.ixlaren.secretary.util.DeviceInfo;
import com.ixlaren.secretary.util.log.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushChannelManagerTest {

    /**
     * Body of each successful registration reply enqueued on the server.
     */
    private static final String OK = "{\"ErrorMsg\":\"success\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private String pushServer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // the Baidu stand-in keeps its started state in a static field
        TestSupport.setStatic(PushManager.class, "started", false);
        server = new MockWebServer();
        server.start();
        // Saved for tearDown, because AppConfig.pushServer is a static field every test in the
        // process shares.
        pushServer = AppConfig.pushServer;
        // takeForm expects POST /netmonitor/mobile/05.do, which is 05.do resolved against this
        // base with its trailing slash.
        AppConfig.pushServer = server.url("/netmonitor/mobile/").toString();
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.pushServer = pushServer;
        server.shutdown();
    }

    private static void updateChannel() {
        PushChannelManager.updatePushChannel();
        // Runs the work updatePushChannel posts to the main thread before any assertion reads logs
        // or stored info.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Joins every message logged under the tag, one per line, for contains checks.
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private Map<String, String> takeForm() throws Exception {
        // Blocks for up to 10 s waiting for the next request the server recorded.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /netmonitor/mobile/05.do HTTP/1.1", request.getRequestLine());
        Map<String, String> form = new HashMap<>();
        // Decodes a URL-encoded form by splitting on & and then on the first =, so an = inside a
        // value stays; for example IMEI=abc%236 gives IMEI mapped to abc#6.
        for (String field : request.getBody().readUtf8().split("&")) {
            String[] kv = field.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    @Test
    public void miuiDeviceStopsBaiduAndXiaomisTokenReachesThePushServer() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        PluginUuidStore.getInstance().saveUuid("union-1");
        // Baidu is marked started with a key, so the stopWork on this path shows up in the log
        // with that key.
        TestSupport.setStatic(PushManager.class, "started", true);
        TestSupport.setStatic(PushManager.class, "apiKey", "baidu-key");
        // The MIUI version property marks the device as Xiaomi's.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");

        updateChannel();

        assertTrue(logs("PushManager").contains("stopWork apiKey=baidu-key"));
        PushChannelInfo stored = ConfigReader.getChannelInfo();
        // The stored type, 6, reappears as the Platform field and as the IMEI suffix.
        assertEquals(6, stored.getType());
        assertFalse(stored.getToken().isEmpty());
        Map<String, String> form = takeForm();
        assertEquals(stored.getToken(), form.get("DeviceToken"));
        assertEquals("6", form.get("Platform"));
        assertEquals(DeviceInfo.getDeviceId() + "#6", form.get("IMEI"));
        // The saved union UUID fills session, CrmUserId and LoginName alike.
        assertEquals("union-1", form.get("session"));
        assertEquals("union-1", form.get("CrmUserId"));
        assertEquals("union-1", form.get("LoginName"));
        assertEquals("310", form.get("Version"));
        assertEquals("0", form.get("Edition"));
        // Empty on this path; on EMUI it carries the EMUI version and the HMS version code.
        assertEquals("", form.get("BDUserId"));
        assertEquals("30", form.get("AppId"));
        assertEquals("1", form.get("Switch"));
    }

    @Test
    public void emuiDeviceOpensHuaweiOnTokenElseFallsBackToBaiduUnlessHuaweiIsStored() throws Exception {
        // Marks the device as running EMUI.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_5.0.1");

        // no HMS on the device: no token, and Baidu's bind result registers instead
        server.enqueue(new MockResponse().setBody(OK));
        updateChannel();
        assertTrue(logs("PushManager").contains("startWork apiKey=" + AppConfig.baiduPushApiKey));
        // The Baidu fallback stores type 0 but posts Platform 2.
        assertEquals(0, ConfigReader.getChannelInfo().getType());
        assertEquals("2", takeForm().get("Platform"));

        // With type 5 stored, a run that gets no HMS token starts nothing and keeps the stored
        // channel.
        ConfigReader.setChannelInfo(new PushChannelInfo(5));
        // Drops earlier log lines so the next contains check sees only this run.
        ShadowLog.clear();
        updateChannel();
        assertFalse(logs("PushManager").contains("startWork"));
        assertEquals(5, ConfigReader.getChannelInfo().getType());

        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        // This version code reappears after # in BDUserId below.
        hms.versionCode = 20502300;
        shadowOf(app.getPackageManager()).installPackage(hms);
        server.enqueue(new MockResponse().setBody(OK));
        updateChannel();

        assertTrue(logs("HMSAgent").contains("enableReceiveNormalMsg enable=true"));
        assertFalse(logs("PushManager").contains("startWork"));
        PushChannelInfo stored = ConfigReader.getChannelInfo();
        assertEquals(5, stored.getType());
        Map<String, String> form = takeForm();
        assertEquals(stored.getToken(), form.get("DeviceToken"));
        assertEquals("5", form.get("Platform"));
        assertEquals(DeviceInfo.getDeviceId() + "#5", form.get("IMEI"));
        assertEquals("2", form.get("Edition"));
        // BDUserId joins the EMUI version property and the HMS package's versionCode with #.
        assertEquals("EmotionUI_5.0.1#20502300", form.get("BDUserId"));
        // There are two posts in all, from the Baidu fallback and the HMS registration; the run
        // with type 5 stored posted nothing.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void otherDeviceStartsBaiduWhoseBindReachesThePushServerAndPushOffTouchesNoChannel() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        updateChannel();
        assertTrue(logs("PushManager").contains("startWork apiKey=" + AppConfig.baiduPushApiKey + " loginType=0"));
        // BaiduPushReceiver gets the bind result
        Map<String, String> form = takeForm();
        assertEquals("2", form.get("Platform"));
        // Baidu's bind sends the device id as its token, plus 19-digit user and channel ids.
        assertEquals(DeviceInfo.getDeviceId(), form.get("DeviceToken"));
        assertTrue(form.get("BDUserId").matches("\\d{19}"));
        assertTrue(form.get("BDChannelId").matches("\\d{19}"));
        // Unlike the EMUI fallback, which stores type 0, a plain Baidu start stores no channel
        // info.
        assertNull(ConfigReader.getChannelInfo());

        ShadowLog.clear();
        // With push turned off in push_config, even a MIUI device starts, stops or registers
        // nothing.
        app.getSharedPreferences("push_config", 0).edit().putBoolean("push_enabled", false).commit();
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        updateChannel();

        assertEquals("", logs("PushManager"));
        assertEquals("", logs("MiPushClient"));
        assertNull(ConfigReader.getChannelInfo());
        // Still only the single request from the earlier Baidu bind.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unreadableRegistrationReplyIsLoggedAndTheTokenKept() throws Exception {
        // External storage reports mounted before the broadcast, so the run can write the net log
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The connection drops while the body is sent, so reading the reply fails after the
        // request has been posted.
        server.enqueue(new MockResponse().setBody(OK)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));

        // The Huawei registration broadcast delivers tok-1 directly, without updatePushChannel,
        // and only to this app's receivers.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION")
                .setPackage(app.getPackageName()).putExtra("device_token", "tok-1"));

        // Logger fixes its folder when its class first loads, which may be in an earlier test.
        Field logDir = Logger.class.getDeclaredField("logDir");
        logDir.setAccessible(true);
        // logDir is used as a string prefix, so the file is the log folder path followed by net.
        File log = new File(logDir.get(null) + "net");
        // Polls until the net log records the read failure, because the post completes on another
        // thread.
        TestSupport.waitFor(() -> log.exists()
                && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("响应读取失败"));
        assertEquals("tok-1", takeForm().get("DeviceToken"));
        // The failed reply still leaves tok-1 stored as the channel token.
        assertEquals("tok-1", ConfigReader.getChannelInfo().getToken());
    }
}
