/*
 * Robolectric tests that push broadcasts from the Huawei, Baidu and Xiaomi channels end in the
 * right notification or screen, and that the message's Extral object reaches the web page as a
 * javascript:onPushMessage call. Each test sends its broadcasts through broadcast(), which runs
 * the main looper so receivers finish before any assert. Started screens are followed with
 * TestSupport.launch, and pageReady waits for the page. setUp resets shared singletons and sets
 * push channel 5, under which Huawei messages are shown; tests that change the channel or
 * preferences rely on this reset.
 */
package com.ixlaren.secretary.push.rec;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixlaren.secretary.PbcMainActivity;
import com.ixlaren.secretary.SplashActivity;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.push.channel.ConfigReader;
import com.ixlaren.secretary.push.model.PushChannelInfo;
import com.ixlaren.secretary.webspread.callback.JsInterface;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiversTest {

    /**
     * Sample message: Title and MessageBody become the notification's title and text, and the
     * Extral object {"id":7} is what the page later receives as pushMsg.
     */
    private static final String MSG = "{\"Title\":\"T\",\"MessageBody\":\"B\",\"Extral\":{\"id\":7}}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Channel 5 must be set before any broadcast; the dropped-message test shows that channel
        // 6 suppresses Huawei notifications.
        ConfigReader.setChannelInfo(new PushChannelInfo(5));
    }

    private void broadcast(Intent intent) {
        // Setting the package keeps the broadcast to this app's receivers. Idling afterwards runs
        // onReceive, and anything it posts to the main thread, before the caller asserts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent huaweiMessage(String json) {
        // The payload travels as UTF-8 bytes under msg_data, not as a string.
        return new Intent("com.huawei.android.push.intent.RECEIVE")
                .putExtra("msg_data", json.getBytes(StandardCharsets.UTF_8));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Intent nextScreen() {
        // Returns and removes the next screen the app asked to start, or null when none was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The page loads and calls windshell.onVuePrepared(); returns the last URL the web view loaded. */
    private static String pageReady(WebView webView) {
        ((JsInterface) shadowOf(webView).getJavascriptInterface("windshell")).onVuePrepared();
        idle();
        // Idling lets the load triggered by the interface call happen before the URL is read.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void huaweiMessageShowsNotificationWhoseTapOpensTheAppOnItsContent() throws Exception {
        broadcast(huaweiMessage(MSG));

        Notification notification = notifications().get(0);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        // the tap goes to the app's own receiver only
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals(HuaWeiPushMsgClickReceiver.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Sending the PendingIntent stands for the user's tap.
        notification.contentIntent.send();
        idle();
        Intent splash = nextScreen();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Launches the splash screen, then the screen it starts next, which is the main screen
        // holding the web view.
        Activity main = TestSupport.launch(shadowOf(TestSupport.launch(splash)).getNextStartedActivity());
        String url = pageReady(TestSupport.webView(main));
        assertTrue(url, url.startsWith("javascript:onPushMessage('"));
        // The JSON sits inside a quoted JavaScript string, so its quotes arrive backslash-escaped.
        // The check looks for the Extral object of MSG, id 7, under the key pushMsg.
        assertTrue(url, url.contains("\\\"pushMsg\\\":{\\\"id\\\":7}"));
    }

    @Test
    public void tappedBaiduNotificationOpensTheAppOnItsContent() throws Exception {
        broadcast(new Intent("com.baidu.android.pushservice.action.notification.CLICK")
                .putExtra("title", "T").putExtra("description", "B").putExtra("custom_content", "{\"id\":9}"));

        // Here the click broadcast itself starts the splash screen, with no notification in
        // between.
        Activity main = TestSupport.launch(shadowOf(TestSupport.launch(nextScreen())).getNextStartedActivity());
        assertEquals(PbcMainActivity.class, main.getClass());
        String url = pageReady(TestSupport.webView(main));
        assertTrue(url, url.startsWith("javascript:onPushMessage('"));
        // custom_content {"id":9} is what the page receives as pushMsg.
        assertTrue(url, url.contains("\\\"pushMsg\\\":{\\\"id\\\":9}"));
    }

    @Test
    public void clickWhileTheAppIsInFrontHandsTheContentToTheOpenPage() throws Exception {
        // The page is made ready first, so the later onNewIntent can load the message at once
        // without waiting for onVuePrepared.
        Activity main = TestSupport.startApp(null);
        pageReady(TestSupport.webView(main));

        // Huawei hands the message as a JSON array; anything else opens nothing
        Intent click = new Intent("com.huawei.android.push.intent.CLICK").putExtra("event_type", "NOTIFICATION_OPENED");
        broadcast(click.putExtra("pushMsg", MSG));
        assertNull(nextScreen());
        // putExtra replaces the earlier pushMsg value on the same intent; the array holds MSG as
        // its single element.
        broadcast(click.putExtra("pushMsg", "[" + MSG + "]"));
        Intent opened = nextScreen();
        assertEquals(PbcMainActivity.class.getName(), opened.getComponent().getClassName());
        // The jump extra carries only the Extral object of the message, not its title or body.
        assertEquals("{\"id\":7}", opened.getStringExtra("msg_from_jump"));

        // a Xiaomi click without content opens nothing
        Intent mi = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("key_message_type", "clicked");
        // Reusing the intent replaces key_message between the two sends.
        broadcast(mi.putExtra("key_message", new MiPushMessage("t", "d", "")));
        assertNull(nextScreen());
        broadcast(mi.putExtra("key_message", new MiPushMessage("t", "d", "{\"id\":8}")));
        opened = nextScreen();
        assertEquals(PbcMainActivity.class.getName(), opened.getComponent().getClassName());

        // PbcMainActivity is singleTask: Android hands the intent to the open screen
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, opened));
        idle();
        String url = shadowOf(TestSupport.webView(main)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:onPushMessage('"));
        assertTrue(url, url.contains("\\\"pushMsg\\\":{\\\"id\\\":8}"));
    }

    @Test
    public void huaweiMessageIsDroppedWhenInvalidNotTheChannelOrPushIsOff() {
        // Each of the three broadcasts must be dropped for a different reason: unparsable JSON, a
        // channel other than 5, and push turned off.
        broadcast(huaweiMessage("not json"));

        ConfigReader.setChannelInfo(new PushChannelInfo(6));
        broadcast(huaweiMessage(MSG));

        ConfigReader.setChannelInfo(new PushChannelInfo(5));
        // commit writes the preference synchronously, so it is in place before the next broadcast
        // is handled.
        app.getSharedPreferences("push_config", 0).edit().putBoolean("push_enabled", false).commit();
        broadcast(huaweiMessage(MSG));

        // One check at the end covers all three broadcasts, since none may add a notification.
        assertTrue(notifications().isEmpty());
    }
}
