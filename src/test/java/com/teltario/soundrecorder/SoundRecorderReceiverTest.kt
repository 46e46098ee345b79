/*
 * Each test sends a broadcast to the app's own package and idles the main looper so the receiver
 * runs. It then checks the intent Robolectric recorded as the started service or activity.
 */
package com.teltario.soundrecorder

import android.content.Intent
import com.teltario.soundrecorder.list_page.ListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Other apps' commands, sent as broadcasts, reach the recorder service or the list page. */
@RunWith(RobolectricTestRunner::class)
class SoundRecorderReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun recordingCommandIsHandedToTheServiceWithItsParam() {
        // setPackage limits the broadcast to this app, so the app's receiver gets it.
        app.sendBroadcast(Intent("com.teltario.soundrecorder.recording").setPackage(app.packageName)
            .putExtra("param", "start"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Takes the next recorded service intent; its component, action and param extra must match
        // the broadcast.
        val started = shadowOf(app).nextStartedService
        assertEquals(SoundRecorderService::class.java.name, started.component?.className)
        assertEquals("com.teltario.soundrecorder.recording", started.action)
        assertEquals("start", started.getStringExtra("param"))
    }

    @Test
    fun callPlayingOpensTheCallFolderOnTheFirstFile() {
        app.sendBroadcast(Intent("ASUS.SOUNDRECORDER.CALLPLAYING").setPackage(app.packageName)
            .putStringArrayListExtra("fileslist", arrayListOf("/sdcard/Call/a.m4a", "/sdcard/Call/b.m4a")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Only the first path of the list is expected as the file to play, with the folder set to
        // callrecordings.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ListActivity::class.java.name, started.component?.className)
        assertEquals("callrecordings", started.getStringExtra(ListActivity.FOLDER))
        assertEquals("/sdcard/Call/a.m4a", started.getStringExtra(ListActivity.PLAY_FILE))
    }
}
