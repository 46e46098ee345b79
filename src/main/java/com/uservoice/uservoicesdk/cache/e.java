/*
 * Builds two membership sets of f values taken from the FI arrays of other classes. The static
 * initializer concatenates every group's array into FE once. FD picks selected entries, mostly
 * index 0 of each group. On first call, hP and hQ wrap these arrays in HashSets and then keep
 * returning the same set, with membership decided by f's equals and hashCode.
 */
package com.uservoice.uservoicesdk.cache;

import java.util.HashSet;
import java.util.Set;

final class e {
    private static Set FF;
    private static Set FG;
    private static f[] FD = {bk.FI[0], bn.FI[0], aT.FI[0], df.FI[0], B.FI[0], cT.FI[0], aW.FI[0], Q.FI[0], dc.FI[0], cW.FI[0], aQ.FI[0], ax.FI[0], bc.FI[0], g.FI[0], au.FI[0], be.FI[0], cf.FI[0], N.FI[0], bQ.FI[0], bT.FI[0], bH.FI[0], y.FI[0], ac.FI[0], W.FI[0], Z.FI[0], bN.FI[0], cr.FI[0], s.FI[0], v.FI[0], aK.FI[0], al.FI[0], cA.FI[0], cA.FI[1], j.FI[0], dz.FI[0], cu.FI[0], cl.FI[0], cb.FI[0], ai.FI[0], by.FI[0], by.FI[1], T.FI[0], af.FI[0], p.FI[0], dk.FI[0], K.FI[0], dt.FI[0], ar.FI[0], bW.FI[0], bY.FI[0], aH.FI[0], bh.FI[0], ci.FI[0], bt.FI[0], aZ.FI[0], aD.FI[0], di.FI[0], E.FI[0], bq.FI[0], cF.FI[0], dq.FI[0], H.FI[0], aN.FI[0], bw.FI[0], cI.FI[0], m.FI[0], ao.FI[0], bK.FI[0], dw.FI[0], co.FI[0], bF.FI[0], cx.FI[0], aA.FI[0], bC.FI[0], cQ.FI[0], cZ.FI[0], cN.FI[0], dn.FI[0]};
    static final f[] FE;
    // Flatten every group of hashes into one array
    static {
        f[][] groups = {bk.FI, bn.FI, cL.FI, aT.FI, df.FI, B.FI, cT.FI, aW.FI, Q.FI, dc.FI, cW.FI, aQ.FI, ax.FI, bc.FI, g.FI, au.FI, be.FI, cf.FI, N.FI, bQ.FI, bT.FI, bH.FI, y.FI, ac.FI, W.FI, Z.FI, bN.FI, cr.FI, s.FI, v.FI, aK.FI, al.FI, cA.FI, j.FI, dz.FI, cu.FI, cl.FI, cb.FI, ai.FI, by.FI, T.FI, af.FI, p.FI, dk.FI, K.FI, dt.FI, ar.FI, bW.FI, bY.FI, aH.FI, bh.FI, ci.FI, bt.FI, aZ.FI, aD.FI, di.FI, E.FI, bq.FI, cF.FI, dq.FI, H.FI, aN.FI, bw.FI, cI.FI, m.FI, ao.FI, bK.FI, dw.FI, co.FI, bF.FI, cx.FI, aA.FI, bC.FI, cQ.FI, cZ.FI, cN.FI, dn.FI};
        int length = 0;
        // The count 77 matches the number of entries in groups. Adding a group means raising it in
        // both loops, or the trailing groups are skipped.
        for (int i = 0; i < 77; i++) {
            length += groups[i].length;
        }
        // The first pass only sizes the array; the second copies, reusing length as the write
        // cursor. For example, two groups of 2 give length 4, filled at indices 0 to 3.
        f[] combined = new f[length];
        length = 0;
        for (int groupIndex = 0; groupIndex < 77; groupIndex++) {
            f[] group = groups[groupIndex];
            for (int hashIndex = 0; hashIndex < group.length; hashIndex++) {
                combined[length] = group[hashIndex];
                length++;
            }
        }
        FE = combined;
    }

    private static Set a(f[] hashes) {
        // Values that are equal under f's content comparison collapse into one entry.
        Set hashSet = new HashSet(hashes.length);
        for (Object hash : hashes) {
            hashSet.add(hash);
        }
        return hashSet;
    }

    static Set hP() {
        // Built on the first call; later calls return this same set instance.
        if (FF == null) {
            FF = a(FE);
        }
        return FF;
    }

    static Set hQ() {
        if (FG == null) {
            FG = a(FD);
        }
        return FG;
    }
}
