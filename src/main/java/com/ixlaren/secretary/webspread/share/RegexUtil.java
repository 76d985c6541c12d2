/*
 * Runs a regex search over a string, either as a yes/no test or to pull out the first match.
 */
package com.ixlaren.secretary.webspread.share;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public  class RegexUtil {

    public static boolean doesMatchRegex(String regx,String contentOfJSCallBack){
        Pattern pattern = Pattern.compile(regx);
        Matcher matcher = pattern.matcher(contentOfJSCallBack);
        // find() accepts a match anywhere in the string, not only a match of the whole string.
        return matcher.find();
    }

    /**
     *
     * @param regx
     * @return 抽取的值 失败返回 ""
     */
      public static String  extractRegexTarget(String regx, String source){
        String extractResult ="";
        Pattern pattern = Pattern.compile(regx);
        Matcher matcher = pattern.matcher(source);
        boolean matchResult = matcher.find();
        if(matchResult){
            // group() is the whole first match, not a capture group; for example, \d+ on
            // "ab12cd34" gives "12".
            extractResult = matcher.group();
        }
        return extractResult;
    }
}
