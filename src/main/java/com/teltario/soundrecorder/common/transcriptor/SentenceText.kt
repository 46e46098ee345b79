/*
 * Exposes the Sentence::text property reference for reading a sentence's text.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.repository.Sentence

internal val sentenceText = Sentence::text
