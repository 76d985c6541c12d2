/*
 * Checks that SuffixFilter accepts a name only when it ends in a dot followed by the exact suffix,
 * with case counted.
 */
package com.ixlaren.secretary.webspread.filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SuffixFilterTest {

    @Test
    public void acceptsOnlyNamesEndingInDotAndTheSuffixCaseSensitively() {
        SuffixFilter pdf = new SuffixFilter("pdf");
        assertTrue(pdf.accept(null, "a.pdf"));
        // Each name fails for one reason: no dot before the suffix, the suffix in other case, or
        // the suffix not at the end.
        assertFalse(pdf.accept(null, "apdf") || pdf.accept(null, "a.PDF") || pdf.accept(null, "a.pdf.tem"));
    }
}
