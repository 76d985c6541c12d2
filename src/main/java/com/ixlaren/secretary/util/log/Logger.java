/*
 * Appends timestamped log lines to a file under the external storage log folder, falling back to
 * an app-private file of the same name when storage is not mounted or the write throws.
 */
package com.ixlaren.secretary.util.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.config2.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地日志(文件)输出
 *
 */
public final class Logger{

	private static String logDir = Environment.getExternalStorageDirectory().getPath() + "/Wind/" + AppConfig.appKey
			+ "/log/";
	private static String defaultFileName = "log";
	/**
	 * One line per call, ordered tag, message, then time, as in [Tag] text [yyyy-MM-dd HH:mm:ss],
	 * ended by the platform line separator.
	 */
	private static String lineFormat = "[%s] %s [%s]%n";

	/**
	 * 输出日志文件
	 *
	 * @param fileName
	 * @param tag
	 * @param msg
	 */
	public static void writeLog(String fileName, String tag, String msg) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String time = simpleDateFormat.format(new Date());
		String content = String.format(lineFormat, tag, msg, time);
		String path = logDir;

		if (TextUtils.isEmpty(content)) {
			return;
		}
		// 默认的日志路径
		if (TextUtils.isEmpty(path)) {
			path = logDir;
		}
		// 没有指定文件名
		if (TextUtils.isEmpty(fileName)) {
			// A null or empty file name means log, so the default file is logDir plus log.
			fileName = defaultFileName;
		}
		try {
			// 写入SDCRAD
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
				File dir = new File(path);
				// Plain concatenation, which relies on logDir ending in a slash.
				File file = new File(path + fileName);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				// Opened in append mode so earlier lines are kept.
				OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(file, true));
				try {
					fout.write(content);
				} finally {
					fout.close();
				}
				return;
			}
			// Throwing here sends the unmounted case into the same private-storage fallback as a
			// failed write.
			throw new IOException("SD card not mounted");
		} catch (Exception e) {
			e.printStackTrace();
			FileOutputStream stream = null;
			// 写入系统私有目录
			try {
				stream = BaseApplication.appContext.openFileOutput(fileName, Context.MODE_APPEND);
				if (stream != null) {
					stream.write(content.getBytes());
					stream.flush();
					stream.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

}
