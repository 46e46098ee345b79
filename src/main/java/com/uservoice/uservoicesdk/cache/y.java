/*
 * Supplies a two-entry f array, FI, that e gathers into its sets.
 */
package com.uservoice.uservoicesdk.cache;

final class y {
    static final f[] FI = new f[]{ new z(f.aa("")), new A(f.aa("")) };
}
