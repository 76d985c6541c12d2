/*
 * Connects H5 pages shown in a WebView to native Android features: location, page fetching with
 * XPath extraction, WeChat login and sharing, map apps, dialing, the status bar and screen
 * orientation. Pages call the overridden DefaultWebCallback methods, and results go back through
 * callJs or callJsWithArgs, which build a javascript: URL that calls the page's named callback
 * with a JSON string. Work that touches the UI goes through the shared handler or runOnUiThread,
 * so OkHttp, executor and SDK callback threads can reply. The handler also receives integer-coded
 * messages, including tilt angles from the inner accelerometer listener, and it shares the
 * portrait flag with setRequestedOrientation. Page lifecycle events are forwarded to the optional
 * WebCallback listener, and the context must be a BaseActivity because the constructor casts it.
 */
package com.ixlaren.secretary.webspread.callback;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixlaren.secretary.PbcMainActivity;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.plugin.PluginUuidStore;
import com.ixlaren.secretary.push.channel.PushChannelManager;
import com.ixlaren.secretary.util.JsStringUtils;
import com.ixlaren.secretary.util.ToastUtils;
import com.ixlaren.secretary.util.net.JsonUtils;
import com.ixlaren.secretary.util.net.NetworkUtils;
import com.ixlaren.secretary.webspread.WebViewActivity;
import com.ixlaren.secretary.webspread.download.DownloadInfo;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;
import com.ixlaren.secretary.webspread.extract.XPathExtractor;
import com.ixlaren.secretary.webspread.xpath.selector.XPathSelector;
import com.ixlaren.secretary.webspread.message.ErrorMessages;
import com.ixlaren.secretary.webspread.model.DesLocationInfo;
import com.ixlaren.secretary.webspread.model.H5Response;
import com.ixlaren.secretary.webspread.model.H5ResponseAppInfo;
import com.ixlaren.secretary.webspread.model.H5ResponseBody;
import com.ixlaren.secretary.webspread.model.H5ResponseMapAppInfo;
import com.ixlaren.secretary.webspread.model.JsonGetUrlContent;
import com.ixlaren.secretary.webspread.model.PluginInfo;
import com.ixlaren.secretary.webspread.model.WXEntity;
import com.ixlaren.secretary.webspread.permission.PermissionHelper;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;
import com.ixlaren.secretary.webspread.share.PackageManagerUtil;
import com.ixlaren.secretary.webspread.share.ShareHelper;
import com.ixlaren.secretary.webspread.share.model.ShareEntity;
import com.ixlaren.secretary.webspread.util.DownloadManager;
import com.ixlaren.secretary.webspread.util.ResponseHelper;
import com.ixlaren.secretary.webspread.support.LoginCallback;
import com.ixlaren.secretary.webspread.support.ShareCallbackRegistry;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.mozilla.universalchardet.UniversalDetector;

