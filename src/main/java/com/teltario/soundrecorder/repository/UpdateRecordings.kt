/*
 * Writes updated recordings to the DAO in batches of 500. Each matching entry in the manager's
 * list is replaced by id, and the list is republished after each batch. With renameFile, a changed
 * path also renames the file.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.utils.AsusLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * see [MyDatabaseManager.internalUpdate]
 */
internal suspend fun CoroutineScope.updateRecordings(
    recordings: List<Recording>,
    manager: MyDatabaseManager,
    renameFile: Boolean
) {
    recordings.chunked(500).forEach { chunk ->
        ensureActive()
        manager.dao.update(chunk)
        chunk.forEach { recording ->
            val recordingInList = manager._list.indexOfFirst { it.id == recording.id }.takeIf { it != -1 }
            if (recordingInList != null) {
                val oldValue = manager._list[recordingInList]
                manager._list[recordingInList] = recording
                AsusLog.v("MyDatabaseManager", "internalUpdate(): $oldValue -> $recording")
                if (renameFile && oldValue.path != recording.path) {
                    oldValue.file.renameByMediaStore(recording.file)
                }
            }
        }
        manager._listFlow.value = manager._list.toList()
    }
}
