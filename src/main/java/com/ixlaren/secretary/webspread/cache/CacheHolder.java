/*
 * An eagerly created singleton that owns one PrimaryCache and one SecondaryCache, built in its
 * private constructor when the class loads. The getters hand back those same two objects on every
 * call.
 */
package com.ixlaren.secretary.webspread.cache;

public final class CacheHolder {

    private static CacheHolder instance = new CacheHolder();

    private CacheHolder() {
        primaryCache = new PrimaryCache();
        secondaryCache = new SecondaryCache();
    }

    public static CacheHolder getInstance() {
        return instance;
    }

    private PrimaryCache primaryCache;

    private SecondaryCache secondaryCache;

    public final PrimaryCache getPrimaryCache() {
        return primaryCache;
    }

    public final SecondaryCache getSecondaryCache() {
        return secondaryCache;
    }
}
