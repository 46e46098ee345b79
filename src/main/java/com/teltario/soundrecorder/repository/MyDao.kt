/*
 * Gives Room-generated access to recordings, summaries, transcripts, sentences and speaker
 * entries. Most methods are abstract and Room writes their bodies; three open @Transaction methods
 * chain those generated calls so that a transcript and its sentences are written or removed
 * together. Sentences point to a transcript through transcript_id, while summaries, transcripts
 * and speaker entries point to a recording through recordingId. Each PagingSource query shares its
 * ORDER BY with one id-list query, so position i in the id list is item i of that paged source.
 * Flow-returning queries emit again whenever Room sees their table change.
 */
package com.teltario.soundrecorder.repository

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room access to every table of [MyDatabase]. All values go in as query parameters.
 *
 * Recordings of one folder are listed newest first by time (ties: higher id first), and by title
 * or caller in case-insensitive ascending order (ties: lower id first).
 */
@Dao
abstract class MyDao {

    // region Recordings

    @Query("SELECT * FROM recorderMap")
    abstract fun queryAll(): List<Recording>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM recorderMap WHERE id = :id")
    abstract fun queryById(id: Long): Recording?

    @Query("SELECT * FROM recorderMap WHERE id IN (:ids)")
    abstract fun queryByIds(ids: List<Long>): List<Recording>

    /**
     * Room returns the new row ids in the same order as the input list; with the default conflict
     * strategy a clashing primary key makes the whole call throw.
     */
    @Insert
    abstract fun insert(recordings: List<Recording>): List<Long>

    /**
     * Rows are matched by primary key, and an entry with no matching row is skipped without error.
     */
    @Update
    abstract fun update(recordings: List<Recording>)

    /**
     * Removes recorderMap rows only; the summary, transcript, sentence and speaker delete methods
     * below are separate calls. An empty list matches nothing.
     */
    @Query("DELETE FROM recorderMap WHERE id IN (:ids)")
    abstract fun delete(ids: List<Long>)

    @Query("SELECT id FROM recorderMap")
    abstract fun queryAllIds(): List<Long>

    /**
     * The overload narrows the ids to one folder; it adds no ordering.
     */
    @Query("SELECT id FROM recorderMap WHERE folderId = :folderId")
    abstract fun queryAllIds(folderId: Int): List<Long>

    /**
     * The Flow emits again on every change to recorderMap, not only on changes within this folder.
     */
    @Query("SELECT COUNT(*) FROM recorderMap WHERE folderId = :folderId")
    abstract fun queryCountByFolder(folderId: Int): Flow<Int>

    /**
     * Newest first; rows with equal lastModified fall back to id, so page boundaries stay stable
     * between loads. queryIdsByTime uses the same ordering.
     */
    @Query("SELECT * FROM recorderMap WHERE folderId = :folderId ORDER BY lastModified DESC, id DESC")
    abstract fun pagedByTime(folderId: Int): PagingSource<Int, Recording>

    /**
     * In SQLite, NOCASE folds only ASCII letters, so "apple" and "Apple" sort together but
     * accented capitals do not fold. queryIdsByTitle uses the same ordering.
     */
    @Query("SELECT * FROM recorderMap WHERE folderId = :folderId ORDER BY sortKeyTitle COLLATE NOCASE ASC, id ASC")
    abstract fun pagedByTitle(folderId: Int): PagingSource<Int, Recording>

    @Query("SELECT * FROM recorderMap WHERE folderId = :folderId ORDER BY sortKeyCaller COLLATE NOCASE ASC, id ASC")
    abstract fun pagedByCaller(folderId: Int): PagingSource<Int, Recording>

    /**
     * Same ORDER BY as pagedByTime, so this list can stand in for the paged rows when only ids are
     * needed.
     */
    @Query("SELECT id FROM recorderMap WHERE folderId = :folderId ORDER BY lastModified DESC, id DESC")
    abstract fun queryIdsByTime(folderId: Int): List<Long>

    @Query("SELECT id FROM recorderMap WHERE folderId = :folderId ORDER BY sortKeyTitle COLLATE NOCASE ASC, id ASC")
    abstract fun queryIdsByTitle(folderId: Int): List<Long>

    @Query("SELECT id FROM recorderMap WHERE folderId = :folderId ORDER BY sortKeyCaller COLLATE NOCASE ASC, id ASC")
    abstract fun queryIdsByCaller(folderId: Int): List<Long>

    // endregion

    // region Summaries

    @Insert
    abstract fun insertSummary(summary: Summary): Long

    /**
     * Matched by the summary's primary key; it does nothing if that row is gone.
     */
    @Update
    abstract fun updateSummary(summary: Summary)

    /**
     * Returns null when the summary is missing.
     */
    @Query("SELECT * FROM summary_table WHERE id = :id")
    abstract fun querySummaryById(id: Long): Summary?

    @Query("SELECT * FROM summary_table WHERE id = :id")
    abstract fun querySummaryFlowById(id: Long): Flow<Summary?>

    @Query("SELECT * FROM summary_table WHERE recordingId = :recordingId")
    abstract fun querySummariesByRecordingId(recordingId: Long): List<Summary>

    /**
     * Emits the recording's summaries again whenever summary_table changes.
     */
    @Query("SELECT * FROM summary_table WHERE recordingId = :recordingId")
    abstract fun querySummariesFlowByRecordingId(recordingId: Long): Flow<List<Summary>?>

    /** A summary in progress has a progress; a finished one has none. */
    @Query("SELECT * FROM summary_table WHERE progress IS NOT NULL")
    abstract fun queryProcessingSummaries(): List<Summary>

