/*
 * Receives Baidu push SDK events. On a successful bind it reports the user and channel IDs, and on
 * a notification tap it passes the message to PushMessageJumper.
 */
package com.ixlaren.secretary.push.rec;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.ixlaren.secretary.push.channel.PushChannelManager;
import com.ixlaren.secretary.push.channel.PushMessageJumper;

public class BaiduPushReceiver extends PushMessageReceiver {
    /**
     * Only errorCode 0 reports the IDs; any other code is ignored.
     */
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        //绑定成功后上报 BDUserId 和 BDChannelId
        if (errorCode == 0) {
            // Platform 2 identifies Baidu; no channel info is saved for it here.
            PushChannelManager.sendRegistrationInfo((short) 2, userId, channelId);
        }
    }
    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        //通知栏点击事件
        PushMessageJumper.openPushMessage(context, title, description, customContentString);
    }
}
