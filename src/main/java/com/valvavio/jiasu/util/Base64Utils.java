package com.valvavio.jiasu.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Base64Utils {

    private Base64Utils() {
    }

    /**
     * Decodes base64 text (standard or URL-safe alphabet, padding optional) to a UTF-8 string.
     */
    public static String decode(String text) {
        String standard = text.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.decode(standard, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
