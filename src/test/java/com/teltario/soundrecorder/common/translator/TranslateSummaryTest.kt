package com.teltario.soundrecorder.common.translator

import com.teltario.aimodels.hub.AiModelHubForSummaries
import com.teltario.chatbotbackend.ChatbotBackendStandIn
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.semanticservice.SemanticServiceStandIn
import com.teltario.soundrecorder.host.install
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.SummarySegment
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.toSavableText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

/**
 * Translating a finished summary on the device through the translator service, with the semantic
 * service (the app with the translation models) played by the host.
 */
@RunWith(RobolectricTestRunner::class)
class TranslateSummaryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The semantic service knows "en", "es" and "zh", so "es" can be translated and "fr" cannot.
     */
    private val semantic = SemanticServiceStandIn("en", "es", "zh")
    private lateinit var device: HostDevice

    /**
     * The timestamps 0 and 27_000 must come back in the same order in the translated summary.
     */
    private val segments = listOf(
        SummarySegment(0, "The team will plan the new project budget."),
        SummarySegment(27_000, "Anna is to send the budget report to the team next week."),
    )

    @Before
    fun setUp() {
        // Installed before HostDevice is built, because its init binds the app's own services at
        // once.
        AiModelHubForSummaries.install()
        ChatbotBackendStandIn().install(app)
        semantic.install(app)
        device = HostDevice(app)
    }

    private fun summarizedRecording(): Recording = runBlocking {
        val id = RecordingRepository.insert(Recording(path = "${app.filesDir}/Meeting 2.m4a", duration = 40_000))
        TranscriptRepository.insertWithSentences(
            Transcript(language = "en", recordingId = id),
            listOf(Sentence(text = "The budget meeting.", startTimestamp = 0, endTimestamp = 2_000, languageCode = "en")),
        )
        SummaryRepository.insert(Summary(text = segments.toSavableText(), format = 1, recordingId = id))
        RecordingRepository.queryById(id)!!
    }

    /**
     * Returns null while no summary in that language exists; the "fr" test depends on that.
     */
    private fun summary(rec: Recording, language: String) =
        runBlocking { SummaryRepository.queryByRecordingId(rec.id) }.firstOrNull { it.language == language }

    /**
     * Polls up to 1200 times with 50 ms waits, about a minute of real time, running main-thread
     * work between checks; the final assert makes a timeout fail with a message.
     */
    private fun awaitThat(done: () -> Boolean) {
        repeat(1200) { if (done()) return; device.waitFor(50) }
        assertTrue("condition not reached", done())
    }

    @Test
    fun summaryIsTranslatedLineForLine() {
        val rec = summarizedRecording()
        // 700 ms of real time, so that due main-thread work runs before the translation starts.
        device.waitFor(700)

        TranslatorService.translate(rec, "es", 1, false)
        device.pump()
        // The Spanish summary is finished once it exists and its progress is null.
        awaitThat { summary(rec, "es")?.let { it.progress == null } == true }

        val translated = summary(rec, "es")!!.toSummarySegments()!!
        assertEquals(segments.map { it.timestamp }, translated.map { it.timestamp })
        translated.zip(segments).forEach { (es, en) ->
            assertNotEquals(en.text, es.text)
            // Words are counted by spaces: "The team will plan the new project budget." has 8
            // words, so its Spanish line must have 8 as well.
            assertEquals(en.text.split(' ').size, es.text.split(' ').size)
        }
    }

    @Test
    fun languageWithoutModelIsReportedAndLeavesNoTranslation() {
        val rec = summarizedRecording()
        // Synchronized because the collector adds items on a Default-dispatcher thread while the
        // test thread reads them.
        val errors = Collections.synchronizedList(ArrayList<TranslateError>())
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { StateRepository.getEventFlow(Events.TranslationErrorFlow).collect { errors += it } }
        device.waitFor(700)

        TranslatorService.translate(rec, "fr", 1, false)
        device.pump()
        // Waits for an error and also requires that no "fr" summary was left behind.
        awaitThat { errors.isNotEmpty() && summary(rec, "fr") == null }
        scope.cancel()

        // single() fails if more than one error arrived.
        assertEquals("Language (fr) not downloaded", (errors.single() as TranslateError.Translator).message)
    }
}
