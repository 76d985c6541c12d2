/*
 * Shows short text messages through one shared Toast that is created on first use and then reused,
 * so a new message replaces the old one instead of queueing another.
 */
package com.ixlaren.secretary.util;

import android.widget.Toast;

import com.ixlaren.secretary.base.BaseApplication;

/**
 * Toast工具类
 *
 */
public final class ToastUtils{

	private static Toast toast;

	private static int gravity;
	private static int xOffset;
	private static int yOffset;

	/**
	 * 总开关，是否显示toast
	 */
	private static boolean enabled = true;

	/**
	 * 只弹出一个提示框
	 *
	 * @param message
	 * @param duration
	 */
	public static boolean show(final String message, final int duration) {
		if (!enabled) {
			return false;
		}
		if (BaseApplication.appContext != null) {
			BaseApplication.getInstance().postTask(new BaseApplication.Task() {
				@Override
				public void run() {
					if(toast==null){
						toast = Toast.makeText(BaseApplication.appContext, message, duration);
						// Gravity and offsets from the first toast are saved and reapplied on
						// every later show; duration is only taken from that first call.
						xOffset = toast.getXOffset();
						yOffset = toast.getYOffset();
						gravity = toast.getGravity();
						toast.show();
					}else{
						toast.setGravity(gravity, xOffset, yOffset);
						toast.setText(message);
						toast.show();
					}
				}
			});
			return true;
		}
		return false;
	}

}
