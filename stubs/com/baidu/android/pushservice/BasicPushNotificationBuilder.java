// Stand-in for the Baidu push SDK's BasicPushNotificationBuilder, written for this project.
// It only keeps the status bar icon and notification flags that PushManager logs.
package com.baidu.android.pushservice;

public class BasicPushNotificationBuilder {

    int statusbarIcon;
    int notificationFlags;

    public void setStatusbarIcon(int icon) {
        this.statusbarIcon = icon;
    }

    public void setNotificationFlags(int flags) {
        this.notificationFlags = flags;
    }

    @Override
    public String toString() {
        return "icon=" + statusbarIcon + " flags=" + notificationFlags;
    }
}
