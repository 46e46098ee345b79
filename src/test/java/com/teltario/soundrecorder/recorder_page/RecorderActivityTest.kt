package com.teltario.soundrecorder.recorder_page

import android.Manifest
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.aimodels.hub.AiModelHubForSummaries
import com.teltario.chatbotbackend.ChatbotBackendStandIn
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.host.MediaStoreStandIn
import com.teltario.semanticservice.SemanticServiceStandIn
import com.teltario.soundrecorder.host.install
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.RepositoryReset
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/**
 * Recording end to end, from the launcher's buttons and the recording notification through
 * SoundRecorderService and RecordController to the file and the repository row. The microphone
 * gives silence at 16 kHz stereo and the encoder passes PCM through, so a file holds 64000 bytes a
 * second of recording.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: HostDevice
    private val generalFolder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), RecordFolder.GENERAL.folderName)

    @Before
    fun setUp() {
        // One storage folder for every test, as the app keeps its Recordings path (FileUtils) in a
        // static that outlives a test in this JVM; the static is pointed at it too.
        val sdcard = File(System.getProperty("java.io.tmpdir"), "recorder-test-sdcard").apply { deleteRecursively() }
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath())
        putStatic(Class.forName("com.teltario.soundrecorder.common.utils.FileUtilsKt"), "recordingFolderPath",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS).absolutePath)
        // The other apps the program talks to, as the start command sets them up.
        AiModelHubForSummaries.install()
        ChatbotBackendStandIn().install(app)
        SemanticServiceStandIn("en").install(app)
        MediaStoreStandIn.install()
        // The database and the settings' cache are process-wide: each test starts from fresh ones.
        // The database's start-up reads all-files access at once, so that is given first.
        RepositoryReset.storageAccess(app, true)
        RepositoryReset.reset(app)
        app.getSetting(Settings.MaxRecordingTime).put(Settings.MaxRecordingTime.defaultValue)
        StateRepository.getMutableStateFlow(States.RecorderServiceState).value = RecorderState.Idle
        StateRepository.getMutableStateFlow(States.RecorderServiceTags).value = emptyList()
        StateRepository.getMutableStateFlow(States.RecorderServiceProgressMillis).value = 0L
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The recorder service outlives nothing of this test: the next one starts with its own. */
    @After
    fun tearDown() {
        if (::device.isInitialized) device.shutdown()
    }

    /** Static final fields cannot be set through reflection. */
    private fun putStatic(type: Class<*>, name: String, value: Any) {
        val target = type.getDeclaredField(name)
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("DEPRECATION")
        unsafe.putObject(unsafe.staticFieldBase(target), unsafe.staticFieldOffset(target), value)
    }

    private fun launch() {
        device = HostDevice(app)
        // All-files access, which the permission flow asks for before the microphone.
        device.allFilesAccess(true)
        // Room in the folder the recorder checks (StatFs answers per path).
        val recordings = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS).apply { mkdirs() }
        ShadowStatFs.registerStats(recordings, 1_000_000, 500_000, 500_000)
        device.launch()
    }

    private fun click(id: String) {
        // The screen drops a click within 500 ms of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The screen shows a button once it has seen the new state, which may come a little later.
        val end = System.currentTimeMillis() + 2000
        while (device.find(id) == null && System.currentTimeMillis() < end) device.waitFor(20)
        (device.find(id) ?: error("no shown view \"$id\"\n${device.describe()}")).performClick()
        device.pump()
    }

    private val state get() = StateRepository.getStateFlow(States.RecorderServiceState).value

    private fun await(what: String, ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; state = $state" }
            device.waitFor(20)
        }
    }

    private fun record() {
        click("recorder_main_btn")
        await("recording") { state is RecorderState.Recording }
    }

    private fun pause() {
        click("recorder_main_btn")
        await("paused") { state is RecorderState.Paused }
    }

    private fun saved(): List<Recording> = runBlocking {
        RecordingRepository.queryAllIds().mapNotNull { RecordingRepository.queryById(it) }
    }

    private fun filesInGeneralFolder() = generalFolder.listFiles()?.filter { it.isFile }.orEmpty()

    @Test
    fun recordPauseResumeAndStopSavesTheFileAndItsRow() {
        launch()
        record()
        device.waitFor(1000)
        pause()
        device.waitFor(700)
        click("recorder_main_btn")
        await("resumed") { state is RecorderState.Recording }
        device.waitFor(1000)
        pause()
        click("recorder_done_btn")
        await("saved") { state == RecorderState.Idle && saved().any { it.file.length() > 0 } }

        val recording = saved().single()
        val file = filesInGeneralFolder().single()
        assertEquals(file.absolutePath, recording.path)
        // About two seconds were recorded; the 0.7 s pause is not in the file.
        val seconds = file.length() / 64000.0
        assertTrue("recorded $seconds s", seconds in 1.6..2.6)
        assertEquals(file.length() / 64, recording.duration.toLong())
    }

    @Test
    fun theNotificationButtonsPauseResumeAndStop() {
        launch()
        record()
        device.waitFor(500)
        assertTrue(device.tapNotification("notification_pause"))
        await("paused from the notification") { state is RecorderState.Paused }
        assertTrue(device.tapNotification("notification_resume"))
        await("resumed from the notification") { state is RecorderState.Recording }
        device.waitFor(500)
        assertTrue(device.tapNotification("notification_stop"))
        await("stopped from the notification") { state == RecorderState.Idle && saved().isNotEmpty() }

        assertEquals(filesInGeneralFolder().single().absolutePath, saved().single().path)
    }

    @Test
    fun cancelDiscardsTheRecording() {
        launch()
        record()
        device.waitFor(800)
        pause()
        click("recorder_cancel_btn")
        (device.dialogs.last() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.pump()
        await("idle") { state == RecorderState.Idle }
        device.waitFor(200)

        assertEquals(emptyList<Recording>(), saved())
        assertEquals(emptyList<File>(), filesInGeneralFolder())
    }

    @Test
    fun tagsAddedWhileRecordingAreSavedWithItUnlessDeleted() {
        launch()
        record()
        device.waitFor(1200)
        click("recorder_tag_btn")
        device.waitFor(1200)
        click("recorder_tag_btn")
        // The list scrolls to the newest tag; its delete button removes it.
        click("iv_delete")
        pause()
        click("recorder_done_btn")
        await("saved") { state == RecorderState.Idle && saved().isNotEmpty() }

        val tags = saved().single().tag!!.split(",").map { it.toLong() }
        assertEquals(1, tags.size)
        assertTrue("tag at ${tags[0]} ms", tags[0] in 1000..2000)
    }

    @Test
    fun theMaximumRecordingTimeStopsAndSaves() {
        // The setting is in hours; 0 makes any recording reach it at once.
        app.getSetting(Settings.MaxRecordingTime).put("0")
        launch()
        click("recorder_main_btn")
        await("saved at the time limit") { state == RecorderState.Idle && saved().isNotEmpty() }

        assertEquals(1, filesInGeneralFolder().size)
        // The service brings the recorder back with the limit message.
        await("the limit message") { device.find("state_message") != null }
        val message = device.find("state_message") as android.widget.TextView
        assertTrue(message.text.toString(), message.text.contains("maximum recording time"))
    }

    @Test
    fun aRefusedMicrophonePermissionRecordsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        click("recorder_main_btn")
        val activity = device.top!!
        val request = shadowOf(activity).lastRequestedPermission ?: error("the microphone was not asked for")
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        device.answer(false)
        device.waitFor(1000)

        // The screen says what is missing and offers the settings.
        assertTrue(device.find("permission_message")!!.isShown)
        assertEquals(RecorderState.Idle, state)
        assertEquals(emptyList<Recording>(), saved())
        assertEquals(emptyList<File>(), filesInGeneralFolder())
    }
}
