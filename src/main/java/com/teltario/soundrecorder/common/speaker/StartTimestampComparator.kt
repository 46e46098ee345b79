/*
 * Orders sentences by ascending startTimestamp; compareValues sorts null before any value.
 */
package com.teltario.soundrecorder.common.speaker

import com.teltario.soundrecorder.repository.Sentence

internal class StartTimestampComparator<T> : Comparator<Sentence> {
    override fun compare(a: Sentence, b: Sentence) = compareValues(a.startTimestamp, b.startTimestamp)
}
