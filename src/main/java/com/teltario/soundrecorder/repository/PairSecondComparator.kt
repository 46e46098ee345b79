/*
 * Orders file pairs by their Long second value, smallest first.
 */
package com.teltario.soundrecorder.repository

import java.io.File

internal class PairSecondComparator : Comparator<Pair<File, Long>> {
    override fun compare(o1: Pair<File, Long>, o2: Pair<File, Long>): Int {
        return compareValues(o1.second, o2.second)
    }
}
