/*
 * Checks that VoipCallObserver reports WhatsApp's switch to ringtone mode in two ways: to a
 * registered listener as a single state-and-package pair, and through getState.
 * MODIFY_AUDIO_ROUTING is granted before the audio-mode broadcast is sent. The main looper is then
 * run for one second of virtual time, so that delivery and any delayed handling finish first.
 */
package com.teltario.soundrecorder.voip

import android.Manifest
import android.media.AudioManager
import android.os.Looper
import com.teltario.soundrecorder.host.audioServiceSetsMode
import com.teltario.soundrecorder.voip.settings.VoipApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** VoipCallObserver turns the audio-mode broadcasts of a VoIP app into its call state. */
@RunWith(RobolectricTestRunner::class)
class VoipCallObserverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun ringingVoipAppIsSeenAsRingtone() {
        val observer = VoipCallObserver(app)
        val changes = mutableListOf<Pair<VoipState, String>>()
        observer.registerListener({ state, pkg -> changes += state to pkg })

        // The host's audio service tells that WhatsApp asked for the ringtone mode.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING)
        app.audioServiceSetsMode(VoipApp.WhatsApp.pkg, AudioManager.MODE_RINGTONE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Comparing whole lists also proves the listener got exactly one change.
        assertEquals(listOf(VoipState.RINGTONE to VoipApp.WhatsApp.pkg), changes)
        assertEquals(VoipState.RINGTONE, observer.getState(VoipApp.WhatsApp))
        observer.release()
    }
}
