/*
 * Defines the storage operations for transcripts and their sentences, and its companion object
 * implements them by forwarding every call to one MyDatabaseManager instance. Callers use the
 * interface name directly, for example TranscriptRepository.insert(transcript), with no instance
 * to construct. One-shot reads and writes are suspend functions, while the two Flow queries are
 * plain functions returning a stream the caller collects. The manager is created lazily from
 * App.appContext on the first call.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.App
import kotlinx.coroutines.flow.Flow

interface TranscriptRepository {

    suspend fun insert(transcript: Transcript): Long
    suspend fun insert(sentence: Sentence): Long
    suspend fun insert(sentences: List<Sentence>): List<Long>
    suspend fun insertWithSentences(transcript: Transcript, sentences: List<Sentence>): Long

    suspend fun queryTranscriptById(id: Long): Transcript
    suspend fun queryTranscriptsByRecordingId(recordingId: Long): List<Transcript>
    fun queryTranscriptFlowByRecordingId(recordingId: Long): Flow<List<Transcript>>
    suspend fun querySentencesByTranscriptId(transcriptId: Long): List<Sentence>
    fun querySentencesFlowByTranscriptId(transcriptId: Long): Flow<List<Sentence>>
    suspend fun queryProcessingTranscripts(): List<Transcript>

    suspend fun update(transcript: Transcript)
    suspend fun delete(transcript: Transcript)
    suspend fun deleteByRecordingId(recordingId: Long): List<Long>

    suspend fun update(sentences: List<Sentence>)
    suspend fun update(sentence: Sentence)

    suspend fun delete(sentences: List<Sentence>)

    /**
     * Because the companion object implements the interface, TranscriptRepository itself can be
     * passed wherever a TranscriptRepository value is expected.
     */
    companion object : TranscriptRepository {

        // by lazy defers getInstance until the first repository call and, in its default
        // synchronized mode, runs it only once even with concurrent callers.
        private val databaseManager by lazy {
            MyDatabaseManager.getInstance(App.appContext)
        }

        override suspend fun insert(transcript: Transcript): Long {
            return databaseManager.insertTranscript(transcript)
        }

        override suspend fun insert(sentence: Sentence): Long {
            // Wraps the sentence in a one-item list; first() throws NoSuchElementException if the
            // manager returns an empty list of ids.
            return databaseManager.insertSentences(listOf(sentence)).first()
        }

        override suspend fun insert(sentences: List<Sentence>): List<Long> {
            return databaseManager.insertSentences(sentences)
        }

        // Hands the transcript and its sentences to a single manager call,
        // insertTranscriptWithSentences, rather than to the separate insert paths above.
        override suspend fun insertWithSentences(transcript: Transcript, sentences: List<Sentence>): Long {
            return databaseManager.insertTranscriptWithSentences(transcript, sentences)
        }

        override suspend fun queryTranscriptById(id: Long): Transcript {
            return databaseManager.queryTranscriptById(id)
        }

        override suspend fun queryTranscriptsByRecordingId(recordingId: Long): List<Transcript> {
            return databaseManager.queryTranscriptsByRecordingId(recordingId)
        }

        override fun queryTranscriptFlowByRecordingId(recordingId: Long): Flow<List<Transcript>> {
            return databaseManager.queryTranscriptsFlowByRecordingId(recordingId)
        }

        override suspend fun querySentencesByTranscriptId(transcriptId: Long): List<Sentence> {
            return databaseManager.querySentencesByTranscriptId(transcriptId)
        }

        override fun querySentencesFlowByTranscriptId(transcriptId: Long): Flow<List<Sentence>> {
            return databaseManager.querySentencesFlowByTranscriptId(transcriptId)
        }

        override suspend fun queryProcessingTranscripts(): List<Transcript> {
            return databaseManager.queryProcessingTranscripts()
        }

        override suspend fun update(transcript: Transcript) {
            databaseManager.updateTranscript(transcript)
        }

        override suspend fun delete(transcript: Transcript) {
            // Only the id is passed on, so the other fields of the given transcript play no part
            // in which row is deleted.
            databaseManager.deleteTranscriptById(transcript.id)
        }

        override suspend fun deleteByRecordingId(recordingId: Long): List<Long> {
            // Returns the list of Long values produced by deleteTranscriptsByRecordingId
            // unchanged.
            return databaseManager.deleteTranscriptsByRecordingId(recordingId)
        }

        override suspend fun update(sentences: List<Sentence>) {
            databaseManager.updateSentences(sentences)
        }

        override suspend fun update(sentence: Sentence) {
            databaseManager.updateSentence(sentence)
        }

        override suspend fun delete(sentences: List<Sentence>) {
            databaseManager.deleteSentences(sentences)
        }
    }
}
