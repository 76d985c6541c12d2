/*
 * Holds a single shared instance whose writeLog records a failed network response read through
 * Logger into the file named net, stamping lastUpdate with the current time.
 */
package com.ixlaren.secretary.util.log;

import android.os.Environment;

import com.ixlaren.secretary.config2.AppConfig;

public final class FileConfig {

    private static String timeDir = Environment.getExternalStorageDirectory().getPath() + "/Wind/" + AppConfig.appKey
			+ "/time/";
	private static FileConfig instance = new FileConfig();
	private static String netDir =Environment.getExternalStorageDirectory().getPath() + "/Wind/" + AppConfig.getUserInfo().getDirName()
			+ "/net/";
	public static FileConfig getInstance(){
		return instance;
	}


	private String logDir = "/log";
	private boolean active = true;
	private final String prefix="";

	/**
     * 最后一次更新时间
     */
    long lastUpdate = 0;
    /**
     * 标签
     */
    String label = null;

	/**
	 * 标志位
	 */
	private boolean dirty = false;

    private int level = -1;

    public static void prepare(){

	}

	/**
	 * 记录一次网络响应读取失败
	 */
	public void writeLog() {
		lastUpdate = System.currentTimeMillis();
		// With the empty prefix the file name is net, and the tag falls back to FileConfig when no
		// label was set.
		Logger.writeLog(prefix + "net", label == null ? "FileConfig" : label, "响应读取失败");
	}

}
