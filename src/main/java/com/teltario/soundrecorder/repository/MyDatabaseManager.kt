/*
 * Mirrors the recordings table in memory and keeps it in step with the audio files in the record
 * folders, while passing summary, transcript, sentence and speaker calls straight to the DAO.
 * Construction opens the database and starts initialize(). Once the storage read permission is
 * held, initialize() starts a FolderFileObserver per watched folder, loads every row into _list
 * and _listFlow, and marks the state INITIALIZED. Recording writes go through insertRecordings,
 * updateRecordings and deleteRecordings on ioContext, which runs one task at a time. renewDatabase
 * reconciles rows with files: it drops missing or filtered rows, inserts untracked files, removes
 * orphan waveform files and migrates legacy names.
 */
package com.teltario.soundrecorder.repository

import android.Manifest
import android.content.Context
import android.os.FileObserver
import androidx.paging.PagingSource
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.recorder.FolderPathHelper
import com.teltario.soundrecorder.common.recorder.OsVersion
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.recorder.StorageType
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SortType
import com.teltario.soundrecorder.common.utils.tryLong
import com.teltario.soundrecorder.common.waveform.WaveformFile
import java.io.File
import java.io.FileFilter
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton class to handle interactions with [MyDatabase].
 */
class MyDatabaseManager(internal val context: Context) : RecordingRepository {

    /**
     * Built once, on first use, from every RecordFolder × StorageType × OsVersion combination. A
     * folder is kept only if it exists, or if it is the internal-storage S folder and mkdirs
     * succeeds. The list is never rebuilt, so a folder that appears later is neither watched nor
     * scanned by this instance.
     */
    private val observingFolders: List<File> by lazy {
        val paths = mutableListOf<File>()
        RecordFolder.entries.forEach { recordFolder ->
            StorageType.entries.forEach { storageType ->
                OsVersion.entries.forEach { osVersion ->
                    val path = FolderPathHelper.getFolder(context, storageType, osVersion, recordFolder)
                    // A missing folder is only created for internal storage on S; others are skipped.
                    if (!path.exists()) {
                        if (storageType != StorageType.INTERNAL || osVersion != OsVersion.S || !path.mkdirs()) {
                            // Works like continue: it returns only from the innermost forEach
                            // lambda, so the loop moves on to the next OsVersion without adding
                            // the path.
                            return@forEach
                        }
                    }
                    paths.add(path)
                }
            }
        }
        paths.toList()
    }

    /**
     * Filled once by initFileObserver. A non-empty list means the observers are already running,
     * and that method uses this as its guard.
     */
    private val fileObservers = ArrayList<FileObserver>()

    /**
     * _list is the mutable working copy. _listFlow publishes immutable snapshots of it
     * (initDatabase assigns _list.toList()), and queryAll, queryByPath and queryFlowById read only
     * those snapshots.
     */
    internal val _list = mutableListOf<Recording>()
    internal val _listFlow = MutableStateFlow<List<Recording>>(listOf())

    /** Files being recorded: kept in the database while their duration is not yet known. */
    private val pendingFiles = mutableSetOf<String>()

    /** Polls for the storage permission while initialize() cannot proceed without it. */
    private var permissionWaiter: Job? = null

    /**
     * Moves UNINITIALIZED → INITIALIZING → INITIALIZED inside initialize(). It stays UNINITIALIZED
     * while the read permission is missing.
     */
    private val _isInitialized = MutableStateFlow<InitializeState>(InitializeState.UNINITIALIZED)
    override val initializeState: StateFlow<InitializeState> = _isInitialized.asStateFlow()

    /**
     * limitedParallelism(1) makes every block sent to ioContext run one at a time, so DAO writes
     * and list updates from different callers are serialized. SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    private val ioContext = Dispatchers.IO.limitedParallelism(1) + SupervisorJob()
    internal val ioScope = CoroutineScope(ioContext)
    /**
     * Asks MyDatabase on every access, so MyDatabase.initialize must already have run.
     */
    internal val dao: MyDao
        get() = MyDatabase.dao()

