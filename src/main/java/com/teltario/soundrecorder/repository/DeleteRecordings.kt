/*
 * Deletes recordings in batches of 500. Each batch is removed from the DAO by id, dropped from the
 * manager's in-memory list, and the list is republished to the flow. If deleteFile is set, the
 * batch's files are then deleted on disk and through the content resolver.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.getAudioUri
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * see [MyDatabaseManager.internalDelete]
 */
internal suspend fun CoroutineScope.deleteRecordings(
    recordings: List<Recording>,
    outerContext: CoroutineContext,
    manager: MyDatabaseManager,
    deleteFile: Boolean
) {
    recordings.chunked(500).forEach { chunk ->
        if (!outerContext.isActive || !isActive) {
            return
        }
        manager.dao.delete(chunk.map(Recording::id))
        manager._list.removeAll(ChunkMembershipFilter(chunk))
        manager._listFlow.value = manager._list.toList()
        if (!deleteFile) {
            return@forEach
        }
        // Files without an audio URI stay on disk. A failed or throwing file delete is only
        // logged, and the resolver delete still runs.
        chunk.forEach { recording ->
            recording.file.getAudioUri()?.let { audioFile ->
                @Suppress("BlockingMethodInNonBlockingContext")
                try {
                    if (recording.file.delete()) {
                        AsusLog.d("MyDatabaseManager", "delete(): delete ${recording.file} success.")
                    } else {
                        AsusLog.w("MyDatabaseManager", "delete(): delete ${recording.file} fail.")
                    }
                } catch (e: Exception) {
                    AsusLog.e("MyDatabaseManager", "delete(): delete ${recording.file} fail.", e)
                }
                manager.context.contentResolver.delete(audioFile, null, null)
            }
        }
    }
}
