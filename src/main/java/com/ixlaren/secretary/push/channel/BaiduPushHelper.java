/*
 * Sets the status-bar icon and auto-cancel behaviour for Baidu push notifications, then starts the
 * Baidu push service with the API key from the application's push configuration.
 */
package com.ixlaren.secretary.push.channel;

import android.app.Notification;
import android.content.Context;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.push.model.PushConfig;

public final class BaiduPushHelper {

    public static void startPush(Context context) {
        try {
            BasicPushNotificationBuilder basicPushNotificationBuilder = new BasicPushNotificationBuilder();
            PushConfig pushConfig = BaseApplication.getInstance().getAppInfo().getPushConfig();
            basicPushNotificationBuilder.setStatusbarIcon(pushConfig.getIconResId());
            // Auto-cancel removes a notification from the status bar once it is tapped.
            basicPushNotificationBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
            PushManager.setDefaultNotificationBuilder(BaseApplication.getInstance(), basicPushNotificationBuilder);

            PushManager.startWork(context, 0, pushConfig.getApiKey());
        } catch (Exception e) {
            // Any failure here, including a missing push configuration, only prints a stack trace
            // and never reaches the caller.
            e.printStackTrace();
        }
    }

}