    init {
        // Has to come before initialize(), whose coroutine reaches the DAO through the dao getter.
        MyDatabase.initialize(context)
        initialize()
    }

    /** Accepts non-empty, non-hidden audio files with a known extension. */
    internal val autoInsertFilter = FileFilter { file ->
        if (file.isDirectory) {
            // Directories are never treated as recordings.
            return@FileFilter false
        }
        // Zero-length files are skipped, as is any path that does not exist, since length()
        // returns 0 for it.
        if (file.length() == 0L) {
            return@FileFilter false
        }
        // The match is case-sensitive on the name's ending. "call.wav" passes, while "call.WAV"
        // and ".call.wav" (a hidden file) are rejected.
        for (type in FILE_TYPE) {
            if (file.name.endsWith(type)) {
                return@FileFilter !file.name.startsWith(".")
            }
        }
        false
    }

    override fun initialize() {
        // The state check and the INITIALIZING assignment have no suspension point between them
        // and run on the single-task ioContext. Two overlapping calls therefore cannot both get
        // past the check.
        ioScope.launch {
            if (_isInitialized.value != InitializeState.UNINITIALIZED) {
                AsusLog.w(TAG, "initialize(): State = ${_isInitialized.value}, skip.")
                return@launch
            }

            // Without permission the state stays UNINITIALIZED; waitForPermission() retries once it is
            // granted.
            if (!PermissionManager.hasPermission(context,  Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AsusLog.w(TAG, "initialize(): Permission not granted, skip.")
                waitForPermission()
                return@launch
            }

            // Set before the slow steps so that a repeat call made meanwhile is skipped.
            _isInitialized.value = InitializeState.INITIALIZING

            // Observers start before the table is loaded, so file events that arrive during
            // loading are not lost. After loading, the state flips and the startup renewal runs on
            // Dispatchers.Default as a child of this job.
            initFileObserver()
            initDatabase()
            _isInitialized.value = InitializeState.INITIALIZED
            launch(Dispatchers.Default) {
                renewDatabaseAtStartup()
            }
        }
    }

    /** Retries initialize() once the storage permission is granted. */
    private fun waitForPermission() {
        // Only one poller runs. Repeated permission failures reuse the active job.
        if (permissionWaiter?.isActive == true) return
        permissionWaiter = ioScope.launch {
            // delay suspends rather than blocks, so other work queued on ioContext goes on between
            // checks, which happen once per PERMISSION_POLL_INTERVAL (1 s).
            while (!PermissionManager.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                delay(PERMISSION_POLL_INTERVAL)
            }
            AsusLog.i(TAG, "waitForPermission(): Permission granted.")
            // Cleared before retrying, so a later failure inside initialize() can start a fresh
            // poller.
            permissionWaiter = null
            initialize()
        }
    }

    /** Load all recordings from the DAO into memory. */
    private fun initDatabase() {
        AsusLog.i(TAG, "initDatabase().")
        // Replaces rather than appends, so the in-memory list matches the table exactly.
        _list.clear()
        _list.addAll(dao.queryAll())
        _listFlow.value = _list.toList()
        AsusLog.i(TAG, "initDatabase(): done with ${queryAll().size} items.")
    }

    /** Check database integrity. */
    internal suspend fun renewDatabase() {
        AsusLog.i(TAG, "renewDatabase().")
        // True at most once per DURATION_CHECK_INTERVAL. It decides whether InvalidDataFilter also
        // checks durations.
        val durationCheck = needDurationCheck(context)
        val invalidDataFilter = InvalidDataFilter(durationCheck)
        // Reads the published snapshot, not the DAO.
        val database = queryAll()
        // partition puts entries matching the filter first, so invalidData holds the entries that
        // match it. Files still being recorded are kept.
        val (invalidData, validData) = database.partition { it.path !in pendingFiles && invalidDataFilter(it) }

        // Candidate files from every watched folder. listFiles returns null for an unreadable
        // folder, which is then skipped.
        val fileList = mutableListOf<File>()
        observingFolders.forEach { folder ->
            folder.listFiles(autoInsertFilter)?.let { fileList += it.toList() }
        }

        // Above 100 entries, one summary warning replaces the per-entry lines. The same rule
        // applies to the two blocks below.
        if (invalidData.isNotEmpty()) {
            if (invalidData.size > 100) {
                AsusLog.w(TAG, "renewDatabase(): ${invalidData.size} invalid data found, delete.")
            } else {
                invalidData.forEach {
                    AsusLog.d(TAG, "renewDatabase(): File not found or duration mismatch for $it, delete.")
                }
            }
            // Goes through the public delete, that is internalDelete with deleteFile = true.
            delete(invalidData)
        }

        // Remove data that not match the filter
        validData.filterNot { autoInsertFilter.accept(it.file) }.also {
            if (it.isNotEmpty()) {
                if (it.size > 100) {
                    AsusLog.w(TAG, "renewDatabase(): ${it.size} files not match the filter, remove from database.")
                } else {
                    it.forEach { recording ->
                        AsusLog.d(TAG, "renewDatabase(): File not match the filter for $recording, remove from database.")
                    }
                }
                internalDelete(it, false)
            }
        }

        // Built from validData, including rows just dropped for failing the filter. Their files
        // also fail the filter, so fileList cannot contain them and they are not re-inserted.
        val validDataPaths = validData.map { it.path }.toSet()
        // Each file that no kept row holds is paired with its last-modified time, sorted by
        // PairSecondComparator, and turned into a Recording. The insert order therefore follows
        // that comparator.
        val untrackedFiles = fileList.asSequence().filter(UntrackedPathFilter(validDataPaths)).map(FileToLastModifiedPair).
                                sortedWith(PairSecondComparator()).map(PairToRecording).toList()
        if (untrackedFiles.isNotEmpty()) {
            if (untrackedFiles.size > 100) {
                AsusLog.w(TAG, "renewDatabase(): ${untrackedFiles.size} untracked files found, insert.")
            } else {
                untrackedFiles.forEach {
                    AsusLog.d(TAG, "renewDatabase(): Insert untracked file into database: \"$it\"")
                }
            }
            insert(untrackedFiles)
        }

        // Delete waveform files that not match any data.
        val validDataIds = validData.map { it.id.toString() }
        // listFiles may return null, and then nothing is deleted.
        WaveformFile.listFiles(context)?.filter {
            it.nameWithoutExtension !in validDataIds
        }?.forEach {
            // Errors are swallowed, so one undeletable file does not stop cleanup of the rest.
            try {
                AsusLog.d(TAG, "renewDatabase(): Delete unused waveform file $it")
                it.delete()
            } catch (e: Exception) {
                // Ignore.
            }
        }

        // Rows that still carry a legacy caller name or phone number get a new file name built
        // from the title and those fields, with the fields cleared.
        validData.filter { it.legacyCallerName != null || it.legacyPhoneNumber != null }.also { legacyData ->
            val newData = legacyData.map {
                it.copyWithNewFilename(it.title, it.legacyCallerName, it.legacyPhoneNumber)
                    .copy(legacyCallerName = null, legacyPhoneNumber = null)
            }
            // The rows are updated with renameFile = false, then each file is moved separately
            // through renameByMediaStore, pairing old and new by position via zip.
            internalUpdate(newData, false)

            legacyData.zip(newData).forEach { (oldData, newData) ->
                AsusLog.d(TAG, "renewDatabase(): Update legacy recording $oldData to $newData")
                oldData.file.renameByMediaStore(newData.file)
            }
        }

        // Rows from before version 12 have folderId -1 and no sort keys, so no folder lists them.
        queryAll().filter { it != it.renewFolderIdAndSortKey() }.also {
            if (it.isNotEmpty()) internalUpdate(it, false)
        }

        AsusLog.i(TAG, "renewDatabase(): done with ${queryAll().size} items.")
    }

    private fun initFileObserver() {
        if (fileObservers.isNotEmpty()) {
            AsusLog.w(TAG, "initFileObserver(): Folders are already under observation, skip.")
            return
        }

        AsusLog.i(TAG, "initFileObserver().")
        // Shared by all observers, so they are held in references.
        val deleteJob = Ref.ObjectRef<Job?>()
        // One map shared by every observer, keyed by file.
        val filePathLocks: MutableMap<File, Job> = mutableMapOf()
        val deleteCandidates = Ref.ObjectRef<List<File>>()
        deleteCandidates.element = listOf()

        // The four events watched, with names for logging.
        val eventName = mapOf(
            FileObserver.DELETE to "DELETE",
            FileObserver.MOVED_FROM to "MOVED_FROM",
            FileObserver.MOVED_TO to "MOVED_TO",
            FileObserver.CLOSE_WRITE to "CLOSE_WRITE"
        )

        // ORs the four flags into the single mask passed to each observer.
        val eventMask = eventName.keys.reduce { acc, i -> acc or i }
        observingFolders.forEach { file ->
            fileObservers.add(FolderFileObserver(file, eventName, this, filePathLocks, deleteJob, deleteCandidates, eventMask))
        }

        // Watching starts only after every observer has been built.
        fileObservers.forEach { it.startWatching() }
    }

    private fun needDurationCheck(context: Context): Boolean {
        // Keeps its own timestamp in a named preferences file.
        val sp = context.getSharedPreferences("com.teltario.soundrecorder_preferences", Context.MODE_PRIVATE)
        // A missing or unreadable value counts as 0, so the first run always checks.
        val lastUpdateTime = sp.tryLong(DURATION_CHECK_KEY) ?: 0L
        val currentTime = System.currentTimeMillis()
        val intervalTime = currentTime - lastUpdateTime

        // DURATION_CHECK_INTERVAL is 604,800,000 ms (7 days). With last = 0 the interval equals
        // the current epoch time, far above it, so the result is true.
        val needCheck = intervalTime > DURATION_CHECK_INTERVAL
        AsusLog.d(TAG, "needDurationCheck(): $needCheck, lastUpdateTime=$lastUpdateTime, interval=$intervalTime")
        if (needCheck) {
            // The timestamp is stored as soon as a check is due, before renewDatabase has done it.
            // apply() writes asynchronously.
            sp.edit().putLong(DURATION_CHECK_KEY, System.currentTimeMillis()).apply()
            return true
        }
        return false
    }

    override suspend fun insert(recordings: List<Recording>): List<Long> = withContext(ioContext) {
        // Folder id and sort keys are derived before insert so that the folder queries and paged
        // sources see the new rows.
        insertRecordings(recordings.map { it.renewFolderIdAndSortKey() }, this@MyDatabaseManager)
    }

    /** @return the new row's id, or the id of the row that already holds this path */
    override suspend fun insert(recording: Recording): Long =
        insert(listOf(recording)).firstOrNull() ?: queryByPath(recording.path)?.id ?: 0L

    /** Keeps a file that is being recorded from being dropped for its unknown duration. */
    fun addPendingFileToWhiteList(path: String) {
        // Locked because recorders may call this from any thread.
        synchronized(pendingFiles) { pendingFiles += path }
    }

    /**
     * An empty list until initDatabase has published the first snapshot.
     */
    override fun queryAll(): List<Recording> = _listFlow.value

    override fun queryAllFlow(): StateFlow<List<Recording>> = _listFlow.asStateFlow()

    override fun queryFlowById(id: Long): Flow<Recording?> = QueryFlowByIdFlow(_listFlow, id)

    /** Reads the database, so it also finds rows before initialization. */
    override suspend fun queryById(id: Long): Recording? = withContext(ioContext) {
        dao.queryById(id)
    }

    override suspend fun queryByPath(filePath: String): Recording? {
        // A linear scan of the in-memory snapshot, so rows not yet published are not found.
        return _listFlow.value.find { it.path == filePath }
    }

    override suspend fun update(recordings: List<Recording>) {
        // Passes renameFile = true, unlike renewDatabase's internal updates.
        internalUpdate(recordings, true)
    }

    override suspend fun update(recording: Recording) {
        update(listOf(recording))
    }

    /**
     * delete(List<Recording>) and delete(List<Long>) erase to the same JVM signature, so one needs
     * a different JVM name.
     */
    @JvmName("deleteRecordings")
    suspend fun delete(recordings: List<Recording>) {
        internalDelete(recordings, true)
    }

    override suspend fun delete(ids: List<Long>) {
        // Ids are looked up in chunks of BATCH_OPERATION_SIZE, so 1200 ids become queries of 500,
        // 500 and 200. Ids with no row are silently dropped before deletion.
        delete(withContext(ioContext) { ids.chunked(BATCH_OPERATION_SIZE).flatMap { dao.queryByIds(it) } })
    }

    private suspend fun internalUpdate(recordings: List<Recording>, renameFile: Boolean) {
        withContext(ioContext) {
            // Sort keys and folder id are recomputed here as well, so callers need not keep them
            // in step.
            updateRecordings(recordings.map { it.renewFolderIdAndSortKey() }, this@MyDatabaseManager, renameFile)
        }
    }

    internal suspend fun internalDelete(recordings: List<Recording>, deleteFile: Boolean) {
        // Context of the caller, taken before switching to ioContext.
        val callerContext = coroutineContext
        withContext(ioContext) {
            // deleteRecordings receives the caller's context, captured above, rather than
            // ioContext.
            deleteRecordings(recordings, callerContext, this@MyDatabaseManager, deleteFile)
        }
    }

    /**
     * The when is exhaustive over SortType. Each branch is a DAO paging source restricted to the
     * folder's id.
     */
    override fun paged(folder: RecordFolder, sortType: SortType): PagingSource<Int, Recording> = when (sortType) {
        SortType.TIME -> dao.pagedByTime(folder.folderId)
        SortType.NAME -> dao.pagedByTitle(folder.folderId)
        SortType.CONTACT -> dao.pagedByCaller(folder.folderId)
    }

    /** @return the row index of [id] in [paged] for the same folder and order, or 0 (the top) when absent */
    override suspend fun getPositionOfItem(folder: RecordFolder, sortType: SortType, id: Long): Int = withContext(ioContext) {
        // Must use the same ordering as the matching paged() branch, or the index will not line up
        // with the rows on screen.
        when (sortType) {
            SortType.TIME -> dao.queryIdsByTime(folder.folderId)
            SortType.NAME -> dao.queryIdsByTitle(folder.folderId)
            SortType.CONTACT -> dao.queryIdsByCaller(folder.folderId)
        }.indexOf(id).coerceAtLeast(0)
    }

    override fun queryCountByFolder(folder: RecordFolder): Flow<Int> = dao.queryCountByFolder(folder.folderId)

    override suspend fun queryAllIds(): List<Long> = withContext(ioContext) { dao.queryAllIds() }

    override suspend fun queryAllIds(folder: RecordFolder): List<Long> = withContext(ioContext) {
        dao.queryAllIds(folder.folderId)
    }

    /** @return the highest N among titles "[prefixWithSpace]N", or 0 */
    override suspend fun getMaxFileNumber(prefixWithSpace: String): Long = withContext(ioContext) {
        // Reads the DAO, not the snapshot. With prefix "Rec ", titles "Rec 3", "Rec 12" and "Rec
        // x" give 12, because "x" fails toLongOrNull and is ignored.
        dao.queryAll().mapNotNull { recording ->
            recording.title.takeIf { it.startsWith(prefixWithSpace) }
                ?.substring(prefixWithSpace.length)?.toLongOrNull()
        }.maxOrNull() ?: 0L
    }

    suspend fun insertSummary(summary: Summary): Long = withContext(ioContext) {
        dao.insertSummary(summary)
    }

    suspend fun querySummaryById(id: Long): Summary? = withContext(ioContext) {
        dao.querySummaryById(id)
    }

    /**
     * Flow-returning queries call the DAO directly, without ioContext. Work runs only when the
     * flow is collected.
     */
    fun querySummaryFlowById(id: Long) = dao.querySummaryFlowById(id)

    suspend fun queryProcessingSummaries(): List<Summary> = withContext(ioContext) {
        dao.queryProcessingSummaries()
    }

    suspend fun querySummariesByRecordingId(recordingId: Long): List<Summary> = withContext(ioContext) {
        dao.querySummariesByRecordingId(recordingId)
    }
    fun querySummariesFlowByRecordingId(recordingId: Long) = dao.querySummariesFlowByRecordingId(recordingId)

    suspend fun deleteSummariesByRecordingId(recordingId: Long): Unit = withContext(ioContext) {
        dao.deleteSummariesByRecordingId(recordingId)
    }

    suspend fun deleteSummaryById(id: Long): Unit = withContext(ioContext) {
        dao.deleteSummaryById(id)
    }

    suspend fun updateSummary(summary: Summary): Unit = withContext(ioContext) {
        dao.updateSummary(summary)
    }

    /**
     * Unlike its neighbours, this runs in the caller's context rather than ioContext.
     */
    suspend fun deleteProcessingSummaries(): Int = dao.deleteProcessingSummaries()

    suspend fun insertTranscript(transcript: Transcript): Long = withContext(ioContext) {
        dao.insertTranscript(transcript)
    }

    suspend fun insertTranscriptWithSentences(transcript: Transcript, sentences: List<Sentence>): Long = withContext(ioContext) {
        // Inserts the transcript together with its sentences in one DAO call. The result is the
        // Long that the DAO returns.
        dao.insertTranscriptAndSentences(transcript, sentences)
    }

    suspend fun updateTranscript(transcript: Transcript): Unit = withContext(ioContext) {
        dao.updateTranscript(transcript)
    }

    suspend fun queryTranscriptById(id: Long): Transcript = withContext(ioContext) {
        dao.queryTranscriptById(id)
    }

    suspend fun queryTranscriptsByRecordingId(recordingId: Long): List<Transcript> = withContext(ioContext) {
        dao.queryTranscriptsByRecordingId(recordingId)
    }

    fun queryTranscriptsFlowByRecordingId(recordingId: Long) = dao.queryTranscriptsFlowByRecordingId(recordingId)

    suspend fun deleteTranscriptsByRecordingId(recordingId: Long): List<Long> = withContext(ioContext) {
        // Removes the transcripts and their sentences, returning the ids the DAO reports.
        dao.deleteTranscriptsAndSentencesByRecordingId(recordingId)
    }

    suspend fun deleteTranscriptById(id: Long): Unit = withContext(ioContext) {
        dao.deleteTranscriptWithSentences(id)
    }

    suspend fun insertSentences(sentences: List<Sentence>): List<Long> = withContext(ioContext) {
        dao.insertSentences(sentences)
    }

    suspend fun updateSentences(sentences: List<Sentence>): Unit = withContext(ioContext) {
        dao.updateSentences(sentences)
    }

    suspend fun updateSentence(sentence: Sentence): Unit = withContext(ioContext) {
        dao.updateSentence(sentence)
    }

    suspend fun deleteSentences(sentences: List<Sentence>): Unit = withContext(ioContext) {
        dao.deleteSentences(sentences)
    }

    suspend fun querySentencesByTranscriptId(transcriptId: Long): List<Sentence> = withContext(ioContext) {
        dao.querySentencesByTranscriptId(transcriptId)
    }

    fun querySentencesFlowByTranscriptId(transcriptId: Long) = dao.querySentencesFlowByTranscriptId(transcriptId)

    suspend fun queryProcessingTranscripts(): List<Transcript> = withContext(ioContext) {
        dao.queryProcessingTranscripts()
    }

    suspend fun insertSpeakerId(speakerId: SpeakerId): Long = withContext(ioContext) {
        dao.insertSpeakerId(speakerId)
    }

    suspend fun updateSpeakerId(speakerId: SpeakerId): Unit = withContext(ioContext) {
        dao.updateSpeakerId(speakerId)
    }

    suspend fun querySpeakerIdsByRecordingId(recordingId: Long): List<SpeakerId> = withContext(ioContext) {
        dao.querySpeakerIdsByRecordingId(recordingId)
    }

    fun querySpeakerIdsFlowByRecordingId(recordingId: Long) = dao.querySpeakerIdsFlowByRecordingId(recordingId)

    suspend fun deleteSpeakerIds(speakerIds: List<SpeakerId>): Unit = withContext(ioContext) {
        dao.deleteSpeakerIds(speakerIds)
    }

    suspend fun deleteSpeakerIdsByRecordingId(recordingId: Long): Unit = withContext(ioContext) {
        dao.deleteSpeakerIdsByRecordingId(recordingId)
    }

    suspend fun querySpeakerIdsBySpeaker(speaker: String): List<SpeakerId> = withContext(ioContext) {
        dao.querySpeakerIdsBySpeaker(speaker)
    }

    companion object {
        /**
         * Suffixes checked by autoInsertFilter.
         */
        private val FILE_TYPE = arrayOf(".amr", ".wav", ".aac", ".mp3")
        private const val TAG = "MyDatabaseManager"
        /**
         * Maximum ids per lookup in delete(ids).
         */
        private const val BATCH_OPERATION_SIZE = 500
        private const val DURATION_CHECK_KEY = "lastUpdateTime"
        private const val PERMISSION_POLL_INTERVAL = 1000L
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        private const val DURATION_CHECK_INTERVAL = 7 * 24 * 60 * 60 * 1000L

        /**
         * Volatile makes a fully built instance visible to other threads for the unlocked first
         * read in getInstance.
         */
        @Volatile
        private var instance: MyDatabaseManager? = null

        /**
         * Get an instance of [MyDatabaseManager]
         */
        fun getInstance(context: Context): MyDatabaseManager {
            // Double-checked locking: the local copy reads the volatile field once per check, and
            // the lock is taken only while no instance exists.
            var manager = instance
            if (manager == null) {
                synchronized(MyDatabaseManager::class.java) {
                    manager = instance
                    if (manager == null) {
                        // The application context is held rather than the caller's, since the
                        // singleton lives as long as the process.
                        manager = MyDatabaseManager(context.applicationContext)
                        instance = manager
                    }
                }
            }
            return manager!!
        }

        /** Queue a deleted file and restart the pending delete job. */
        internal fun deleteFile(
            deleteJob: Ref.ObjectRef<Job?>, deleteCandidates: Ref.ObjectRef<List<File>>, mgr: MyDatabaseManager, file: File
        ) {
            // Each new file cancels the pending job and restarts it with the grown candidate list.
            // A burst of delete events thus ends in one collectAndDeleteRecordings run over every
            // queued file, provided the earlier jobs were cancelled before they finished.
            deleteJob.element?.cancel()
            deleteCandidates.element = deleteCandidates.element + file
            deleteJob.element = mgr.ioScope.launch {
                collectAndDeleteRecordings(deleteCandidates, mgr)
            }
        }
    }
}
