/*
 * Switches status bar text between dark and light by setting a vendor window flag through
 * reflection, returning false on a null window or when any reflective step throws.
 */
package com.ixlaren.secretary.util;

import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏风格工具类
 *
 */
public final class StatusBarUtils{

	/**
	 * 小米MIUI状态栏风格
	 * @param window
	 * @param dark true-黑色字体，false-白色字体
	 * @return 是否成功
	 */
	public static boolean setStatusBarDarkMode(Window window, boolean dark) {
		if (window == null) {
			return false;
		}
		Class<? extends Window> clazz = window.getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value then a mask, so passing the flag as both sets it, while
            // passing 0 with the flag as mask clears only that bit.
            if(dark){
                extraFlagField.invoke(window,darkModeFlag,darkModeFlag);
            }else{
                extraFlagField.invoke(window, 0, darkModeFlag);
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }
}
