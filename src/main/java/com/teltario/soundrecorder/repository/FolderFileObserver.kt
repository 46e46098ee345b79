package com.teltario.soundrecorder.repository

import android.os.FileObserver
import com.teltario.soundrecorder.common.utils.AsusLog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "MyDatabaseManager"

class FolderFileObserver(
    private val folderFile: File,
    private val observingEvents: Map<Int, String>,
    private val manager: MyDatabaseManager,
    private val pendingDeleteJobs: MutableMap<File, Job>,
    private val deleteJob: Ref.ObjectRef<Job?>,
    private val filesToDelete: Ref.ObjectRef<List<File>>,
    mask: Int
) : FileObserver(folderFile, mask) {

    override fun onEvent(event: Int, filename: String?) {
        // Without a file name there is no path to map to a row.
        if (filename == null)
            return

        val file = File(folderFile, filename)
        val eventName = observingEvents[event] ?: event.toString()
        AsusLog.d(TAG, "FileObserver.onEvent($eventName): \"${file.path}\"")
        // Only the low 16 bits are compared, so flag bits set above them still match the plain
        // event constants. The log name lookup above uses the unmasked value, so a flagged event
        // logs as a number.
        when (event and 0xffff) {
            FileObserver.CLOSE_WRITE -> {
                if (!manager.autoInsertFilter.accept(file)) {
                    // The file is not audio file, skip.
                    AsusLog.d(TAG, "FileObserver.onEvent($eventName): " +
                            "Invalid audio file \"${file.path}\", skip.")
                    return
                }

                // Query before insert so repeated CLOSE_WRITE events on one file never add a
                // second row.
                manager.ioScope.launch {
                    val inserted = manager.queryByPath(file.path)
                    if (inserted == null) {
                        manager.insert(Recording(path = file.path))
                    }
                }
            }
            FileObserver.MOVED_FROM -> {
                // Deletion waits 100 ms so that a MOVED_TO for the same move can cancel this job,
                // turning it into a rename instead.
                val job = manager.ioScope.launch {
                    // Add a delay to determine whether is moving or delete.
                    delay(100)
                    MyDatabaseManager.deleteFile(deleteJob, filesToDelete, manager, file)
                }
                pendingDeleteJobs[file] = job
            }
            FileObserver.MOVED_TO -> {
                if (!manager.autoInsertFilter.accept(file)) {
                    // The file is not audio file, skip.
                    AsusLog.d(TAG, "FileObserver.onEvent($eventName): " +
                            "Invalid audio file \"${file.path}\", skip.")
                    return
                }

                // If the pendingDeleteJobs have element, bind them.
                val moveFrom = pendingDeleteJobs.keys.lastOrNull()
                pendingDeleteJobs.remove(moveFrom)?.cancel()


                manager.ioScope.launch {
                    // On MOVED_TO event, there are two cases:
                    // 1. Renaming a existing recording. We will get both "new path" and
                    //    "old path".
                    // 2. Moving recordings from other folder. We will get only "new path".
                    // IllegalState case: There is already a "new path".
                    val rename = if (moveFrom != null) manager.queryByPath(moveFrom.path) else null
                    val exist = manager.queryByPath(file.path)
                    // Both rows exist, so the new path wins and the old row is dropped. Its file
                    // is left alone because it now lives at the new path.
                    if (exist != null && rename != null) {
                        AsusLog.e(TAG, "FileObserver.onEvent(MOVED_TO): " +
                                "${exist.path} already exists, delete ${rename.path}.")
                        manager.internalDelete(listOf(rename), deleteFile = false)
                    } else if (exist == null) {
                        if (rename != null) {
                            // We should rename recording in the database.
                            AsusLog.d(TAG, "FileObserver.onEvent(MOVED_TO): Recording with new name not found, rename old recording.")
                            manager.update(
                                rename.copy(path = file.path)
                            )
                        } else {
                            // We can insert the file into the database.
                            AsusLog.d(TAG, "FileObserver.onEvent(MOVED_TO): Recording with new name not found, insert new recording.")
                            manager.insert(Recording(path = file.path))
                        }
                    }
                }
            }
            FileObserver.DELETE -> {
                // Collect the deleted files first, then delete all their row records together.
                MyDatabaseManager.deleteFile(deleteJob, filesToDelete, manager, file)
            }
            else -> {
                AsusLog.d(TAG, "FileObserver.onEvent($eventName): " +
                        "unhandled event, file [${file.path}]")
            }
        }
    }

}
