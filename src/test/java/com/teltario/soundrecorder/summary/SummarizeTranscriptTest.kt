/*
 * Summarizes a stored seven-sentence transcript through SummarizerService, with the hub and
 * ChatbotBackendStandIn installed for the app and HostDevice driving the work. One test checks the
 * on-device result. One checks that cancelling while answers are held leaves no rows. One checks
 * that an online request is refused when no points remain and sends the backend nothing. Each test
 * polls with awaitThat while the device advances time, because the service finishes its work
 * later.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.summarizer.SummarizeError
import com.teltario.soundrecorder.common.summarizer.SummarizerService
import com.teltario.aimodels.hub.AiModelHubForSummaries
import com.teltario.chatbotbackend.ChatbotBackendStandIn
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.host.install
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

/**
 * Summaries of a stored transcript through the summarizer service, with the chatbot backend (the
 * language model app, unpaid) and the AI model hub played by the host.
 */
@RunWith(RobolectricTestRunner::class)
class SummarizeTranscriptTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * With zero points, the online path fails at the remaining-points check.
     */
    private val backend = ChatbotBackendStandIn(points = 0)
    private lateinit var device: HostDevice

    /**
     * Start times are in ms, one line every 7 s; storedTranscript gives each line an end 6 s
     * later, so the last ends at 47 000, inside the 48 000 ms recording.
     */
    private val lines = listOf(
        0 to "Good morning everyone, this meeting is about the new project budget.",
        6_000 to "The project team reviewed the budget report last week and found two problems.",
        13_000 to "First, the budget for testing is too small for the new project.",
        20_000 to "Second, the report came late, so the team could not plan the next steps.",
        27_000 to "We agreed that the project budget will grow by ten percent next week.",
        34_000 to "Anna will write the new budget report and send it to the whole team.",
        41_000 to "The next meeting is on Monday at ten, and everyone should read the report first.",
    )

    @Before
    fun setUp() {
        AiModelHubForSummaries.install()
        backend.install(app)
        // The host's device is on a network with internet.
        device = HostDevice(app)
    }

    /**
     * Inserts the recording and its English transcript, then returns the row read back, so its id
     * is set.
     */
    private fun storedTranscript(): Recording = runBlocking {
        val id = RecordingRepository.insert(Recording(path = "${app.filesDir}/Meeting 1.m4a", duration = 48_000))
        val sentences = lines.map { (start, text) -> Sentence(text = text, startTimestamp = start, endTimestamp = start + 6_000, languageCode = "en") }
        TranscriptRepository.insertWithSentences(Transcript(language = "en", recordingId = id), sentences)
        RecordingRepository.queryById(id)!!
    }

    private fun summaries(rec: Recording): List<Summary> = runBlocking { SummaryRepository.queryByRecordingId(rec.id) }

    private fun awaitThat(done: () -> Boolean) {
        // Polls at most 1200 times with 50 ms between, about 60 s, before the final assert fails.
        repeat(1200) { if (done()) return; device.waitFor(50) }
        assertTrue("condition not reached", done())
    }

    @Test
    fun onDeviceSummaryIsBuiltFromTheTranscript() {
        val rec = storedTranscript()
        device.pump()

        // The last argument is false here and true in the online test.
        SummarizerService.summarize(rec, 1, false)
        device.pump()
        // Two rows, each with progress null, mean both summaries are finished.
        awaitThat { summaries(rec).let { list -> list.size == 2 && list.all { it.progress == null } } }

        val byLanguage = summaries(rec).associateBy { it.language }
        assertEquals(setOf("unspecified", "en"), byLanguage.keys)
        val segments = byLanguage.getValue("unspecified").toSummarySegments()!!
        assertEquals(0, segments.first().timestamp)
        val transcript = lines.joinToString(" ") { it.second }
        segments.forEach { segment ->
            assertTrue(segment.text.isNotBlank())
            // Each word must be a substring of the joined transcript, so the summary only reuses
            // transcript words; below, the en row must hold the same paragraph texts as the
            // unspecified one.
            segment.text.split(' ').forEach { word -> assertTrue("\"$word\" is not in the transcript", word in transcript) }
        }
        assertEquals(segments.map { it.text }, byLanguage.getValue("en").toSummarySegments()!!.map { it.text })
    }

    @Test
    fun cancellingAnOnDeviceSummaryKeepsNoHalfSummary() {
        val rec = storedTranscript()
        // The backend keeps its answers, so the cancel comes while the two summary rows already
        // exist but no answer has arrived.
        backend.holdAnswers = true
        device.pump()

        SummarizerService.summarize(rec, 1, false)
        device.pump()
        awaitThat { backend.requests.isNotEmpty() && summaries(rec).size == 2 }
        SummarizerService.cancelSummarization(rec)
        device.pump()
        backend.holdAnswers = false
        awaitThat { summaries(rec).isEmpty() }
        // After the rows vanish, 300 ms more with the answers released must not bring them back.
        device.waitFor(300)
        assertTrue(summaries(rec).isEmpty())
    }

    @Test
    fun onlineSummaryIsRefusedWhenNoPointsRemain() {
        val rec = storedTranscript()
        val errors = Collections.synchronizedList(ArrayList<SummarizeError>())
        val scope = CoroutineScope(Dispatchers.Default)
        // Errors arrive as events; the collector runs on Default, and the 300 ms wait lets it
        // start before summarize can emit.
        scope.launch { StateRepository.getEventFlow(Events.SummarizationErrorFlow).collect { errors += it } }
        device.waitFor(300)

        SummarizerService.summarize(rec, 1, true)
        device.pump()
        awaitThat { errors.isNotEmpty() && summaries(rec).isEmpty() }
        scope.cancel()

        // Exactly one error is expected, the remaining-points failure, whose Unknown message
        // reports that no points are left.
        val refusal = errors.single() as SummarizeError.Billing.GetRemainingPoints
        assertEquals("No remaining points.", (refusal.error as Billing.RemainingPointsResult.Error.Unknown).message)
        assertTrue("the backend got no text to summarize", backend.requests.isEmpty())
    }
}
