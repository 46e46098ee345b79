/*
 * Maps a Sentence to its text as is, returned as a CharSequence.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Sentence

internal object ShrinkSentenceTextMapper : (Sentence) -> CharSequence {
    override operator fun invoke(it: Sentence): CharSequence = it.text
}
