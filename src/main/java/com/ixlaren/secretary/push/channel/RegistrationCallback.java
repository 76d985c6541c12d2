/*
 * Connects an OkHttp call to RegistrationRequest.ResponseCallback. A network failure reports false
 * with the exception text. Any received response reports true with the body, or with null when the
 * body cannot be read.
 */
package com.ixlaren.secretary.push.channel;

import com.ixlaren.secretary.util.log.FileConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class RegistrationCallback implements Callback {

    /**
     * May be null, in which case every result is dropped.
     */
    final RegistrationRequest.ResponseCallback callback;

    RegistrationCallback(RegistrationRequest.ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        if (callback != null) {
            callback.onResult(false, e.toString());
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String respStr = null;
        try {
            respStr = response.body().string();
        } catch (Exception e) {
            FileConfig.getInstance().writeLog();
        } finally {
            // 读取响应失败时回调空内容
            if (respStr == null && callback != null) {
                callback.onResult(true, null);
            }
        }
        // Only reached with a non-null body, since the null case was already reported in finally;
        // the callback therefore runs at most once per response.
        if (respStr != null && callback != null) {
            callback.onResult(true, respStr);
        }
    }
}
