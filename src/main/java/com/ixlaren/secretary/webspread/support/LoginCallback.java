package com.ixlaren.secretary.webspread.support;

import com.ixlaren.secretary.webspread.model.WXEntity;

/**
 * Callback that receives a {@link WXEntity}
 */
public interface LoginCallback {

    /**
     * Implementations are stored per token in ShareCallbackRegistry.
     */
    void onSuccess(WXEntity entity);

    void onFail();

    void onCancel();
}
