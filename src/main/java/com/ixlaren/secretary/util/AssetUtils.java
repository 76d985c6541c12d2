/*
 * Formats a double to one decimal place, and reads an asset file through the application
 * instance's assets into a byte array; it also exposes shared hashtables and a label table.
 */
package com.ixlaren.secretary.util;

import com.ixlaren.secretary.base.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class AssetUtils {

    public static Hashtable cacheMap = new Hashtable();

    public static Hashtable keyCache = new Hashtable();

    public static final String[] keyLabels = {"", "A", "B", "C", "D", "+", "-", "1", "2", "3"};

    private static String padLeft(String str) {
        while (str.length() <= 0) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Takes the sign off first and rounds the magnitude half up by adding 0.05 before truncating
     * to tenths. For example, 2.345 becomes 2.395, then 23.95, then number 23, giving "2.3". For
     * -1.96 the sign is kept, 1.96 becomes 2.01, then 20.1, then 20, giving "-2.0".
     */
    public static String formatOneDecimal(double d) {
        String sign = "";
        if (d < 0) {
            sign = "-";
            d = -d;
        }
        d += 0.05D;
        d *= 10.0D;
        long number = (long) d;
        String str = sign;
        // number / 10 is the whole part and number % 10 the single decimal digit.
        if (number / 10L == 0L) {
            str += "0";
        } else {
            str += Long.toString(number / 10L);
        }
        str += ".";
        return str + padLeft(Long.toString(Math.abs(number) % 10L));
    }

    /**
     * Sizes the buffer from available() and fills it with one read call. Returns null when the
     * asset cannot be opened.
     */
    public static byte[] readAsset(String name) {
        byte[] b = null;
        try {
            InputStream input = BaseApplication.getInstance().getAssets().open(name);
            b = new byte[input.available()];
            input.read(b);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }
}
