/*
 * The first test stores a two-voice WAV as a recording with a four-sentence transcript and starts
 * SpeakerService diarization on it. It waits until every sentence has a voice id, then checks how
 * the voices group. The second test drives the SDK directly: stop and restart during a blocked
 * read, then deInit and init, and a further run. Both tests wait by polling through HostDevice.
 */
package com.teltario.soundrecorder.common.speaker

import com.qualcomm.qti.voice.assist.speakerdiarization.sdk.Segment
import com.qualcomm.qti.voice.assist.speakerdiarization.sdk.SpeakerDiarization
import com.qualcomm.qti.voice.assist.speakerdiarization.sdk.SpeakerDiarizationListener
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.host.RecordingDecoderStandIn
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Telling the speakers of a transcribed recording apart: two espeak-ng voices, a man's first and
 * then a woman's. The vendor SDK's native library is not on the device; the host's Robolectric
 * loads that SDK package instrumented, so its System.loadLibrary is a no-op.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.qualcomm.qti.voice.assist.speakerdiarization"])
class IdentifySpeakersTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: HostDevice

    /** The four spoken sentences of the file, as a transcript holds them. */
    private val spoken = listOf(0 to 1_030, 1_130 to 3_080, 3_850 to 4_580, 4_640 to 6_460)

    @Before
    fun setUp() {
        // Installed before the WAV is registered, which supplies the duration stored with the
        // recording.
        RecordingDecoderStandIn.install()
        device = HostDevice(app)
    }

    /**
     * Copies the bundled WAV into filesDir so the recording has a real file path. It then stores
     * the recording and a transcript with one sentence per span of spoken, and returns both as
     * read back from the repositories.
     */
    private fun transcribedRecording(): Pair<Recording, Transcript> = runBlocking {
        val wav = File(app.filesDir, "Interview.wav")
        javaClass.getResourceAsStream("/transcription/two_voices.wav")!!.use { input ->
            wav.outputStream().use { input.copyTo(it) }
        }
        val duration = RecordingDecoderStandIn.register(wav)
        val id = RecordingRepository.insert(Recording(path = wav.path, duration = duration))
        // The database outlives a test: nothing stored before may pass for this test's results.
        TranscriptRepository.deleteByRecordingId(id)
        SpeakerIdRepository.deleteSpeakerIdsByRecordingId(id)
        // Sentence i is "part i" with its span in ms. For example, index 1 covers 1,130 to 3,080.
        val sentences = spoken.mapIndexed { i, (start, end) ->
            Sentence(text = "part $i", startTimestamp = start, endTimestamp = end, languageCode = "en")
        }
        val transcriptId = TranscriptRepository.insertWithSentences(Transcript(language = "en", recordingId = id), sentences)
        RecordingRepository.queryById(id)!! to TranscriptRepository.queryTranscriptById(transcriptId)
    }

    /**
     * Polls up to 600 times with 50 ms waits between checks, about 30 s. The final assertTrue
     * checks once more and fails with the message if the condition still does not hold.
     */
    private fun awaitThat(message: String, done: () -> Boolean) {
        repeat(600) { if (done()) return; device.waitFor(50) }
        assertTrue(message, done())
    }

    @Test
    fun eachSentenceGetsTheVoiceThatSpokeIt() {
        val (rec, transcript) = transcribedRecording()
        SpeakerService.startDiarizeRecording(app, rec)
        device.pump()

        // Re-queries on every call and sorts by start time, so index i matches the i-th span of
        // spoken.
        val sentences = { runBlocking { TranscriptRepository.querySentencesByTranscriptId(transcript.id) }.sortedBy { it.startTimestamp } }
        awaitThat("speakers assigned") { sentences().all { it.voiceId != null } }
        val speakerIds = runBlocking { SpeakerIdRepository.querySpeakerIdsByRecordingId(rec.id) }
        // The run counts as done only when a finished holder exists and no progress holder
        // remains.
        assertTrue(speakerIds.any { it.isFinishedHolder } && speakerIds.none { it.isProgressHolder })

        // Sentences 0 and 1 must share a voice, 2 and 3 must share a voice, and the two pairs must
        // differ, matching the man's voice first and the woman's after.
        val voices = sentences().map { it.voiceId }
        assertEquals(voices[0], voices[1])
        assertEquals(voices[2], voices[3])
        assertNotEquals(voices[0], voices[2])
    }

    @Test
    fun aNewRunOfTheSdkReadsItsOwnStreamAlsoAfterStopOrDeInit() {
        // Counts onFinished calls across all runs; three runs are expected in all.
        val finished = AtomicInteger()
        val sdk = SpeakerDiarization.newInstance()
        sdk.registerListener(object : SpeakerDiarizationListener {
            override fun onSpeakerSpeechStart(speakerId: Int, timestamp: Long) {}
            override fun onSpeakerSpeechEnd(speakerId: Int, timestamp: Long) {}
            override fun onSegmentUpdate(segmentList: MutableList<Segment>?) {}
            override fun onFinished() { finished.incrementAndGet() }
            override fun onError(errorCode: Int, message: String?) {}
        })
        val model = File(app.filesDir, "model.eai").apply { writeText("model") }
        // init gets the path of a file that exists.
        sdk.init(model.path)
        // Two 200 ms chunks of silence; the first read waits until the test lets it go.
        val reading = CountDownLatch(1)
        val go = CountDownLatch(1)
        // At 6,400 bytes per 200 ms chunk, this stream holds two chunks of zeros. Its read signals
        // reading and then blocks on go, so the stop and the second start happen while the first
        // run is inside a read.
        val first = object : ByteArrayInputStream(ByteArray(12_800)) {
            override fun read(b: ByteArray): Int { reading.countDown(); go.await(); return super.read(b) }
        }
        val second = ByteArrayInputStream(ByteArray(6_400))

        // Order matters: start the first run, wait until it is reading, stop it, start the second
        // run, and only then release the blocked read.
        sdk.start(first)
        reading.await()
        sdk.stop()
        sdk.start(second)
        go.countDown()
        awaitThat("both runs finished") { finished.get() == 2 }
        // Both streams must be fully consumed: the first run still reads to its end after stop,
        // and the second run reads only its own stream.
        assertEquals(0, first.available())
        assertEquals(0, second.available())

        Thread.sleep(200)
        // After deInit and a fresh init, a new run must still reach onFinished, raising the count
        // to 3.
        sdk.deInit()
        sdk.init(model.path)
        sdk.start(ByteArrayInputStream(ByteArray(6_400)))
        awaitThat("the run after deInit finished") { finished.get() == 3 }
    }
}
