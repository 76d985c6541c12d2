/*
 * Calls the main screen's windshell JsInterface as page script does: each call runs on one extra
 * thread and is waited for, then the main looper is idled so work the bridge posts to the UI
 * thread has run. Answers come back as javascript: URLs loaded into the main web view and are read
 * from the shadow's last loaded url; answers that arrive later are polled with TestSupport.waitFor
 * until the named callback shows up. A MockWebServer, set as AppConfig.pluginServer, serves
 * whatever MockResponse a test puts in page for paths starting with /page and a 404 for everything
 * else. Runtime permissions, network state, installed packages, sensors, location and geocoding
 * are all set up through Robolectric shadows before each call.
 */
package com.ixlaren.secretary.webspread.callback;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.ixlaren.secretary.PbcMainActivity;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.ActivityInfo.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The plugin page's calls to windshell, made off the main thread as the web view makes them. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Answer expected when no network is active; the tests read it at once with answer(), without
     * polling.
     */
    private static final String OFFLINE = "{\"body\":{\"resultCode\":-9999},\"code\":\"error\",\"description\":\"网络未连接，请稍候重试\"}";
    /**
     * Answer expected when location permission is refused, either from the settings dialog or
     * while a rationale would be shown.
     */
    private static final String REFUSED = "{\"body\":{\"resultCode\":-8000},\"code\":\"error\",\"description\":\"请求失败\"}";

    private final MockWebServer server = new MockWebServer();
    /**
     * One thread, so the calls made by a test run in order, one at a time, and never on the main
     * looper.
     */
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();
    /**
     * Read when the test instance is built, before setUp changes the static field, so tearDown can
     * restore it.
     */
    private final String pluginServer = AppConfig.pluginServer;
    /**
     * Written by the test thread and read by the server's dispatcher thread, hence volatile.
     */
    private volatile MockResponse page;
    private Application app;
    private PbcMainActivity main;
    private WebView webView;
    private JsInterface windshell;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only paths starting with /page get the test's response; any other request the
                // app makes gets a 404.
                return request.getPath().startsWith("/page") ? page : new MockResponse().setResponseCode(404);
            }
        });
        AppConfig.pluginServer = server.url("/plugin/").toString();
        app = RuntimeEnvironment.getApplication();
        // the phone's accelerometer, which JsBridge looks up when the main screen starts
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Started only after the server and the sensor are in place, so the main screen sees both.
        main = (PbcMainActivity) TestSupport.startApp(null);
        webView = TestSupport.webView(main);
        // The bridge object the main web view exposes to script under the name windshell.
        windshell = (JsInterface) shadowOf(webView).getJavascriptInterface("windshell");
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.pluginServer = pluginServer;
        jsThread.shutdownNow();
        server.shutdown();
    }

    private void js(Runnable call) throws Exception {
        // get() blocks until the call ends and rethrows its failure wrapped in an
        // ExecutionException, so a throwing bridge call fails the test.
        jsThread.submit(call).get();
        idle();
    }

    private <T> T js(Callable<T> call) throws Exception {
        T result = jsThread.submit(call).get();
        idle();
        return result;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The javascript: URL last loaded, its double quotes as the page reads them. */
    private String answer() {
        // The bridge writes JSON with escaped double quotes inside the URL; unescaping gives the
        // text the page's callback would read. Gives null when nothing has been loaded.
        String url = shadowOf(webView).getLastLoadedUrl();
        return url == null ? null : url.replace("\\\"", "\"");
    }

    private String waitAnswer(String callback) throws Exception {
        // For answers built off the calling thread: polls until the last loaded URL is a call to
        // this callback.
        TestSupport.waitFor(() -> answer().startsWith("javascript:" + callback + "("));
        return answer();
    }

    private Intent started() {
        // Each call takes the next recorded intent, so repeated calls see successive starts, and
        // null once none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    private void offline() {
        // A null active network is the state the offline answers in these tests follow.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package so package-manager lookups by that name find it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void pageCallsAnswerThroughWindshell() throws Exception {
        assertEquals("3.1.0", js(() -> windshell.getAppVersion()));
        // Only the comma-separated keys asked for appear under appInfo, and the answer goes to the
        // named callback.
        js(() -> windshell.getAppInfo("app_version,client_type,terminal_type", "onInfo"));
        assertEquals("javascript:onInfo('{\"body\":{\"appInfo\":{\"app_version\":\"3.1.0\",\"client_type\":\"android\","
                + "\"terminal_type\":\"WWT.M_Android\"},\"resultCode\":0},\"code\":\"success\"}')", waitAnswer("onInfo"));
    }

    @Test
    public void uuidKeptUntilClearCacheAndWeChatSupportFollowsInstall() throws Exception {
        // The same uuid comes back on each call until clearCache, after which a new one is made.
        String uuid = js(() -> windshell.getuuid());
        assertEquals(uuid, js(() -> windshell.getuuid()));
        js(() -> windshell.clearCache());
        assertNotEquals(uuid, js(() -> windshell.getuuid()));
        assertFalse(js(() -> windshell.isWxSupported()));
        // isWxSupported turns true once this package is installed.
        install("com.tencent.mm");
        assertTrue(js(() -> windshell.isWxSupported()));
    }

    @Test
    public void contentIsFetchedDecodedAndCutByXPath() throws Exception {
        // Long enough Chinese text for the page's charset to be detected from the GBK bytes alone.
        String text = "这是一段用国标码写成的中文新闻正文，用来检验页面编码能否被正确地自动识别出来。";
        // The markup carries attributes, a script and an onerror handler so the expected output
        // shows what is dropped.
        String html = "<html><body><div id='main' class='c' style='x'><p onclick='f()'>" + text
                + "</p><a href='/x'>链接</a><script>bad()</script><img src='/i/a.png' width='9' onerror='bad()'></div>"
                + "<table><tr><td>一</td></tr><tr><td>二</td></tr></table></body></html>";
        page = new MockResponse().setBody(new Buffer().write(html.getBytes("GBK")));
        // Template filled with a charset and one or more comma-separated XPath expressions.
        String ask = "{\"url\":\"" + server.url("/page/a.html") + "\",\"charset\":\"%s\",\"XPath_Content\":\"%s\"}";
        String ok = "javascript:onContent('{\"body\":{\"resultCode\":0},\"code\":\"success\"}','";

        // no usable charset named: the detected one
        js(() -> windshell.getContentByUrl(String.format(ask, "undefined", "div[@id='main'],table[1]/tr[2]"), "onContent"));
        // Attributes and the script are dropped, the link keeps only its text, the image src is
        // made absolute against the server, and table[1]/tr[2] picks the second row; the results
        // of both paths follow one another, with newlines escaped as \n.
        assertEquals(ok + "<div>\\n <p>" + text + "</p>链接\\n <img src=\"" + server.url("/i/a.png")
                + "\">\\n</div><tr>\\n <td>二</td>\\n</tr>')", waitAnswer("onContent"));
        // a charset the page names is used, even one wrong for the bytes
        js(() -> windshell.getContentByUrl(String.format(ask, "utf-8", "div[@id='main']"), "onNamed"));
        String named = waitAnswer("onNamed");
        // Decoding the GBK bytes as UTF-8 still answers success, but the text no longer matches.
        assertTrue(named.contains("\"success\"") && !named.contains(text));
        js(() -> windshell.getContentByUrl(String.format(ask, "GBK", "div[@id='none']"), "onNone"));
        // No node matches: code is error while resultCode stays 0, and the content argument is
        // empty.
        assertEquals("javascript:onNone('{\"body\":{\"resultCode\":0},\"code\":\"error\"}','')", waitAnswer("onNone"));
    }

    @Test
    public void contentAnswersFailedFetchAndNoNetwork() throws Exception {
        // The server drops the connection after reading the request, which the test expects to be
        // answered as -9998.
        page = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        String ask = "{\"url\":\"" + server.url("/page") + "\",\"XPath_Content\":\"p\"}";
        js(() -> windshell.getContentByUrl(ask, "onContent"));
        assertEquals("javascript:onContent('{\"body\":{\"resultCode\":-9998},\"code\":\"error\",\"description\":\"数据请求超时\"}','')",
                waitAnswer("onContent"));
        offline();
        js(() -> windshell.getContentByUrl(ask, "onOffline"));
        // Offline is answered before any fetch, so answer() is read at once with no polling.
        assertEquals("javascript:onOffline('" + OFFLINE + "','')", answer());
    }

    @Test
    public void telConfirmsThenCallsOnceCallPermissionIsGranted() throws Exception {
        // An empty number shows no dialog and asks for no permission.
        js(() -> windshell.tel("", "拨打？"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getLastRequestedPermission());

        js(() -> windshell.tel("10086", "拨打客服电话？"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("拨打客服电话？", shadowOf(confirm).getMessage());
        // The confirmation comes first; CALL_PHONE is requested only after the positive button.
        assertNull(shadowOf(main).getLastRequestedPermission());
        confirm.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Request code 1 with a granted result is what makes the call start, as ACTION_CALL on a
        // tel: URI.
        main.onRequestPermissionsResult(1, new String[]{CALL_PHONE}, new int[]{PERMISSION_GRANTED});
        idle();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void telDeniedOffersSettingsAndCallsAfterGrantThere() throws Exception {
        // With a null message the test feeds the permission result at once, with no confirmation
        // click.
        js(() -> windshell.tel("10086", null));
        main.onRequestPermissionsResult(1, new String[]{CALL_PHONE}, new int[]{PERMISSION_DENIED});
        idle();
        // Denied with no rationale to show: a dialog with the call rationale text offers the
        // settings screen.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_rationale_call), shadowOf(settings).getMessage());
        settings.getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent toSettings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.getAction());
        // The settings intent opens this app's details page through a package: URI.
        assertEquals("package:" + app.getPackageName(), toSettings.getDataString());
        shadowOf(app).grantPermissions(CALL_PHONE);
        // Returning from settings with CALL_PHONE now granted places the call that was asked for
        // earlier.
        shadowOf(main).receiveResult(toSettings, 0, null);
        idle();
        assertEquals("tel:10086", started().getDataString());

        // denied again where Android still shows its rationale: no settings dialog, no call
        shadowOf(app).denyPermissions(CALL_PHONE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, true);
        js(() -> windshell.tel("10086", null));
        main.onRequestPermissionsResult(1, new String[]{CALL_PHONE}, new int[]{PERMISSION_DENIED});
        idle();
        // The same dialog object as before means no new settings dialog was shown.
        assertSame(settings, ShadowAlertDialog.getLatestAlertDialog());
        assertNotEquals(Intent.ACTION_CALL, started().getAction());
    }

    @Test
    public void startLocationAnswersTheAddress() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // A last known GPS fix at 39.9, 116.4 with both location permissions already granted.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address place = new Address(Locale.CHINA);
        place.setCountryName("中国");
        place.setAdminArea("北京市");
        place.setLocality("北京市");
        place.setSubLocality("东城区");
        place.setAddressLine(0, "北京市东城区东长安街");
        // JsInterface keeps its JsBridge in the private field webDelegate; reflection reaches it
        // so the geocoder of its locationClient can be given an address.
        Field delegate = JsInterface.class.getDeclaredField("webDelegate");
        delegate.setAccessible(true);
        JsBridge bridge = (JsBridge) delegate.get(windshell);
        shadowOf(bridge.locationClient.getGeocoder()).setFromLocation(Collections.singletonList(place));

        js(() -> windshell.startLocation("onPlace"));
        assertEquals("javascript:onPlace('{\"body\":{\"address\":{\"address\":\"北京市东城区东长安街\",\"city\":\"北京市\","
                + "\"country\":\"中国\",\"district\":\"东城区\",\"province\":\"北京市\"},\"resultCode\":0},\"code\":\"success\"}')",
                waitAnswer("onPlace"));
        // a fix without an address
        shadowOf(bridge.locationClient.getGeocoder()).setFromLocation(Collections.emptyList());
        js(() -> windshell.startLocation("onNowhere"));
        assertEquals("javascript:onNowhere('{\"body\":{\"resultCode\":-1},\"code\":\"error\"}')", waitAnswer("onNowhere"));
        offline();
        js(() -> windshell.startLocation("onOffline"));
        assertEquals("javascript:onOffline('" + OFFLINE + "')", answer());
    }

    @Test
    public void startLocationDeniedAnswers8000() throws Exception {
        js(() -> windshell.startLocation("onPlace"));
        // Without grants, startLocation asks for coarse and fine location together.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, asked);
        main.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        idle();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_location), shadowOf(settings).getMessage());
        // Declining the settings dialog sends REFUSED to the waiting callback.
        settings.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:onPlace('" + REFUSED + "')", answer());

        // With Android still offering its rationale for both, a denial is answered REFUSED at once
        // and no new dialog appears.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        js(() -> windshell.startLocation("onAgain"));
        main.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        idle();
        assertEquals("javascript:onAgain('" + REFUSED + "')", answer());
        assertSame(settings, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void statusBarTakesThePageColorAndIconShade() throws Exception {
        View decor = main.getWindow().getDecorView();
        js(() -> windshell.setStatusBarColor("#3366FF", true));
        // A valid color is applied and true sets the light status bar flag, used for dark icons.
        assertEquals(Color.parseColor("#3366FF"), main.getWindow().getStatusBarColor());
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        js(() -> windshell.setStatusBarColor("blue-ish", false));
        // A string Color.parseColor cannot read leaves the earlier color in place.
        assertEquals(Color.parseColor("#3366FF"), main.getWindow().getStatusBarColor());
        js(() -> windshell.setStatusBarColor("#000000", false));
        assertEquals(Color.BLACK, main.getWindow().getStatusBarColor());
        // false clears the light status bar flag.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void tilt(float x, float y, float z) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Delivers one accelerometer reading to each listener on the sensor added in setUp, then
        // idles so posted orientation changes take effect.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
        idle();
    }

    @Test
    public void senseOrientationGoesFullScreenAndTurnsWithTheDevice() throws Exception {
        View decor = main.getWindow().getDecorView();
        js(() -> windshell.senseOrientation(1));
        // senseOrientation(1) puts the decor view into immersive full screen with these six flags.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, decor.getSystemUiVisibility());
        tilt(9.8f, 0, 0);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // A reading only along z, with the device flat, keeps the current orientation.
        tilt(0, 0, 9.8f);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // Negative x gives reverse landscape, negative y reverse portrait, and positive y with a
        // small x portrait.
        tilt(-9.8f, 0, 0);
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
        tilt(9.8f, 0, 0);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        tilt(0, -9.8f, 0);
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
        tilt(1, 9.8f, 0);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        js(() -> windshell.senseOrientation(0));
        // senseOrientation(0) clears all system UI flags and stops following the sensor, so the
        // tilt below leaves portrait in place.
        assertEquals(0, decor.getSystemUiVisibility());
        tilt(9.8f, 0, 0);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        js(() -> windshell.setRequestedOrientation("landscape"));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        js(() -> windshell.setRequestedOrientation("portrait"));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void installedMapAppsAreListedAndOpenedOnThePlace() throws Exception {
        // Destination with latitude, longitude and a display name.
        String place = "{\"dlat\":39.9,\"dlon\":116.4,\"dName\":\"天安门\"}";
        js(() -> windshell.getSupportedMapApp("onMaps"));
        // With no map app installed the list is empty but the answer is still success.
        assertEquals("javascript:onMaps('{\"body\":{\"mapAppInfoList\":[],\"resultCode\":0},\"code\":\"success\"}')", answer());

        install("com.baidu.BaiduMap");
        install("com.autonavi.minimap");
        js(() -> windshell.getSupportedMapApp("onMaps"));
        // Each installed package is listed under its own appKey, in the order shown.
        assertEquals("javascript:onMaps('{\"body\":{\"mapAppInfoList\":[{\"appKey\":\"app_map_bd\",\"appName\":\"百度地图\"},"
                + "{\"appKey\":\"app_map_gd\",\"appName\":\"高德地图\"}],\"resultCode\":0},\"code\":\"success\"}')", answer());
        js(() -> windshell.startMapApp("app_map_bd", place));
        // The coordinates are written with six decimals, so 39.9 becomes 39.900000.
        assertEquals("baidumap://map/direction?destination=latlng:39.900000,116.400000|name:天安门&mode=driving",
                started().getDataString());
        js(() -> windshell.startMapApp("app_map_gd", place));
        Intent gaode = started();
        // This app is targeted by package with a VIEW intent on its route URI.
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        assertEquals(Intent.ACTION_VIEW, gaode.getAction());
        assertEquals("amapuri://route/plan/?dlat=39.900000&dlon=116.400000&dname=天安门&dev=0&t=0", gaode.getDataString());
        js(() -> windshell.startMapApp("app_map_bd", "{\"dlat\":39.9,\"dlon\":116.4}"));
        // A destination without dName starts nothing.
        assertNull(started());
    }

    @Test
    public void browserOpensTheUrlAndCloseWebViewLeaves() throws Exception {
        js(() -> windshell.openUrlWithBrowser("https://news.example/a"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/a", browser.getDataString());
        // By default the URL opens in the stock browser activity, named by an explicit component.
        assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());
        js(() -> windshell.openUrlWithBrowser("https://news.example/b", true));
        // With true as the second argument a chooser wraps the VIEW intent.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://news.example/b", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // no stock browser on the device: the user picks one
        TestSupport.checkActivities();
        js(() -> windshell.openUrlWithBrowser("https://news.example/c"));
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        assertFalse(main.isFinishing());
        // closeWebView finishes the main screen itself.
        js(() -> windshell.closeWebView());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageReloadsFromThePluginAndAppExits() throws Exception {
        // Reloading the plugin loads this file: URL built from the plugin path.
        String pluginPage = "file://" + PluginManager.getInstance().getPluginPath();
        // A javascript: answer is loaded first, so a later load of another URL can be told apart.
        js(() -> windshell.getSupportedMapApp("onMaps"));
        js(() -> windshell.reloadResource("plugin"));
        assertEquals(pluginPage, answer());
        js(() -> windshell.getSupportedMapApp("onMaps"));
        // applyUpdate loads the same plugin page.
        js(() -> windshell.applyUpdate());
        assertEquals(pluginPage, answer());
        // the main screen's reload is a no-op (BaseWebMainActivity)
        js(() -> windshell.getSupportedMapApp("onMaps"));
        js(() -> windshell.reloadPage());
        // The last loaded URL is still the onMaps answer, so reloadPage loaded nothing here.
        assertTrue(answer().startsWith("javascript:onMaps("));
        // reloadResource with "app" finishes the main screen instead of loading a page.
        js(() -> windshell.reloadResource("app"));
        assertTrue(main.isFinishing());
    }
}
