/*
 * Each test drives RecordingRequestService through Messenger IPC. It binds the service, wraps the
 * returned binder in a Messenger and sends a request whose replyTo is a client Messenger backed by
 * a main-looper Handler. The test then collects what that handler receives. One case asks for the
 * recorder state, the other asks for transcripts by file path.
 */
package com.teltario.soundrecorder

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.teltario.soundrecorder.common.recorder.Quality
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.recorder.RecordParams
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.RepositoryReset
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A client bound to RecordingRequestService asks the recorder's state or a recording's transcript and gets it back. */
@RunWith(RobolectricTestRunner::class)
class RecordingRequestServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // The recorder state lives in the shared StateRepository, so it is put back to Idle after
        // each test and the Preparing state set below does not carry over.
        StateRepository.getMutableStateFlow(States.RecorderServiceState).value = RecorderState.Idle
    }

    @Test
    fun boundClientGetsTheRecorderStateOfAVoipRecording() {
        val service = Robolectric.buildService(RecordingRequestService::class.java).create().get()
        val server = Messenger(service.onBind(Intent(app, RecordingRequestService::class.java)))
        val replies = mutableListOf<Pair<Int, Int>>()
        // Records each reply as (what, arg1); returning true marks the message as handled.
        val client = Messenger(Handler(Looper.getMainLooper()) { msg ->
            replies += msg.what to msg.arg1
            true
        })
        // Set before the request so the service reads it when answering; the expected reply shows
        // that a Preparing state with VoIP-call params is reported as a VoIP recording.
        StateRepository.getMutableStateFlow(States.RecorderServiceState).value =
            RecorderState.Preparing(RecordParams(Quality.HIGH_AAC).voipCall())

        server.send(Message.obtain(null, RecordingRequestService.C2sAction.C2S_GET_RECORDER_STATE.msgWhat)
            .apply { replyTo = client })
        // Runs the queued service handler and then the client handler on the main looper, so
        // replies is filled before the assertion.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            listOf(RecordingRequestService.S2C_RECORDER_STATE to RecordingRequestService.RECORDER_STATE_VOIPCALL_RECORDING),
            replies
        )
    }

    @Test
    fun boundClientGetsTheTranscriptOfARecordingByItsPath() {
        // Grants storage access and clears the repositories so only this test's recording and
        // transcript exist.
        RepositoryReset.storageAccess(app, true)
        RepositoryReset.reset(app)
        val file = RepositoryReset.audio(RecordFolder.GENERAL, "Memo.m4a", 2000)
        runBlocking {
            // Stored synchronously before the service is created, so the lookup by path can find
            // it.
            val id = RecordingRepository.insert(Recording(path = file.absolutePath, duration = 2000, lastModified = file.lastModified()))
            // The sentences span 0–900 and 900–2000. The expected reply shows them as 00:00:00 -
            // 00:00:00 and 00:00:00 - 00:00:02, so times are cut down to whole seconds.
            TranscriptRepository.insertWithSentences(
                Transcript(language = "en", recordingId = id),
                listOf(Sentence(text = "hello", startTimestamp = 0, endTimestamp = 900), Sentence(text = "world", startTimestamp = 900, endTimestamp = 2000))
            )
        }
        val service = Robolectric.buildService(RecordingRequestService::class.java).create().get()
        val server = Messenger(service.onBind(Intent(app, RecordingRequestService::class.java)))
        val replies = mutableListOf<List<String?>>()
        val client = Messenger(Handler(Looper.getMainLooper()) { msg ->
            if (msg.what == RecordingRequestService.S2C_TRANSCRIPTION) {
                replies += msg.data.getStringArray(RecordingRequestService.KEY_TRANSCRIPTION_ARRAY)!!.toList()
            }
            true
        })

        // The request carries an array of paths; the reply's string array is compared as one list
        // holding one joined text for the one path.
        server.send(Message.obtain(null, RecordingRequestService.C2sAction.C2S_GET_TRANSCRIPTIONS.msgWhat).apply {
            replyTo = client
            data.putStringArray(RecordingRequestService.KEY_FILE_PATH_ARRAY, arrayOf(file.absolutePath))
        })
        // This reply arrives asynchronously, so the test polls until it is there instead of idling
        // the looper once.
        RepositoryReset.awaitThat("the transcript's reply") { replies.isNotEmpty() }

        // Sentences without a speaker carry no speaker label.
        assertEquals(listOf(listOf("(00:00:00 - 00:00:00)\nhello\n\n(00:00:00 - 00:00:02)\nworld")), replies)
    }
}
