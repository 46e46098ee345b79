/*
 * Opens SummaryActivity on a recording whose summaries are written straight into the repositories,
 * reads the paragraphs from rvSummary and triggers the share menu item. HostDevice starts the
 * activity and advances time. setUp installs the hub, ChatbotBackendStandIn and
 * SemanticServiceStandIn for the app before the device is made.
 */
package com.teltario.soundrecorder.summary

import android.content.Intent
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.R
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
import com.teltario.soundrecorder.repository.toSavableText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The summary screen over stored summaries: the timestamped paragraphs, and sharing them. */
@RunWith(RobolectricTestRunner::class)
class SummaryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: HostDevice

    /**
     * Two paragraphs with start times of 0 and 27 000 ms; the screen must show their texts in this
     * order.
     */
    private val segments = listOf(
        SummarySegment(0, "The team will plan the new project budget."),
        SummarySegment(27_000, "Anna sends the budget report next week."),
    )

    @Before
    fun setUp() {
        AiModelHubForSummaries.install()
        ChatbotBackendStandIn().install(app)
        SemanticServiceStandIn("en", "zh").install(app)
        device = HostDevice(app)
    }

    /**
     * Stores a recording, a one-sentence transcript and two summary rows, under unspecified and
     * en, both holding the segments' savable text with format 1, and returns the recording id.
     */
    private fun summarized(): Long = runBlocking {
        val id = RecordingRepository.insert(Recording(path = "${app.filesDir}/Meeting 3.m4a", duration = 40_000))
        TranscriptRepository.insertWithSentences(
            Transcript(language = "en", recordingId = id),
            listOf(Sentence(text = "The budget meeting.", startTimestamp = 0, endTimestamp = 2_000, languageCode = "en")),
        )
        for (language in listOf("unspecified", "en")) {
            SummaryRepository.insert(Summary(text = segments.toSavableText(), format = 1, language = language, recordingId = id))
        }
        id
    }

    /**
     * Collects the text of each shown message view among the list's current child views, in child
     * order; children without a message view, and hidden ones, are skipped.
     */
    private fun shownLines(): List<String> {
        val list = device.find("rvSummary") as RecyclerView
        return (0 until list.childCount).mapNotNull { i ->
            (list.getChildAt(i) as ViewGroup).findViewById<TextView>(R.id.message)?.takeIf { it.isShown }?.text?.toString()
        }
    }

    @Test
    fun summaryScreenShowsTheParagraphsAndSharesThem() {
        val id = summarized()
        device.startActivity(SummaryActivity.createIntent(app, id, format = 1))
        // Lets the activity load and lay out the summary before the list is read.
        device.waitFor(800)

        assertEquals(segments.map { it.text }, shownLines())

        val activity = device.top as SummaryActivity
        val share = activity.binding.toolbar.menu.findItem(R.id.menu_share)
        assertTrue(share.isEnabled)
        // Calls the menu callback directly, as a toolbar tap would, with the options panel feature
        // id.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, share)
        // The share goes through a chooser whose EXTRA_INTENT carries the text; the expected text
        // is built again with toReadableText from the same savable text and format.
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Summary(text = segments.toSavableText(), format = 1, recordingId = id).toReadableText(), sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
