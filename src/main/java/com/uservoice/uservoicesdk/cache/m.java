/*
 * Supplies a two-entry f array, FI, that e gathers into its sets.
 */
package com.uservoice.uservoicesdk.cache;

final class m {
    static final f[] FI = new f[]{ new n(f.aa("")), new o(f.aa("")) };
}
