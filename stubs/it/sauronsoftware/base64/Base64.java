/*
 * Replacement for the sauronsoftware Base64 library's encode(String, String): it hands on to the
 * JDK's java.util.Base64.
 */
package it.sauronsoftware.base64;

import java.io.UnsupportedEncodingException;

public final class Base64 {

    private Base64() {
    }

    /** The text's bytes in the given charset, Base64-encoded. */
    public static String encode(String text, String charset) {
        try {
            return java.util.Base64.getEncoder().encodeToString(text.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
