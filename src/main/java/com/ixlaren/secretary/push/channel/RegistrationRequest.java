/*
 * Builds the push registration form for one device and channel and sends it to the push server.
 * sendRegistration gathers device, app and channel fields into a map. Baidu fills the token and
 * stamp fields the opposite way from other platforms. The form is posted asynchronously and the
 * outcome goes to RegistrationCallback; isSuccessResponse lets callers check the JSON reply.
 */
package com.ixlaren.secretary.push.channel;

import com.alibaba.fastjson.JSONObject;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.plugin.PluginUuidStore;
import com.ixlaren.secretary.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class RegistrationRequest {
    public interface ResponseCallback {
        void onResult(boolean success, String respStr);
    }

    /**
     * Example: {"ErrorMsg":"SUCCESS"} is true because the match ignores case. Unparseable text or
     * a missing ErrorMsg throws inside the try and gives false.
     */
    public static boolean isSuccessResponse(String respStr) {
        boolean success = false;
        try {
            JSONObject respObject = JSONObject.parseObject(respStr);
            String errorMsg = respObject.getString("ErrorMsg");
            if (errorMsg.equalsIgnoreCase("success")) {
                success = true;
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * 发送推送注册用户信息请求
     *
     * @param callback           请求结果回调
     * @param platform           2：百度推送（baidu）；5：华为推送（huawei）；6：小米推送（xiaomi）
     * @param deviceToken        推送渠道的Token（百度推送时为 BDUserId）
     * @param hwEmuiVersionStamp 百度推送的渠道ID（仅 platform 为 2 时使用）
     */

    public static void sendRegistration(final ResponseCallback callback, final int platform, final String deviceToken, final String hwEmuiVersionStamp) {
        Map<String, String> paramsMap = new HashMap<>();
        // The same UUID fills session, CrmUserId and LoginName.
        final String id = PluginUuidStore.getInstance().getUuid();
        // IMEI carries the platform after a hash: device id abc on platform 6 becomes abc#6.
        paramsMap.put("IMEI", DeviceInfo.getDeviceId() + "#" + platform);
        paramsMap.put("session", id);
        paramsMap.put("Version", PushChannelManager.getVersionCode() + "");
        paramsMap.put("Platform", String.valueOf(platform));
        // Edition defaults to 0 and is overwritten with 2 only for supported Huawei devices below.
        paramsMap.put("Edition", "0");
        paramsMap.put("CrmUserId", id);
        paramsMap.put("OSVersion", PushChannelManager.getOsVersion());
        paramsMap.put("LoginName", id);
        paramsMap.put("Switch", "1");
        paramsMap.put("Field", "");

        // Note. 百度推送and华为推送在此的参数设置是相反的.
        if (platform == 2) {
            paramsMap.put("DeviceToken", DeviceInfo.getDeviceId());
            paramsMap.put("BDUserId", deviceToken);
            paramsMap.put("BDChannelId", hwEmuiVersionStamp); // 百度推送的“渠道ID”
        } else {
            paramsMap.put("DeviceToken", deviceToken);

            // Stays empty for Xiaomi and any other platform that is neither 2 nor 5, so BDUserId
            // is sent empty for them.
            String deviceStamp = "";
            if (platform == 5) {// 华为
                String emuiVersion = HuaweiPushUtil.getEmuiVersion();
                int hmsVersionCode = HuaweiPushUtil.getHmsVersionCode();
                if (HuaweiPushUtil.isHmsVersionSupported(emuiVersion, hmsVersionCode)) { // emui 5.x 以上版本
                    paramsMap.put("Edition", "2");
                }
                // Example: EMUI version EmotionUI_5.0 with HMS code 20502300 sets Edition to 2 and
                // sends BDUserId as EmotionUI_5.0#20502300.
                deviceStamp = emuiVersion + "#" + hmsVersionCode;
            }
            paramsMap.put("BDUserId", deviceStamp);
            paramsMap.put("BDChannelId", "");
        }

        paramsMap.put("AppId", "30");
        String url = AppConfig.pushServer + "05.do";
        // A new client is built for every request, with a 100-second connect timeout.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        FormBody.Builder poster = new FormBody.Builder();
        addFormFields(poster, paramsMap);
        requestBuilder.method("POST", poster.build());
        // 生成请求
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        // enqueue returns at once; the callback runs later on an OkHttp worker thread.
        call.enqueue(new RegistrationCallback(callback));
    }

    /**
     * 添加表单字段
     *
     * @param formBuilder 表单构建器
     * @param paramsMap   表单参数
     */
    private static void addFormFields(FormBody.Builder formBuilder, Map<String, String> paramsMap) {
        if (!paramsMap.isEmpty()) {
            Set<String> keySet = paramsMap.keySet();
            // Fields are added in HashMap iteration order, which is unspecified.
            for (String key : keySet) {
                formBuilder.add(key, paramsMap.get(key));
            }
        }
    }
}
