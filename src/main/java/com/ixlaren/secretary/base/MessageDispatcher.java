/*
 * Main-thread Handler that forwards every message to one MessageCallback, so messages sent from
 * worker threads are handled on the UI thread.
 */
package com.ixlaren.secretary.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 把消息交给回调在主线程处理，发送方可以在任意线程
 */
public final class MessageDispatcher extends Handler {

    public interface MessageCallback {
        void handleMessage(Message msg);
    }

    private final MessageCallback callback;

    private MessageDispatcher(MessageCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    /**
     * Builds a new dispatcher on each call; callback must be non-null or handling the first
     * message fails.
     */
    public static MessageDispatcher getInstance(MessageCallback callback) {
        return new MessageDispatcher(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        callback.handleMessage(msg);
    }
}
