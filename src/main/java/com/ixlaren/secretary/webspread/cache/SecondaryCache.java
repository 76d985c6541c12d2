package com.ixlaren.secretary.webspread.cache;

/**
 * 二级缓存
 */
public class SecondaryCache {


}
