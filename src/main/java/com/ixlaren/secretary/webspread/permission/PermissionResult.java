/*
 * Integer codes for the outcome of one permission request.
 */
package com.ixlaren.secretary.webspread.permission;

/**
 * 单个权限的请求结果
 */
public final class PermissionResult {
    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    /**
     * 系统不认识的权限
     */
    public static final int DENIED_BY_SYSTEM = 2;
}
