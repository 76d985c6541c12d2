/*
 * Describes one plugin package to fetch or restore. Unless a field is set, the id is "dist", the
 * MD5 check is skipped and the action is NORMAL; RECOVER is the other choice.
 */
package com.ixlaren.secretary.webspread.model;

public class PluginInfo {
    public String pluginId = "dist";
    public String url;
    public String pluginVersion;
    public String pluginZipPath;
    public long filesize;
    public String md5;
    public boolean skipCheckMD5 = true;
    public String progressCallback;
    public String pluginResultCallback;
    public PluginAction pluginAction = PluginAction.NORMAL;
    public enum PluginAction {
        NORMAL, RECOVER
    }
}
