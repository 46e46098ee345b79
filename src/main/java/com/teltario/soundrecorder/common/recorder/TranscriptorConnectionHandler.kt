/*
 * Runs once the transcription service is connected: it waits briefly for the controller to have a
 * recording, then starts realtime transcription fed by a fresh ShortStream. When online
 * transcription is requested, it also shows a toast about the cloud time limit.
 */
package com.teltario.soundrecorder.common.recorder

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.transcriptor.TranscriptorService
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import kotlinx.coroutines.delay

internal class TranscriptorConnectionHandler(
    private val controller: RecordController,
    private val tService: TranscriptorService
) {

    suspend operator fun invoke() {
        // Wait up to 1 sec for the recording to become available.
        val deadline = System.currentTimeMillis() + 1000
        // Polls every 100 ms, so it makes about ten checks before it gives up.
        while (controller.state.recording == null && System.currentTimeMillis() < deadline) {
            delay(100)
        }

        val recording = controller.state.recording ?: run {
            AsusLog.w("RecordController", "TranscriptorService.onServiceConnected(): " +
                    "Cannot get recording. Skip.")
            // With no recording, the current stream is closed and no transcription starts.
            controller.shortStream.close()
            return
        }

        val online = controller.state.recordParams?.transcribeParams?.online == true
        // A new stream replaces the controller's stream before it is handed to the service.
        controller.shortStream = ShortStream()
        tService.startRealtimeTranscription(
            recording, controller.shortStream,
            controller.state.recordParams?.transcribeParams?.language, online
        )
        if (online) {
            with(controller.service) {
                toast(getString(R.string.cloud_service_limit, getString(R.string.speech_to_text),
                    getString(R.string.max_recordingTime_2h)))
            }
        }
    }

}
