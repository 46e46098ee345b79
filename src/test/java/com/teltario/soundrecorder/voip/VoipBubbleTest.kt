/*
 * Drives one VoIP recording end to end through its bubble overlay. The test grants permissions,
 * marks the notification listener as enabled, gives the recordings folder free space, and turns on
 * WhatsApp recording with auto start. It then fakes a WhatsApp call through the audio manager and
 * an audio-mode broadcast. Once the recorder state reaches Recording, the bubble is dragged onto
 * the dump button and the confirmation is accepted. The test expects the state back at Idle with
 * no file left under the recordings folder.
 */
package com.teltario.soundrecorder.voip

import android.Manifest
import android.content.DialogInterface
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.host.MediaStoreStandIn
import com.teltario.soundrecorder.host.audioServiceSetsMode
import com.teltario.soundrecorder.repository.RepositoryReset
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.voip.settings.VoipApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs

/** The bubble shown over a VoIP call that the app records, with the call played by the host's audio service. */
@RunWith(RobolectricTestRunner::class)
class VoipBubbleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: HostDevice
    /**
     * The getter reads the flow's current value on every use, so awaitThat's checks and failure
     * message always see the latest recorder state.
     */
    private val state get() = StateRepository.getStateFlow(States.RecorderServiceState).value

    @After
    fun tearDown() {
        // If the test failed before the device was created, the isInitialized check keeps tearDown
        // from throwing UninitializedPropertyAccessException.
        if (::device.isInitialized) device.shutdown()
        // The state flow is shared by every test in the process, so it is put back to Idle for the
        // tests that follow.
        StateRepository.getMutableStateFlow(States.RecorderServiceState).value = RecorderState.Idle
    }

    private fun awaitThat(what: String, done: () -> Boolean) {
        // Polls at most 200 times with 25 ms waits, about 5000 ms in all, and returns as soon as
        // the condition holds.
        repeat(200) { if (done()) return; device.waitFor(25) }
        // This runs only after the polling ran out; the failure message carries the state it was
        // last seen in.
        assertTrue("$what; state = $state", done())
    }

    /**
     * The bubble and the dump button are added to windows directly and belong to no activity. So
     * they are found through WindowManagerGlobal's private mViews list, read by reflection. The
     * first root view holding the id is returned; firstNotNullOf throws NoSuchElementException
     * when none does.
     */
    private fun shownView(id: Int): View = WindowManagerGlobal.getInstance().let { global ->
        @Suppress("UNCHECKED_CAST")
        (WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>)
            .firstNotNullOf { it.findViewById(id) }
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Down time and event time are both now, and meta state is 0, so each event stands alone.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun droppingTheBubbleOnTheDumpButtonAndConfirmingCancelsTheRecording() {
        MediaStoreStandIn.install()
        RepositoryReset.storageAccess(app, true)
        RepositoryReset.reset(app)
        // What VoIP recording asks of the user: microphone, phone state, drawing over other apps
        // and reading notifications; and what the audio service's broadcast needs here.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MODIFY_AUDIO_ROUTING)
        ShadowSettings.setCanDrawOverlays(true)
        // The value is the listener service's component in package/.class form, which makes the
        // app see its notification listener as enabled.
        android.provider.Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/.voip.NotificationObserver\$AsrNotificationListenerService")
        val recordings = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS).apply { mkdirs() }
        // The numbers are block count, free blocks and available blocks for that folder, so
        // free-space checks on the recordings folder pass.
        ShadowStatFs.registerStats(recordings, 1_000_000, 500_000, 500_000)
        app.getSetting(Settings.VoipActivatedApps).put(listOf(VoipApp.WhatsApp))
        app.getSetting(Settings.LegacyCallRecordActivated).put(true)
        app.getSetting(Settings.callRecordAutoStart).put(true)
        device = HostDevice(app)
        device.allFilesAccess(true)
        device.microphone(null)

        // A WhatsApp call begins (its mode, and the microphone it talks into): the app records it
        // and shows its bubble.
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // The VOICE_COMMUNICATION source under WhatsApp's package marks the call's microphone use.
        // The true argument has registered recording callbacks told of the change.
        audio.setActiveRecordingConfigurations(
            listOf(audio.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.VOICE_COMMUNICATION, VoipApp.WhatsApp.pkg)), true
        )
        app.audioServiceSetsMode(VoipApp.WhatsApp.pkg, AudioManager.MODE_IN_COMMUNICATION)
        awaitThat("the call is recorded") { state is RecorderState.Recording }
        device.waitFor(1500)

        // The bubble is dragged onto the dump button, and the cancel is confirmed.
        val bubble = shownView(R.id.btn_main).rootView
        // getLocationOnScreen fills the array as [x, y] of the dump button's top-left corner.
        val dump = IntArray(2).also { shownView(R.id.dump_btn).getLocationOnScreen(it) }
        // The drag starts at the root's own origin and ends at the dump button's screen position.
        touch(bubble, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(bubble, MotionEvent.ACTION_MOVE, dump[0].toFloat(), dump[1].toFloat())
        touch(bubble, MotionEvent.ACTION_UP, dump[0].toFloat(), dump[1].toFloat())
        device.pump()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitThat("the recording is cancelled") { state is RecorderState.Idle }
        // No file anywhere under the recordings folder means the cancelled recording left nothing
        // behind.
        assertTrue(recordings.walkTopDown().none { it.isFile })
    }
}
