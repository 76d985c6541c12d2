/*
 * A process-wide singleton maps tokens to LoginCallback instances in a synchronized map. register
 * stores a callback under a token, and take returns the callback for one token while discarding
 * every registration.
 */
package com.ixlaren.secretary.webspread.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ShareCallbackRegistry {
    Map<String, LoginCallback> callbacks;

    private static final ShareCallbackRegistry INSTANCE = new ShareCallbackRegistry();

    private ShareCallbackRegistry() {
        callbacks = Collections.synchronizedMap(new HashMap<String, LoginCallback>());
    }

    public static ShareCallbackRegistry getInstance() {
        return INSTANCE;
    }

    public final void register(String token, LoginCallback callback) {
        callbacks.put(token, callback);
    }

    /**
     * take is one-shot for the whole map. Example: after register("a") and register("b"),
     * take("a") returns a's callback, and take("b") then returns null.
     */
    public final LoginCallback take(String token) {
        LoginCallback callback = callbacks.get(token);
        callbacks.clear();
        return callback;
    }
}
