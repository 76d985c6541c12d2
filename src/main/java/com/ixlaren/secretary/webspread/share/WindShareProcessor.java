/*
 * Keeps one eagerly built instance, reachable only through getInstance, and names three share
 * targets in ShareType.
 */
package com.ixlaren.secretary.webspread.share;

/**
 * 分享处理器
 */
public final class WindShareProcessor {

    public enum ShareType {
        WX, QQ, WB
    }

    private static final WindShareProcessor instance = new WindShareProcessor();

    private WindShareProcessor() {
    }

    public static WindShareProcessor getInstance() {
        return instance;
    }
}
