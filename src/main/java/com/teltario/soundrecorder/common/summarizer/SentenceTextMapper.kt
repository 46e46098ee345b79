/*
 * Function object that maps a Sentence to its unchanged text as a CharSequence.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Sentence

internal object SentenceTextMapper : (Sentence) -> CharSequence {
    override operator fun invoke(it: Sentence): CharSequence = it.text
}
