/*
 * Returns the last sentence that starts at or before the position, or null for -1 or for a
 * position before every start.
 */
package com.teltario.soundrecorder.player_page

import com.teltario.soundrecorder.repository.Sentence

internal class SentenceAtPositionSelector {
    suspend operator fun invoke(
        position: Int,
        sentences: List<Sentence>
    ): Sentence? {
        val sentenceAtPosition =
            if (position == -1) {
                null
            } else {
                // With starts 0, 5000 and 9000, position 6000 picks the sentence starting at 5000.
                sentences.asReversed().firstOrNull { position >= it.startTimestamp }
            }
        return sentenceAtPosition
    }
}
