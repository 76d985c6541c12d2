package com.ixlaren.secretary.webspread.support;

import com.ixlaren.secretary.webspread.model.WXEntity;

/**
 * Callback that receives a {@link WXEntity}
 */
public interface LoginCallback {

    /**
     * Implementations are stored per token in ShareCallbackRegistry.
     */
    void onStart();

    void onEntity(WXEntity entity);

    void onEnd();
}
