/*
 * Lets logging code set AppConfig's user info from the application when it is still unset; before
 * the application exists it does nothing.
 */
package com.ixlaren.secretary.util.log;

import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.config2.AppConfig;

/**
 * 写日志前确保应用信息已就位，日志与崩溃目录都由它决定
 */
public final class AppInit {

    public static void init() {
        if (AppConfig.getUserInfo() == null && BaseApplication.getInstance() != null) {
            AppConfig.setUserInfo(BaseApplication.getInstance().getAppInfo());
        }
    }
}
