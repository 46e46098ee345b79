/*
 * Keeps a local database of recordings in step with the audio files in a set of storage folders,
 * and reports row changes to registered listeners. Construction starts a coroutine that collects
 * the database's query-all flow into changeList, and posts INITIALIZE to a handler on a dedicated
 * thread. Once storage-read permission is granted, that message starts one FileObserver per folder
 * and reconciles the database against the disk in initDatabase. File events are filtered and
 * turned into handler messages, with deletes batched and moves paired into renames by short
 * delays, and are then applied to the database on the handler thread. Each database emission
 * passes through changeList, which repairs or drops incomplete rows, stores the snapshot and diffs
 * it against the previous one by id to notify listeners.
 */
package com.teltario.soundrecorder.provider

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.os.FileObserver
import android.os.HandlerThread
import android.provider.MediaStore
import com.teltario.soundrecorder.file.FolderPathHelper
import com.teltario.soundrecorder.file.OsVersion
import com.teltario.soundrecorder.file.StorageType
import com.teltario.soundrecorder.file.filename
import com.teltario.soundrecorder.file.getAudioUri
import com.teltario.soundrecorder.file.mimeType
import com.teltario.soundrecorder.file.readAudioDurationMs
import com.teltario.soundrecorder.list.RecordFolder
import com.teltario.soundrecorder.permission.PermissionManager
import com.teltario.soundrecorder.utils.EnumHandler
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.utils.tryLong
import com.teltario.soundrecorder.voip.Registry
import com.teltario.soundrecorder.waveform.WaveformFile
import java.io.File
import java.io.FileFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The [DbObserver] keeps track of [LocalDb]'s content, including information updates and content
 * status. Access [getList] returns a clone-list of data from local db;
 */
