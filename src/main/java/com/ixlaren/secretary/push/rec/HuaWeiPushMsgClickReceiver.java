/*
 * Handles the broadcast sent when a notification posted by HuaWeiPushReceiver.onPushMsg is tapped:
 * for the matching action it reads the Title, Message and Extral extras that method put on the
 * intent and hands them to PushMessageJumper.openPushMessage.
 */
package com.ixlaren.secretary.push.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlaren.secretary.push.channel.PushMessageJumper;

/**
 * 用于接收点击广播事件
 */
public class HuaWeiPushMsgClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION_hwPushMsg.clicked.com.miracle.secretary")) {
                String title = intent.getStringExtra("Title");
                String messageInfo = intent.getStringExtra("Message");
                String extra = intent.getStringExtra("Extral");
                PushMessageJumper.openPushMessage(context, title, messageInfo, extra);
            }
        }
    }
}
