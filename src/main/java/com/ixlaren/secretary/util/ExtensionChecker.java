/*
 * Case-insensitive equality for file extensions: "PNG" matches "png", and a null expected value
 * matches nothing.
 */
package com.ixlaren.secretary.util;

/**
 * 文件扩展名比较，不区分大小写
 */
public final class ExtensionChecker {

    public static boolean matches(String expected, String extension) {
        return expected != null && expected.equalsIgnoreCase(extension);
    }
}
