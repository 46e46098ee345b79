/*
 * Recreates the state after a full-backup restore and runs GlobalSettingsRestore's
 * onRestoreFinished. The needed permissions, the overlay right and the notification-listener
 * component are granted first. The backed-up values are written into the soundkey preferences.
 * Afterwards they must appear in Settings.Global, and the preferences entry for the VoIP app list
 * must be gone.
 */
package com.teltario.soundrecorder.common

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.provider.Settings.Global
import android.provider.Settings.Secure
import com.teltario.soundrecorder.voip.NotificationObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The backup agent puts the backed-up call-recording settings back once a restore finishes. */
@RunWith(RobolectricTestRunner::class)
class GlobalSettingsRestoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun restoredCallRecordingSettingsGoBackToTheGlobalSettings() {
        // The VoIP-recording permissions are held, so the restore is kept.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
        // Grants the draw-over-other-apps right through Robolectric's settings shadow.
        ShadowSettings.setCanDrawOverlays(true)
        // Enables the notification listener by writing its flattened component name into the
        // secure setting that lists enabled listeners.
        Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationObserver.AsrNotificationListenerService::class.java).flattenToString()
        )
        // What the full backup carried: the global values copied into the "soundkey" preferences.
        val prefs = app.getSharedPreferences("soundkey", Context.MODE_PRIVATE)
        // commit writes synchronously, so the values are stored before the agent reads them.
        prefs.edit()
            .putString("ASUSSOUNDRECORDER_OBSERVING_VOIP_APP", "com.whatsapp;com.tencent.mm")
            .putString("button_auto_call_recording_settings_key", "1")
            .commit()

        // Builds and creates the backup agent, then calls onRestoreFinished directly; no real
        // restore takes place.
        Robolectric.buildBackupAgent(GlobalSettingsRestore::class.java).create().get().onRestoreFinished()

        assertEquals("com.whatsapp;com.tencent.mm", Global.getString(app.contentResolver, "ASUSSOUNDRECORDER_OBSERVING_VOIP_APP"))
        assertEquals("1", Global.getString(app.contentResolver, "button_auto_call_recording_settings_key"))
        assertFalse(prefs.contains("ASUSSOUNDRECORDER_OBSERVING_VOIP_APP"))
    }
}
