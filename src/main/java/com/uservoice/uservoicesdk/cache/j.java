/*
 * Supplies a two-entry f array, FI, that e gathers into its sets.
 */
package com.uservoice.uservoicesdk.cache;

final class j {
    static final f[] FI = new f[]{ new k(f.aa("")), new l(f.aa("")) };
}
