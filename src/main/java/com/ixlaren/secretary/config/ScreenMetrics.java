/*
 * Static display density and pixel size that BaseApplication.onCreate fills; density starts at 1
 * and the sizes at 0.
 */
package com.ixlaren.secretary.config;

/**
 * 屏幕尺寸，应用启动时填入
 */
public final class ScreenMetrics {
    public static float density = 1;
    public static int screenWidth;
    public static int screenHeight;
}
