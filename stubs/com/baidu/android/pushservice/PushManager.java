// Stand-in for the Baidu push SDK's PushManager, written for this project. No push service is
// reached: it keeps the started state, API key and notification builder in memory and logs each
// call with android.util.Log under the tag "PushManager" (readable through Robolectric's ShadowLog).
// startWork sends the app's own PushMessageReceiver a bind result (action
// com.baidu.android.pushservice.action.RECEIVE): error code 0 with app, user and channel ids
// computed from the API key, app package and ANDROID_ID, or error code 1 when the API key is empty.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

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
            sendBind(context, key);
            return;
        }
        started = true;
        apiKey = key;
        Log.i(TAG, "startWork apiKey=" + key + " loginType=" + loginType
                + (defaultBuilder != null ? " builder[" + defaultBuilder + "]" : ""));
        sendBind(context, key);
    }

    private static void sendBind(Context context, String key) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("request_id", UUID.randomUUID().toString());
        if (TextUtils.isEmpty(key)) {
            intent.putExtra("error_code", 1);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = key + ":" + context.getPackageName() + ":" + (androidId != null ? androidId : "");
            intent.putExtra("error_code", 0);
            intent.putExtra("app_id", id("app:" + key, 8));
            intent.putExtra("user_id", id("user:" + seed, 19));
            intent.putExtra("channel_id", id("channel:" + seed, 19));
        }
        context.sendBroadcast(intent);
    }

    /** The first digits of the SHA-256 of text, read as a decimal number. */
    private static String id(String text, int digits) {
        try {
            byte[] sum = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, sum).toString().substring(0, digits);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
