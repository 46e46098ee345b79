/*
 * Finds speaker id rows whose speaker equals a fixed marker value, then clears all speaker id rows
 * of each recording they belong to.
 */
package com.teltario.soundrecorder.common.speaker

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.SpeakerIdRepository

internal suspend fun deleteUnfinishedSpeakerIds() {
    SpeakerIdRepository.querySpeakerIdsBySpeaker("PrOgReSsHoLdEr")
        .map { it.recordingId }
        .distinct()
        .forEach {
            AsusLog.i("SpeakerService", "onCreate: delete unfinished speaker ids for recording $it")
            // distinct() makes a recording with several marker rows get logged and deleted once.
            SpeakerIdRepository.deleteSpeakerIdsByRecordingId(it)
        }
}
