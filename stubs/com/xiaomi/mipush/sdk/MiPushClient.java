// Stand-in for the Xiaomi push SDK's MiPushClient, written for this project. registerPush computes
// a registration id (SHA-256 hex of appId, appKey, app package and ANDROID_ID) and sends the app's
// own PushMessageReceiver a "register" command result (code 0, arguments [regId]; code 1 with a
// reason when appId or appKey is empty). unregisterPush sends an "unregister" result (code 0).
// Both are broadcasts with action com.xiaomi.mipush.RECEIVE_MESSAGE to the app's own package.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiPushClient {

    private static final String TAG = "MiPushClient";

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String KEY_MESSAGE_TYPE = "key_message_type";
    static final String KEY_MESSAGE = "key_message";
    static final String KEY_COMMAND = "key_command";
    static final String TYPE_COMMAND = "command";
    static final String COMMAND_REGISTER = "register";
    static final String COMMAND_UNREGISTER = "unregister";

    /**
     * The result is broadcast at once with a locally hashed id, where the SDK gets the id from
     * Xiaomi's push service.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.<String>emptyList(), 1L,
                    "register failed: appId or appKey is empty");
        } else {
            List<String> arguments = new ArrayList<String>();
            arguments.add(registrationId(context, appId, appKey));
            result = new MiPushCommandMessage(COMMAND_REGISTER, arguments, 0L, null);
        }
        send(context, result);
    }

    public static void unregisterPush(Context context) {
        send(context, new MiPushCommandMessage(COMMAND_UNREGISTER, Collections.<String>emptyList(), 0L, null));
    }

    private static void send(Context context, MiPushCommandMessage command) {
        Log.i(TAG, command.toString());
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_MESSAGE_TYPE, TYPE_COMMAND);
        intent.putExtra(KEY_COMMAND, command);
        context.sendBroadcast(intent);
    }

    private static String registrationId(Context context, String appId, String appKey) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = appId + ":" + appKey + ":" + context.getPackageName() + ":" + (androidId != null ? androidId : "");
        try {
            byte[] sum = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(sum.length * 2);
            for (byte b : sum) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
