/*
 * Handles broadcasts at boot. It logs every received action and ignores all but
 * ACTION_BOOT_COMPLETED. It then reads the global setting
 * "button_auto_call_recording_settings_key" and, when that already holds a value, logs this and
 * returns.
 */
package com.teltario.soundrecorder.repository.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltario.soundrecorder.common.utils.AsusLog

class SettingsMigrationBootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "SettingsMigrationBootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        AsusLog.i(TAG, "SettingsMigrationBootReceiver: action = ${intent.action}")
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val value = android.provider.Settings.Global.getString(
            context.contentResolver,
            "button_auto_call_recording_settings_key"
        )
        if (value != null) {
            AsusLog.i(
                TAG,
                "SettingsMigrationBootReceiver onReceive CALLRECORD_KEY_ACTIVATED_PUBLIC exists, break"
            )
            return
        }
    }
}
