/*
 * Subclass of ce that passes its constructor bytes to ce and returns f.aa's output from hR.
 */
package com.google.android.gms.common;

final class cn extends ce {
    cn(byte[] bytes) {
        super(bytes);
    }

    @Override // com.google.android.gms.common.ce
    protected final byte[] hR() {
        return f.aa("");
    }
}
