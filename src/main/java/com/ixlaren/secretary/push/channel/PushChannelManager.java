/*
 * Chooses and starts the push channel for the device and reports registrations to the push server.
 * updatePushChannel does nothing when push is disabled. Otherwise, devices that are neither MIUI
 * nor EMUI use Baidu push, while MIUI and EMUI devices stop Baidu and use Xiaomi or Huawei push. A
 * stored channel type can force that choice. The version helpers here feed the form built by
 * RegistrationRequest.
 */
package com.ixlaren.secretary.push.channel;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.huawei.android.hms.agent.HMSAgent;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.push.model.PushCallback;
import com.ixlaren.secretary.push.model.PushChannelInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

public final class PushChannelManager {

    public static void updatePushChannel() {
        boolean pushEnabled = ConfigReader.isPushEnabled(BaseApplication.getInstance());

        if (!pushEnabled) {
            return;
        }
        boolean baiduPushChannel = false;
        boolean privatePushChannel = false;

        if (isNeitherMiuiNorEmui()) {// 既不是小米手机，也不是华为手机（此处将其它品牌手机都使用百度推送）
            baiduPushChannel = true;
        } else {
            privatePushChannel = true;
        }

        // Stays -1 when no channel info is stored; otherwise 5 or 6 select Huawei or Xiaomi, as
        // listed in PushChannelInfo.
        int changeToChannel = -1;
        PushChannelInfo channelInfo = ConfigReader.getChannelInfo();
        if (channelInfo != null) {
            changeToChannel = channelInfo.getType();
        }

        if (baiduPushChannel) {
            BaiduPushHelper.startPush(BaseApplication.getInstance());
        } else {
            BaseApplication application = BaseApplication.getInstance();
            try {
                // Baidu is stopped on MIUI and EMUI devices. A failure to stop is only printed and
                // does not block the vendor channel setup below.
                PushManager.stopWork(application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (privatePushChannel) {
            // Xiaomi is checked first, so a stored type 6 selects Xiaomi even on an EMUI device,
            // and a device reporting both properties goes to Xiaomi.
            if (changeToChannel == 6 || MiPushHelper.isMiui()) {// 小米的走全接入，直接打开通道即可并注册
                MiPushHelper.registerMiPush(BaseApplication.getInstance());

            } else if (changeToChannel == 5 || HuaweiPushUtil.isEmui()) {// 华为的走过渡通道，获取Token后再打开通道并注册
                HuaweiPushUtil pushUtil = HuaweiPushUtil.getInstance();
                // Huawei setup is asynchronous: the token result reaches ChannelFallbackCallback,
                // which either enables notification messages or falls back to Baidu.
                PushCallback callback = new ChannelFallbackCallback(changeToChannel);
                HMSAgent.Push.getToken(new HuaweiTokenHandler(pushUtil, callback));
            }
        } else if (!isNeitherMiuiNorEmui()) {
            if (changeToChannel == 6) {// 小米推送：注销
                MiPushClient.unregisterPush(BaseApplication.getInstance());

            } else if (changeToChannel == 5) {// 华为推送：关闭通知栏消息并重置渠道
                HuaweiPushUtil.switchPassPush(false);
                ConfigReader.setChannelInfo(new PushChannelInfo(0));
            }
        }
    }

    private static boolean isNeitherMiuiNorEmui() {
        if (MiPushHelper.isMiui() || HuaweiPushUtil.isEmui()) {
            return false;
        }
        return true;
    }

    public static String getOsVersion() {
        // Returns an empty string if the release cannot be read.
        String osVersion = "";
        try {
            osVersion = Build.VERSION.RELEASE;
        } catch (Exception e) {
        }
        return osVersion;
    }

    public static int getVersionCode() {
        // Returns 0 if the package lookup fails.
        int versionCode = 0;
        try {
            Context context = BaseApplication.getInstance();
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static void sendRegistrationInfo(short platForm, String channelId, String hmsEmuiVersion) {
        // platForm is widened to int, and hmsEmuiVersion is passed as the fourth argument, which
        // RegistrationRequest uses as the Baidu channel ID when the platform is 2.
        RegistrationRequest.sendRegistration(new RegistrationRequest.ResponseCallback() {
            @Override
            public final void onResult(boolean success, String respStr) {
                try {
                    if (success && !TextUtils.isEmpty(respStr) && RegistrationRequest.isSuccessResponse(respStr)) {
                        return;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }, platForm, channelId, hmsEmuiVersion);
    }
}
