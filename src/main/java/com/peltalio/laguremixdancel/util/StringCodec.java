package com.peltalio.laguremixdancel.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of UTF-8 text (standard alphabet, no line breaks); UrlSafeBase64 makes it URL safe.
 */
public class StringCodec {

    public String encode(String text) throws UnsupportedEncodingException {
        // NO_WRAP keeps the output on one line.
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public String decode(String base64) throws UnsupportedEncodingException {
        // Malformed Base64 throws IllegalArgumentException.
        return new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8");
    }
}