public final class JsBridge extends DefaultWebCallback {
    /**
     * Created and configured in the constructor, started by startLocation and stopped by the
     * listener on its first result, so each request gets one reply.
     */
    public LocationClient locationClient = null;
    /**
     * Stays null if getSystemService throws inside the constructor's try block;
     * onOrientationChanged checks it before registering or unregistering.
     */
    SensorManager sensorManager;
    /**
     * Accelerometer that orientationListener is registered against only while rotation mode 1 from
     * onOrientationChanged is active.
     */
    Sensor sensor;
    /**
     * Built with this class's handler, so its angles arrive in handleMessage as message 13550.
     */
    OrientationListener orientationListener;
    /**
     * Sends WeChat shares for share(); built from the context cast to BaseActivity.
     */
    private ShareHelper shareHelper;
    /**
     * Maps a native feature name to the JS callback waiting for it; only "startLocation" is used,
     * so a second location request overwrites the first one's callback id. It is synchronized
     * because the permission callback writes it and the location listener reads it.
     */
    Map<String, String> callbackParams = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * 记录屏幕状态，true：竖屏，false：横屏
     */
    private boolean portrait = true;
    /**
     * Reports one location result: the client is stopped first, then the callback stored under
     * "startLocation" is answered. A fix counts as success only when both the location and its
     * Address are present; anything else sends code "error" with body code -1.
     */
    BDLocationListener locationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            locationClient.stop();
            String callback = callbackParams.get("startLocation");
            // The page only receives the Address object, so a fix without an address is reported
            // the same way as no fix.
            if (location != null && location.getAddress() != null) {
                Address address = location.getAddress();
                H5Response response = new H5Response<>();
                response.code = "success";
                H5ResponseBody body = new H5ResponseBody(0);
                body.address = address;
                response.body = body;
                callJs(JSON.toJSONString(response), callback);
            } else {
                H5Response response = new H5Response<>();
                response.code = "error";
                response.body = new H5ResponseBody(-1);
                callJs(JSON.toJSONString(response), callback);
            }
        }

        @Override
        public void onConnectHotSpotMessage(String arg0, int arg1) {

        }
    };
    //执行H5页面调用原生方法时的异步消息队列
    final Handler handler = new Handler() {
        // Dispatches on msg.what: 13537 comes from reloadResource, 13538 from onPrepared and 13550
        // from OrientationListener, while 13539 carries a float progress value and 13541 and 13542
        // report plugin download and unzip failures. Any other code is ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 13537) {
                // obj is the param from reloadResource; String.valueOf turns null into "null",
                // which matches neither branch, so nothing happens.
                final String callbackEvent = String.valueOf(msg.obj);
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ("plugin".equals(callbackEvent)) {
                                if (!TextUtils.isEmpty(pluginPath) && webView != null) {
                                    webView.clearCache(false);
                                    webView.loadUrl("file://" + pluginPath);
                                }
                            } else if ("app".equals(callbackEvent)) {
                                //关闭App
                                Intent exitIntent = new Intent();
                                // Exit is requested by broadcast, not by finishing this activity,
                                // so any receiver registered for PBC_ACTION_EXIT can react.
                                exitIntent.setAction("PBC_ACTION_EXIT");
                                context.sendBroadcast(exitIntent);
                            }
                        }
                    });
                }
            } else if (msg.what == 13538) {
                if (listener != null)
                    listener.onPrepared();
            } else if (msg.what == 13539) {
                // obj must be a boxed Float, or the cast throws; for example, 0.5 is sent as
                // {"value":0.5}. pluginInfo must be non-null here and for the two failure codes
                // below.
                float value = (float) msg.obj;
                String params = "{\"value\":" + value + "}";
                callJs(params, pluginInfo.progressCallback);
            } else if (msg.what == 13541) {
                // Plugin download failure is reported with body code -1 to the same
                // progressCallback that received progress updates.
                ResponseHelper.H5ResponseBuilder builder = new ResponseHelper.H5ResponseBuilder();
                builder.setCode("error");
                builder.setBody(new H5ResponseBody(-1));
                builder.setDescription("插件下载失败");
                callJs(builder.toJson(), pluginInfo.progressCallback);
            } else if (msg.what == 13542) {
                // Plugin unzip failure uses body code -2, which sets it apart from the download
                // failure above.
                ResponseHelper.H5ResponseBuilder builder = new ResponseHelper.H5ResponseBuilder();
                builder.setCode("error");
                builder.setBody(new H5ResponseBody(-2));
                builder.setDescription("插件解压失败");
                callJs(builder.toJson(), pluginInfo.progressCallback);
            } else if (msg.what == 13550) {
                // arg1 holds an angle from 0 to 359, or -1 when OrientationListener could not tell
                // the tilt.
                int orientation = msg.arg1;
                if (context != null) {
                    // The cast needs a BaseActivity. The bounds are strict, so -1 and the exact
                    // edges 0, 45, 135, 225 and 315 match no branch and leave both the orientation
                    // and the portrait flag unchanged; 270, for example, falls between 225 and 315
                    // and selects landscape.
                    BaseActivity activity = (BaseActivity) context;
                    // 按传感器角度调整屏幕方向
                    if (orientation > 45 && orientation < 135) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        portrait = false;
                    } else if (orientation > 135 && orientation < 225) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        portrait = true;
                    } else if (orientation > 225 && orientation < 315) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        portrait = false;
                    } else if ((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        portrait = true;
                    }
                }
            }
        }
    };

    /**
     * Without a listener, lifecycle forwarding, reload and onPrepared become no-ops.
     */
    public JsBridge(Context context) {
        this(context, null);
    }

    /**
     * Sets up the sensor, then the location client, then the share helper. A failure during sensor
     * setup is swallowed, so the bridge still works without rotation support.
     */
    public JsBridge(Context context, WebCallback listener) {
        super(context);
        this.listener = listener;

        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            orientationListener = new OrientationListener(handler);
        } catch (Exception e) {
        }

        //初始化定位
        locationClient = new LocationClient(this.context.getApplicationContext());
        // The listener is registered once, here; every later start() from startLocation reports to
        // it.
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        // The options are applied before any start() call, so each request asks for an address and
        // description in high-accuracy bd09ll mode with GPS on.
        locationClient.setLocOption(option);

        // Throws ClassCastException when the context is not a BaseActivity, so no bridge can be
        // built from another Context.
        shareHelper = new ShareHelper((BaseActivity) context);
    }

    protected String pageUrl = null;
    /**
     * Field initializers run before the constructor body, so the path is read once per bridge; a
     * later change in PluginManager does not reach the "plugin" reload.
     */
    String pluginPath = PluginManager.getInstance().getPluginPath();
    protected WebCallback listener = null;
    /**
     * Supplies progressCallback for messages 13539, 13541 and 13542, so it must be set before any
     * of them arrive.
     */
    PluginInfo pluginInfo;

    /**
     * Posts to the UI thread because the WebView must be driven there, which lets background
     * callbacks use it. For callback id "cb", the result is javascript:cb('...'), where params is
     * escaped with JsStringUtils.escape before it goes between the single quotes. Nothing is sent
     * when the context is not a BaseActivity, the WebView is null or the id is empty.
     */
    public void callJs(final String params, final String callbackId) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && !TextUtils.isEmpty(callbackId)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:");
                        sb.append(callbackId);
                        sb.append("('");
                        sb.append(JsStringUtils.escape(params));
                        sb.append("')");
                        webView.loadUrl(sb.toString());
                        sb.delete(0, sb.length());
                    }
                }
            });
        }
    }

    /**
     * Calls the callback with two single-quoted arguments, as in javascript:cb('{json}','text').
     * Neither argument is escaped here; getContent escapes only the extracted text before passing
     * it.
     */
    public void callJsWithArgs(final String params, final String param, final
    String callbackId) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && !TextUtils.isEmpty(callbackId)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:");
                        sb.append(callbackId);
                        sb.append("('");
                        sb.append(params);
                        sb.append("','");
                        sb.append(param);
                        sb.append("')");
                        webView.loadUrl(sb.toString());
                        sb.delete(0, sb.length());
                    }
                }
            });
        }
    }

    @Override
    public void getContent(String params, final String callbackId) {
        super.getContent(params, callbackId);
        if (!NetworkUtils.isNetworkConnected()) {
            H5Response response = new H5Response<>();
            response.code = "error";
            response.body = new H5ResponseBody(-9999);
            response.description = ErrorMessages.getErrorMessage(-9999);
            callJsWithArgs(JSON.toJSONString(response), "", callbackId);
            return;
        }
        final JsonGetUrlContent content = JsonUtils.fromJson(params, JsonGetUrlContent.class);
        // A new client is built for each call with only a 10 second connect timeout, and the
        // request sends a desktop Chrome User-Agent.
        final OkHttpClient okHttpClient = new OkHttpClient().newBuilder().connectTimeout
                (10L, TimeUnit.SECONDS).build();
        final Request request = new Request.Builder().url(content.url).method("GET",
                null).header("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36").build();
        final Call call = okHttpClient.newCall(request);
        // enqueue runs the callbacks off the UI thread; callJsWithArgs moves the reply to the UI
        // thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                H5Response response = new H5Response<>();
                response.code = "error";
                response.body = new H5ResponseBody(-9998);
                response.description = ErrorMessages.getErrorMessage(-9998);
                callJsWithArgs(JSON.toJSONString(response), "", callbackId);
            }

            @Override
            public void onResponse(Call call, Response responses) {
                try {
                    byte[] data = responses.body().bytes();
                    // A page charset is trusted only if its lowercased name starts with utf, gb,
                    // iso or ascii. For example, "GBK" becomes "gbk" and is accepted, while
                    // "undefined", "null", an empty value or "big5" goes to detection.
                    String c = content.charset;
                    boolean isChar = false;
                    if (!TextUtils.isEmpty(c)) {
                        c = c.toLowerCase();
                        isChar = !c.equals("undefined") && !c.equals("null") && (c.startsWith
                                ("utf") || c.startsWith("gb") || c.startsWith("iso")
                                || c.startsWith("ascii"));
                    }
                    String charset;
                    if (isChar) {
                        // The name is used in its original casing. An accepted prefix with an
                        // unknown name, such as "utf-99", makes new String throw, which ends in
                        // the -1 branch.
                        charset = content.charset;
                    } else {
                        // 未指定可用编码时自动检测
                        UniversalDetector detector = new UniversalDetector(null);
                        detector.handleData(data, 0, data.length);
                        detector.dataEnd();
                        charset = detector.getDetectedCharset();
                        // UTF-8 is the fallback when the detector finds nothing or names a charset
                        // this runtime does not support.
                        if (charset == null || !Charset.isSupported(charset)) {
                            charset = "UTF-8";
                        }
                    }
                    String html = new String(data, charset);
                    XPathSelector selector = new XPathSelector(html);
                    H5Response response = new H5Response<>();
                    response.code = "success";
                    response.body = new H5ResponseBody(0);
                    String textContent = XPathExtractor.extract(content.url, selector,
                            content.XPath_Content);
                    if (TextUtils.isEmpty(textContent)) {
                        // Body code 0 stays as it is while the top-level code becomes "error", so
                        // the page must check code and not the body.
                        response.code = "error";
                    }
                    callJsWithArgs(JSON.toJSONString(response), JsStringUtils.escape
                            (textContent), callbackId);
                } catch (Exception e) {
                    // Covers any failure in reading the body, decoding, parsing or extraction, and
                    // always replies with an empty second argument.
                    H5Response response = new H5Response<>();
                    response.code = "error";
                    response.body = new H5ResponseBody(-1);
                    callJsWithArgs(JSON.toJSONString(response), "", callbackId);
                }
            }
        });
    }

    @Override
    public void openWebView(String url, String param) {
        //跳转到新的浏览器
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("config", param);
        context.startActivity(intent);
    }

    @Override
    public void openUrlWithBrowser(String url, boolean openSelect) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!openSelect) {
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 没有系统浏览器时由用户选择打开方式
                context.startActivity(Intent.createChooser(intent.setComponent(null), "请选择打开方式"));
            }
        } else {
            Intent browserIntent = Intent.createChooser(intent, "请选择打开方式");
            context.startActivity(browserIntent);
        }
    }

    @Override
    public void closeWebView() {
        // The cast needs a BaseActivity, and finish is skipped if the activity is already
        // finishing.
        super.closeWebView();
        if (context != null) {
            BaseActivity activity = (BaseActivity) context;
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onLocationResult(DownloadInfo downloadInfo) {
        DownloadManager.getInstance(context).download(downloadInfo);
    }

    @Override
    public void dial(final String phoneNum, final String message) {
        super.dial(phoneNum, message);
        if (!TextUtils.isEmpty(phoneNum)) {
            if (!TextUtils.isEmpty(message)) {
                // 页面的调用不在主线程，对话框要在主线程显示
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setTitle("提示：").setMessage
                                (message).setPositiveButton("确定", new
                                DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DownloadManager.callPhone(phoneNum, context);
                            }
                        }).setNegativeButton("取消", null).show();
                    }
                });
            } else {
                DownloadManager.callPhone(phoneNum, context);
            }
        }
    }

    @Override
    public String getAppVersion() {
        return BaseApplication.getInstance().getAppInfo().getVersionName();
    }

    @Override
    public void startLocation(final String callbackId) {
        PermissionHelper.requestPermissions(context, new String[]{Manifest.permission
                .ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                callbackParams.put("startLocation", callbackId);
                if (!NetworkUtils.isNetworkConnected()) {
                    H5Response response = new H5Response<>();
                    response.code = "error";
                    response.body = new H5ResponseBody(-9999);
                    response.description = ErrorMessages.getErrorMessage(-9999);
                    callJs(JSON.toJSONString(response), callbackId);
                } else if (locationClient != null) {
                    locationClient.start();
                }
            }

            @Override
            public void onDenied() {
                H5Response response = new H5Response<>();
                response.code = "error";
                response.body = new H5ResponseBody(-8000);
                response.description = ErrorMessages.getErrorMessage(-8000);
                callJs(JSON.toJSONString(response), callbackId);
            }

            @Override
            public void onOpenSettings() {
                H5Response response = new H5Response<>();
                response.code = "error";
                response.body = new H5ResponseBody(-8000);
                response.description = ErrorMessages.getErrorMessage(-8000);
                callJs(JSON.toJSONString(response), callbackId);
            }
        }, context.getString(R.string.permission_location));
    }

    @Override
    public void setStatusBarColor(final String colorStr, final boolean useDarkIcon) {
        super.setStatusBarColor(colorStr, useDarkIcon);
        if (context != null && context instanceof PbcMainActivity) {
            ((PbcMainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((PbcMainActivity) context).setStatusBarColor(colorStr, useDarkIcon);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        Message msg = handler.obtainMessage();
        msg.what = 13538;
        handler.sendMessage(msg);
    }

    @Override
    public void onLoadingUrl(WebView view, final String url, boolean isReload) {
        // super runs before the listener gets the event; the lifecycle overrides below skip super
        // and only forward to the listener.
        super.onLoadingUrl(view, url, isReload);
        if (listener != null)
            listener.onLoadingUrl(view, url, isReload);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (listener != null)
            listener.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (listener != null)
            listener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (listener != null)
            listener.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse
            webResourceResponse) {
        if (listener != null)
            listener.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    @Override
    public void onReceivedResourceError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (listener != null)
            listener.onReceivedResourceError(webView, webResourceRequest, webResourceError);
    }

    @Override
    public void reload() {
        if (listener != null)
            listener.reload();
    }

    @Override
    public void updatePlugin(String params) {
        super.updatePlugin(params);
        PluginManager.getInstance().checkUpdate(context, true);
    }

    @Override
    public void reloadResource(String param) {
        super.reloadResource(param);
        final Message message = handler.obtainMessage();
        message.what = 13537;
        message.obj = param;
        handler.sendMessage(message);
    }

    @Override
    public void share(ShareEntity entity) {
        super.share(entity);
        if (!NetworkUtils.isNetworkConnected()) {
            ToastUtils.show("当前暂无网络", Toast.LENGTH_LONG);
        } else if (!PackageManagerUtil.isAvilible(context, "com.tencent.mm")) {
            ToastUtils.show("请先下载微信", Toast.LENGTH_LONG);
        } else {
            shareHelper.wxShareNewEdition(entity);
        }
    }

    @Override
    public void clearCache() {
        // Adds nothing to the superclass behavior.
        super.clearCache();
    }

    @Override
    public void wxLogin(final String callbackId) {
        super.wxLogin(callbackId);
        //判断微信是否安装
        if (!PackageManagerUtil.isAvilible(context, "com.tencent.mm")) {
            ToastUtils.show("请先下载微信", Toast.LENGTH_LONG);
            ResponseHelper.H5ResponseBuilder builder = new ResponseHelper.H5ResponseBuilder();
            builder.setCode("error");
            builder.setBody(new H5ResponseBody(-2));
            callJs(builder.toJson(), callbackId);
        } else if (!NetworkUtils.isNetworkConnected()) {
            ToastUtils.show("当前暂无网络", Toast.LENGTH_LONG);
            ResponseHelper.H5ResponseBuilder builder = new ResponseHelper.H5ResponseBuilder();
            builder.setCode("error");
            builder.setBody(new H5ResponseBody(-2));
            callJs(builder.toJson(), callbackId);
        } else {
            // An API instance is created and registered here only when the application does not
            // provide one.
            IWXAPI wxapi = BaseApplication.getInstance().getWxApi();
            if (wxapi == null) {
                wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
                wxapi.registerApp("YOUR_WECHAT_APP_ID");
            }
            // The callback is registered under "SHARE" before sendReq, so it is already in place
            // when a result comes back.
            ShareCallbackRegistry.getInstance().register("SHARE", new LoginCallback() {
                @Override
                public void onSuccess(WXEntity entity) {
                    PluginUuidStore.getInstance().saveUuid(entity.unionid);
                    H5Response response = new H5Response<>();
                    response.code = "success";
                    H5ResponseBody body = new H5ResponseBody(0);
                    body.wxentity = entity;
                    response.body = body;
                    callJs(JSON.toJSONString(response), callbackId);

                    // After the page is answered, the push channel is refreshed and the unionid is
                    // submitted, but only if it is non-empty and not yet recorded as submitted.
                    PushChannelManager.updatePushChannel();
                    // 是否需要再调用绑定接口
                    if (entity != null && !TextUtils.isEmpty(entity.unionid)) {
                        if (!PluginManager.getInstance().isWxInfoSubmitted(entity.unionid)) {
                            PluginManager.getInstance().submitWxInfo(handler, entity.unionid);
                        }
                    }
                }

                @Override
                public void onFail() {
                    ResponseHelper.H5ResponseBuilder builder = new ResponseHelper.H5ResponseBuilder();
                    builder.setCode("error");
                    builder.setBody(new H5ResponseBody(-1));
                    callJs(builder.toJson(), callbackId);
                }

                @Override
                public void onCancel() {
                    ResponseHelper.H5ResponseBuilder builder = new ResponseHelper.H5ResponseBuilder();
                    builder.setCode("error");
                    builder.setBody(new H5ResponseBody(-2));
                    callJs(builder.toJson(), callbackId);
                }
            });
            SendAuth.Req req = new SendAuth.Req();
            // The scope requests user info, and the state string is sent along with the request.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_pbcopinion_login";
            wxapi.sendReq(req);
        }
    }

    @Override
    public boolean isWxSupported() {
        // Uses the same package check as share and wxLogin.
        return PackageManagerUtil.isAvilible(context, "com.tencent.mm");
    }

    @Override
    public void getAppInfo(final String keys, final String callbackId) {
        super.getAppInfo(keys, callbackId);
        ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<String> keyList = Arrays.asList(keys.split(","));
                H5ResponseAppInfo appInfoVo = new H5ResponseAppInfo();
                for (String key : keyList) {
                    if ("terminal_type".equals(key)) {
                        appInfoVo.terminal_type = BaseApplication.getInstance().getString(R.string.sky_clientType);
                    }
                    if ("terminal_flag".equals(key)) {
                        appInfoVo.terminal_flag = BaseApplication.getInstance().getString(R.string.TerminalFlag);
                    }
                    if ("software_type".equals(key)) {
                        appInfoVo.software_type = BaseApplication.getInstance().getString(R.string.softType);
                    }
                    if ("client_type".equals(key)) {
                        appInfoVo.client_type = "android";
                    }
                    if ("app_version".equals(key)) {
                        appInfoVo.app_version = BaseApplication.getInstance().getAppInfo().getVersionName();
                    }
                    if ("app_channel".equals(key)) {
                        appInfoVo.app_channel = BaseApplication.getInstance().getAppInfo().getChannel();
                    }
                    if ("app_system".equals(key)) {
                        // The release string is appended directly after "Android" with no space.
                        appInfoVo.app_system = "Android" + Build.VERSION.RELEASE;
                    }
                }
                H5Response result = new H5Response<>();
                result.code = "success";
                H5ResponseBody body = new H5ResponseBody(0);
                body.appInfo = appInfoVo;
                result.body = body;
                callJs(JSON.toJSONString(result), callbackId);
            }
        });
    }

    @Override
    public void setRequestedOrientation(final String status) {
        super.setRequestedOrientation(status);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    BaseActivity activity = (BaseActivity) context;
                    // 调整默认方向，纵向。
                    if ("portrait".equals(status) && !portrait) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        portrait = true;
                    } else if ("landscape".equals(status) && portrait) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        portrait = false;
                    }
                }
            }
        });
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // 1：进入沉浸式全屏并随传感器旋转
        if (1 == orientation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof BaseActivity) {
                        // 全屏并隐藏导航栏（沉浸模式）
                        ((BaseActivity) context).getWindow().getDecorView().setSystemUiVisibility(3846);
                    }
                    if (sensorManager != null) {
                        // While registered, each accelerometer event at the UI delay rate sends a
                        // 13550 message.
                        sensorManager.registerListener(orientationListener, sensor,
                                SensorManager.SENSOR_DELAY_UI);
                    }
                }
            });

        }
        // 0：退出全屏并停止监听传感器
        else if (orientation == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(orientationListener);
                    }
                }
            });
        }
    }

    @Override
    public void getSupportedMapApp(String callbackId) {
        super.getSupportedMapApp(callbackId);
        H5Response response = new H5Response<>();
        response.code = "success";
        H5ResponseBody body = new H5ResponseBody(0);

        ArrayList<H5ResponseMapAppInfo> values = new ArrayList<>(3);
        if (PackageManagerUtil.isAvilible(context, "com.baidu.BaiduMap"))
            values.add(new H5ResponseMapAppInfo("app_map_bd", "百度地图"));
        if (PackageManagerUtil.isAvilible(context, "com.autonavi.minimap"))
            values.add(new H5ResponseMapAppInfo("app_map_gd", "高德地图"));
        if (PackageManagerUtil.isAvilible(context, "com.tencent.map"))
            values.add(new H5ResponseMapAppInfo("app_map_tx", "腾讯地图"));


        body.mapAppInfoList = values;
        response.body = body;
        callJs(JSON.toJSONString(response), callbackId);
    }

    @Override
    public void startMapApp(String mapAppName, String desLocationInfoJson) {
        super.startMapApp(mapAppName, desLocationInfoJson);
        if (!TextUtils.isEmpty(mapAppName) && !TextUtils.isEmpty(desLocationInfoJson)) {
            DesLocationInfo info = JsonUtils.fromJson(desLocationInfoJson, DesLocationInfo.class);
            if (info != null && !TextUtils.isEmpty(info.dName)) {
                if ("app_map_bd".equals(mapAppName)) {
                    String uri = String.format("baidumap://map/direction?destination=latlng:%f,%f|name:%s&mode=driving",
                            info.dlat, info.dlon, info.dName);
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(uri));
                    context.startActivity(intent);
                } else if ("app_map_gd".equals(mapAppName)) {
                    String uri = String.format("amapuri://route/plan/?dlat=%f&dlon=%f&dname=%s&dev=0&t=0",
                            info.dlat, info.dlon, info.dName);
                    Intent intent = new Intent();
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The intent is bound to the Amap package, so no other app can handle the
                    // route URI.
                    intent.setPackage("com.autonavi.minimap");
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    context.startActivity(intent);
                } else if ("app_map_tx".equals(mapAppName)) {

                }
            }
        }
    }

    /**
     * 传感器监听引用类
     *
     */
    public final class OrientationListener implements SensorEventListener {

        /**
         * The handler given at construction; JsBridge passes its own, so angles land in its
         * handleMessage.
         */
        private Handler handler;

        public OrientationListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //这里不需要做什么
        }

        /**
         * Uses negated axes, so x and y point along gravity. For example, an upright phone reading
         * (0, 9.8, 0) gives atan2(9.8, 0) = 90° and degrees 0; a phone on its left side reading
         * (9.8, 0, 0) gives 180°, then -90, which wraps to 270 (landscape).
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // 由重力方向计算屏幕旋转角度，无法判断时为 -1
            float x = -event.values[0];
            float y = -event.values[1];
            float z = -event.values[2];
            int degrees = -1;
            // The tilt test passes when four times the squared horizontal component is at least z
            // squared. A flat phone reading (0, 0, 9.8) gives 0 ≥ 96, which fails, so degrees
            // stays -1.
            if ((x * x + y * y) * 4 >= z * z) {
                float angle = (float) Math.atan2(-y, x);
                // The atan2 result is scaled to degrees and measured from 90, and the loops below
                // wrap it into 0 to 359.
                degrees = 90 - Math.round(angle * 57.29578F);
                while (degrees >= 360) {
                    degrees -= 360;
                }
                while (degrees < 0) {
                    degrees += 360;
                }
            }
            if (handler != null) {
                // Sent on every event, including -1, which the handler's ranges ignore.
                handler.obtainMessage(13550, degrees, 0).sendToTarget();
            }
        }
    }
}
