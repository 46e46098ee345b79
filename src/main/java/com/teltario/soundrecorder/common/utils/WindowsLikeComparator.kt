package com.teltario.soundrecorder.common.utils

import java.util.Comparator

/**
 * A comparator that sorts file names like Windows Explorer does:
 * by name ignoring case, then by number, then by length of the number text.
 */
private class WindowsLikeComparator : Comparator<WindowsLikeComparable> {
    override fun compare(o1: WindowsLikeComparable, o2: WindowsLikeComparable): Int {
        val name = o1.name.compareTo(o2.name, true)
        if (name != 0) return name
        // Numbers compare by value, so 2 sorts before 10; a null number on o2 counts as 0.
        val number = o1.number?.compareTo(o2.number ?: 0L) ?: 0
        if (number != 0) return number


        // Equal numbers tie-break on digit count, so "7" comes before "007".
        return o1.numberStr?.length?.compareTo(o2.numberStr?.length ?: 0) ?: 0
    }
}
