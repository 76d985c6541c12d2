/*
 * Escapes text so it can sit inside a single-quoted JavaScript string literal in a javascript:
 * call; null gives "".
 */
package com.ixlaren.secretary.util;

/**
 * 把文本转成可以放进javascript:调用中单引号字符串的形式
 */
public final class JsStringUtils {

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The 16 extra chars leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character is handled once, so it's becomes it\'s and a\b becomes a\\b. Quotes,
            // backslash, CR, LF and U+2028/U+2029 are escaped because, left raw, they would end or
            // break the string literal.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }
}
