/*
 * Holds process-wide settings as public static fields: product and version strings, storage key,
 * contact addresses, push credentials, server base addresses, counters and the current user info.
 * setUserInfo stores an AppInfo and, when it is non-null, overwrites appKey with that info's
 * package name. Code that reads appKey afterwards sees the package-based value. CrashHandler reads
 * appKey once, when its singleton is built, and reads getUserInfo when it picks crash paths and
 * mail recipients.
 */
package com.ixlaren.secretary.config2;

import com.ixlaren.secretary.config.AppInfo;

import java.util.ArrayList;
import java.util.List;

public final class AppConfig {

	/**
	 * Stays null until setUserInfo receives a non-null value, and getUserInfo hands it back
	 * unchanged, so callers must allow for null.
	 */
	private static AppInfo userInfo = null;

	public static int requestCount = 0;
	public static int errorCount = 0;
	public static String lastError = "";
	public static int lastErrorCode = -1;

	// ====================App配置信息====================

	public static String productId = "210";
	public static String productName = "WWT.M_Android";
	public static String appVersion = "3.1.0";
	public static String sdkVersion = "6.2.1";

	public static String deviceModel = "M9";

	// used for storage paths; replaced by the package name once user info is set
	public static String appKey = "wind.android";

	public static String[] contactEmails = {
			"support@mail.example",
	};

	public static String channel = "official";

	// 推送渠道的应用凭据
	public static String baiduPushApiKey = "YOUR_BAIDU_PUSH_API_KEY";
	public static String miPushAppId = "YOUR_MIPUSH_APP_ID";
	public static String miPushAppKey = "YOUR_MIPUSH_APP_KEY";

	// ====================服务器地址====================

	public static String pluginServer = "https://plugin.server.example/plugin/";
	public static String pushServer = "https://cgi.pushserver.example/netmonitor/mobile/";
	public static String wxApiBase = "https://api.weixin.qq.com";

	private static List<String> pendingNames = new ArrayList<String>();
	private static List<Integer> pendingIds = new ArrayList<Integer>();
	private static List<Integer> pendingFlags = new ArrayList<Integer>();
	private static List<String> pendingValues = new ArrayList<String>();

	/**
	 * 获取保存的用户信息
     *
	 * @return userInfo
	 */
	public static AppInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Passing null clears the stored info but leaves appKey at whatever it last held, because the
	 * overwrite only runs for non-null input.
	 */
	public static void setUserInfo(AppInfo userInfo) {
		AppConfig.userInfo = userInfo;

		if(AppConfig.userInfo != null){
			// change application key
			appKey = userInfo.getPackageName();
		}
	}

}
