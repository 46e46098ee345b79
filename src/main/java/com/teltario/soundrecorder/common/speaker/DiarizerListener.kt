/*
 * Handles diarizer callbacks for one recording and pushes results into storage and the service's
 * state. Each identified segment is relabeled, inserted, appended to a caller-owned list and
 * republished as Processing state, with progress read from a caller-supplied counter. Finishing
 * sets Ready, while an error is written into a caller-owned holder and stops the audio decoder.
 */
package com.teltario.soundrecorder.common.speaker

import com.teltario.soundrecorder.common.tools.AudioDecoder
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.SpeakerId
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

internal class DiarizerListener(
    private val recording: Recording,
    private val speakerIds: MutableList<SpeakerId>,
    private val service: SpeakerService,
    private val totalShortsRead: Ref.IntRef,
    private val totalShorts: Int,
    private val errorCode: Ref.ObjectRef<Int>,
    private val audioDecoder: AudioDecoder,
) : ISpeakerDiarizer.Listener {
    /**
     * runBlocking holds the callback thread until the insert returns, so the generated id exists
     * before the segment joins the list.
     */
    override fun onSpeakerIdentifyResult(speakerId: SpeakerId) = runBlocking {
        // A diarizer speaker value of 2 is stored as "Speaker 2".
        speakerId.copy(
            recordingId = recording.id,
            speaker = "Speaker ${speakerId.speaker}",
        ).let {
            val id = SpeakerIdRepository.insert(it)
            val storedSpeakerId = it.copy(id = id)
            speakerIds.add(storedSpeakerId)
            AsusLog.d("SpeakerService", "onSpeakerIdentifyResult: $storedSpeakerId")
            service._speakerDiarizerState.value =
                SpeakerDiarizerState.Processing(recording, speakerIds, Progress(totalShortsRead.element, totalShorts))
        }
    }

    override fun onFinished() {
        AsusLog.i("SpeakerService", "onFinished")
        service._speakerDiarizerState.value = SpeakerDiarizerState.Ready
    }

    /**
     * Stopping the decoder cuts off further audio after a failure.
     */
    override fun onError(error: Int, message: String) {
        AsusLog.e("SpeakerService", "onError: $error, $message")
        errorCode.element = error
        audioDecoder.stop()
    }
}
