/*
 * Holds a property reference that reads a Sentence's text.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.repository.Sentence

private val TRANSCRIPT_FINISHED_SENTENCE_TEXT = Sentence::text
