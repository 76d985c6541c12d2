// Stand-in for the Baidu push SDK's PushMessageReceiver, written for this project. A
// BroadcastReceiver base that dispatches PushManager's bind result (action
// com.baidu.android.pushservice.action.RECEIVE) to onBind, and a tapped notification (action
// com.baidu.android.pushservice.action.notification.CLICK with extras "title", "description" and
// "custom_content") to onNotificationClicked.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onBind(context, intent.getIntExtra("error_code", -1), intent.getStringExtra("app_id"),
                    intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"),
                    intent.getStringExtra("request_id"));
        } else if (ACTION_NOTIFICATION_CLICK.equals(intent.getAction())) {
            onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                    intent.getStringExtra("custom_content"));
        }
    }

    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
    }

    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
    }
}
