/*
 * Drives RecordingRepository over files in the Recordings folders. It covers the scan that turns
 * files into rows once all-files access is granted, the watch that drops rows of deleted files,
 * writes through the repository, and paging per folder and sort order. Files come from
 * RepositoryReset.audio, which also sets the duration that metadata reads return. Each test then
 * rebinds the repositories with reset and waits for INITIALIZED.
 */
package com.teltario.soundrecorder.repository

import androidx.paging.PagingSource
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.utils.SortType
import com.teltario.soundrecorder.repository.RepositoryReset.audio
import com.teltario.soundrecorder.repository.RepositoryReset.awaitThat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Recordings: the folder scan, the folder watch and the repository's writes and pages. */
@RunWith(RobolectricTestRunner::class)
class RecordingRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun startWithStorageAccess() {
        RepositoryReset.storageAccess(app, true)
        RepositoryReset.reset(app)
        awaitThat("initialized") { RecordingRepository.initializeState.value == InitializeState.INITIALIZED }
    }

    /**
     * Loads the first page of up to 20 rows by calling the PagingSource directly, without a Pager,
     * and returns the titles in page order.
     */
    private fun titles(folder: RecordFolder, sortType: SortType): List<String> = runBlocking {
        val page = RecordingRepository.paged(folder, sortType)
            .load(PagingSource.LoadParams.Refresh(null, 20, false)) as PagingSource.LoadResult.Page
        page.data.map { it.title }
    }

    @Test
    fun filesInBothFoldersBecomeRowsOnceStorageAccessIsGranted() {
        RepositoryReset.storageAccess(app, false)
        val memo = audio(RecordFolder.GENERAL, "Memo 1.wav", 1500)
        val call = audio(RecordFolder.CALL, "Call 1_Ann_0912.wav", 2500)
        RepositoryReset.reset(app)
        // Gives the start-up work time to run; without access it must leave the state
        // UNINITIALIZED.
        Thread.sleep(300)
        assertEquals(InitializeState.UNINITIALIZED, RecordingRepository.initializeState.value)

        // There is no second reset: granting access alone must make the running manager scan both
        // folders.
        RepositoryReset.storageAccess(app, true)
        awaitThat("both files listed") { RecordingRepository.queryAll().size == 2 }
        assertEquals(InitializeState.INITIALIZED, RecordingRepository.initializeState.value)
        val rows = RecordingRepository.queryAll().associateBy { it.path }
        assertEquals(1500, rows.getValue(memo.path).duration)
        assertEquals(RecordFolder.GENERAL.folderId, rows.getValue(memo.path).folderId)
        assertEquals(2500, rows.getValue(call.path).duration)
        assertEquals(RecordFolder.CALL.folderId, rows.getValue(call.path).folderId)
        // The caller comes from the file name: the title is the part before the first underscore
        // (Call 1), and the caller is the segment between the underscores.
        assertEquals("Ann", rows.getValue(call.path).caller)
    }

    @Test
    fun aFileDeletedFromDiskLosesItsRow() {
        // The file is made before start-up, so the first scan lists it; deleting it later tests
        // the folder watch, not the scan.
        val memo = audio(RecordFolder.GENERAL, "Memo 1.wav", 1500)
        startWithStorageAccess()
        awaitThat("file listed") { RecordingRepository.queryAll().size == 1 }

        assertTrue(memo.delete())
        awaitThat("row dropped") { RecordingRepository.queryAll().isEmpty() }
        assertTrue(runBlocking { RecordingRepository.queryAllIds() }.isEmpty())
    }

    @Test
    fun insertRenameAndDeleteThroughTheRepository() = runBlocking {
        startWithStorageAccess()
        // The file is made after start-up and added by insert; the Recording carries only a path,
        // so the duration of 1500 is read from the file.
        val memo = audio(RecordFolder.GENERAL, "Memo 1.wav", 1500)

        val id = RecordingRepository.insert(Recording(path = memo.path))
        val inserted = RecordingRepository.queryById(id)!!
        assertEquals(1500, inserted.duration)

        // Renaming moves the file on disk within its folder, keeps the .wav extension and updates
        // the stored path.
        RecordingRepository.update(inserted.copyWithNewFilename("Interview"))
        val renamed = File(memo.parentFile, "Interview.wav")
        assertTrue(renamed.exists())
        assertFalse(memo.exists())
        assertEquals(renamed.path, RecordingRepository.queryById(id)!!.path)
        assertEquals(listOf("Interview"), titles(RecordFolder.GENERAL, SortType.NAME))

        RecordingRepository.delete(listOf(id))
        assertNull(RecordingRepository.queryById(id))
        assertEquals(0, RecordingRepository.queryAll().size)
    }

    @Test
    fun eachFolderPagesInEachSortOrder() {
        audio(RecordFolder.GENERAL, "b 10.wav", 1000, lastModified = 3_000_000)
        audio(RecordFolder.GENERAL, "B 9.wav", 1000, lastModified = 1_000_000)
        audio(RecordFolder.GENERAL, "a.wav", 1000, lastModified = 2_000_000)
        audio(RecordFolder.CALL, "Call 1_Zed_1.wav", 1000, lastModified = 1_000_000)
        audio(RecordFolder.CALL, "Call 2_amy_2.wav", 1000, lastModified = 2_000_000)
        startWithStorageAccess()
        awaitThat("files listed") { RecordingRepository.queryAll().size == 5 }

        // By TIME, the newest lastModified comes first (3M, 2M, 1M). By NAME, B 9 precedes b 10,
        // so names compare ignoring case and take numbers by value; plain character order would
        // put b 10 first.
        assertEquals(listOf("b 10", "a", "B 9"), titles(RecordFolder.GENERAL, SortType.TIME))
        assertEquals(listOf("a", "B 9", "b 10"), titles(RecordFolder.GENERAL, SortType.NAME))
        assertEquals(listOf("Call 2", "Call 1"), titles(RecordFolder.CALL, SortType.TIME))
        // CONTACT ignores case: amy sorts before Zed, although 'Z' is below 'a' in character
        // codes.
        assertEquals(listOf("Call 2", "Call 1"), titles(RecordFolder.CALL, SortType.CONTACT))
        val b9 = RecordingRepository.queryAll().first { it.title == "B 9" }.id
        // In NAME order (a, B 9, b 10), B 9 sits at index 1.
        assertEquals(1, runBlocking { RecordingRepository.getPositionOfItem(RecordFolder.GENERAL, SortType.NAME, b9) })
        // A recording not in the folder puts the list at its top (a negative position would empty it).
        assertEquals(0, runBlocking { RecordingRepository.getPositionOfItem(RecordFolder.CALL, SortType.NAME, b9) })
    }
}
