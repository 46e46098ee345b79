/*
 * Supplies a two-entry f array, FI, that e gathers into its sets.
 */
package com.uservoice.uservoicesdk.cache;

final class p {
    static final f[] FI = new f[]{ new q(f.aa("")), new r(f.aa("")) };
}
