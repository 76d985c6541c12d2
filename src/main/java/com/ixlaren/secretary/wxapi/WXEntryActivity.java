/*
 * Receives answers coming back from the WeChat open SDK. onCreate and onNewIntent pass each intent
 * to handleIntent, which calls onReq or onResp. onResp takes the LoginCallback stored under
 * "SHARE" and maps the result code onto it. For a successful SendAuth answer it chains two
 * asynchronous OkHttp GETs: first the code is exchanged for an openid and access token, then the
 * user info is fetched and parsed into a WXEntity. The activity finishes as soon as the result is
 * dispatched, while the network steps finish later on OkHttp threads.
 */
package com.ixlaren.secretary.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.util.net.JsonUtils;
import com.ixlaren.secretary.webspread.support.LoginCallback;
import com.ixlaren.secretary.webspread.support.ShareCallbackRegistry;
import com.ixlaren.secretary.webspread.model.WXEntity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{

    //IWXAPI是第三方app和微信通信的openApi接口
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The third argument turns on the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.wxApi.handleIntent(intent, this);
    }



    /**
     * Requests started from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // With no callback stored, the answer is dropped and the activity just closes.
        final LoginCallback callback = ShareCallbackRegistry.getInstance().take("SHARE");
        if(callback == null) {
            finish();
        }else {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {
                    // A share's answer is no login's: only SendAuth.Resp carries a code.
                    SendAuth.Resp resp = baseResp instanceof SendAuth.Resp ? (SendAuth.Resp) baseResp : null;
                    if (resp != null) {
                        String code = resp.code;
                        String base = AppConfig.wxApiBase + "/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=";
                        String grant = "&grant_type=authorization_code";
                        // The code sits between the fixed query prefix and the grant_type suffix.
                        String getPath = base + code + grant;
                        // A new client for each request; only the connect timeout is set, to 10
                        // seconds.
                        OkHttpClient httpClient = new OkHttpClient()
                                .newBuilder()
                                .connectTimeout(10, TimeUnit.SECONDS).build();
                        Request.Builder builder = new Request.Builder().url(getPath);

                        builder.method("GET", null);
                        Call call = httpClient.newCall(builder.build());
                        // OkHttp runs these callbacks on its own thread, not the UI thread, so
                        // LoginCallback methods are called off the main thread.
                        call.enqueue(new Callback() {
                            //当请求结果失败的回调
                            @Override
                            public void onFailure(Call call, IOException e) {
                                callback.onFail();

                            }

                            //当请求结果成功的回调
                            @Override
                            public void onResponse(Call call, Response response) {
                                try {
                                    // An error body without openid or access_token makes getString
                                    // throw, and the catch reports onFail.
                                    JSONObject json = new JSONObject(response.body().string());
                                    final String openId = json.getString("openid").trim();
                                    final String accessToken = json.getString("access_token").trim();

                                    String path = AppConfig.wxApiBase + "/sns/userinfo?access_token=" + accessToken
                                            + "&openid=" + openId;

                                    OkHttpClient okHttpClient = new OkHttpClient()
                                            .newBuilder()
                                            .connectTimeout(10, TimeUnit.SECONDS).build();
                                    Request.Builder builder = new Request.Builder().url(path);

                                    builder.method("GET", null);
                                    Call userCall = okHttpClient.newCall(builder.build());
                                    // The second request starts only after the first has parsed;
                                    // its result alone decides onSuccess.
                                    userCall.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            callback.onFail();
                                        }

                                        @Override
                                        public final void onResponse(Call call, Response response) {
                                            try {

                                                // Any read or parse exception here becomes onFail.
                                                WXEntity entity  = JsonUtils.fromJson(response.body().string(),WXEntity.class);
                                                if (callback != null) {
                                                    callback.onSuccess(entity);
                                                }
                                            } catch (Exception e) {
                                                callback.onFail();
                                            }

                                        }
                                    });

                                } catch (Exception e) {
                                    callback.onFail();
                                }
                            }
                        });
                    }
                    // A successful answer that is not a SendAuth.Resp reaches none of the
                    // callback's methods.
                    break;
                }
                case BaseResp.ErrCode.ERR_USER_CANCEL: {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    break;
                }
                // Codes other than these three call no callback method.
                case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                    if (callback != null) {
                        callback.onFail();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Runs for every path once the callback is found, even while the token requests are
            // still in flight.
            finish();

        }


    }

}
