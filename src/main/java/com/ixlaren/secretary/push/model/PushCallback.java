/*
 * Result contract for asynchronous push channel setup, with the reason for a failure given by
 * ErrorType.
 */
package com.ixlaren.secretary.push.model;

public interface PushCallback {
    void onSuccess();
    void onError(ErrorType error);

    enum ErrorType {
        NotEMUI, ErrHWMobileVer, Unknow
    }
}
