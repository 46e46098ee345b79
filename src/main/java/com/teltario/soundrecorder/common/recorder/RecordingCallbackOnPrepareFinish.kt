/*
 * Handles the end of recorder preparation: it checks the prepare result and that the controller is
 * still Preparing, then starts the recorder and waveform capture. Next it resolves the output file
 * path, whitelists it and inserts a repository row, and only then moves the controller to the
 * Recording state and sends a start event to analytics. Each checked failure before the state
 * change calls startFailAndReset with INTERNAL_ERROR and returns early.
 */
package com.teltario.soundrecorder.common.recorder

import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.queryFilePath
import com.teltario.soundrecorder.repository.MyDatabaseManager
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import java.util.concurrent.CancellationException

internal class RecordingCallbackOnPrepareFinish(
    private val ready: Boolean,
    private val controller: RecordController
) {

    suspend operator fun invoke() {
        if (!ready) {
            controller.startFailAndReset(RecorderErrorCode.INTERNAL_ERROR)
            return
        }

        // The state is read once here, and its params are reused below for the Recording state and
        // for analytics.
        val state = controller._recorderState.value
        if (state !is RecorderState.Preparing) {
            controller.startFailAndReset(RecorderErrorCode.INTERNAL_ERROR)
            return
        }

        try {
            controller.recorder?.start()
            AsusLog.i("RecordController", "RecordingCallback.onPrepareFinish(): Recorder.startRecording done")
            controller.startWaveformRecording()
        } catch (e: Exception) {
            AsusLog.e("RecordController", "RecordingCallback.onPrepareFinish(): Recording failed.", e)
            // Cancellation is rethrown after logging, so coroutine cancellation still propagates
            // and is not turned into a start failure.
            if (e is CancellationException) throw e
            controller.startFailAndReset(RecorderErrorCode.INTERNAL_ERROR)
            return
        }

        val path = controller.uri?.queryFilePath(controller.service)
        if (path == null) {
            AsusLog.e("RecordController",
                "RecordingCallback.onPrepareFinish(): Cannot get path rom uri \"${controller.uri}\".")
            controller.startFailAndReset(RecorderErrorCode.INTERNAL_ERROR)
            return
        }
        MyDatabaseManager.getInstance(controller.service).addPendingFileToWhiteList(path)

        val recording = Recording(path = path)

        val id = RecordingRepository.insert(recording)
        // The id assigned by the repository is copied into the controller's recording, which the
        // non-null assertion below relies on.
        controller.recording = recording.copy(id = id)

        val params = state.params
        controller.setStateAndUpdateNotification(RecorderState.Recording(params, controller.recording!!))
        controller.updateProgress()

        // Phone call takes precedence over VoIP, and any other recording is a general one tagged
        // "SmartKey" or "None".
        when {
            state.params.isPhoneCall -> FirebaseAnalyticManager
                .createEvent(Fb.Event.START_PHONE_RECORD)
            state.params.isVoipCall -> FirebaseAnalyticManager
                .createEvent(Fb.Event.START_VOIP_RECORD)
                .putString(Fb.Label.VOIP_APP, state.params.voipInfo?.app?.name)
            else -> FirebaseAnalyticManager.createEvent(Fb.Event.START_GENERAL_RECORD)
                .putString(
                    Fb.Label.STARTUP_FROM,
                    when {
                        state.params.isSmartKey -> "SmartKey"
                        else -> "None"
                    }
                )
        }.send()
    }
}
