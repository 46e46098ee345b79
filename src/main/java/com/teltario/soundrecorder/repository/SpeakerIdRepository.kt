/*
 * Declares insert, update, query and delete operations for SpeakerId rows, and its companion
 * object implements them by passing each call to the matching SpeakerId method of
 * MyDatabaseManager. Unlike RecordingRepository, the manager is obtained through by lazy, so
 * App.appContext is read on the first call rather than when the companion is initialized. The
 * default lazy mode is synchronized, so concurrent first calls run getInstance only once.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.App
import kotlinx.coroutines.flow.Flow

interface SpeakerIdRepository {

    suspend fun insert(speakerId: SpeakerId): Long

    suspend fun update(speakerId: SpeakerId)

    /**
     * One-shot read; querySpeakerIdsFlowByRecordingId below returns a Flow for callers that need
     * to follow changes.
     */
    suspend fun querySpeakerIdsByRecordingId(recordingId: Long): List<SpeakerId>

    fun querySpeakerIdsFlowByRecordingId(recordingId: Long): Flow<List<SpeakerId>>

    suspend fun deleteSpeakerIds(speakerIds: List<SpeakerId>)

    suspend fun deleteSpeakerIdsByRecordingId(recordingId: Long)

    /**
     * Not scoped to a recording: the speaker string is the only filter passed on.
     */
    suspend fun querySpeakerIdsBySpeaker(speaker: String): List<SpeakerId>

    companion object : SpeakerIdRepository {

        private val databaseManager: MyDatabaseManager by lazy {
            MyDatabaseManager.getInstance(App.appContext)
        }

        override suspend fun insert(speakerId: SpeakerId): Long {
            return databaseManager.insertSpeakerId(speakerId)
        }

        override suspend fun update(speakerId: SpeakerId) {
            databaseManager.updateSpeakerId(speakerId)
        }

        override suspend fun querySpeakerIdsByRecordingId(recordingId: Long): List<SpeakerId> {
            return databaseManager.querySpeakerIdsByRecordingId(recordingId)
        }

        override fun querySpeakerIdsFlowByRecordingId(recordingId: Long): Flow<List<SpeakerId>> {
            return databaseManager.querySpeakerIdsFlowByRecordingId(recordingId)
        }

        override suspend fun deleteSpeakerIds(speakerIds: List<SpeakerId>) {
            databaseManager.deleteSpeakerIds(speakerIds)
        }

        override suspend fun deleteSpeakerIdsByRecordingId(recordingId: Long) {
            databaseManager.deleteSpeakerIdsByRecordingId(recordingId)
        }

        override suspend fun querySpeakerIdsBySpeaker(speaker: String): List<SpeakerId> {
            return databaseManager.querySpeakerIdsBySpeaker(speaker)
        }


    }


}
