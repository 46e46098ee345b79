package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.waveform.WaveformFile
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private const val TAG = "MyDatabaseManager"

/**
 * Delete records that are no longer exist on the filesystem.
 */
internal suspend fun collectAndDeleteRecordings(
    filesToDelete: Ref.ObjectRef<List<File>>,
    manager: MyDatabaseManager
) {
    // Collect the filesToDelete so that we can delete their row records.

    // Delay a while and collect all the files before operating.
    delay(200)

    // The list is copied and reset before any suspending query, so files reported during the
    // queries go into the next batch.
    val filesToDeleteCopy = filesToDelete.element
    filesToDelete.element = listOf() // clear the collection

    val toDataDelete = filesToDeleteCopy.mapNotNull { file ->
        manager.queryByPath(file.path)
    }

    if (toDataDelete.isEmpty())
        return

    AsusLog.e(TAG, "FileObserver.onEvent(DELETE): ${toDataDelete.size} " +
            "recordings found, delete.")
    // Waveform files are removed only after their rows are deleted, and only for paths that had a
    // row.
    manager.delete(toDataDelete)
    // Delete the waveform file after delete the recording.
    toDataDelete.forEach { recording ->
        WaveformFile(manager.context, recording).delete()
    }
}
