/*
 * Checks that transcripts with their sentences, summaries and speaker ids are kept per recording
 * id. Everything stored for recording 7 is found by its queries and removed by its delete calls,
 * while the transcript of recording 8 stays. RepositoryReset first binds the repositories to a new
 * manager, because the database singletons outlive each test.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.tools.Progress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Transcripts with their sentences, summaries and speaker ids of one recording. */
@RunWith(RobolectricTestRunner::class)
class RecordingDataTest {

    @Test
    fun aRecordingsDataIsStoredQueriedAndDeletedByRecording() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Access is granted before reset, because reset builds the manager, and the manager starts
        // its start-up work at once.
        RepositoryReset.storageAccess(app, true)
        RepositoryReset.reset(app)
        val transcriptId = TranscriptRepository.insertWithSentences(
            Transcript(language = "en", recordingId = 7, progress = Progress(500, 2000)),
            listOf(Sentence(text = "hello", startTimestamp = 0, endTimestamp = 900), Sentence(text = "world", startTimestamp = 900, endTimestamp = 2000))
        )
        SummaryRepository.insert(Summary(text = "greeting", format = Summary.FORMAT_PLAIN_TEXT, recordingId = 7))
        SpeakerIdRepository.insert(SpeakerId(recordingId = 7, speaker = "A", startTime = 0, endTime = 2000))
        TranscriptRepository.insert(Transcript(language = "en", recordingId = 8))

        assertEquals(listOf(transcriptId), TranscriptRepository.queryTranscriptsByRecordingId(7).map { it.id })
        // single() requires exactly one processing transcript, so the recording 8 transcript, made
        // without a progress, must not count; the stored Progress must come back equal.
        assertEquals(Progress(500, 2000), TranscriptRepository.queryProcessingTranscripts().single().progress)
        assertEquals(listOf("hello", "world"), TranscriptRepository.querySentencesByTranscriptId(transcriptId).map { it.text })
        assertEquals(listOf("greeting"), SummaryRepository.queryByRecordingId(7).map { it.text })
        assertEquals(listOf("A"), SpeakerIdRepository.querySpeakerIdsByRecordingId(7).map { it.speaker })

        // The delete returns the ids of the transcripts it removed, here only the one of recording
        // 7.
        assertEquals(listOf(transcriptId), TranscriptRepository.deleteByRecordingId(7))
        SummaryRepository.deleteByRecordingId(7)
        SpeakerIdRepository.deleteSpeakerIdsByRecordingId(7)
        // Deleting the transcript by recording must also drop its sentences.
        assertTrue(TranscriptRepository.querySentencesByTranscriptId(transcriptId).isEmpty())
        assertTrue(TranscriptRepository.queryTranscriptsByRecordingId(7).isEmpty())
        assertTrue(SummaryRepository.queryByRecordingId(7).isEmpty())
        assertTrue(SpeakerIdRepository.querySpeakerIdsByRecordingId(7).isEmpty())
        // The delete is scoped by recording id, so recording 8 keeps its transcript.
        assertEquals(1, TranscriptRepository.queryTranscriptsByRecordingId(8).size)
    }
}
