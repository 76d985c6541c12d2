/*
 * Checks RegexUtil's unanchored matching and whole-match extraction, and Base64Helper's round trip
 * of a PNG. Native graphics mode is used so bitmaps really encode and decode.
 */
package com.ixlaren.secretary.webspread.share;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareUtilsTest {

    @Test
    public void regexFindsAnywhereAndExtractsTheWholeMatch() {
        // doesMatchRegex finds the pattern anywhere in the text, so only the ^ anchor makes this
        // call fail.
        assertTrue(RegexUtil.doesMatchRegex("share", "js:share()"));
        assertFalse(RegexUtil.doesMatchRegex("^share", "js:share()"));
        // The whole match is returned, not the captured group, and an empty string comes back when
        // nothing matches.
        assertEquals("id=42", RegexUtil.extractRegexTarget("id=(\\d+)", "a?id=42&b=1"));
        assertEquals("", RegexUtil.extractRegexTarget("id=(\\d+)", "a?b=1"));
    }

    @Test
    public void base64OfAnImageDecodesBackAndAnythingElseGivesNull() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String text = Base64Helper.encodeByteToBase64String(png.toByteArray());
        // The encoded text is broken into lines of 76 characters.
        assertEquals(76, text.indexOf('\n'));
        assertEquals(3, Base64Helper.decodeBase64StringToBitmap(text).getHeight());
        // Valid Base64 of bytes that are not an image decodes to null.
        assertNull(Base64Helper.decodeBase64StringToBitmap("aGVsbG8="));
    }
}
