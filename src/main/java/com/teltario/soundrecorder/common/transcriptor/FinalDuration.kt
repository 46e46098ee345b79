package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

// Waits until the stored recording reports a positive duration.
internal suspend fun finalDuration(recording: Recording) =
    RecordingRepository.queryFlowById(recording.id)
        .mapNotNull { it?.duration?.takeIf { it > 0 } }
        .first()
