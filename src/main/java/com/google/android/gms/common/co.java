/*
 * Holds one static f array of two entries, a cp then a cq, each built from f.aa output.
 */
package com.google.android.gms.common;

final class co {
    static final f[] FI = {new cp(f.aa("")), new cq(f.aa(""))};
}
