/*
 * Receives Huawei push callbacks for channel type 5. onToken keeps the token, reports it through
 * PushChannelManager and saves it in ConfigReader as the current channel. onPushMsg turns a
 * pass-through JSON payload into a local notification, but only while that saved channel is still
 * type 5 and push is enabled; tapping it broadcasts to HuaWeiPushMsgClickReceiver. onEvent handles
 * taps on notifications the system showed by cancelling the notification and parsing the first
 * object of the "pushMsg" array with the same parseMessage. Both paths end in
 * PushMessageJumper.openPushMessage with the title, the body and the "Extral" object as a JSON
 * string.
 */
package com.ixlaren.secretary.push.rec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.api.push.PushReceiver;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.push.channel.ConfigReader;
import com.ixlaren.secretary.push.channel.PushChannelManager;
import com.ixlaren.secretary.push.channel.PushMessageJumper;
import com.ixlaren.secretary.push.model.PushChannelInfo;

/**
 * 用于接收透传消息和TOKEN
 */
public class HuaWeiPushReceiver extends PushReceiver {
    /**
     * Value that notifyId falls back to once its increment reaches Integer.MAX_VALUE.
     */
    private static int baseNotifyId = 50000;
    /**
     * Static counter that onPushMsg pre-increments, so the first notification after start gets
     * 50001.
     */
    public static int notifyId = 50000;
    /**
     * Last token delivered to onToken; null until one arrives.
     */
    public static String token = null;

    /**
     * 消息实体对象
     */
    private final class PushPayload {
        private String title;
        private String message;
        private String extra;


        public final String getTitle() {
            return title;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final String getMessage() {
            return message;
        }

        public final void setMessage(String message) {
            this.message = message;
        }

        public final String getExtra() {
            return extra;
        }

        public final void setExtra(String extra) {
            this.extra = extra;
        }
    }

    @Override
    public void onToken(Context context, String pushToken, Bundle bundle) {
        token = pushToken;
        // 5 is this receiver's channel type, used here, in PushChannelInfo and in the check in
        // onPushMsg.
        PushChannelManager.sendRegistrationInfo((short) 5, token, null);

        PushChannelInfo channelInfo = new PushChannelInfo(5);
        channelInfo.setToken(pushToken);
        ConfigReader.setChannelInfo(channelInfo);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try{
            //json格式 {"MessageBody":"华为推送测试", "Title":"华为推送测试", "Extral":{"key1":"value1", "key2":"value2", "key3":"value3"}}
            PushChannelInfo channelInfo = ConfigReader.getChannelInfo();
            // Messages are dropped when no channel is saved or the saved channel has another type,
            // such as the 6 that XiaoMiPushReceiver saves after it registers.
            if (channelInfo != null && channelInfo.getType() == 5) {
                boolean canAcceptPush = ConfigReader.isPushEnabled(BaseApplication.getInstance().getApplicationContext());
                if (canAcceptPush) {
                    // The payload is decoded as UTF-8; any exception from here up to notify lands
                    // in the catch below, and no notification is shown.
                    String content = new String(msg, "UTF-8");
                    PushPayload pushPayload = parseMessage(content);
                    // parseMessage returns null when parsing throws, so such messages are dropped
                    // without a notification.
                    if (pushPayload != null) {
                        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Example: starting from 50000, the first message gets id 50001; when the
                        // increment reaches Integer.MAX_VALUE the id is set back to 50000, so that
                        // value is never used and ids cycle.
                        if(++notifyId == Integer.MAX_VALUE) {
                            notifyId = baseNotifyId;
                        }
                        String title = pushPayload.getTitle();
                        String messageInfo = pushPayload.getMessage();
                        String extra = pushPayload.getExtra();

                        /**
                         * 用于接收点击广播事件
                         */
                        Intent huawei3rdIntent = new Intent(context, HuaWeiPushMsgClickReceiver.class);
                        // The action string must equal the one HuaWeiPushMsgClickReceiver checks,
                        // and the three extra keys must match the ones it reads.
                        huawei3rdIntent.setAction("ACTION_hwPushMsg.clicked.com.miracle.secretary");
                        huawei3rdIntent.putExtra("Title", title);
                        huawei3rdIntent.putExtra("Message", messageInfo);
                        huawei3rdIntent.putExtra("Extral", extra);
                        // FLAG_UPDATE_CURRENT plus a request code unique to each notification
                        // keeps each notification's extras from overwriting another's; the
                        // intent names the app's own receiver and can't be changed by others.
                        PendingIntent huawei3rdIntentPI = PendingIntent.getBroadcast(context,
                                notifyId, huawei3rdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                        //通过setDefaults(Notification.DEFAULT_ALL)来设置铃声或震动
                        int smallIcon = BaseApplication.getInstance().getAppInfo().getIconInfo().getResId();
                        // DEFAULT_ALL turns on sound, vibration and lights; setAutoCancel removes
                        // the notification once it is tapped.
                        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                                .setSmallIcon(smallIcon)
                                .setContentTitle(title)
                                .setContentText(messageInfo)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(huawei3rdIntentPI)
                                .setAutoCancel(true);
                        Notification notification = nb.build();
                        nm.notify(notifyId, notification);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returns false in every case, including after a notification was posted.
        return false;
    }

    /**
     * 解析透传消息
     */
    private PushPayload parseMessage(String msg) {
        // Stays null when anything in the try throws, such as on malformed JSON, because the catch
        // swallows the exception.
        PushPayload pushPayload = null;
        try{
            JSONObject jsonExt = JSONObject.parseObject(msg);
            // Missing Title or MessageBody keys give null fields rather than an error.
            String title = jsonExt.getString("Title");
            String messageInfo = jsonExt.getString("MessageBody");
            // A message without "Extral" keeps a null extra.
            JSONObject extral = jsonExt.getJSONObject("Extral");
            String extra = extral == null ? null : extral.toJSONString();
            pushPayload = new PushPayload();
            pushPayload.setTitle(title);
            pushPayload.setMessage(messageInfo);
            pushPayload.setExtra(extra);
        }catch (Exception e){

        }
        return pushPayload;
    }

    /**
     * 从pushMsg中提取第一个JSON对象
     */
    private static String extractFirstJson(String pushMsg) {
        // Stays null when the input is not a JSON array or the array is empty, since every
        // exception is caught.
        String result = null;
        try{
            JSONArray jsonArray = JSONArray.parseArray(pushMsg);
            JSONObject firstInfoObj = jsonArray.getJSONObject(0);
            result = firstInfoObj.toJSONString();
        }catch (Exception e){

        }
        return result;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is both the default for a missing key and the value that means there is no
            // notification to cancel.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = extras.getString("pushMsg");
            // Example: a "pushMsg" of [{"Title":"a","MessageBody":"b"}] yields
            // {"Title":"a","MessageBody":"b"}, which parseMessage turns into title a, message b
            // and a null extra.
            String currPushMsg = extractFirstJson(content);
            PushPayload pushPayload = parseMessage(currPushMsg);
            if (pushPayload != null) {
                PushMessageJumper.openPushMessage(context, pushPayload.getTitle(), pushPayload.getMessage(), pushPayload.getExtra());
            }
        }
    }

    /**
     * Push state changes are ignored.
     */
    @Override
    public void onPushState(Context context, boolean pushState) {
    }
}
