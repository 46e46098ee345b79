/*
 * Supplies a two-entry f array, FI, that e gathers into its sets.
 */
package com.uservoice.uservoicesdk.cache;

final class v {
    static final f[] FI = new f[]{ new w(f.aa("")), new x(f.aa("")) };
}
