/*
 * Accepts names ending with a dot plus the given sign, so new SuffixFilter("pdf") matches "a.pdf"
 * but not "apdf". The match is case-sensitive.
 */
package com.ixlaren.secretary.webspread.filter;

import java.io.File;
import java.io.FilenameFilter;

public final class SuffixFilter implements FilenameFilter {
    private String suffix = ".";

    public SuffixFilter(String fileSign) {
        this.suffix += fileSign;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
