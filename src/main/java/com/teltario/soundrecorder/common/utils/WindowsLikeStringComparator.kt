package com.teltario.soundrecorder.common.utils

import java.util.Comparator

/**
 * A comparator that sorts file names like Windows Explorer does:
 * by name ignoring case, then by number, then by length of the number text.
 */
internal class WindowsLikeStringComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val (name1, number1) = o1.toNameAndNumber()
        val (name2, number2) = o2.toNameAndNumber()
        val name = name1.compareTo(name2, true)
        if (name != 0) return name
        // Number text compares by parsed value, so "2" precedes "10"; a null result on either side
        // counts as 0.
        val number = (number1?.tryLong() ?: 0L).compareTo(number2?.tryLong() ?: 0L)
        if (number != 0) return number

        // Same value, fewer digits first: "7" before "007".
        return (number1?.length ?: 0).compareTo(number2?.length ?: 0)
    }
}

/**
 * Splits a file name into its text and its trailing digits, null when there are none: "take12"
 * gives ("take", "12").
 */
internal fun String.toNameAndNumber(): Pair<String, String?> {
    val digits = takeLastWhile { it.isDigit() }
    return dropLast(digits.length) to digits.ifEmpty { null }
}

/** The number the text spells, or null when it is none (or does not fit a Long). */
internal fun String.tryLong(): Long? = toLongOrNull()
