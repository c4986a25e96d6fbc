/*
 * Stand-in for the maker's core library, which no registry serves: an encoded config payload is
 * Base64 of UTF-8 JSON text.
 */
package com.daltedex.tark.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CoreHelper {
    public static String decrtptResult(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
