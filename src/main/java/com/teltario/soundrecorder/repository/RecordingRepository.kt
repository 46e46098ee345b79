/*
 * Declares the storage operations for recordings: single and batch insert and update, delete by
 * id, paged and counted views per folder, lookups by id, path and file-number prefix, and a
 * one-time initialization whose progress is published as a StateFlow. The companion object
 * implements the same interface by passing every call unchanged to one MyDatabaseManager. Callers
 * can therefore write RecordingRepository.insert(...) directly, while fakes can implement the
 * interface instead. Nothing here adds caching, threading or validation; each result and its
 * meaning come from the manager.
 */
package com.teltario.soundrecorder.repository

import androidx.paging.PagingSource
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.utils.SortType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface RecordingRepository {

    suspend fun insert(recording: Recording): Long

    suspend fun insert(recordings: List<Recording>): List<Long>

    suspend fun update(recording: Recording)

    suspend fun update(recordings: List<Recording>)

    suspend fun delete(ids: List<Long>)

    val initializeState: StateFlow<InitializeState>

    fun initialize()

    /**
     * A PagingSource can't be reused once it is invalidated, so a Pager's factory must call this
     * again for each new source rather than keep one instance.
     */
    fun paged(folder: RecordFolder, sortType: SortType): PagingSource<Int, Recording>

    suspend fun queryAllIds(): List<Long>

    suspend fun queryAllIds(folder: RecordFolder): List<Long>

    suspend fun queryById(id: Long): Recording?

    fun queryFlowById(id: Long): Flow<Recording?>

    /**
     * @param prefixWithSpace Example: ADC- or ASR-，ADR-
     * @return MAX file number relative to fileNamePrefix
     */
    suspend fun getMaxFileNumber(prefixWithSpace: String): Long

    suspend fun getPositionOfItem(folder: RecordFolder, sortType: SortType, id: Long): Int

    fun queryCountByFolder(folder: RecordFolder): Flow<Int>

    suspend fun queryByPath(filePath: String): Recording?

    /** The in-memory snapshot of all rows, filled once the repository is initialized. */
    fun queryAll(): List<Recording>

    /**
     * A StateFlow always holds a value, so a new collector gets the current list at once instead
     * of waiting for the next change.
     */
    fun queryAllFlow(): StateFlow<List<Recording>>

    companion object : RecordingRepository {

        // Built eagerly: App.appContext is read and getInstance is called when the companion
        // object is first initialized, not on the first database call.
        private val delegate: MyDatabaseManager =
            MyDatabaseManager.getInstance(App.appContext)

        // A getter, not a stored copy, so each read returns whatever flow the manager exposes at
        // that moment.
        override val initializeState: StateFlow<InitializeState>
            get() = delegate.initializeState

        override suspend fun insert(recording: Recording): Long {
            return delegate.insert(recording)
        }

        override suspend fun insert(recordings: List<Recording>): List<Long> {
            return delegate.insert(recordings)
        }

        override suspend fun update(recording: Recording) {
            delegate.update(recording)
        }

        override suspend fun update(recordings: List<Recording>) {
            delegate.update(recordings)
        }

        override suspend fun delete(ids: List<Long>) {
            delegate.delete(ids)
        }

        override fun initialize() {
            delegate.initialize()
        }

        // The return type is inferred from the manager's paged, and it must match
        // PagingSource<Int, Recording> for this override to compile.
        override fun paged(
            folder: RecordFolder,
            sortType: SortType
        ) = delegate.paged(folder, sortType)

        override suspend fun queryAllIds(): List<Long> {
            return delegate.queryAllIds()
        }

        override suspend fun queryAllIds(folder: RecordFolder): List<Long> {
            return delegate.queryAllIds(folder)
        }

        // Null when no row has this id.
        override suspend fun queryById(id: Long): Recording? {
            return delegate.queryById(id)
        }

        override fun queryFlowById(id: Long): Flow<Recording?> {
            return delegate.queryFlowById(id)
        }

        override suspend fun getMaxFileNumber(prefixWithSpace: String): Long {
            return delegate.getMaxFileNumber(prefixWithSpace)
        }

        override suspend fun getPositionOfItem(folder: RecordFolder, sortType: SortType, id: Long): Int {
            return delegate.getPositionOfItem(folder, sortType, id)
        }

        override fun queryCountByFolder(folder: RecordFolder): Flow<Int> {
            return delegate.queryCountByFolder(folder)
        }

        override suspend fun queryByPath(filePath: String): Recording? {
            return delegate.queryByPath(filePath)
        }

        override fun queryAll(): List<Recording> = delegate.queryAll()

        override fun queryAllFlow(): StateFlow<List<Recording>> = delegate.queryAllFlow()

    }

}
