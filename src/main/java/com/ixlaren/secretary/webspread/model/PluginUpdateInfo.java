package com.ixlaren.secretary.webspread.model;

public class PluginUpdateInfo {
    /**
     * Allowed values of forced. They are kept as strings, not booleans, so that "none" can leave
     * the decision to the terminal.
     */
    public static final String FORCED_TRUE ="true";
    public static final String FORCED_FLASE ="false";
    public static final String FORCED_NONE ="none";

    public String version;  //目标版本号
    public String updateurl;//更新下载地址
    public String serverver;//服务器当前版本号
    public String forced;   //是否强制 false不需要  true需要  none终端自己判断
    public String md5;      //更新包md5
    public long filesize;   //文件大小
}
