/*
 * Function object that returns a Sentence's text, read inside a with scope, as a CharSequence.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Sentence

internal object TimestampJoinedSentenceTextMapper : (Sentence) -> CharSequence {
    override fun invoke(sentence: Sentence): CharSequence {
        return with(sentence) { text }
    }
}
