/*
 * Turns the HMSAgent token result into a PushCallback call: result code 0 means success, and any
 * other code is reported as an Unknow error.
 */
package com.ixlaren.secretary.push.channel;

import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;
import com.ixlaren.secretary.push.model.PushCallback;

final class HuaweiTokenHandler implements GetTokenHandler {

    final HuaweiPushUtil huaweiPushUtil;
    final PushCallback   callback;

    HuaweiTokenHandler(HuaweiPushUtil huaweiPushUtil, PushCallback callback) {
        this.huaweiPushUtil = huaweiPushUtil;
        this.callback = callback;
    }

    @Override
    public final void onResult(int rst, TokenResult tokenRst) {
        // Without a callback the result is dropped; the token itself is never read here.
        if (callback != null) {
            if (rst == 0) {
                callback.onSuccess();
            } else {
                callback.onError(PushCallback.ErrorType.Unknow);
            }
        }
    }
}
