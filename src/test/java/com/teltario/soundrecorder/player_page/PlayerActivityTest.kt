/*
 * Drives the player screen end to end. Each test writes a five-second WAV tone, adds its row
 * through RecordingRepository, opens PlayerActivity for that row's id and clicks its views. It
 * then waits on the player service's state and item, which StateRepository exposes as flows, until
 * the expected value appears. Waiting goes through awaitThat, which polls a condition between
 * device.waitFor steps so that clicks and the service's threads have time to act. The player state
 * is shared across tests, so tearDown stops playback through the screen's view model and waits for
 * Finished before the next test starts.
 */
package com.teltario.soundrecorder.player_page

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.DataOutputStream
import java.io.File

/** The player screen over the app's own service, with Robolectric's media player for the device's. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * Robolectric's application, used for the device, the intents and the string lookups.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: HostDevice
    private lateinit var file: File

    @Before
    fun setUp() {
        // A fresh HostDevice per test; tearDown and binding both read device.top from it.
        device = HostDevice(app)
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "AsusSoundRecorder")
        // also writes the WAV before the field is assigned, so every test finds a 5 s file of
        // 80044 bytes: a 44-byte header plus 8000 samples × 2 bytes × 5 s.
        file = File(dir, "Memo 1.wav").also { writeWav(it, seconds = 5) }
    }

    /** The player lives in the service; stop it so the next test starts from a stopped player. */
    @After
    fun tearDown() {
        (device.top as? PlayerActivity)?.let { ViewModelProvider(it)[PlayerViewModel::class.java].stop() }
        // This runs even when the top screen is not a PlayerActivity, as in the Robolectric-built
        // tests; then no stop is sent, and the wait passes only if the state is already Finished.
        awaitThat { state == PlayerState.Finished }
    }

    /**
     * Adds a row for the WAV with a 5000 ms duration and returns its id, which createIntent takes.
     * runBlocking makes sure the insert is finished before the screen starts.
     */
    private fun insert(): Long = runBlocking {
        RecordingRepository.insert(Recording(path = file.absolutePath, duration = 5000, lastModified = file.lastModified()))
    }

    /**
     * Casts the top activity on every read, so it throws if another screen is on top.
     */
    private val binding get() = (device.top as PlayerActivity).binding
    /**
     * Read fresh on each access: the current value of the player service's state flow at that
     * moment.
     */
    private val state get() = StateRepository.getStateFlow(States.PlayerServiceState).value
    private val item get() = StateRepository.getStateFlow(States.PlayerServiceItem).value

    /** Lets the player's threads and the main thread move on until [done] holds. */
    private fun awaitThat(done: () -> Boolean) {
        // Checks before each of at most 100 waits of 50 ms, about five seconds in all; the final
        // check after the last wait decides the assertion.
        repeat(100) { if (done()) return; device.waitFor(50) }
        assertTrue("condition not reached", done())
    }

    @Test
    fun playPauseAndSeekShowTheTime() {
        device.startActivity(PlayerActivity.createIntent(app, insert()))
        device.pump()
        // Before anything plays, the duration label shows the 5 s as hours:minutes:seconds.
        assertEquals("00:00:05", binding.tvDuration.text.toString())

        binding.ivPlay.performClick()
        awaitThat { state == PlayerState.Playing }
        // The play button's tag holds the id of the drawable it shows, so the pause icon means
        // playback is running.
        assertEquals(R.drawable.svg_asus_soundrecorder_ic_player_pause, binding.ivPlay.tag)
        // About 2.5 s of playback, so the paused time is no longer 00:00:00.
        device.waitFor(2500)

        binding.ivPlay.performClick()
        awaitThat { state == PlayerState.Paused }
        assertTrue(binding.tvTime.text.toString() != "00:00:00")

        // drag the seek bar to 3/5 of its width: the player seeks to about 3 s
        val bar = binding.seekbar
        val y = bar.height / 2f
        // x is 60% of the track between the paddings: 0.6 × 5 s = 3 s, hence the 00:00:03 awaited
        // below.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.6f
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // Down, move and up share one time t and one point, a drag that ends where it started.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        awaitThat { binding.tvTime.text.toString() == "00:00:03" }
        // Seeking while paused leaves the player paused.
        assertEquals(PlayerState.Paused, state)
    }

    @Test
    fun tagIsAddedAtThePositionRefusedNearAnotherJumpedToAndDeleted() {
        val id = insert()
        device.startActivity(PlayerActivity.createIntent(app, id))
        device.pump()
        binding.ivPlay.performClick()
        awaitThat { state == PlayerState.Playing }
        // Plays about 1.5 s before pausing, so the tag should land inside 1000..3000 ms.
        device.waitFor(1500)
        binding.ivPlay.performClick()
        awaitThat { state == PlayerState.Paused }

        binding.ivTag.performClick()
        // Waits until the service's item carries a tag string, then expects exactly one tag in it.
        awaitThat { item?.tag != null }
        val tag = item!!.getTagList().single()
        assertTrue("tag at $tag", tag in 1000L..3000L)

        // a second tag within a second of the first is refused, with the message
        binding.ivTag.performClick()
        device.pump()
        assertEquals(app.getString(R.string.invalid_tag_position_toast), ShadowToast.getTextOfLatestToast())
        // The stored row still holds only the first tag.
        assertEquals(listOf(tag), runBlocking { RecordingRepository.queryById(id) }!!.getTagList())

        // jump to the tag from the list, then delete it there
        val rcv = device.find("rcv") as RecyclerView
        // Waits for one row in the adapter and one laid-out child, so getChildAt(0) below is that
        // tag.
        awaitThat { rcv.adapter?.itemCount == 1 && rcv.childCount == 1 }
        binding.ivPlay.performClick()
        awaitThat { state == PlayerState.Playing }
        rcv.getChildAt(0).performClick()
        // The check compares the time without its last digit. For a tag of 1530 ms this gives
        // 00:00:01 and the prefix 00:00:0.
        val seconds = "00:00:%02d".format(tag / 1000)
        awaitThat { binding.tvTime.text.toString().startsWith(seconds.dropLast(1)) }
        rcv.getChildAt(0).findViewById<android.view.View>(R.id.iv_delete)!!.performClick()
        // Deleting from the list clears the tag both in the service's item and in the stored row.
        awaitThat { item?.getTagList()?.isEmpty() == true }
        assertEquals(emptyList<Long>(), runBlocking { RecordingRepository.queryById(id) }!!.getTagList())
    }

    @Test
    fun notificationPausesResumesAndStops() {
        device.startActivity(PlayerActivity.createIntent(app, insert()))
        device.pump()
        binding.ivPlay.performClick()
        awaitThat { state == PlayerState.Playing }

        // Each tap must succeed and is followed by a wait on the shared state before the next tap.
        assertTrue(device.tapNotification("notification_pause_play"))
        awaitThat { state == PlayerState.Paused }
        assertTrue(device.tapNotification("notification_resume_play"))
        awaitThat { state == PlayerState.Playing }
        assertTrue(device.tapNotification("notification_stop_play"))
        awaitThat { state == PlayerState.Finished }
        // After stopping, the service's current item is also cleared.
        awaitThat { item == null }
    }

    @Test
    fun audioFileSentByAnotherAppOpensAndPlays() {
        // The row is added first, so the file the intent names is already in the repository.
        insert()
        // A file URI with a WAV type, as another app would send, rather than the screen's own
        // createIntent.
        device.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav"))
        device.pump()
        assertTrue(device.top is PlayerActivity)
        // There is no click: the screen starts playing on its own for such an intent.
        awaitThat { state == PlayerState.Playing }
        assertEquals(file.absolutePath, item?.path)
    }

    @Test
    fun cancelTranscriptionDialogSurvivesRecreation() {
        // setup takes the activity through create, start and resume with the cancelTranscription
        // flag set.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java,
            PlayerActivity.createIntent(app, insert(), cancelTranscription = true)).setup()
        device.pump()
        // recreate destroys and rebuilds the activity; the dialog must come back under its tag.
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("CancelTranscriptDialog") != null)
    }

    @Test
    fun unknownRecordingFinishesTheScreen() {
        // Id 9999 was never inserted; only create runs, and the activity is already finishing
        // after it.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.createIntent(app, 9999)).create().get()
        assertTrue(activity.isFinishing)
    }

    /** A mono 16-bit 8 kHz WAV holding a tone. */
    private fun writeWav(file: File, seconds: Int) {
        // Creates the recordings folder if it does not exist yet.
        file.parentFile!!.mkdirs()
        val rate = 8000
        val samples = rate * seconds
        DataOutputStream(file.outputStream().buffered()).use { out ->
            fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            // The RIFF size is 36 plus the data bytes: 36 + 80000 = 80036 for 5 s.
            out.writeBytes("RIFF"); le32(36 + samples * 2); out.writeBytes("WAVEfmt ")
            // The fmt chunk holds size 16, PCM format 1, one channel, 8000 Hz, 16000 bytes a
            // second, 2-byte frames and 16 bits.
            le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(samples * 2)
            // A 440 Hz sine at amplitude 8000, well within the 16-bit range.
            for (i in 0 until samples) le16((8000 * Math.sin(2 * Math.PI * 440 * i / rate)).toInt())
        }
    }
}
