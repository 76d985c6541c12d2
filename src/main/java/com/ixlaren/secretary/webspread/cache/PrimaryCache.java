package com.ixlaren.secretary.webspread.cache;

/**
 * 一级缓存
 */
public class PrimaryCache {


}
