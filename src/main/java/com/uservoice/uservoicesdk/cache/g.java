/*
 * Supplies a two-entry f array, FI, that e gathers into its sets.
 */
package com.uservoice.uservoicesdk.cache;

final class g {
    static final f[] FI = new f[]{ new h(f.aa("")), new i(f.aa("")) };
}
