/*
 * Defines the app's Room database over the Recording, Transcript, Summary, Sentence and SpeakerId
 * entities and keeps one shared instance of it. Callers must run initialize first: it builds the
 * database once under a lock and registers a chain of single-step migrations, so a stored file at
 * any version from 1 to 11 is upgraded to 12 in order. Each migration either adds columns with
 * defaults or rebuilds recorderMap by copying rows into a new table, dropping the old one and
 * renaming the copy. dao() then returns the generated data-access object from that instance.
 */
package com.teltario.soundrecorder.repository

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room checks the stored schema version against 12 on open; exportSchema = false means no schema
 * file is written at build time.
 */
@Database(
    entities = [Recording::class, Transcript::class, Summary::class, Sentence::class, SpeakerId::class],
    version = 12,
    exportSchema = false,
)
/**
 * Lets entity fields of type Progress be stored as the text that ProgressConverter produces.
 */
@TypeConverters(ProgressConverter::class)
abstract class MyDatabase : RoomDatabase() {
    /**
     * Room generates the implementation; reach it through dao() once initialize has run.
     */
    abstract val dataUao: MyDao

    companion object {
        private const val DATABASE_NAME = "voice.recorder.v2.db"
        /**
         * Null until initialize assigns it; dao() reads it afterwards.
         */
        private var instance: MyDatabase? = null

        /**
         * Copies rows by position into a new table, so phoneNumber and callerName end up as
         * legacyPhoneNumber and legacyCallerName; old columns not named in the SELECT are lost.
         */
        private val MIGRATION_1to2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE `recorderMap_backup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `duration` INTEGER NOT NULL, `hash` TEXT, `tag` TEXT, `legacyPhoneNumber` TEXT, `legacyCallerName` TEXT);")
                db.execSQL("INSERT INTO `recorderMap_backup` SELECT `id`,`path`,`duration`,`hash`,`tag`,`phoneNumber`,`callerName` FROM recorderMap;")
                db.execSQL("DROP TABLE recorderMap;")
                db.execSQL("ALTER TABLE `recorderMap_backup` RENAME TO recorderMap;")
            }
        }

        private val MIGRATION_2to3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get lastModified -1, since a NOT NULL column added by ALTER TABLE
                // needs a default.
                db.execSQL("ALTER TABLE recorderMap ADD COLUMN lastModified INTEGER NOT NULL DEFAULT -1;")
            }
        }

        private val MIGRATION_3to4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows start at 0; the next step adds hasSummary the same way.
                db.execSQL("ALTER TABLE recorderMap ADD COLUMN hasTranscription INTEGER NOT NULL DEFAULT 0;")
            }
        }

        private val MIGRATION_4to5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recorderMap ADD COLUMN hasSummary INTEGER NOT NULL DEFAULT 0;")
            }
        }

        private val MIGRATION_5to6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This rebuild drops hasTranscription and hasSummary, which the SELECT does not
                // copy, and fills the new transcriptFilename and summaryFilename with NULL for
                // every existing row.
                db.execSQL("CREATE TABLE `recorderMap_backup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `duration` INTEGER NOT NULL, `hash` TEXT, `tag` TEXT, `legacyPhoneNumber` TEXT, `legacyCallerName` TEXT, `lastModified` INTEGER NOT NULL DEFAULT -1, `transcriptFilename` TEXT, `summaryFilename` TEXT);")
                db.execSQL("INSERT INTO `recorderMap_backup` SELECT `id`,`path`,`duration`,`hash`,`tag`,`legacyPhoneNumber`,`legacyCallerName`,`lastModified`,NULL,NULL FROM recorderMap;")
                db.execSQL("DROP TABLE recorderMap;")
                db.execSQL("ALTER TABLE `recorderMap_backup` RENAME TO recorderMap;")
            }
        }

        private val MIGRATION_6to7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The three new tables start empty; each links back through a plain integer column
                // (recordingId or transcriptId) with no foreign key declared.
                db.execSQL("CREATE TABLE `summary_table` " +
                        "(" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`text` TEXT NOT NULL, " +
                        "`format` INTEGER NOT NULL DEFAULT 0, " +
                        "`language` TEXT NOT NULL, " +
                        "`startTime` INTEGER NOT NULL DEFAULT -1, " +
                        "`endTime` INTEGER NOT NULL DEFAULT -1, " +
                        "`recordingId` INTEGER NOT NULL" +
                        ");")

                db.execSQL("CREATE TABLE `transcript_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `language` TEXT NOT NULL, `recordingId` INTEGER NOT NULL, `lastModified` INTEGER NOT NULL DEFAULT -1);")
                db.execSQL("CREATE TABLE `sentence_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, 'startTimestamp' INTEGER NOT NULL, 'endTimestamp' INTEGER NOT NULL, 'languageCode' TEXT, 'voiceId' TEXT, 'transcriptId' INTEGER NOT NULL);")

                // A second rebuild drops hash, transcriptFilename and summaryFilename and re-adds
                // the two flag columns; the SELECT writes 0 to both, so every existing row reads
                // as having neither transcript nor summary.
                db.execSQL("CREATE TABLE `recorderMap_backup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `duration` INTEGER NOT NULL, `tag` TEXT, `legacyPhoneNumber` TEXT, `legacyCallerName` TEXT, `lastModified` INTEGER NOT NULL DEFAULT -1, 'hasTranscript' INTEGER NOT NULL DEFAULT 0, `hasSummary` INTEGER NOT NULL DEFAULT 0);")
                db.execSQL("INSERT INTO `recorderMap_backup` SELECT `id`, `path`, `duration`, `tag`, `legacyPhoneNumber`, `legacyCallerName`, `lastModified`, 0, 0 FROM recorderMap;")
                db.execSQL("DROP TABLE recorderMap;")
                db.execSQL("ALTER TABLE `recorderMap_backup` RENAME TO recorderMap;")
            }
        }

        private val MIGRATION_7to8: Migration = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable text, so existing rows read back as a null Progress through
                // ProgressConverter.
                db.execSQL("ALTER TABLE summary_table ADD COLUMN progress TEXT;")
                db.execSQL("ALTER TABLE transcript_table ADD COLUMN progress TEXT;")
            }
        }

        private val MIGRATION_8to9: Migration = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // New empty table; existing recordings get no speaker rows.
                db.execSQL("CREATE TABLE `speaker_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordingId` INTEGER NOT NULL, `speaker` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL);")
            }
        }

        private val MIGRATION_9to10: Migration = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE transcript_table ADD COLUMN xfyunOrderId TEXT;")
                db.execSQL("ALTER TABLE summary_table ADD COLUMN orderId TEXT;")
            }
        }

        private val MIGRATION_10to11: Migration = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE summary_table ADD COLUMN remarksJson TEXT;")
            }
        }

        private val MIGRATION_11to12: Migration = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL sort keys and folderId -1.
                db.execSQL("ALTER TABLE recorderMap ADD COLUMN sortKeyTitle TEXT;")
                db.execSQL("ALTER TABLE recorderMap ADD COLUMN sortKeyCaller TEXT;")
                db.execSQL("ALTER TABLE recorderMap ADD COLUMN folderId INTEGER NOT NULL DEFAULT -1;")
                // Index names and columns must equal those Room derives from Recording, or
                // schema validation fails when the database opens.
                db.execSQL("CREATE INDEX index_recorderMap_path ON recorderMap (path);")
                db.execSQL("CREATE INDEX index_recorderMap_folderId ON recorderMap (folderId);")
                // With id last, each key in these composite indexes is unique per row, so rows
                // sharing a folder and sort value still keep a fixed order inside the index.
                db.execSQL("CREATE INDEX index_recorderMap_folderId_lastModified_id ON recorderMap (folderId, lastModified, id);")
                db.execSQL("CREATE INDEX index_recorderMap_folderId_sortKeyTitle_id ON recorderMap (folderId, sortKeyTitle, id);")
                db.execSQL("CREATE INDEX index_recorderMap_folderId_sortKeyCaller_id ON recorderMap (folderId, sortKeyCaller, id);")
            }
        }

        /**
         * The lock on the class object stops two concurrent first calls from building two
         * databases; later calls return the existing instance and ignore their context.
         */
        fun initialize(context: Context): MyDatabase =
            synchronized(MyDatabase::class.java) {
                if(instance == null) {
                    // Room runs the registered steps one after another from the stored version;
                    // for example, a version-9 file goes through 9to10, 10to11 and 11to12. A
                    // stored version above 12 makes Room drop and recreate all tables, losing
                    // their rows. allowMainThreadQueries stops Room from throwing when DAO calls
                    // run on the main thread.
                    instance = Room.databaseBuilder(context, MyDatabase::class.java, DATABASE_NAME)
                        .addMigrations(MIGRATION_1to2)
                        .addMigrations(MIGRATION_2to3)
                        .addMigrations(MIGRATION_3to4)
                        .addMigrations(MIGRATION_4to5)
                        .addMigrations(MIGRATION_5to6)
                        .addMigrations(MIGRATION_6to7)
                        .addMigrations(MIGRATION_7to8)
                        .addMigrations(MIGRATION_8to9)
                        .addMigrations(MIGRATION_9to10)
                        .addMigrations(MIGRATION_10to11)
                        .addMigrations(MIGRATION_11to12)
                        .fallbackToDestructiveMigrationOnDowngrade()
                        .allowMainThreadQueries()
                        .build()
                }
                // Non-null here because the block above assigned it under the same lock.
                instance!!
            }

        /**
         * Before initialize has run, instance is null and !! throws NullPointerException.
         */
        fun dao(): MyDao = instance!!.dataUao
    }
}
