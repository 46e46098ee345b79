/*
 * Runs speech to text on a bundled WAV in three ways. A stored recording goes through
 * TranscriptorService and is cancelled, both directly and through the notification's Cancel via
 * the player's dialog. Live transcription takes PCM fed into a ShortStream. setUp copies the
 * resource into the app's files folder, and storedRecording registers it with
 * RecordingDecoderStandIn for its duration. Results are read from the repositories, polling until
 * the transcript row has progress null or is gone.
 */
package com.teltario.soundrecorder.transcription

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.transcriptor.TranscriptorService
import com.teltario.soundrecorder.common.transcriptor.ZHConverter
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.aimodels.hub.AiModelHubForSummaries
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.host.RecordingDecoderStandIn
import com.teltario.soundrecorder.host.install
import com.teltario.soundrecorder.player_page.CancelTranscriptDialog
import com.teltario.soundrecorder.player_page.PlayerActivity
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Speech to text of a recording (two spoken sentences per voice, made with espeak-ng), from the
 * file and live while recording, with the speech-to-text model served by the AI model hub.
 */
@RunWith(RobolectricTestRunner::class)
class TranscribeRecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: HostDevice
    private lateinit var wav: File

    @Before
    fun setUp() {
        // The speech-to-text model is on the device, as the AI model hub makes it ready.
        AiModelHubForSummaries.install().requestModel(Intent().putExtra(AiModelHubForSummaries.EXTRA_MODEL_NAME, "ai_whisper"))
        RecordingDecoderStandIn.install()
        wav = File(app.filesDir, "Meeting.wav")
        // The resource is copied to a file path, since the recording row stores a path and the
        // decoder is registered by file.
        javaClass.getResourceAsStream("/transcription/two_voices.wav")!!.use { input ->
            wav.outputStream().use { input.copyTo(it) }
        }
        device = HostDevice(app)
    }

    private fun storedRecording(): Recording = runBlocking {
        // register returns the file's duration, which is stored with the row.
        val duration = RecordingDecoderStandIn.register(wav)
        val id = RecordingRepository.insert(Recording(path = wav.path, duration = duration))
        // The database outlives a test: nothing stored before may pass for this test's transcript.
        TranscriptRepository.deleteByRecordingId(id)
        RecordingRepository.queryById(id)!!
    }

    private fun transcripts(rec: Recording): List<Transcript> =
        runBlocking { TranscriptRepository.queryTranscriptsByRecordingId(rec.id) }

    private fun sentences(t: Transcript): List<Sentence> =
        runBlocking { TranscriptRepository.querySentencesByTranscriptId(t.id) }

    private fun awaitThat(message: String, done: () -> Boolean) {
        // Polls up to 4800 times with 50 ms between, about 240 s.
        repeat(4800) { if (done()) return; device.waitFor(50) }
        assertTrue(message, done())
    }

    /**
     * Sorted by start, the sentences must number at least three, be non-blank and English, and not
     * overlap (each ends at or before the next starts); they must begin within the first second
     * and end after 5 s.
     */
    private fun assertSentencesOfTheRecording(stored: List<Sentence>) {
        val list = stored.sortedBy { it.startTimestamp }
        val message = "sentences: $list"
        assertTrue(message, list.size >= 3)
        assertTrue(message, list.all { it.text.isNotBlank() && it.languageCode == "en" })
        assertTrue(message, list.zipWithNext().all { (a, b) -> a.endTimestamp <= b.startTimestamp })
        assertTrue(message, list.first().startTimestamp < 1_000 && list.last().endTimestamp > 5_000)
    }

    @Test
    fun transcribingARecordingStoresItsSentences() {
        val rec = storedRecording()
        TranscriptorService.transcribeRecording(app, rec, listOf(LanguageCode.ENGLISH), online = false)
        device.pump()

        // A single transcript with progress null is a finished one.
        awaitThat("transcript finished") { transcripts(rec).singleOrNull()?.let { it.progress == null } == true }
        val transcript = transcripts(rec).single()
        assertEquals("en", transcript.language)
        assertSentencesOfTheRecording(sentences(transcript))
    }

    @Test
    fun cancellingKeepsNoHalfTranscript() {
        val rec = storedRecording()
        TranscriptorService.transcribeRecording(app, rec, listOf(LanguageCode.ENGLISH), online = false)
        device.pump()
        // Cancelling needs the transcript row, so the test waits until it exists.
        awaitThat("transcription started") { transcripts(rec).isNotEmpty() }

        TranscriptorService.cancelRecordingTranscription(app, transcripts(rec).single())
        device.pump()

        awaitThat("transcript removed") { transcripts(rec).isEmpty() }
        // 500 ms more must not recreate the row.
        device.waitFor(500)
        assertTrue(transcripts(rec).isEmpty())

        // Again, by the notification's cancel: it opens the player, whose dialog cancels the transcript it shows.
        TranscriptorService.transcribeRecording(app, rec, listOf(LanguageCode.ENGLISH), online = false)
        device.pump()
        awaitThat("notification's cancel tapped") { device.tapNotification("Cancel") }
        val player = device.top as PlayerActivity
        // The dialog is looked up only after the player's view model has the transcript.
        awaitThat("transcript shown") { player.transcriptViewModel.transcript.value != null }
        val dialog = player.supportFragmentManager.findFragmentByTag(CancelTranscriptDialog.TAG) as CancelTranscriptDialog
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.pump()
        awaitThat("transcript removed after the dialog") { transcripts(rec).isEmpty() }
    }

    @Test
    fun liveTranscriptionWhileRecordingStoresSentences() {
        val rec = storedRecording()
        val service = Robolectric.buildService(TranscriptorService::class.java).create().get()
        val stream = ShortStream(capacity = 1 shl 20)
        // Drops the 44-byte canonical WAV header and reads the rest as little-endian 16-bit
        // samples, two bytes each, so samples has pcm.size / 2 entries.
        val pcm = wav.readBytes().let { it.copyOfRange(44, it.size) }
        val samples = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

        // startRealtimeTranscription must return true; all samples are then written before close()
        // ends the input, and only after that must the transcript finish.
        assertTrue(service.startRealtimeTranscription(rec, stream, listOf(LanguageCode.ENGLISH), online = false))
        stream.writeBlocking(samples)
        stream.close()

        awaitThat("live transcript finished") { transcripts(rec).singleOrNull()?.let { it.progress == null } == true }
        assertSentencesOfTheRecording(sentences(transcripts(rec).single()))
    }

    @Test
    fun chineseIsConvertedToTheDeviceScript() {
        // The converter chosen for this app turns the simplified characters of the input into
        // their traditional forms, as the expected string shows.
        assertEquals("這是簡體中文", ZHConverter.getInstanceBySku(app).convert("这是简体中文"))
    }
}
