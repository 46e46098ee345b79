/*
 * Loads one recording by the fixed id from RecordingRepository and passes the nullable result back
 * unchanged.
 */
package com.teltario.soundrecorder.player_page

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import kotlinx.coroutines.CoroutineScope

internal class RecordingLoader(
    private val recId: Long
) {
    suspend operator fun invoke(scope: CoroutineScope): Recording? {
        return RecordingRepository.queryById(recId)
    }
}
