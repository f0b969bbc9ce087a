/*
 * Offers only a static method: the private constructor stops instances, and every call to decode
 * ends in UnsupportedOperationException whatever the argument, null included.
 */
package com.prisanex.fourd.hd.utils;

/**
 * The app hides a string (R.string.jarule) behind this decoder. It is left undecoded in this
 * build: decode always throws, and OpenActivity catches that and keeps ruleText unset.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String encoded) {
        throw new UnsupportedOperationException("hidden string is not decoded in this build");
    }
}
