/*
 * Base for byte-backed values compared by content. The equals method compares the arrays from
 * getBytes, while hashCode returns a value computed once from the constructor's bytes.
 */
package com.uservoice.uservoicesdk.cache;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class f {
    private int FH;

    protected f(byte[] hashData) {
        android.support.v4.app.l.b(hashData.length == 25, "cert hash data has incorrect length");
        this.FH = Arrays.hashCode(hashData);
    }

    protected static byte[] aa(String str) {
        try {
	        // ISO-8859-1 maps each char up to 255 to exactly one byte. Every Java runtime must
	        // support it, so the catch below is not expected to run.
	        return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public boolean equals(Object obj) {
	    return obj != null && (obj instanceof f) && Arrays.equals(getBytes(), ((f) obj).getBytes());
    }

    abstract byte[] getBytes();

    public int hashCode() {
        return this.FH;
    }
}
