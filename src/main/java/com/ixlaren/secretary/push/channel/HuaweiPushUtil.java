/*
 * Helpers for deciding whether and how to use Huawei push. They detect EMUI through a system
 * property read by ConfigReader, read the installed HMS version code, check both against minimum
 * versions, and switch notification-bar messages through HMSAgent. All methods are static; the
 * singleton instance is only handed to the token handler.
 */
package com.ixlaren.secretary.push.channel;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.huawei.android.hms.agent.HMSAgent;
import com.ixlaren.secretary.base.BaseApplication;

public final class HuaweiPushUtil {

    private static HuaweiPushUtil instance            = new HuaweiPushUtil();

    private HuaweiPushUtil() {
    }

    /**
     * Returns the instance created when the class loads; the null check only matters if the field
     * has been cleared.
     */
    public static HuaweiPushUtil getInstance() {
        if (instance == null) {
            instance = new HuaweiPushUtil();
        }
        return instance;
    }

    /**
     * 通知栏消息 开关
     *
     * @param turnOn true 开启 false 关闭
     */
    public static void switchPassPush(boolean turnOn) {
        HMSAgent.Push.enableReceiveNormalMsg(turnOn);
    }

    /**
     * 是否为华为手机
     */
    public static boolean isEmui() {
        boolean isEmui = false;
        String emuiVersion = ConfigReader.getSystemProperty("ro.build.version.emui");
        // Any non-empty value of the EMUI version property counts as a Huawei device.
        if (!TextUtils.isEmpty(emuiVersion)) {
            isEmui = true;
        }
        return isEmui;
    }

    /**
     * 获取华为EMUI版本号
     */
    public static String getEmuiVersion() {
        String emuiVersion = ConfigReader.getSystemProperty("ro.build.version.emui");
        return emuiVersion;
    }

    /**
     * 获取当前华为HMS版本号
     */
    public static int getHmsVersionCode() {
        // Stays 0 when the package is not installed, because the lookup then throws and the
        // exception is swallowed.
        int code = 0;
        try {
            PackageInfo packageInfo = BaseApplication.getInstance().getApplicationContext().getPackageManager().getPackageInfo("com.huawei.hwid", 0);
            if (packageInfo != null) {
                // 获取 versionCode
                code = packageInfo.versionCode;
            }
        } catch (Exception e) {
            // do nothing
        }
        return code;
    }

    /**
     * 当前EMUI版本和HMS版本是否满足要求
     *
     * @param emuiVersion EMUI版本
     * @param hwVersion   HMS版本
     * @return 是否满足要求
     */
    public static boolean isHmsVersionSupported(String emuiVersion, int hwVersion) {
        // Input without an underscore is rejected, because the major version is read from the text
        // after the first underscore.
        if (TextUtils.isEmpty(emuiVersion) || hwVersion <= 0 || !emuiVersion.contains("_")) {
            return false;
        }
        //当前EMUI版本大于等于5 && HMS版本大于等于2.5
        boolean result = false;
        try {
            // Example: "EmotionUI_5.0" gives "5.0" and then "5", so with hwVersion 20502300 the
            // result is true. "EmotionUI_4.1" gives false, and a non-numeric part throws and also
            // gives false.
            String emuiVerCode = emuiVersion.substring(emuiVersion.indexOf("_") + 1);
            String[] strArr = emuiVerCode.split("\\.");
            if (strArr != null && strArr.length > 0) {
                String code = strArr[0];
                int emuiCode = Integer.parseInt(code);
                if (emuiCode >= 5 && hwVersion >= 20500000) {
                    result = true;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }
}
