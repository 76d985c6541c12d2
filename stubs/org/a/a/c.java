// Stand-in for the obfuscated charset detector class of a vendor SDK, written for this project.
// It feeds the bytes to juniversalchardet's UniversalDetector and answers the detected charset
// name, or "UTF-8" when nothing was detected (pure ASCII) or Java cannot decode the detected one.
package org.a.a;

import org.mozilla.universalchardet.UniversalDetector;

import java.nio.charset.Charset;

public class c {

    private static final String FALLBACK = "UTF-8";

    private final UniversalDetector detector = new UniversalDetector(null);

    /** Feeds the first len bytes of data to the detector. */
    public void a(byte[] data, int len) {
        if (data == null || len <= 0 || detector.isDone()) {
            return;
        }
        detector.handleData(data, 0, Math.min(len, data.length));
    }

    /** Tells the detector that all data was given. */
    public void b() {
        detector.dataEnd();
    }

    /** The detected charset name, usable with new String(byte[], String). */
    public String a() {
        String name = detector.getDetectedCharset();
        if (name == null || name.length() == 0) {
            return FALLBACK;
        }
        try {
            if (Charset.isSupported(name)) {
                return name;
            }
        } catch (IllegalArgumentException e) {
            // illegal charset name: fall through
        }
        return FALLBACK;
    }
}
