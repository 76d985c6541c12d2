// Stand-in for the Huawei HMS push SDK's TokenResult, written for this project: holds the push
// token HMSAgent.Push.getToken computed.
package com.huawei.hms.support.api.push;

public class TokenResult {

    private final String token;

    public TokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
