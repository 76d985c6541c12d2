// Stand-in for the obfuscated MD5 utility class of the Alipay share SDK, written for this project.
// a(File) computes the file's MD5 digest with java.security.MessageDigest as lowercase hex.
package com.alipay.share.sdk.openapi.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class a {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The file's MD5 as 32 lowercase hex digits, or null when the file can't be read. */
    public static String a(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            byte[] sum = digest.digest();
            char[] out = new char[sum.length * 2];
            for (int i = 0; i < sum.length; i++) {
                out[i * 2] = HEX[(sum[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[sum[i] & 0xf];
            }
            return new String(out);
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
