/*
 * True only for a non-null string of length at least one; whitespace counts as content.
 */
package com.ixlaren.secretary.photos;

public final class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
}
