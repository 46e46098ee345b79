/*
 * Checks that the positive answer to the VoIP promotion, sent as a broadcast limited to the app's
 * own package, starts VoipSettingsActivity and brings the promotion countdown from 1 to 0.
 */
package com.teltario.soundrecorder.voip

import android.content.Intent
import android.os.Looper
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.voip.settings.VoipSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The answer to the VoIP-recording promotion opens the VoIP settings and uses up the countdown. */
@RunWith(RobolectricTestRunner::class)
class PromotionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun yesOpensTheVoipSettingsAndCountsDown() {
        // Starting at 1 means one answer is enough to bring the countdown to 0.
        app.getSetting(Settings.VoipPromotionCountDown).put(1)

        app.sendBroadcast(Intent("com.teltario.soundrecorder.action.VOIP_PROMOTION.POSITIVE").setPackage(app.packageName))
        // Robolectric queues the broadcast on the paused main looper, so idling it is what lets
        // the receiver run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(VoipSettingsActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertEquals(0, app.getSetting(Settings.VoipPromotionCountDown).get())
    }
}
