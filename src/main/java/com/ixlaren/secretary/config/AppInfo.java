/*
 * Gathers app identity from the package and from AppConfig: package and storage directory name,
 * version, channel, product ID, contact emails, launcher icon and push keys. The getters read
 * AppConfig at call time, so a later change there shows up on the next call.
 */
package com.ixlaren.secretary.config;

import android.content.Context;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.push.model.PushConfig;

/**
 * 应用信息：包名、目录、版本、渠道、推送配置和图标
 */
public final class AppInfo {

    private final Context context;

    public AppInfo(Context context) {
        // Keeps the application context so an Activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * 存储目录名与包名一致，崩溃日志的写入和读取都用它
     */
    public String getDirName() {
        return getPackageName();
    }

    public String getVersionName() {
        return AppConfig.appVersion;
    }

    public String getChannel() {
        return AppConfig.channel;
    }

    public String getSid() {
        return AppConfig.productId;
    }

    public String[] getDeveloperEmails() {
        return AppConfig.contactEmails;
    }

    public IconInfo getIconInfo() {
        return new IconInfo(R.drawable.ic_launcher);
    }

    public PushConfig getPushConfig() {
        // A new anonymous config is built on each call; its keys come from AppConfig fields and
        // its icon from getIconInfo.
        return new PushConfig() {
            @Override
            public String getApiKey() {
                return AppConfig.baiduPushApiKey;
            }

            @Override
            public int getIconResId() {
                return getIconInfo().getResId();
            }

            @Override
            public String getAppId() {
                return AppConfig.miPushAppId;
            }

            @Override
            public String getAppKey() {
                return AppConfig.miPushAppKey;
            }
        };
    }

    /**
     * Wraps a drawable resource ID; its package-private constructor means only code in this
     * package creates one.
     */
    public static final class IconInfo {
        private final int resId;

        IconInfo(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }
}
