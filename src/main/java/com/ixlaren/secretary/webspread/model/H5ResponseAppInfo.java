/*
 * Plain string fields describing the app and the terminal it runs on, with no logic.
 */
package com.ixlaren.secretary.webspread.model;

public class H5ResponseAppInfo {
    public String app_channel;
    public String app_version;
    public String app_system;
    public String terminal_type;
    public String terminal_flag;
    public String client_type;
    public String software_type;
}
