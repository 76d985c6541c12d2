/*
 * Pairs a map app's key with its display name, both set at construction.
 */
package com.ixlaren.secretary.webspread.model;

public class H5ResponseMapAppInfo {
    public String appKey;
    public String appName;
    public H5ResponseMapAppInfo(String appKey, String appName) {
        this.appKey = appKey;
        this.appName = appName;
    }
}
