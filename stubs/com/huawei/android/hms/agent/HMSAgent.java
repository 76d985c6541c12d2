// Stand-in for the Huawei HMS agent's HMSAgent, written for this project. Push.getToken checks
// that the HMS core package (com.huawei.hwid) is installed, computes a device token (SHA-256 hex
// of the app package and ANDROID_ID), answers the handler and broadcasts the token to the app's
// own PushReceiver (action com.huawei.android.push.intent.REGISTRATION, extra "device_token").
// Without HMS it answers a non-zero code and sends nothing. The application context comes from
// android.app.ActivityThread.currentApplication() by reflection, as the app never calls an init.
package com.huawei.android.hms.agent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HMSAgent {

    private static final String TAG = "HMSAgent";

    static final String HMS_PACKAGE = "com.huawei.hwid";
    static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    static final String EXTRA_TOKEN = "device_token";
    /** Result code when HMS core is missing or no application context is known. */
    static final int RESULT_HMS_MISSING = 907135000;

    static Context application() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            Log.w(TAG, "no current application: " + e);
            return null;
        }
    }

    public static class Push {

        private static boolean receiveNormalMsg = true;

        public static void getToken(GetTokenHandler handler) {
            Context app = application();
            if (app == null || !hmsInstalled(app)) {
                Log.i(TAG, "getToken failed: HMS core not installed rst=" + RESULT_HMS_MISSING);
                if (handler != null) {
                    handler.onResult(RESULT_HMS_MISSING, null);
                }
                return;
            }
            String token = token(app);
            Log.i(TAG, "getToken token=" + token);
            if (handler != null) {
                handler.onResult(0, new TokenResult(token));
            }
            Intent intent = new Intent(ACTION_REGISTRATION);
            intent.setPackage(app.getPackageName());
            intent.putExtra(EXTRA_TOKEN, token);
            app.sendBroadcast(intent);
        }

        /**
         * Only stores and logs the flag, which nothing reads; the agent passes it on to HMS.
         */
        public static synchronized void enableReceiveNormalMsg(boolean enable) {
            receiveNormalMsg = enable;
            Log.i(TAG, "enableReceiveNormalMsg enable=" + receiveNormalMsg);
        }

        private static boolean hmsInstalled(Context app) {
            try {
                return app.getPackageManager().getPackageInfo(HMS_PACKAGE, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * The token is a local hash, where HMS issues it from its push service.
         */
        private static String token(Context app) {
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = app.getPackageName() + ":" + (androidId != null ? androidId : "");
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
}