class DbObserver(
    @Suppress("MemberVisibilityCanBePrivate") val context: Context
) : Registry<DbObserver.Listener> {

    /**
     * Message kinds processed on ioThread; file events become FILE_* messages, and INITIALIZE and
     * RELEASE drive the lifecycle.
     */
    @Suppress("EnumEntryName")
    enum class Msg { INITIALIZE, FILE_CREATE, FILE_MOVE_FROM, FILE_RENAME, FILE_UPDATE, FILE_DELETE, RELEASE }

    /** A listener which will be notified when [LocalDb] updates. */
    interface Listener {
        /**
         * Called only with a non-empty list of clones built in changeList, so listeners may keep
         * or change the items without touching currentList.
         */
        fun onDataAdded(dataList: List<LocalData>)
        fun onDataRemoved(dataList: List<LocalData>)
        fun onDataUpdated(dataList: List<LocalData>)
    }

    companion object {
        /**
         * Suffixes are matched case-sensitively by fileFilter, so "a.wav" is accepted but "a.WAV"
         * and "a.mp3" are not.
         */
        private val FILE_TYPE = arrayOf(".amr", ".3gpp", ".wav", ".aac")
    }

    /** After [isInitialized] set to [true], it won't return to [false] even after [Msg.RELEASE]. */
    var isInitialized = false; private set

    /**
     * Computed on first use, which is initFileObserver during INITIALIZE, by walking every
     * combination of record folder, storage type and OS version and keeping the folders that
     * exist.
     */
    private val observingFolders: List<File> by lazy {
        val folders = mutableListOf<File>()
        RecordFolder.values().forEach { recordFolder ->
            StorageType.values().forEach { storageType ->
                OsVersion.values().forEach { osVersion ->
                    val folder = FolderPathHelper.getFolder(context, storageType, osVersion, recordFolder)
                    // Because of short-circuiting, mkdirs only runs for a missing INTERNAL/S
                    // folder, so that folder is created and observed while other missing folders
                    // are left out.
                    if (folder.exists() ||
                        (storageType == StorageType.INTERNAL && osVersion == OsVersion.S && folder.mkdirs())) {
                        folders.add(folder)
                    }
                }
            }
        }
        folders.toList()
    }

    /**
     * Runs the database-flow collector off the handler thread; RELEASE cancels it.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * A non-empty list means watching has already started, which initFileObserver uses to avoid
     * adding observers twice.
     */
    private val fileObservers = mutableListOf<FileObserver>()

    /**
     * Started at construction so that handler can be built on its looper; all Msg handling is
     * serialized on this one thread.
     */
    internal val ioThread = HandlerThread("AsrDbIoThread").apply { start() }

    /**
     * Database writes triggered by file events happen here, one message at a time, so create,
     * rename and delete for the same path are applied in posting order.
     */
    internal val handler = object : EnumHandler<Msg>(Msg.values(), ioThread.looper) {
        override fun handleMessage(what: Msg, os: Array<out Any?>?) {
            when (what) {
                Msg.INITIALIZE -> {
                    // The flag only becomes true after a successful pass, so a pass skipped for
                    // missing permission can be retried later through syncFiles.
                    if (isInitialized) {
                        AsusLog.w("DbObserver", "handleMessage($what): Already initialized, skip.")
                    } else if (PermissionManager.hasPermission(context,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Observers start before the reconciliation, so files that appear during
                        // initDatabase still produce events.
                        initFileObserver()
                        initDatabase()
                        isInitialized = true
                    } else {
                        AsusLog.w("DbObserver", "handleMessage($what): Permission not granted, skip.")
                    }
                }
                // The lookup by path keeps a file that is reported more than once, for example by
                // CREATE and then MOVED_TO, from getting duplicate rows.
                Msg.FILE_CREATE -> {
                    (os?.get(0) as? File)?.let { file -> // get created file
                        if (LocalDb.dao().query(file.path) == null) {
                            LocalDb.dao().insert(LocalData.fromPath(file.path))
                        }
                    }
                }
                // Sent on CLOSE_WRITE; because the lookup uses the same path, a match writes that
                // path back, and a miss inserts a new row for a file that finished writing.
                Msg.FILE_UPDATE -> {
                    val file = os?.get(0) as? File ?: return // get updated file
                    val data = LocalDb.dao().query(file.path)
                    if (data != null) {
                        // data found, update its path.
                        LocalDb.dao().update(LocalDataUpdate.Path(data.id, file.path))
                    } else {
                        // data not found, insert.
                        LocalDb.dao().insert(LocalData.fromPath(file.path))
                    }
                }
                // Old and new names come from pairing a pending MOVED_FROM with a MOVED_TO; if no
                // row holds the old path, nothing is written.
                Msg.FILE_RENAME -> {
                    val oldFile = os?.get(0) as? File // get old name
                    val newFile = os?.get(1) as? File // get new name
                    AsusLog.d("DbObserver", "handleMessage(): FILE_RENAME: $oldFile -> $newFile")
                    if (oldFile != null && newFile != null) {
                        val data = LocalDb.dao().query(oldFile.path)
                        if (data != null) {
                            LocalDb.dao().update(LocalDataUpdate.Path(data.id, newFile.path))
                        }
                    }
                }
                // Both cases carry a List<File> in the first argument; paths with no row are
                // ignored, so unfiltered DELETE events do no harm.
                Msg.FILE_DELETE, Msg.FILE_MOVE_FROM -> {
                    @Suppress("UNCHECKED_CAST")
                    val files = os?.firstOrNull() as? List<File> ?: return
                    val removeDataList = mutableListOf<LocalData>()
                    files.forEach { file ->
                        val data = LocalDb.dao().query(file.path)
                        if (data != null) {
                            removeDataList.add(data)
                        }
                    }
                    // Matched rows are removed in one DAO call, and then each removed row's
                    // waveform file is deleted.
                    if (removeDataList.isNotEmpty()) {
                        LocalDb.dao().delete(removeDataList.map { it.id })
                    }
                    // delete unused waveform
                    removeDataList.forEach { data ->
                        WaveformFile(context, data).delete()
                    }
                }
                // Looper.quitSafely still delivers messages that are already due but drops delayed
                // ones, such as pending FILE_DELETE batches; isInitialized stays true afterward.
                Msg.RELEASE -> {
                    fileObservers.forEach { it.stopWatching() }
                    ioScope.cancel()
                    currentList = null
                    ioThread.quitSafely()
                }
            }
        }
    }

    /**
     * Latest database snapshot, replaced by changeList on each emission; getList treats null as
     * released.
     */
    internal var currentList: List<LocalData>? = null

    /**
     * The collector is launched before INITIALIZE is posted, so changes made by initDatabase reach
     * changeList through the flow.
     */
    init {
        ioScope.launch { LocalDb.dao().queryAllFlow().collectLatest(::changeList) }
        // Starting from an empty list rather than null lets getList return an empty list before
        // the first emission.
        currentList = emptyList()

        // Fire msg to initialize
        handler.sendMessage(Msg.INITIALIZE)
    }

    /** Accepts non-empty, non-hidden audio files with a known suffix. */
    internal val fileFilter = FileFilter { file ->
        !file.isDirectory && file.length() != 0L &&
            FILE_TYPE.any { suffix -> file.name.endsWith(suffix) } &&
            !file.name.startsWith(".")
    }

    /**
     * Returns a mutable list of clones so callers can edit it freely; after RELEASE it logs a
     * warning and returns null.
     */
    fun getList() = currentList?.map { it.clone() }?.toMutableList()
        ?: null.also { AsusLog.w("DbObserver", "getList(): null.") }

    /**
     * Repeats INITIALIZE, which only has an effect if earlier attempts were skipped for lack of
     * permission.
     */
    fun syncFiles() {
        handler.sendMessage(Msg.INITIALIZE)
    }

    /**
     * Renames through the media store, not the file system, and returns true when at least one row
     * was updated and false on a missing URI or any exception.
     */
    fun renameByMediaStore(oldPath: String, newPath: String) = try {
        val oldFile = File(oldPath)
        val newFile = File(newPath)
        val oldUri = oldFile.getAudioUri(context)
        if (oldUri == null) {
            AsusLog.w("DbObserver", "renameByMediaStore(): " +
                    "Cannot find corresponding uri in mediaStore with file $oldPath")
            false
        } else {
            // A file already at the target with equal length and equal duration counts as the same
            // recording, so its media store entry is deleted to free the name.
            if (newFile.exists() && newFile.length() == oldFile.length() &&
                newFile.readAudioDurationMs() == oldFile.readAudioDurationMs()) {
                AsusLog.w("DbObserver",
                    "renameByMediaStore(): Same file found in \"$newPath\", delete it.")
                newFile.getAudioUri(context)?.let { newUri ->
                    context.contentResolver.delete(newUri, null)
                }
            }
            // TITLE, DISPLAY_NAME and MIME type are all taken from the new file name, so a new
            // suffix also changes the recorded MIME type.
            val newName = newPath.filename()
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, newName)
                put(MediaStore.Audio.Media.DISPLAY_NAME, newName)
                put(MediaStore.Audio.Media.MIME_TYPE, mimeType(newName))
            }
            context.contentResolver.update(oldUri, values, null, null) > 0
        }
    } catch (e: Exception) {
        AsusLog.e("DbObserver", "renameByMediaStore(): " +
            "Failed to rename file $oldPath -> $newPath.", e)
        false
    }

    /**
     * Runs on the handler thread during INITIALIZE: it drops rows whose files are gone or whose
     * duration changed, inserts untracked files, deletes orphan waveforms and moves legacy caller
     * fields into the new ones.
     */
    internal fun initDatabase() {
        AsusLog.i("DbObserver", "initDatabase().")
        // check invalid file within data
        val dataList = LocalDb.dao().queryAll().toMutableList()
        // Calling this records the current time, so the costly duration reread happens at most
        // about once a week.
        val needCheckDuration = context.needDurationCheck()
        // A row is invalid when its file is missing or, on a check pass, when the duration read
        // now is null or differs from the stored value; for example, 5000 stored against 4990 read
        // counts as invalid.
        val (invalidDataList, items) = dataList.partition { data ->
            when {
                !data.file().exists() -> true
                needCheckDuration -> {
                    val originalDuration = data.duration
                    val newDuration = data.path.readAudioDurationMs()
                    if (newDuration == null || originalDuration != newDuration) {
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        // dataList now holds only the surviving rows, which the later untracked-file and waveform
        // steps compare against.
        dataList.clear()
        dataList.addAll(items)

        if (invalidDataList.isNotEmpty()) {
            // Above 100 items, one summary line is logged instead of one line per row.
            if (invalidDataList.size > 100) {
                AsusLog.w("DbObserver", "initDatabase(): ${invalidDataList.size} invalid data " +
                        "found, delete.")
            } else {
                invalidDataList.forEach { data ->
                    AsusLog.d("DbObserver", "initDatabase(): File not found or duration mismatch " +
                            "for $data, delete.")
                }
            }
            // Deleting in chunks of 1,000 inside a single transaction splits 2,500 ids into calls
            // of 1000, 1000 and 500 that commit together.
            LocalDb.getInstance().runInTransaction {
                invalidDataList.chunked(1_000).forEach { list ->
                    AsusLog.v("DbObserver", "initDatabase(): Delete ${list.size} items.")
                    LocalDb.dao().delete(list.map { it.id })
                }
            }
        }

        // check untracked file outside data
        val validMedias = mutableListOf<File>()
        // listFiles returns null for an unreadable folder, and orEmpty turns that into no files.
        observingFolders.forEach { folder ->
            validMedias.addAll(folder.listFiles(fileFilter)?.toList().orEmpty())
        }
        val localMediaPath = dataList.map { it.path }.toSet()
        // Untracked files are inserted oldest first, ordered by lastModified, in chunks of 1,000
        // within one transaction.
        val insertMediaList = validMedias.filter { !localMediaPath.contains(it.path) && fileFilter.accept(it) }
            .map { Pair(it, it.lastModified()) }
            .sortedBy { pair -> pair.second }
            .map { pair -> pair.first }

        if (insertMediaList.isNotEmpty()) {
            if (insertMediaList.size > 100) {
                AsusLog.w("DbObserver", "initDatabase(): ${insertMediaList.size} untracked " +
                        "files found, insert.")
            } else {
                insertMediaList.forEach { file ->
                    AsusLog.d("DbObserver", "initDatabase(): Insert untracked file into database: " +
                            "\"${file.path}\"")
                }
            }
            LocalDb.getInstance().runInTransaction {
                insertMediaList.chunked(1_000).forEach { list ->
                    AsusLog.v("DbObserver", "initDatabase(): Insert ${list.size} items.")
                    LocalDb.dao().insert(list.map { file -> LocalData.fromPath(file.path) })
                }
            }
        }

        // check invalid waveform which its id does not exist in database
        val validMedia = dataList.map { it.id.toString() }
        // A waveform file is kept only if its name without extension equals the id of a surviving
        // row; the others are deleted one by one, and errors are ignored.
        WaveformFile.listFiles(context)?.filter {
            !validMedia.contains(it.nameWithoutExtension)
        }?.forEach { invalidLogFile ->
            try {
                AsusLog.d("DbObserver", "Delete unused waveform file $invalidLogFile")
                invalidLogFile.delete()
            } catch (e: Exception) { }
        }

        // check is necessary to amend legacy callingInfo
        val legacyCallingInfoList = dataList.filter { data ->
            data.legacyCallerName != null || data.legacyPhoneNumber != null
        }
        // The row is written with both legacy fields cleared before the new fields are set on the
        // clone, and newData.path is read after those assignments as the rename target.
        legacyCallingInfoList.forEach { data ->
            val newData = data.clone()
            val originalPath = newData.path
            val previousCallerName = newData.legacyCallerName
            val previousPhoneNumber = newData.legacyPhoneNumber
            newData.legacyCallerName = null
            newData.legacyPhoneNumber = null
            LocalDb.dao().update(newData)
            previousCallerName?.let { newData.callerName = previousCallerName }
            previousPhoneNumber?.let { newData.phoneNumber = previousPhoneNumber }
            AsusLog.d("DbObserver", "initDatabase(): Merge callingInfo into filename: " +
                "$originalPath -> ${newData.path}")
            renameByMediaStore(originalPath, newData.path)
        }
    }

    /**
     * Called by the flow collector on Dispatchers.IO with each full table snapshot; it swaps
     * currentList first, repairs rows and then diffs the old and new snapshots.
     */
    internal fun changeList(currentList: List<LocalData>) {
        AsusLog.v("DbObserver", "changeList(): ${currentList.size} items.")
        val previousList = this.currentList
        this.currentList = currentList

        // check is necessary to update duration and last modified time
        val updateDataList = mutableListOf<LocalData>()
        val deleteDataList = mutableListOf<LocalData>()
        // Only rows with duration at or below zero or lastModified equal to -1 are examined; the
        // rest are left as they are.
        currentList.filter { it.duration <= 0 || it.lastModified == -1L }.forEach { data ->
            try {
                if (!data.file().exists() || data.file().length() == 0L) { // check invalid file
                    AsusLog.w("DbObserver", "changeList(): File not found or empty for $data, " +
                            "remove it from database.")
                    deleteDataList.add(data)
                    return@forEach
                }

                val newData = data.clone()
                // read duration from file if needed
                if (newData.duration <= 0) {
                    // A null read becomes -1, so the next check sends the row to deletion.
                    newData.duration = newData.path.readAudioDurationMs() ?: -1
                    // remove data from list if duration found still invalid
                    if (newData.duration <= 0) {
                        AsusLog.w("DbObserver", "changeList(): Cannot get duration of " +
                                "${newData.path}, remove it from database.")
                        deleteDataList.add(newData)
                        return@forEach
                    }
                }
                // read last modified time from file if needed
                if (newData.lastModified == -1L) {
                    // The file was confirmed to exist above, so this reads its real modification
                    // time.
                    newData.lastModified = newData.file().lastModified()
                }
                updateDataList.add(newData)
            } catch (ex: Exception) {
                AsusLog.e("DbObserver", "changeList(): Initialize duration failed with \"$data\", " +
                    "remove from list.", ex)
                deleteDataList.add(data)
            }
        }

        // After these writes, the repaired rows no longer match the filter above, and the deleted
        // rows are gone from the table.
        if (updateDataList.isNotEmpty() || deleteDataList.isNotEmpty()) {
            LocalDb.getInstance().runInTransaction {
                updateDataList.chunked(1_000).forEach { chunkedList ->
                    AsusLog.v("DbObserver", "changeList(): Update ${chunkedList.size} items. List: $chunkedList")
                    LocalDb.dao().update(chunkedList)
                }
                updateDataList.clear()

                deleteDataList.chunked(1_000).forEach { chunkedList ->
                    AsusLog.v("DbObserver", "changeList(): Delete ${chunkedList.size} items. List: $chunkedList")
                    LocalDb.dao().delete(chunkedList.map { it.id })
                }
                deleteDataList.clear()
            }
        }

        // if no listener registered within, return directly
        if (registryListeners.isEmpty()) {
            return
        }

        // process and notify data list result
        val addDataList = ArrayList<LocalData>()
        val removeDataList = ArrayList<LocalData>()
        val updateList = ArrayList<LocalData>()
        // map to compare previous and current data by id
        val distinctiveMap = mutableMapOf<Int, Array<LocalData?>>()
        previousList?.forEach { data -> // collect previous data into map
            distinctiveMap[data.id] = arrayOf(data, null)
        }
        currentList.forEach { data -> // collect latest data into map
            if (distinctiveMap.containsKey(data.id)) distinctiveMap[data.id]?.set(1, data)
            else distinctiveMap[data.id] = arrayOf(null, data)
        }
        // The run block yields a non-null value, so the elvis branch runs only when there is no
        // previous row.
        distinctiveMap.values.forEach { pair -> // compare all data
            pair[0]?.run { // data in previous list
                if (pair[1] != null) { // and data also exists in current list, compare them
                    if ((path != pair[1]!!.path) || (duration != pair[1]!!.duration)
                        || tag != pair[1]!!.tag) { // changes found after compare path, duration and tag
                        updateList.add(pair[1]!!.clone())
                    }
                } else { // data in previous list but not in current, mark as removed
                    removeDataList.add(clone())
                }
            } ?: pair[1]?.run { // data not in previous list, but exists in current list, mark as added.
                addDataList.add(clone())
            }
        }

        // The three callbacks fire in the order added, removed, updated, and each fires only when
        // its list is non-empty.
        if (addDataList.isNotEmpty()) {
            notifyListeners { it.onDataAdded(addDataList) }
        }
        if (removeDataList.isNotEmpty()) {
            notifyListeners { it.onDataRemoved(removeDataList) }
        }
        if (updateList.isNotEmpty()) {
            notifyListeners { it.onDataUpdated(updateList) }
        }
    }

    /**
     * Creates one observer per folder for create, delete, close-write and move events; file events
     * are only translated into handler messages here.
     */
    internal fun initFileObserver() {
        if (fileObservers.isNotEmpty()) {
            AsusLog.w("DbObserver", "initFileObserver(): Folders are already under observation, skip.")
            return
        }

        AsusLog.i("DbObserver", "initFileObserver().")

        val observerMask = FileObserver.CREATE or FileObserver.DELETE or
                FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or
                FileObserver.MOVED_FROM

        observingFolders.forEach { folder ->
            fileObservers.add(object : FileObserver(folder, observerMask) {
                override fun onEvent(event: Int, path: String?) {
                    val file = path?.let { File(folder, path) }
                    // Masking with 0xFFFF drops the high flag bits of the inotify mask, so the
                    // event matches the plain constants below.
                    when (event and 0xFFFF) {
                        // CLOSE_WRITE marks the point when the file is fully written and usually
                        // non-empty, which makes it the main source of FILE_UPDATE.
                        FileObserver.CLOSE_WRITE -> {
                            if (fileFilter.accept(file)) {
                                AsusLog.d("DbObserver", "FileObserver.onEvent(CLOSE_WRITE): ${file?.path}")
                                handler.sendMessage(Msg.FILE_UPDATE, file)
                            } else {
                                AsusLog.d("DbObserver", "FileObserver.onEvent(CLOSE_WRITE): " +
                                        "Invalid audio file \"${file?.path}\", skip.")
                            }
                        }
                        // A file created empty fails the length test of fileFilter here and is
                        // picked up later by CLOSE_WRITE.
                        FileObserver.CREATE -> {
                            if (fileFilter.accept(file)) {
                                AsusLog.d("DbObserver", "FileObserver.onEvent(CREATE): ${file?.path}")
                                handler.sendMessage(Msg.FILE_CREATE, file)
                            } else {
                                AsusLog.d("DbObserver", "FileObserver.onEvent(CREATE): " +
                                        "Invalid audio file \"${file?.path}\", skip.")
                            }
                        }
                        // Pending delete batches are withdrawn and merged with this file into one
                        // batch, so deletes of a, then b within 200 ms become one message [a, b]
                        // sent 200 ms after b.
                        FileObserver.DELETE -> {
                            AsusLog.d("DbObserver", "FileObserver.onEvent(DELETE): ${file?.path}")
                            // merge pending deletions into a single delayed message.
                            @Suppress("UNCHECKED_CAST")
                            val oldFiles = handler.removeMessages(Msg.FILE_DELETE)
                                .mapNotNull { it.firstOrNull() as? List<File> }.flatten()
                            handler.sendMessageDelayed(Msg.FILE_DELETE, 200,
                                oldFiles + file)
                        }
                        // Moving a file out of a folder produces only MOVED_FROM, so the message
                        // runs as a delete after 100 ms unless a MOVED_TO claims it first.
                        FileObserver.MOVED_FROM -> {
                            // delay file move event handling, to ensure getting enough
                            // time to decide is it remove or rename.
                            AsusLog.d("DbObserver", "FileObserver.onEvent(MOVED_FROM): ${file?.path}")
                            if (file != null) {
                                handler.sendMessageDelayed(Msg.FILE_MOVE_FROM, 100,
                                    listOf(file))
                            }
                        }
                        // A filtered MOVED_TO withdraws all pending FILE_MOVE_FROM messages and
                        // takes the newest as the old name; a file that fails the filter leaves
                        // them to run as deletes.
                        FileObserver.MOVED_TO -> {
                            if (fileFilter.accept(file)) {
                                AsusLog.d("DbObserver", "FileObserver.onEvent(MOVED_TO): ${file?.path}")
                                @Suppress("UNCHECKED_CAST")
                                val oldFile = handler.removeMessages(Msg.FILE_MOVE_FROM)
                                    .lastOrNull()?.let { pair ->
                                        (pair.firstOrNull() as? List<File>)?.firstOrNull()
                                    }
                                if (oldFile != null) {
                                    handler.sendMessage(Msg.FILE_RENAME, oldFile, file)
                                } else {
                                    handler.sendMessage(Msg.FILE_CREATE, file)
                                }
                            } else {
                                AsusLog.d("DbObserver", "FileObserver.onEvent(MOVED_TO): " +
                                        "Invalid audio file \"${file?.path}\", skip.")
                            }
                        }
                        else -> {
                            AsusLog.d("DbObserver", "FileObserver.onEvent($event): unhandled event, file [${file?.path}]")
                        }
                    }
                }
            })
        }
        // Watching starts only after every observer has been created.
        fileObservers.forEach { it.startWatching() }
    }

    /**
     * Returns true when more than 604,800,000 ms (7 days) have passed since the stored time, with
     * a missing time counting as 0, and stores the current time whenever it returns true.
     */
    private fun Context.needDurationCheck(): Boolean {
        val sharedPreferences = getSharedPreferences("com.teltario.soundrecorder_preferences",
            Context.MODE_PRIVATE)
        val lastUpdateTime = sharedPreferences.tryLong("lastUpdateTime") ?: 0L
        val interval = System.currentTimeMillis() - lastUpdateTime
        val needCheck = interval > 7 * 24 * 60 * 60 * 1000
        AsusLog.d("DbObserver", "needDurationCheck(): $needCheck, lastUpdateTime=$lastUpdateTime, " +
            "interval=$interval")
        if (needCheck) {
            sharedPreferences.edit()
                .putLong("lastUpdateTime", System.currentTimeMillis())
                .apply()
            return true
        }
        return false
    }

}
