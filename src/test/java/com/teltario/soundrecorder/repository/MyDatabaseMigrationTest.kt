/*
 * Builds a schema-version-11 database by hand with raw SQL and fills it with one recording, one
 * transcript and one sentence. It then lets the repository open the database and checks that the
 * rows survive with their ids and links. The raw file is written and closed before RepositoryReset
 * opens the database, so the repository's opening sees version 11. The folder check is polled
 * because it holds only once the row carries GENERAL's folder id.
 */
package com.teltario.soundrecorder.repository

import android.database.sqlite.SQLiteDatabase
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.utils.SortType
import com.teltario.soundrecorder.repository.RepositoryReset.audio
import com.teltario.soundrecorder.repository.RepositoryReset.awaitThat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A database file left by version 11 of the schema. */
@RunWith(RobolectricTestRunner::class)
class MyDatabaseMigrationTest {

    @Test
    fun aVersion11DatabaseOpensWithItsRowsKept() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val memo = audio(RecordFolder.GENERAL, "Old 1.wav", 1500)
        // mkdirs because the databases directory may not exist yet in a fresh test.
        val file = app.getDatabasePath("voice.recorder.v2.db").apply { parentFile!!.mkdirs() }
        // use closes this handle before the repository opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE recorderMap (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, path TEXT NOT NULL, duration INTEGER NOT NULL, tag TEXT, legacyPhoneNumber TEXT, legacyCallerName TEXT, lastModified INTEGER NOT NULL DEFAULT -1, hasTranscript INTEGER NOT NULL DEFAULT 0, hasSummary INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE transcript_table (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, language TEXT NOT NULL, recordingId INTEGER NOT NULL, lastModified INTEGER NOT NULL DEFAULT -1, progress TEXT, xfyunOrderId TEXT)",
                "CREATE TABLE summary_table (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, text TEXT NOT NULL, format INTEGER NOT NULL DEFAULT 0, language TEXT NOT NULL, startTime INTEGER NOT NULL DEFAULT -1, endTime INTEGER NOT NULL DEFAULT -1, recordingId INTEGER NOT NULL, progress TEXT, orderId TEXT, remarksJson TEXT)",
                "CREATE TABLE sentence_table (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, text TEXT NOT NULL, start INTEGER NOT NULL, `end` INTEGER NOT NULL, languageCode TEXT, voiceId TEXT, transcript_id INTEGER NOT NULL, FOREIGN KEY(transcript_id) REFERENCES transcript_table(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX index_sentence_table_transcript_id ON sentence_table (transcript_id)",
                "CREATE TABLE speaker_table (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, recordingId INTEGER NOT NULL, speaker TEXT NOT NULL, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL)",
            ).forEach(db::execSQL)
            // Id 5 is fixed so the later assertions can see it kept. Tag and the other columns not
            // named here take their defaults or null.
            db.execSQL("INSERT INTO recorderMap (id, path, duration, lastModified) VALUES (5, ?, 1500, 1000000)", arrayOf(memo.path))
            db.execSQL("INSERT INTO transcript_table (id, language, recordingId) VALUES (3, 'en', 5)")
            // The sentence points at transcript 3, which points at recording 5, so the chain can
            // be followed after the upgrade.
            db.execSQL("INSERT INTO sentence_table (text, start, `end`, transcript_id) VALUES ('kept', 0, 900, 3)")
            // Sets SQLite's user_version to 11, the schema version an opener reads from the file.
            db.version = 11
        }

        // Storage access is given before reset, because the repository's start-up reads it at
        // once.
        RepositoryReset.storageAccess(app, true)
        RepositoryReset.reset(app)
        awaitThat("old row in its folder") {
            RecordingRepository.queryAll().singleOrNull()?.folderId == RecordFolder.GENERAL.folderId
        }
        assertEquals(5L, RecordingRepository.queryAll().single().id)
        // Position 0 in GENERAL sorted by name, since this is the only row.
        assertEquals(0, RecordingRepository.getPositionOfItem(RecordFolder.GENERAL, SortType.NAME, 5))
        // The kept sentence is found through the single transcript of recording 5.
        assertEquals(listOf("kept"), TranscriptRepository.querySentencesByTranscriptId(
            TranscriptRepository.queryTranscriptsByRecordingId(5).single().id).map { it.text })
    }
}
