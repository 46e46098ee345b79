/*
 * Inserts recordings in batches of 500 and returns the new ids of all batches in order. Each batch
 * first has a missing duration or modified time read from the file, and is then logged. Any path
 * the manager already finds is dropped, and the rest goes to the DAO. The in-memory list and its
 * flow then get the copies stamped with their ids, or are reloaded from the DAO when the id count
 * does not match.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.readAudioDurationMs

/**
 * see [MyDatabaseManager.insert]
 */
internal suspend fun insertRecordings(
    recordings: List<Recording>,
    manager: MyDatabaseManager
): List<Long> {
    return recordings.chunked(500).map { chunk ->
        val chunkIds = chunk
            .map {
                // If either field is at or below zero, both are refreshed; an unreadable duration
                // becomes 0.
                if (it.duration <= 0 || it.lastModified <= 0) {
                    val duration = it.file.readAudioDurationMs() ?: 0
                    it.copy(duration = duration, lastModified = it.file.lastModified())
                } else {
                    it
                }
            }
            .apply {
                // A batch of 10 or more logs only its size, its first two items and its last, e.g.
                // "12 items. a, b ... l".
                when (size < 10) {
                    true -> forEach { AsusLog.d("MyDatabaseManager", "insert(): $it") }
                    false -> AsusLog.d(
                        "MyDatabaseManager",
                        "insert(): $size items. ${take(2).joinToString(", ")} ... ${last()}"
                    )
                }
            }
            .filter { recording ->
                if (manager.queryByPath(recording.path) == null) {
                    return@filter true
                }
                AsusLog.w("MyDatabaseManager", "insert(): ${recording.path} already exists, ignore.")
                return@filter false
            }
            .let {
                val ids = manager.dao.insert(it)
                // Ids are matched to recordings by position, so when the counts differ the list is
                // reloaded in full instead.
                if (ids.size == it.size) {
                    val recordingsInDb = mutableListOf<Recording>()
                    it.iterator().let { iterator ->
                        ids.iterator().let { iteratorId ->
                            while (iterator.hasNext() && iteratorId.hasNext()) {
                                recordingsInDb.add(iterator.next().copy(id = iteratorId.next()))
                            }
                        }
                    }
                    manager._list.addAll(recordingsInDb)
                    manager._listFlow.value = manager._list.toList()
                } else {
                    AsusLog.w(
                        "MyDatabaseManager",
                        "insert(): insert failed. ${it.size} items, ${ids.size} ids. Reset list."
                    )
                    manager._list.clear()
                    manager._list.addAll(manager.dao.queryAll())
                    manager._listFlow.value = manager._list.toList()
                }
                // Skipped duplicates get no id, so the result can be shorter than the input.
                ids
            }
        chunkIds
    }.flatten()
}
