/*
 * Answers connectivity questions from the system connectivity and telephony services: whether any
 * network is up, a numeric type code, a display label for that code, and a display name for the
 * SIM operator. getNetworkType does the classification and getNetworkName only translates its code
 * into text.
 */
package com.ixlaren.secretary.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixlaren.secretary.base.BaseApplication;

/**
 * 网络有关的工具
 *
 */
public final class NetworkUtils{

	static boolean initialized = false;

	/**
	 * 是否有网
	 * 
	 * @return
	 */
	public static boolean isNetworkConnected() {
		// Uses the application context, so it returns false before that context is set or when no
		// network is active.
		if (BaseApplication.appContext != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) BaseApplication.appContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * 获取当前网络名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getNetworkName(Context context) {
		if (context == null) {
			return "";
		}
		int result = getNetworkType(context);
		switch (result) {
		// Codes come from getNetworkType, and any value outside 0 to 4 falls to the unknown label.
		case 0:
			return "没有网络";
		case 2:
			return "2G";
		case 3:
			return "3G";
		case 4:
			return "wifi";
		case 1:
			return "wap网络";
		default:
			return "未知的网络";
		}
	}

	/**
	 * 获取当前网络运营商名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getOperatorName(Context context) {
		if (context == null) {
			return "";
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String pName = telephonyManager.getSimOperator();
		if (pName != null) {
			// Matches on the start of the operator code; a null code or one matching no prefix
			// gives the no-operator text.
			if (pName.startsWith("46000") || pName.startsWith("46002"))
				return "中国移动";
			if (pName.startsWith("46001"))
				return "中国联通";
			if (pName.startsWith("46003"))
				return "中国电信";
		}
		return "无运营商";
	}

	/**
	 * 获取网络状态
	 * 
	 * @param context
	 * @return 1:wap，2:2G,3:3G,4:wifi 最小值为0即没有网络
	 */
	public static int getNetworkType(Context context) {
		// Starts at 0 so a missing or disconnected network returns 0.
		int networkType = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();// 得到网络状态

		// A connected network whose type name is neither WIFI nor MOBILE keeps code 0, which
		// getNetworkName shows as no network.
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			String typeName = activeNetInfo.getTypeName();
			if (typeName.equalsIgnoreCase("WIFI")) {
				networkType = 4;
			} else if (typeName.equalsIgnoreCase("MOBILE")) {
				String cmwap = android.net.Proxy.getDefaultHost();
				// A non-empty default proxy host marks the mobile connection as wap (code 1)
				// before the radio type is checked.
				if (TextUtils.isEmpty(cmwap)) {
					// 非wap网络
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					boolean is3G;
					// EVDO, UMTS, the HSPA family, LTE and eHRPD count as the faster class and
					// give 3; EDGE, GPRS, CDMA, 1xRTT, iDEN and any unlisted type give 2.
					switch (tm.getNetworkType()) {
					case TelephonyManager.NETWORK_TYPE_EDGE:
						is3G = false;
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						is3G = false;
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						is3G = false;
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:

						// 2.5G
						is3G = false;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						is3G = true;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						is3G = true;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						is3G = true;
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
						is3G = true;
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						is3G = false;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:

						is3G = true;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						is3G = true;
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:

						is3G = true;
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:

						is3G = true;
						break;
					default:
						is3G = false;
						break;
					}
					networkType = is3G ? 3 : 2;
				} else {
					// wap网络
					networkType = 1;
				}
			}
		}
		return networkType;

	}
}
