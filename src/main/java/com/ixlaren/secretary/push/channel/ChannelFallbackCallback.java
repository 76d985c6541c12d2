/*
 * Handles the result of a Huawei token request. Success turns on Huawei notification-bar messages;
 * failure falls back to Baidu push unless the stored channel type was 5.
 */
package com.ixlaren.secretary.push.channel;

import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.push.model.PushCallback;
import com.ixlaren.secretary.push.model.PushChannelInfo;

final class ChannelFallbackCallback implements PushCallback {

    /**
     * The channel type stored before the request, or -1 when none was stored.
     */
    final int pushType;

    ChannelFallbackCallback(int changeTo) {
        pushType = changeTo;
    }

    @Override
    public final void onSuccess() {
        HuaweiPushUtil.switchPassPush(true);
    }

    @Override
    public final void onError(PushCallback.ErrorType error) {
        if (pushType != 5) {
            ConfigReader.setChannelInfo(new PushChannelInfo(0));
            BaiduPushHelper.startPush(BaseApplication.getInstance());
        }
    }
}
