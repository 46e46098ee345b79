/*
 * Robolectric tests that drive the recordings list through HostDevice. Each test writes WAV files
 * into the public Recordings folders, inserts them into RecordingRepository, opens ListActivity,
 * then works its rows, dialogs, search view, menus and bottom bars as a user would. After each
 * action it polls with awaitThat until the screen catches up. setUp must run before every test: it
 * points storage at one temp folder, installs MediaStoreStandIn under the media store's authority,
 * and resets the repositories, the sort setting and the player state. The list, titles and row
 * helpers reach into the ListFragment for a folder and read only the rows currently laid out.
 */
package com.teltario.soundrecorder.list_page

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.teltario.aimodels.hub.AiModelHubForSummaries
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.ui.EditNameDialog
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.common.utils.SortType
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.host.MediaStoreStandIn
import com.teltario.soundrecorder.host.RecordingDecoderStandIn
import com.teltario.soundrecorder.host.install
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.RepositoryReset
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The recordings list over the app's own repository, with the files in the public folders. */
@RunWith(RobolectricTestRunner::class)
class ListActivityTest {
    /**
     * The Robolectric application, shared by the device, the repositories and the settings reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built again in every setUp.
     */
    private lateinit var device: HostDevice
    /**
     * Installed again in every setUp, so its ids start at 1 for each test.
     */
    private lateinit var mediaStore: MediaStoreStandIn
    /**
     * A getter rather than a stored value. The test instance is built before setUp, so a stored
     * value would read the public directory before setUp has pointed it at the temp folder.
     */
    private val recordings get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS)

    /**
     * Must finish before any record() or open() call: both rely on the storage paths, the media
     * provider and the empty repositories set here.
     */
    @Before
    fun setUp() {
        // one storage folder for every test, as the app keeps its paths in statics that outlive a
        // test in this JVM
        val sdcard = File(System.getProperty("java.io.tmpdir"), "list-test-sdcard").apply { deleteRecursively() }
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath())
        device = HostDevice(app)
        mediaStore = MediaStoreStandIn.install()
        // Resets the app's repositories before any test inserts its recordings.
        RepositoryReset.reset(app)
        // the settings outlive a test too
        app.getSetting(Settings.SortTypeGeneral).put(SortType.TIME)
        // and so does the player's state: no recording is loaded
        StateRepository.getMutableStateFlow(States.PlayerServiceItem).value = null
        // With no item loaded and the state Finished, no row starts out with a player attached.
        StateRepository.getMutableStateFlow(States.PlayerServiceState).value = PlayerState.Finished
    }

    /** A recording in [folder] (3 s of silence, 16-bit 8 kHz mono WAV), known to the repository. */
    private fun record(folder: RecordFolder, name: String, lastModified: Long): Recording {
        // The recording lives at Recordings/<folderName>/<name>, the folder the list tab for that
        // RecordFolder reads.
        val file = File(File(recordings, folder.folderName), name)
        file.parentFile!!.mkdirs()
        // 3 s × 8000 samples/s × 2 bytes per sample = 48000 bytes of zero samples.
        val data = 3 * 8000 * 2
        // A 44-byte header followed by the data. The RIFF size is 36 + 48000 = 48036, which is the
        // total file size minus the 8 bytes of the RIFF id and size.
        file.writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            // fmt fields: format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 (8000 × 1 × 2),
            // block align 2, 16 bits per sample.
            putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
        }.array())
        // The file time and the Recording's lastModified get the same value, and that value
        // decides the TIME sort order.
        file.setLastModified(lastModified)
        // duration 3000 ms matches the 3 s of data, so the duration shown is "00:00:03".
        val recording = Recording(path = file.absolutePath, duration = 3000, lastModified = lastModified)
        // The repository assigns the id, so the returned copy carries it for later queries by
        // recording id.
        return recording.copy(id = runBlocking { RecordingRepository.insert(recording) })
    }

    /** Opens the list with all-files access and notifications granted. */
    private fun open(): ListActivity {
        // All-files access and the notification permission are granted first, so opening the list
        // does not stop at a permission request.
        device.allFilesAccess(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        device.startActivity(Intent(app, ListActivity::class.java))
        device.pump()
        // device.top is the activity just started; the cast fails if the start did not reach
        // ListActivity.
        return device.top as ListActivity
    }

    /**
     * Picks the fragment whose "recordFolder" argument is that folder. first() throws if that
     * tab's fragment has not been created yet.
     */
    private fun ListActivity.list(folder: RecordFolder): RecyclerView = supportFragmentManager.fragments
        .filterIsInstance<ListFragment>()
        .first { it.arguments?.getSerializable("recordFolder") == folder }
        .requireView().requireViewById(R.id.rcv_list)

    /**
     * Counts only the children laid out, so a row the RecyclerView has not bound yet is not in the
     * result.
     */
    private fun RecyclerView.titles(): List<String> = (0 until childCount)
        .map { getChildAt(it).requireViewById<TextView>(R.id.tv_filename).text.toString() }

    /**
     * first() throws NoSuchElementException when no laid-out row has that title.
     */
    private fun RecyclerView.row(title: String) = (0 until childCount).map { getChildAt(it) }
        .first { it.requireViewById<TextView>(R.id.tv_filename).text == title }

    /**
     * Checks up to tries times, letting 50 ms of host time pass between checks. The default 100
     * gives about 5 s. If the condition never holds, the failure message carries
     * device.describe().
     */
    private fun awaitThat(tries: Int = 100, done: () -> Boolean) {
        repeat(tries) { if (done()) return; device.waitFor(50) }
        assertTrue("condition not reached; the screen shows:\n" + device.describe(), done())
    }

    /**
     * Throws ClassCastException if the newest dialog is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Long-clicks the row of [title] (of two in the folder), selects all and confirms the delete. */
    private fun ListActivity.selectAllFromAndDelete(list: RecyclerView, title: String) {
        // A long-click enters multi-select with that one row checked, so the count reads
        // "(checked/total)" = "(1/2)".
        list.row(title).requireViewById<android.view.View>(R.id.click_receiver).performLongClick()
        awaitThat { requireViewById<TextView>(R.id.select_all_count).text == "(1/2)" }
        requireViewById<android.view.View>(R.id.select_all_click_area).performClick()
        awaitThat { requireViewById<TextView>(R.id.select_all_count).text == "(2/2)" }
        // Choosing delete in the multi-select bar opens a confirmation dialog; the next line waits
        // for it to show.
        requireViewById<BottomNavigationView>(R.id.tab_multi_select).selectedItemId = R.id.menu_delete
        awaitThat { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun recordingsShowAsRowsInTheirFolderTabs() {
        // The second file is in CALL, so GENERAL should show only "Memo 1".
        record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        // The title drops the ".wav" extension, and the part after the first underscore is shown
        // as the description.
        record(RecordFolder.CALL, "Call 1_Ann_0912345678.wav", 2_000_000)
        val activity = open()

        awaitThat { activity.list(RecordFolder.GENERAL).titles() == listOf("Memo 1") }
        // Switching tabs creates the CALL fragment. list(CALL) below would not find it before the
        // pump.
        activity.requireViewById<BottomNavigationView>(R.id.tab_folder).selectedItemId = R.id.tab_call
        device.pump()
        val calls = activity.list(RecordFolder.CALL)
        awaitThat { calls.titles() == listOf("Call 1") }
        val row = calls.getChildAt(0)
        assertEquals("Ann", row.requireViewById<TextView>(R.id.tv_description).text.toString())
        // 3000 ms formatted as hours:minutes:seconds.
        assertEquals("00:00:03", row.requireViewById<TextView>(R.id.tv_duration).text.toString())
    }

    @Test
    fun renameThroughTheDialogRenamesFileAndRow() {
        val memo = record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.titles() == listOf("Memo 1") }

        list.row("Memo 1").requireViewById<android.view.View>(R.id.iv_rename).performClick()
        device.pump()
        val dialog = ShadowDialog.getLatestDialog() as EditNameDialog
        // The dialog's edit field uses android.R.id.edit; the new name is given without an
        // extension.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("Interview")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitThat { list.titles() == listOf("Interview") }
        assertFalse(memo.file.exists())
        // The rename keeps the folder and the ".wav" extension.
        assertTrue(File(memo.file.parentFile, "Interview.wav").exists())
    }

    @Test
    fun aRowsPlayButtonPlaysItInPlaceAndItsSeekBarSeeks() {
        record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 1 }
        // Looks the row up again on each call, so it reads whichever child currently shows "Memo
        // 1".
        fun <T : android.view.View> shown(id: Int) = list.row("Memo 1").requireViewById<T>(id)

        // The play button drops taps within 600 ms of the last (the host's clock starts near 0).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        shown<android.view.View>(R.id.iv_play).performClick()
        // max equals the 3000 ms duration, and progress above 0 shows playback has advanced.
        awaitThat { shown<SeekBar>(R.id.seekbar).run { isShown && max == 3000 && progress > 0 } }
        // Paused, then dragged to 2.5 s: the row's player stands there.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        shown<android.view.View>(R.id.iv_play).performClick()
        // The play button's tag holds the drawable it shows; the play icon means the row is
        // paused.
        awaitThat { shown<android.view.View>(R.id.iv_play).tag == R.drawable.ic_icon_play }
        val bar = shown<SeekBar>(R.id.seekbar)
        // The listener comes from the shadow, so the drag is replayed as start, progress change
        // and stop, as a finger would.
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        bar.progress = 2500
        drag.onStopTrackingTouch(bar)

        // 2500 ms shows as "00:00:02", with the seconds truncated.
        awaitThat { shown<TextView>(R.id.tv_seekbar_position).text.toString() == "00:00:02" }
        assertEquals("00:00:03", shown<TextView>(R.id.tv_seekbar_duration).text.toString())
    }

    @Test
    fun renamingToAnExistingNameIsRefusedWithItsMessageAndABlankNameCannotBeSaved() {
        val memo = record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        record(RecordFolder.GENERAL, "Memo 2.wav", 2_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 2 }

        list.row("Memo 1").requireViewById<android.view.View>(R.id.iv_rename).performClick()
        device.pump()
        val dialog = ShadowDialog.getLatestDialog() as EditNameDialog
        val edit = dialog.findViewById<EditText>(android.R.id.edit)!!
        edit.setText("  ")
        // A name of only spaces leaves the save button disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        edit.setText("Memo 2")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.pump()

        // Saving under a name that already exists in the folder is refused with fileexistedmsg.
        assertEquals(app.getString(R.string.fileexistedmsg), ShadowToast.getTextOfLatestToast())
        // The dialog comes back for the same recording, which keeps its name.
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
        assertTrue(memo.file.exists())
    }

    @Test
    fun theInfoDialogShowsNameLengthSizePlaceAndDate() {
        val memo = record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 1 }

        list.row("Memo 1").requireViewById<android.view.View>(R.id.click_receiver).performLongClick()
        // One of one row is checked after the long-click.
        awaitThat { activity.requireViewById<TextView>(R.id.select_all_count).text == "(1/1)" }
        activity.requireViewById<BottomNavigationView>(R.id.tab_multi_select).selectedItemId = R.id.menu_info
        // Waits for the info layout itself, not just any dialog, since another AlertDialog could
        // be the latest.
        awaitThat { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(R.id.info_file_name) != null }
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        fun shown(id: Int) = info.findViewById<TextView>(id)!!.text.toString()

        assertEquals("Memo 1", shown(R.id.info_file_name))
        assertEquals("00:00:03", shown(R.id.info_file_duration))
        // The location text ends with the recording's folder name.
        assertTrue(shown(R.id.info_file_location), shown(R.id.info_file_location).endsWith(memo.file.parentFile!!.name))
        // The file is 44 + 48000 = 48044 bytes, which is 46.9 in units of 1024, so a rounded size
        // begins with "47".
        assertTrue(shown(R.id.info_file_size), shown(R.id.info_file_size).startsWith("47"))
        // 1,000,000 ms after the epoch is about 16.7 minutes into 1 January 1970, shown here in a
        // short M/d/yy form.
        assertTrue(shown(R.id.info_file_modified), shown(R.id.info_file_modified).startsWith("1/1/70"))
    }

    @Test
    fun deleteOneRemovesFileAndRow() {
        val memo = record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        record(RecordFolder.GENERAL, "Memo 2.wav", 2_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 2 }

        // A row's own delete button asks for confirmation before removing the file.
        list.row("Memo 1").requireViewById<android.view.View>(R.id.iv_delete).performClick()
        device.pump()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitThat { list.titles() == listOf("Memo 2") }
        assertFalse(memo.file.exists())
    }

    @Test
    fun multiSelectAllDeletesEveryRowWithTheCountShown() {
        // Two recordings, each with its file on disk.
        val memos = listOf(record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000), record(RecordFolder.GENERAL, "Memo 2.wav", 2_000_000))
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 2 }

        activity.selectAllFromAndDelete(list, "Memo 2")

        // Checks the adapter's item count rather than the children, because an empty list may
        // still hold views being animated away.
        awaitThat { list.adapter!!.itemCount == 0 }
        assertTrue(memos.none { it.file.exists() })
    }

    @Test
    fun deletingTheOnlyRecordingWithAllSelectedLeavesNoCountBelowZero() {
        record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 1 }
        // The multi-select counter, kept to check that it never goes below zero.
        val count = activity.requireViewById<TextView>(R.id.select_all_count)

        list.row("Memo 1").requireViewById<android.view.View>(R.id.click_receiver).performLongClick()
        awaitThat { count.text == "(1/1)" }
        // Select all, from the long-click's checked state: off, then all.
        activity.requireViewById<android.view.View>(R.id.select_all_click_area).performClick()
        // The click from one-checked unchecks the row, so the count is "(0/1)".
        awaitThat { count.text == "(0/1)" }
        activity.requireViewById<android.view.View>(R.id.select_all_click_area).performClick()
        awaitThat { count.text == "(1/1)" }
        activity.requireViewById<BottomNavigationView>(R.id.tab_multi_select).selectedItemId = R.id.menu_delete
        awaitThat { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // After the last row goes, the counter is either hidden or reads "(0/0)", never a negative
        // value.
        awaitThat { list.adapter!!.itemCount == 0 && (!count.isShown || count.text == "(0/0)") }
    }

    @Test
    fun theSearchTextNarrowsTheListAndATextWithSymbolsIsRefused() {
        record(RecordFolder.GENERAL, "Interview.wav", 1_000_000)
        record(RecordFolder.GENERAL, "Memo 1.wav", 2_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 2 }
        val search = activity.requireViewById<SearchView>(R.id.search_view)

        // submit = false: the list filters as the text changes. Lower-case "inter" matches
        // "Interview".
        search.setQuery("inter", false)
        awaitThat { list.titles() == listOf("Interview") }
        // Only letters, digits and spaces are taken: the list keeps the last accepted text.
        search.setQuery("memo*", false)
        // Gives any filtering time to run before asserting that the list did not change.
        device.waitFor(300)
        assertEquals(listOf("Interview"), list.titles())
        // An empty query brings every row back.
        search.setQuery("", false)
        awaitThat { list.childCount == 2 }
    }

    @Test
    fun selectAllWhileSearchingDeletesOnlyTheRowsShown() {
        val interview = record(RecordFolder.GENERAL, "Interview.wav", 1_000_000)
        val memo = record(RecordFolder.GENERAL, "Memo 1.wav", 2_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 2 }
        // Narrows the list to the one matching row before the select-all.
        activity.requireViewById<SearchView>(R.id.search_view).setQuery("inter", false)
        awaitThat { list.titles() == listOf("Interview") }

        activity.selectAllFromAndDelete(list, "Interview")

        awaitThat { !interview.file.exists() }
        // Gives a wrong deletion of the hidden row time to happen before checking that its file is
        // still there.
        device.waitFor(500)
        assertTrue(memo.file.exists())
    }

    @Test
    fun sortByNameChangesTheOrderAndIsKept() {
        record(RecordFolder.GENERAL, "Beta.wav", 1_000_000)
        record(RecordFolder.GENERAL, "Alpha.wav", 2_000_000)
        record(RecordFolder.GENERAL, "Gamma.wav", 3_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        // The default TIME sort puts the newest first: Gamma at 3,000,000, then Alpha, then Beta.
        awaitThat { list.titles() == listOf("Gamma", "Alpha", "Beta") }

        shadowOf(activity).clickMenuItem(R.id.menu_sort)
        device.pump()
        val dialog = latestAlert()
        // Item 1 of the sort dialog is the one the assertion below expects to be NAME.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitThat { list.titles() == listOf("Alpha", "Beta", "Gamma") }
        // The choice is written to the GENERAL folder's sort setting.
        assertEquals(SortType.NAME, app.getSetting(Settings.SortTypeGeneral).get())
    }

    @Test
    fun shareOffersTheAudioInASendIntent() {
        val memo = record(RecordFolder.GENERAL, "Memo 1.wav", 1_000_000)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        awaitThat { list.childCount == 1 }

        list.row("Memo 1").requireViewById<android.view.View>(R.id.iv_share).performClick()
        // the main thread runs alone here: the host's pump would take the started chooser itself
        var chooser: Intent? = null
        // Up to 100 rounds, sleeping 20 ms of real time each, so work done off the main thread can
        // finish before the main looper is idled and the started activity is taken.
        repeat(100) {
            if (chooser != null) return@repeat
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            chooser = shadowOf(app).nextStartedActivity
        }
        // The app starts a chooser that wraps the SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/aac-adts", send.type)
        @Suppress("DEPRECATION")
        assertEquals(mediaStore.uriOf(memo.file), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun theRowsTranscribeButtonGetsTheModelMadeReadyThenTranscribesInTheChosenLanguage() {
        // Installs the hub's provider and its model request screen, which answers at once.
        val hub = AiModelHubForSummaries.install()
        // Lets the media extractor read the WAV back as raw PCM for transcription.
        RecordingDecoderStandIn.install()
        // Forces the on-device transcriber, so the tap depends on the local model's state.
        app.getSetting(Settings.UsingCloudTranscriber).put(AiServiceConfig.OFFLINE)
        val wav = File(File(recordings, RecordFolder.GENERAL.folderName), "Meeting.wav").apply { parentFile!!.mkdirs() }
        javaClass.getResourceAsStream("/transcription/two_voices.wav")!!.use { input -> wav.outputStream().use { input.copyTo(it) } }
        // The duration is read from the copied file, not fixed, since the resource's length is
        // given by its content.
        val id = runBlocking { RecordingRepository.insert(Recording(path = wav.absolutePath, duration = HostDevice.durationOf(wav.path), lastModified = 1_000_000)) }
        val whisper = StateRepository.getStateFlow(States.WhisperModelState)
        val activity = open()
        val list = activity.list(RecordFolder.GENERAL)
        // Both the row and the NotDownloaded state must be in place before the first tap.
        awaitThat { list.titles() == listOf("Meeting") && whisper.value == ModelState.NotDownloaded }
        val transcribe = list.row("Meeting").requireViewById<android.view.View>(R.id.iv_transcription)

        // The model is not on the device: the tap asks the AI model hub for it.
        transcribe.performClick()
        awaitThat { whisper.value == ModelState.Downloaded }
        // The hub records the requested model id as installed.
        assertTrue("ai_whisper" in hub.installed)

        // With the model downloaded, the same button opens the language dialog.
        transcribe.performClick()
        awaitThat { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Language item 0 is picked; the assertion below expects it to be "en".
        latestAlert().listView.performItemClick(null, 0, 0)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The recording's single transcript, once its progress is null, which marks it finished.
        val done = { runBlocking { TranscriptRepository.queryTranscriptsByRecordingId(id) }.singleOrNull()?.takeIf { it.progress == null } }
        // 4800 tries × 50 ms allows up to 240 s of host time for the transcription.
        awaitThat(4800) { done() != null }
        assertEquals("en", done()!!.language)
        val sentences = runBlocking { TranscriptRepository.querySentencesByTranscriptId(done()!!.id) }
        // Every sentence must have text and an end time after its start time.
        assertTrue("sentences: $sentences", sentences.isNotEmpty() && sentences.all { it.text.isNotBlank() && it.endTimestamp > it.startTimestamp })
    }
}
