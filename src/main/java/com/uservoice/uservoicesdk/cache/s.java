/*
 * Supplies a two-entry f array, FI, that e gathers into its sets.
 */
package com.uservoice.uservoicesdk.cache;

final class s {
    static final f[] FI = new f[]{ new t(f.aa("")), new u(f.aa("")) };
}
