/*
 * Converts between raw bytes, Base64 text and decoded bitmaps, using Android's Base64 with DEFAULT
 * flags.
 */
package com.ixlaren.secretary.webspread.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Base64Helper {

    public static String encodeByteToBase64String(byte[] bytes) {
        byte[] encode = Base64.encode(bytes, Base64.DEFAULT);
        // DEFAULT output contains line breaks, and the string is built with the platform default
        // charset.
        return new String(encode);
    }

    public static  Bitmap decodeBase64StringToBitmap(String base64String){
        Bitmap bitmap = null;
        try {
            byte[] buffer = Base64.decode(base64String, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(buffer,0, buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
