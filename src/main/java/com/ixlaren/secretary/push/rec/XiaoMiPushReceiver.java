/*
 * Receives XiaoMi push callbacks as channel type 6. A successful register command in
 * onCommandResult stores the registration id, reports it through PushChannelManager and saves it
 * in ConfigReader as the current channel, which also makes HuaWeiPushReceiver drop its own
 * messages. A tapped notification's title, description and content go to
 * PushMessageJumper.openPushMessage; pass-through messages and arrivals are ignored.
 */
package com.ixlaren.secretary.push.rec;

import android.content.Context;
import android.util.Log;

import com.ixlaren.secretary.push.channel.ConfigReader;
import com.ixlaren.secretary.push.channel.PushChannelManager;
import com.ixlaren.secretary.push.channel.PushMessageJumper;
import com.ixlaren.secretary.push.model.PushChannelInfo;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaoMiPushReceiver extends PushMessageReceiver {
    private static final String logTag = XiaoMiPushReceiver.class.getSimpleName();
    /**
     * Set by either register callback; only onCommandResult also reports it and saves it.
     */
    private String regId;
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
    }
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        //通知栏点击事件
        PushMessageJumper.openPushMessage(context, miPushMessage.getTitle(), miPushMessage.getDescription(), miPushMessage.getContent());
    }
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
    }
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.v(logTag, "onCommandResult is called. " + miPushCommandMessage.toString());
        String cmdMsg = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // First command argument, or null when there are none; for a register command it is stored
        // as the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        //注册成功后上报token
        if ("register".equals(cmdMsg)) {
            // A result code of 0 marks success; any other code leaves regId and the saved channel
            // unchanged.
            if (miPushCommandMessage.getResultCode() == 0L) {
                regId = cmdArg1;
                // 6 is this channel's type, used both in the report and in PushChannelInfo.
                PushChannelManager.sendRegistrationInfo((short) 6, regId, null);

                PushChannelInfo channelInfo = new PushChannelInfo(6);
                channelInfo.setToken(cmdArg1);
                ConfigReader.setChannelInfo(channelInfo);
            }
        }

    }
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                regId = cmdArg1;
            }
        }
    }
}