    /**
     * The only suspend method here; Room runs it off the caller's thread and returns the number of
     * rows removed.
     */
    @Query("DELETE FROM summary_table WHERE progress IS NOT NULL")
    abstract suspend fun deleteProcessingSummaries(): Int

    /**
     * Clears every summary of the recording, finished or in progress.
     */
    @Query("DELETE FROM summary_table WHERE recordingId = :recordingId")
    abstract fun deleteSummariesByRecordingId(recordingId: Long)

    @Query("DELETE FROM summary_table WHERE id = :id")
    abstract fun deleteSummaryById(id: Long)

    // endregion

    // region Transcripts and sentences

    @Insert
    abstract fun insertTranscript(transcript: Transcript): Long

    @Update
    abstract fun updateTranscript(transcript: Transcript)

    /**
     * Looks up one transcript by primary key; callers pass an id they already hold.
     */
    @Query("SELECT * FROM transcript_table WHERE id = :id")
    abstract fun queryTranscriptById(id: Long): Transcript

    @Query("SELECT * FROM transcript_table WHERE recordingId = :recordingId")
    abstract fun queryTranscriptsByRecordingId(recordingId: Long): List<Transcript>

    @Query("SELECT * FROM transcript_table WHERE recordingId = :recordingId")
    abstract fun queryTranscriptsFlowByRecordingId(recordingId: Long): Flow<List<Transcript>>

    /** A transcript in progress has a progress; a finished one has none. */
    @Query("SELECT * FROM transcript_table WHERE progress IS NOT NULL")
    abstract fun queryProcessingTranscripts(): List<Transcript>

    /**
     * An empty list deletes nothing; sentences of these transcripts are left in place.
     */
    @Query("DELETE FROM transcript_table WHERE id IN (:ids)")
    abstract fun deleteTranscripts(ids: List<Long>)

    /** The sentences take the new transcript's id. */
    @Transaction
    open fun insertTranscriptAndSentences(transcript: Transcript, sentences: List<Sentence>): Long {
        // The transcript goes in first because its generated id is what the sentences need.
        val id = insertTranscript(transcript)
        // copy leaves the caller's sentences untouched; since this runs in one transaction, a
        // failed sentence insert also undoes the transcript insert.
        insertSentences(sentences.map { it.copy(transcriptId = id) })
        return id
    }

    /** @return the ids of the deleted transcripts */
    @Transaction
    open fun deleteTranscriptsAndSentencesByRecordingId(recordingId: Long): List<Long> {
        // Ids are gathered before any deletion. For example, transcripts 4 and 7 clear the
        // sentences with transcript_id 4 or 7, then both transcripts, and the method returns [4,
        // 7]. With no transcripts, all three steps work on an empty list.
        val ids = queryTranscriptsByRecordingId(recordingId).map { it.id }
        deleteSentencesByTranscriptIds(ids)
        deleteTranscripts(ids)
        return ids
    }

    @Transaction
    open fun deleteTranscriptWithSentences(id: Long) {
        // Same order as the recording-wide delete; an unknown id removes nothing.
        deleteSentencesByTranscriptIds(listOf(id))
        deleteTranscripts(listOf(id))
    }

    /**
     * Returns the new sentence ids in input order.
     */
    @Insert
    abstract fun insertSentences(sentences: List<Sentence>): List<Long>

    @Update
    abstract fun updateSentences(sentences: List<Sentence>)

    @Update
    abstract fun updateSentence(sentence: Sentence)

    /**
     * Matches rows by the primary key of each Sentence.
     */
    @Delete
    abstract fun deleteSentences(sentences: List<Sentence>)

    @Query("DELETE FROM sentence_table WHERE transcript_id IN (:transcriptIds)")
    abstract fun deleteSentencesByTranscriptIds(transcriptIds: List<Long>)

    /**
     * Playback order: sentences sorted by start, with equal starts ordered by id.
     */
    @Query("SELECT * FROM sentence_table WHERE transcript_id = :transcriptId ORDER BY start, id")
    abstract fun querySentencesByTranscriptId(transcriptId: Long): List<Sentence>

    @Query("SELECT * FROM sentence_table WHERE transcript_id = :transcriptId ORDER BY start, id")
    abstract fun querySentencesFlowByTranscriptId(transcriptId: Long): Flow<List<Sentence>>

    // endregion

    // region Speaker ids

    @Insert
    abstract fun insertSpeakerId(speakerId: SpeakerId): Long

    @Update
    abstract fun updateSpeakerId(speakerId: SpeakerId)

    /**
     * Speaker entries in time order, with ties broken by id.
     */
    @Query("SELECT * FROM speaker_table WHERE recordingId = :recordingId ORDER BY startTime, id")
    abstract fun querySpeakerIdsByRecordingId(recordingId: Long): List<SpeakerId>

    @Query("SELECT * FROM speaker_table WHERE recordingId = :recordingId ORDER BY startTime, id")
    abstract fun querySpeakerIdsFlowByRecordingId(recordingId: Long): Flow<List<SpeakerId>>

    /**
     * An exact match across all recordings; the default BINARY collation makes it case-sensitive.
     */
    @Query("SELECT * FROM speaker_table WHERE speaker = :speaker")
    abstract fun querySpeakerIdsBySpeaker(speaker: String): List<SpeakerId>

    /**
     * Rows are found by the primary key of each given entity.
     */
    @Delete
    abstract fun deleteSpeakerIds(speakerIds: List<SpeakerId>)

    @Query("DELETE FROM speaker_table WHERE recordingId = :recordingId")
    abstract fun deleteSpeakerIdsByRecordingId(recordingId: Long)

    // endregion
}
