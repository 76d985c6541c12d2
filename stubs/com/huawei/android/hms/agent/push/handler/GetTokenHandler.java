// Stand-in for the Huawei HMS agent's GetTokenHandler, written for this project: the callback
// HMSAgent.Push.getToken answers with a result code (0 = success) and the token result.
package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

public interface GetTokenHandler {

    void onResult(int rst, TokenResult result);
}
