/*
 * Small conversion helpers: dp to pixels using ScreenMetrics.density, lenient parsing of text to a
 * long that falls back to 0, and per-thread date and time formats.
 */
package com.ixlaren.secretary.util;

import android.text.TextUtils;

import com.ixlaren.secretary.config.ScreenMetrics;

import java.text.SimpleDateFormat;

public final class FormatUtils {

	public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density
        // 1.5 is 4.5, plus 0.5 is 5.0, which gives 5.
        return (int) ((dp * ScreenMetrics.density) + 0.5f);
    }

	/**
	 * 一个dp相当于(像素密度/160)个像素的转换
	 * @param value
	 * @return
	 */
	public static int dpToPixels(float value) {
		return (int) (value * ScreenMetrics.density + 0.5f);
	}

	public static long parseLongSafe(String value) {
		long outcome = 0;
		try {
			// Null or empty text, unparsable text such as "12a", and values beyond the long range
			// all return 0.
			if(!TextUtils.isEmpty(value)) {
				outcome = Long.parseLong(value);
			}
		} catch(Exception e) {}
		return outcome;
	}

	/**
	 * Each thread gets its own SimpleDateFormat through ThreadLocal, since a single instance must
	 * not be shared across threads.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};
	private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("HH:mm");
		}
	};

	private static final ThreadLocal<SimpleDateFormat> shortDateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM-dd");
		}
	};
}
