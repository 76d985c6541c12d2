/*
 * Supplies push settings: the Baidu API key and status-bar icon, plus the Xiaomi app id and key.
 */
package com.ixlaren.secretary.push.model;

public interface PushConfig {
    String getApiKey();

    int getIconResId();
    
    String getAppId();

    String getAppKey();
}
