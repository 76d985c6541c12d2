// Stand-in for the Xiaomi push SDK's PushMessageReceiver, written for this project. A
// BroadcastReceiver base for action com.xiaomi.mipush.RECEIVE_MESSAGE that dispatches on the
// "key_message_type" extra: "passthrough", "clicked", "arrived" (MiPushMessage in "key_message")
// or "command" (MiPushCommandMessage in "key_command"; a "register" command also goes to
// onReceiveRegisterResult first).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !MiPushClient.ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(MiPushClient.KEY_MESSAGE_TYPE);
        if (MiPushClient.TYPE_COMMAND.equals(type)) {
            Serializable extra = intent.getSerializableExtra(MiPushClient.KEY_COMMAND);
            if (!(extra instanceof MiPushCommandMessage)) {
                Log.w("PushMessageReceiver", "command without key_command");
                return;
            }
            MiPushCommandMessage command = (MiPushCommandMessage) extra;
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
            return;
        }
        Serializable extra = intent.getSerializableExtra(MiPushClient.KEY_MESSAGE);
        if (!(extra instanceof MiPushMessage)) {
            Log.w("PushMessageReceiver", "message type " + type + " without key_message");
            return;
        }
        MiPushMessage message = (MiPushMessage) extra;
        if ("passthrough".equals(type)) {
            onReceivePassThroughMessage(context, message);
        } else if ("clicked".equals(type)) {
            onNotificationMessageClicked(context, message);
        } else if ("arrived".equals(type)) {
            onNotificationMessageArrived(context, message);
        } else {
            Log.w("PushMessageReceiver", "unknown message type " + type);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
