package com.teltario.soundrecorder

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.teltario.soundrecorder.common.recorder.Quality
import com.teltario.soundrecorder.common.recorder.RecordParams
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A client bound to RecordingRequestService asks the recorder's state and gets it back. */
@RunWith(RobolectricTestRunner::class)
class RecordingRequestServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        StateRepository.getMutableStateFlow(States.RecorderServiceState).value = RecorderState.Idle
    }

    @Test
    fun boundClientGetsTheRecorderStateOfAVoipRecording() {
        val service = Robolectric.buildService(RecordingRequestService::class.java).create().get()
        val server = Messenger(service.onBind(Intent(app, RecordingRequestService::class.java)))
        val replies = mutableListOf<Pair<Int, Int>>()
        val client = Messenger(Handler(Looper.getMainLooper()) { msg ->
            replies += msg.what to msg.arg1
            true
        })
        StateRepository.getMutableStateFlow(States.RecorderServiceState).value =
            RecorderState.Preparing(RecordParams(Quality.HIGH_AAC).voipCall())

        server.send(Message.obtain(null, RecordingRequestService.C2sAction.C2S_GET_RECORDER_STATE.msgWhat)
            .apply { replyTo = client })
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            listOf(RecordingRequestService.S2C_RECORDER_STATE to RecordingRequestService.RECORDER_STATE_VOIPCALL_RECORDING),
            replies
        )
    }
}
