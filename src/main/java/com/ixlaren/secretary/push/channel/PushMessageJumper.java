/*
 * Opens the app when a push message is tapped, passing the message's custom content as an intent
 * extra. The target depends on BaseApplication's current context: a live BaseActivity leads to
 * PbcMainActivity, no context leads through SplashActivity, and any other context opens nothing.
 */
package com.ixlaren.secretary.push.channel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixlaren.secretary.PbcMainActivity;
import com.ixlaren.secretary.SplashActivity;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.base.BaseApplication;

/**
 * 点击推送消息，跳转到对应的界面
 */

public final class PushMessageJumper {

    /**
     * 解析推送内容，跳转到对应的详情界面
     * @param context
     * @param title
     * @param description
     * @param customContentString
     */
    public static void openPushMessage(Context context, String title, String description, String customContentString) {
        // Without custom content there is nothing to forward, so the tap opens nothing.
        if (TextUtils.isEmpty(customContentString)) {
            return;
        }
        //根据消息jump标记操作

        Context currentContext = BaseApplication.getInstance().getCurrentContext();
        if (currentContext != null) {
            if (currentContext instanceof BaseActivity) {
                // 只针对活着的界面

                Intent intent = new Intent(context, PbcMainActivity.class);
                // NEW_TASK is required because context may not be an activity, and Android needs
                // this flag to start an activity from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("msg_push_from", "msg_push_from_default");
                intent.putExtra("msg_from_jump", customContentString);
                context.startActivity(intent);
            }
        } else {
            // App不处于活动，通过启动页打开

            Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launcher intent is redirected to SplashActivity, and setFlags replaces all its
            // existing flags with NEW_TASK alone.
            startIntent.setClass(context, SplashActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("msg_push_from", "msg_push_from_default");
            startIntent.putExtra("msg_from_jump", customContentString);
            context.startActivity(startIntent);
        }
    }
}
