package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.formatDurationToMillis
import kotlinx.coroutines.launch

private const val TAG = "SummarizerService"

class SummarizerService : Service() {

  private suspend fun summarizeWithTimestampsInBatch(rec: Recording): Summary? {
    AsusLog.d(TAG, "summarizeWithTimestampsInBatch(): rec = $rec")
    val summarizer = summarizerCloud
    val transcript =
            TranscriptRepository.queryTranscriptsByRecordingId(rec.id).firstOrNull()
                    ?: run {
                      AsusLog.w(
                              TAG,
                              "summarizeWithTimestampsInBatch(): transcript is null, ignore."
                      )
                      return null
                    }
    // A non-null progress marks an unfinished transcript. Summaries follow the same rule, so
    // progress is cleared below to mark them done.
    if (transcript.progress != null) {
      AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): transcript is not finished yet, ignore.")
      return null
    }
    AsusLog.d(TAG, "summarizeWithTimestampsInBatch(): transcript = $transcript")

    // remove unfinished summaries
    SummaryRepository.queryByRecordingId(rec.id).filter {
      it.format == 1 && it.progress != null
    }.forEach {
      AsusLog.w(
              TAG,
              "summarizeWithTimestampsInBatch(): $it is not finished yet and is not needed anymore, delete."
      )
      SummaryRepository.delete(it)
    }

    // Unfinished format-1 rows were deleted just above, so a leftover from an interrupted run
    // never counts as an existing summary here.
    val existingSummary =
            SummaryRepository.queryByRecordingId(rec.id).find { it.matchFormatAndLanguage(transcript) }
    existingSummary?.let {
      AsusLog.d(
              TAG,
              "summarizeWithTimestampsInBatch(): recording (id=${rec.id}) already has a finished summary, ignore."
      )
      return null
    }

    val sentences = TranscriptRepository.querySentencesByTranscriptId(transcript.id)

    val millisPerToken = 20
    var summary = rec.createSummaryWithLanguage(sentences, millisPerToken, "unspecified")
    // Both summaries receive identical content and progress. One carries the literal language
    // "unspecified" and the other the transcript's language.
    var summary2 = rec.createSummaryWithLanguage(sentences, millisPerToken, transcript.language)

    postOngoingSummary(summary, isOngoing = true)
    try {
      AsusLog.i(
              TAG,
              "summarizeWithTimestampsInBatch(): start summarizing. millisPerToken = $millisPerToken"
      )
      checkBillingPoint()

      // 1. Initialize the model.
      if (!summarizer.initializeModel(summary.id.toString())) {
        AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): failed to initialize model.")
        return null
      }

      // 2. Segment the sentences list based on token size
      val segments: MutableList<MutableList<Sentence>> = mutableListOf()
      for (sentence in sentences) {
        // The limit is checked before adding, so a new segment starts only once the previous one
        // has reached TOKEN_SIZE, and a segment can overshoot it by the length of its last
        // sentence.
        if (segments.isEmpty() || segments.last().sumOf { evalTokenLength(it) } >= TOKEN_SIZE) {
          segments.add(mutableListOf())
        }
        segments.last().add(sentence)
      }

      // 3. Prefix each segment with its start timestamp
      val timestampJoinedTexts: List<String> = segments.map { segment ->
        "[${segment.first().startTimestamp.formatDurationToMillis()}]" + " " +
                segment.joinToString(separator = " ") { it.text }
      }
      timestampJoinedTexts.forEach {
        AsusLog.v(TAG, "summarizeWithTimestampsInBatch(): $it")
      }

      // 4. Group the segment texts into batches by token length
      val inputBatches: MutableList<String> = mutableListOf()
      timestampJoinedTexts.forEach { segmentText ->
        if (inputBatches.isEmpty() ||
                        evalTokenLength(inputBatches.last(), transcript.language) >= 15000
        ) {
          inputBatches.add("")
        }
        inputBatches[inputBatches.size - 1] = inputBatches[inputBatches.size - 1] + "$segmentText\n"
      }
      // Drop blank batches
      inputBatches.removeIf {
        it.isBlank()
      }
      inputBatches.forEachIndexed { index, s ->
        AsusLog.i(
                TAG,
                "${index} summarizeWithTimestampsInBatch(): $s"
        )
      }

      // 5. Summarize batch by batch, saving the progress after each batch
      val result = mutableListOf<String>()
      inputBatches.forEachIndexed { index, inputBatch ->
        when (val batchResult = summarizeWithTimestampInBatchInternal(
                inputBatch,
                transcript.language)) {
          is TextResult.Success -> {
            result.add(batchResult.text)
            // Progress is token counts scaled by millisPerToken. For example, with batches of
            // 15000 and 5000 tokens, the first success records 300000 of 400000.
            val progress = Progress(
                    inputBatches.take(index + 1).sumOf { evalTokenLength(it, transcript.language) } * millisPerToken,
                    inputBatches.sumOf { evalTokenLength(it, transcript.language) } * millisPerToken
            )
            summary = summary.copy(
                    content = result.joinToString(separator = "\n"),
                    progress = progress
            )
            summary2 = summary2.copy(
                    content = result.joinToString(separator = "\n"),
                    progress = progress
            )
            SummaryRepository.update(summary)
            SummaryRepository.update(summary2)
          }

          is TextResult.Failure -> {
            // The catch below emits this error with the summary and discards both rows.
            throw SummarizeException(batchResult.toSummarizerError())
          }
        }
      }
      // Summarization done, update to DB.
      summary = summary.copy(progress = null)
      SummaryRepository.update(summary)
      summary2 = summary2.copy(progress = null)
      SummaryRepository.update(summary2)

      // Notify summarization complete
      summarizerNotification.showDoneNotification(summary)
      // The toast is shown only when another recording, or none, is in the foreground.
      if (foregroundRecordingId.value != rec.id) {
        toast(getString(R.string.notification_summary_done, "\"${rec.title}\""))
      }
      FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARIZE)
              .putDouble(Fb.Label.TOKEN_SIZE, evalTokenLength(sentences).toDouble())
              .putString(Fb.Label.LANGUAGE, transcript.language)
              .putString(Fb.Label.SERVICE_DESCRIPTION, "cloud")
              .putString(Fb.Label.FORMAT, "timestamp")
              .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
              .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
              .send()
      AsusLog.d(TAG, "summarizeWithTimestampsInBatch(): done")
      return summary
    } catch (e: Exception) {
      AsusLog.w(TAG, "summarizeWithTimestampsInBatch()", e)
      (e as? SummarizeException)?.let {
        _errorBundleFlow.emit(ErrorBundle(it.error, summary))
      }
      // Discard the unfinished summaries in the background
      workerScope.launch {
        SummaryRepository.delete(summary)
        SummaryRepository.delete(summary2)
      }
      return null
    } finally {
      // This also runs after the early return when initializing the model fails, so releaseModel
      // is called even for a model that never initialized.
      summarizer.releaseModel(summary.id.toString())
      postOngoingSummary(summary, isOngoing = false)
    }
  }

  private class SummarizeException(val error: SummarizeError) : RuntimeException() {
    override val message: String = error.toString()
  }

}
