/*
 * Subclass of ce, stored first in co.FI, that passes constructor bytes up and returns f.aa's
 * output from hR.
 */
package com.google.android.gms.common;

final class cp extends ce {
    cp(byte[] bytes) {
        super(bytes);
    }

    @Override // com.google.android.gms.common.ce
    protected final byte[] hR() {
        return f.aa("");
    }
}
