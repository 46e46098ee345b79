/*
 * Asks the speaker-id repository to delete the speaker id rows keyed by this recording's id.
 */
package com.teltario.soundrecorder.common.speaker

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.SpeakerIdRepository

internal suspend fun deleteSpeakerIdsForRecording(recording: Recording) {
    SpeakerIdRepository.deleteSpeakerIdsByRecordingId(recording.id)
}
