package com.ixlaren.secretary.webspread.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeChat login and share from the page's windshell. The test plays WeChat: its app (an IWXAPI
 * that records sendReq, and the calls to WXEntryActivity.onResp) and its HTTP API (MockWebServer).
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<BaseReq> sent = new CopyOnWriteArrayList<>();
    private final String[] saved = {AppConfig.wxApiBase, AppConfig.pluginServer, AppConfig.pushServer};
    private Activity main;
    private WebView webView;
    private JsInterface windshell;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                requests.add(r.getPath() + " " + r.getBody().readUtf8());
                for (Map.Entry<String, MockResponse> e : answers.entrySet()) {
                    if (r.getPath().startsWith(e.getKey())) return e.getValue();
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        AppConfig.wxApiBase = server.url("/wx").toString();
        AppConfig.pluginServer = server.url("/plugin/").toString();
        AppConfig.pushServer = server.url("/push/").toString();
        main = TestSupport.startApp(null);
        webView = TestSupport.webView(main);
        windshell = (JsInterface) shadowOf(webView).getJavascriptInterface("windshell");
        Field api = BaseApplication.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        api.set(BaseApplication.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (p, m, a) -> {
                    if (m.getName().equals("sendReq")) sent.add((BaseReq) a[0]);
                    return m.getReturnType() == boolean.class ? true : null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppConfig.wxApiBase = saved[0];
        AppConfig.pluginServer = saved[1];
        AppConfig.pushServer = saved[2];
    }

    @Test
    public void loginAnsweredOkGivesThePageTheProfileAndSubmitsTheUnionIdOnce() throws Exception {
        installWeChat();
        answers.put("/wx/sns/oauth2/access_token", json("{'access_token':'T1','openid':'O1'}"));
        answers.put("/wx/sns/userinfo", json("{'openid':'O1','nickname':'O\\u0027Neil \\\\ Jr','unionid':'U1'}"));
        answers.put("/plugin/wxinfo.do", new MockResponse());

        JSONObject answer = login("ok", ErrCode.ERR_OK);
        assertEquals("success", answer.getString("code"));
        assertEquals("O'Neil \\ Jr", answer.getJSONObject("body").getJSONObject("wxentity").getString("nickname"));
        assertTrue(requests.contains("/wx/sns/oauth2/access_token?appid=YOUR_WX_APP_ID"
                + "&secret=YOUR_WX_APP_SECRET&code=C1&grant_type=authorization_code "));
        assertTrue(requests.contains("/wx/sns/userinfo?access_token=T1&openid=O1 "));
        // The uuid is now the union id, and the plugin server is told it.
        TestSupport.waitFor(() -> requests.contains("/plugin/wxinfo.do pluginId=dist&unionid=U1&uuid=U1"));
        // Baidu push starts, and its bind result registers this device as platform 2
        TestSupport.waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/push/05.do") && r.contains("Platform=2")));

        // The same user again: the page is answered, and given time the union id is not sent twice.
        login("again", ErrCode.ERR_OK);
        Thread.sleep(500);
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/plugin/wxinfo.do")).count());
    }

    @Test
    public void cancelledOrFailedLoginAnswersThePageWithItsError() throws Exception {
        installWeChat();
        assertEquals(-2, error(login("cancel", ErrCode.ERR_USER_CANCEL)));
        assertEquals(-1, error(login("denied", ErrCode.ERR_AUTH_DENIED)));
        answers.put("/wx/sns/oauth2/access_token", json("{'errcode':40029,'errmsg':'invalid code'}"));
        assertEquals(-1, error(login("badcode", ErrCode.ERR_OK)));
        server.shutdown();
        assertEquals(-1, error(login("offline", ErrCode.ERR_OK)));

        // a login left unanswered, then WeChat answers a share
        windshell.wxlogin("left");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(new SendMessageToWX.Resp());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void withoutWeChatOrNetworkLoginAndShareSaySoAndSendNothing() throws Exception {
        String share = "{'type':4,'url1':'http://page.example/a'}";
        windshell.wxlogin("a");
        assertEquals(-2, error(answer("a")));
        assertToast("请先下载微信");
        windshell.wxshare(share, "s");
        assertToast("请先下载微信");

        installWeChat();
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        windshell.wxlogin("b");
        assertEquals(-2, error(answer("b")));
        assertToast("当前暂无网络");
        windshell.wxshare(share, "s");
        assertToast("当前暂无网络");
        assertTrue(sent.isEmpty());
    }

    @Test
    public void sharesOfEachTypeReachWeChatWithTheirMessageAndScene() throws Exception {
        installWeChat();
        byte[] png = png();
        answers.put("/thumb.png", new MockResponse().setBody(new Buffer().write(png)));

        windshell.wxshare("{'type':4,'scene':0,'url1':'http://page.example/a','title':'T','content':'C',"
                + "'thumb':'" + server.url("/thumb.png") + "'}", "s");
        SendMessageToWX.Req req = awaitSent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://page.example/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        assertEquals("C", req.message.description);
        assertEquals(20, thumbWidth(req));

        // A thumbnail that fails to load is replaced by the share_logo placeholder.
        windshell.wxshare("{'type':4,'scene':1,'url1':'http://page.example/a','thumb':'"
                + server.url("/missing.png") + "'}", "s");
        req = awaitSent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(logoWidth(), thumbWidth(req));

        windshell.wxshare("{'type':1,'scene':0,'url1':'data:image/png;base64,"
                + Base64.encodeToString(png, Base64.NO_WRAP) + "'}", "s");
        req = awaitSent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(58, thumbWidth(req));
        File picture = new File(((WXImageObject) req.message.mediaObject).imagePath);
        assertEquals("/sdcard/Download", picture.getParent());
        assertArrayEquals(png, Files.readAllBytes(picture.toPath()));
        // Base64 cut short shares nothing.
        windshell.wxshare("{'type':1,'scene':0,'url1':'data:image/png;base64,iVBORw0KG'}", "s");
        assertToast("分享图片失败");
        assertTrue(sent.isEmpty());
        // The app writes to the device path /sdcard/Download; take it off this host again.
        picture.delete();
        picture.getParentFile().delete();
        picture.getParentFile().getParentFile().delete();
    }

    @Test
    public void sharePopupSendsThePageToChatOrMoments() throws Exception {
        installWeChat();
        windshell.openWebView("file:///android_asset/errorpage/pagenotfound.html",
                "{\"shareOptions\":\"{\\\"url1\\\":\\\"http://page.example/b\\\",\\\"type\\\":1}\"}");
        BaseActivity web = (BaseActivity) TestSupport.launch(shadowOf(main).getNextStartedActivity());
        int[] buttons = {R.id.share_wx, R.id.share_wx_moments};
        for (int scene = 0; scene < 2; scene++) {
            web.getShareLayout().performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(buttons[scene]).performClick();
            SendMessageToWX.Req req = awaitSent();
            assertEquals(scene, req.scene);
            assertEquals("http://page.example/b", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals(logoWidth(), thumbWidth(req));
        }
        // no stock browser on the device: the user picks one
        TestSupport.checkActivities();
        web.getShareLayout().performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.share_browser).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(web).getNextStartedActivity().getAction());
    }

    private void installWeChat() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(main.getPackageManager()).installPackage(wx);
    }

    /** Calls windshell.wxlogin, then answers as WeChat does through WXEntryActivity.onResp. */
    private JSONObject login(String callback, int errCode) throws Exception {
        sent.clear();
        windshell.wxlogin(callback);
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "C1";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        return answer(callback);
    }

    /** The JSON the page's callback receives, from the javascript: URL the web view loads. */
    private JSONObject answer(String callback) throws Exception {
        String head = "javascript:" + callback + "('";
        TestSupport.waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(head));
        String url = shadowOf(webView).getLastLoadedUrl();
        return JSON.parseObject(TestSupport.jsString(url.substring(head.length(), url.length() - 2)));
    }

    private static void assertToast(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static int error(JSONObject answer) {
        assertEquals("error", answer.getString("code"));
        return answer.getJSONObject("body").getIntValue("resultCode");
    }

    private static MockResponse json(String text) {
        return new MockResponse().setBody(text.replace('\'', '"'));
    }

    private SendMessageToWX.Req awaitSent() throws Exception {
        TestSupport.waitFor(() -> !sent.isEmpty());
        return (SendMessageToWX.Req) sent.remove(0);
    }

    private static int thumbWidth(SendMessageToWX.Req req) {
        byte[] thumb = req.message.thumbData;
        return BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth();
    }

    private int logoWidth() {
        return BitmapFactory.decodeResource(main.getResources(), R.drawable.share_logo).getWidth();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
