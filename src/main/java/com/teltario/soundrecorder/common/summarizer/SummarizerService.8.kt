package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.Transcript

class SummarizerService : Service() {
  // Checks whether an existing summary was made in batch for the transcript's language.
  private fun matchFormatAndLanguage(summary: Summary, transcript: Transcript): Boolean {
    return summary.isSummarizedInBatch()
      && summary.language == transcript.language
  }

  // Creates and stores a new summary record for the recording, returning it with its stored id.
  private suspend fun createSummaryWithLanguage(recording: Recording, sentences: List<Sentence>, tokenTarget: Int, language: String): Summary {
    val recordingId = recording.id
    val tokenLength = sentences.sumOf { evalTokenLength(it) }
    // Progress runs from zero to total tokens times tokenTarget; 200 tokens with a target of 3
    // gives Progress(0, 600).
    val progress = Progress(0, tokenLength * tokenTarget)
    val remarks = Summary.Remarks(true, true).toJson()
    return Summary(content = "", version = 1, language = language, recordingId = recordingId, progress = progress, remarks = remarks).let {
      val summaryId = SummaryRepository.insert(it)
      // The insert supplies the id, so callers should keep this copy, not the unsaved summary.
      return it.copy(id = summaryId)
    }
  }

  companion object Companion
}
