/*
 * Mutable holder for a destination's latitude, longitude and name.
 */
package com.ixlaren.secretary.webspread.model;

public class DesLocationInfo {
    //目的地信息
    public double dlat;//目的地纬度
    public double dlon;//目的地经度
    public String dName;
}
