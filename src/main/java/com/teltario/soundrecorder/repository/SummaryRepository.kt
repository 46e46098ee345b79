/*
 * Defines the summary store and, through its companion object, supplies the implementation, so
 * callers write SummaryRepository.insert(...) without holding an instance. Every call is forwarded
 * to the MyDatabaseManager singleton. The suspend methods return their results once, while the
 * Flow methods return streams from the manager.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.App
import kotlinx.coroutines.flow.Flow

interface SummaryRepository  {

    suspend fun insert(summary: Summary): SummaryId
    suspend fun update(summary: Summary)
    suspend fun delete(summary: Summary)

    suspend fun queryById(id: SummaryId): Summary?
    fun queryFlowById(id: SummaryId): Flow<Summary?>

    suspend fun queryByRecordingId(recordingId: RecordingId): List<Summary>
    fun queryFlowByRecordingId(recordingId: RecordingId): Flow<List<Summary>?>

    suspend fun queryProcessingSummaries(): List<Summary>
    suspend fun deleteProcessingSummaries(): Int

    suspend fun deleteByRecordingId(recordingId: RecordingId)

    companion object : SummaryRepository {

        // Built on first use from App.appContext and then reused for every later call.
        private val databaseManager by lazy {
            MyDatabaseManager.getInstance(App.appContext)
        }

        override suspend fun insert(summary: Summary): SummaryId {
            return databaseManager.insertSummary(summary)
        }

        override suspend fun update(summary: Summary) {
            return databaseManager.updateSummary(summary)
        }

        // Only the id is passed on, so the other fields of the given summary do not affect which
        // row is removed.
        override suspend fun delete(summary: Summary) {
            return databaseManager.deleteSummaryById(summary.id)
        }

        override suspend fun queryById(id: SummaryId): Summary? {
            return databaseManager.querySummaryById(id)
        }

        override fun queryFlowById(id: SummaryId): Flow<Summary?> {
            return databaseManager.querySummaryFlowById(id)
        }

        override suspend fun queryByRecordingId(recordingId: RecordingId): List<Summary> {
            return databaseManager.querySummariesByRecordingId(recordingId)
        }

        override fun queryFlowByRecordingId(recordingId: RecordingId): Flow<List<Summary>?> {
            return databaseManager.querySummariesFlowByRecordingId(recordingId)
        }

        // This pair lets callers list and clear the summaries the manager reports as processing;
        // the delete returns the manager's Int result unchanged.
        override suspend fun queryProcessingSummaries(): List<Summary> {
            return databaseManager.queryProcessingSummaries()
        }

        override suspend fun deleteProcessingSummaries(): Int {
            return databaseManager.deleteProcessingSummaries()
        }

        override suspend fun deleteByRecordingId(recordingId: RecordingId) {
            return databaseManager.deleteSummariesByRecordingId(recordingId)
        }
    }
}
