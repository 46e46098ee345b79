/*
 * Checks that the package manager resolves a broadcast addressed by class name to exactly one
 * receiver, UserFeedbackReceiver, which holds only if the manifest declares it.
 */
package com.teltario.soundrecorder.receiver

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The older feedback receiver is declared, so a broadcast addressed to it is delivered. */
@RunWith(RobolectricTestRunner::class)
class UserFeedbackReceiverTest {
    @Test
    fun broadcastToTheFeedbackReceiverFindsIt() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent().setClassName(app, UserFeedbackReceiver::class.java.name)
        val found = app.packageManager.queryBroadcastReceivers(intent, 0)
        // Any other receiver, or an extra one, makes the list differ.
        assertEquals(listOf(UserFeedbackReceiver::class.java.name), found.map { it.activityInfo.name })
    }
}
