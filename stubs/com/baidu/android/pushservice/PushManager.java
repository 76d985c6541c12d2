// Stand-in for the Baidu push SDK's PushManager, written for this project. No push service is
// reached: it keeps the started state, API key and notification builder in memory and logs each
// call with android.util.Log under the tag "PushManager" (readable through Robolectric's ShadowLog).
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final String TAG = "PushManager";

    private static boolean started;
    private static String apiKey;
    private static BasicPushNotificationBuilder defaultBuilder;

    public static synchronized void setDefaultNotificationBuilder(Context context, BasicPushNotificationBuilder builder) {
        defaultBuilder = builder;
        Log.i(TAG, "setDefaultNotificationBuilder " + builder);
    }

    /** Starts the push channel; loginType 0 means key is the API key. */
    public static synchronized void startWork(Context context, int loginType, String key) {
        if (started && key != null && key.equals(apiKey)) {
            Log.i(TAG, "startWork apiKey=" + key + " loginType=" + loginType + " (already started)");
            return;
        }
        started = true;
        apiKey = key;
        Log.i(TAG, "startWork apiKey=" + key + " loginType=" + loginType
                + (defaultBuilder != null ? " builder[" + defaultBuilder + "]" : ""));
    }

    public static synchronized void stopWork(Context context) {
        if (!started) {
            Log.i(TAG, "stopWork (not started)");
            return;
        }
        Log.i(TAG, "stopWork apiKey=" + apiKey);
        started = false;
        apiKey = null;
    }
}
