/*
 * Backup agent that carries a fixed list of global system settings through Android backup by
 * staging them in a private preferences file. onFullBackup copies each present Settings.Global
 * value into that file before the helper backs it up. onRestoreFinished writes the values back
 * only when VOIP recording permissions are held; otherwise it drops them and resets the
 * call-record settings. A companion function separately detects that app data was cleared, using a
 * marker file, and resets the same two settings.
 */
package com.teltario.soundrecorder.common

import android.app.backup.BackupAgentHelper
import android.app.backup.FullBackupDataOutput
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.tryString
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import java.io.File

class GlobalSettingsRestore : BackupAgentHelper() {
    /**
     * The getter fetches the preferences by name on each access; Android caches one instance per
     * name within a process.
     */
    private val sharedPreferences: SharedPreferences
            get() = getSharedPreferences("soundkey", MODE_PRIVATE)

    companion object {
        private const val TAG = "GlobalSettingsRestore"

        fun resetGlobalSettingsIfClearStorage(context: Context) {
            // The marker lives in filesDir, which clearing app storage deletes, so a missing file
            // means first run or cleared data.
            val keyFile = File(context.filesDir, ".clearStorageVictim.victim")
            try {
                AsusLog.d(TAG, "resetIfClearStorage: victim exists: ${keyFile.exists()}")
                if (keyFile.exists()) return
                // The marker is written before the reset, so if the reset then throws, later calls
                // still return early and do not retry.
                keyFile.outputStream().use {
                    it.write(1)
                }
                getSetting(context, Settings.LegacyCallRecordActivated).put(false)
                getSetting(context, Settings.VoipActivatedApps).put(listOf())

            } catch (e: Exception) {
                AsusLog.e(TAG, "resetIfClearStorage: Cannot access clear storage observer file.", e)
            }

        }

        // Each string serves both as a Settings.Global name and as the preference key it is staged
        // under.
        private val KEYS_TO_BACKUP = listOf(
            "ASUSSOUNDRECORDER_VOIP_BUBBLE_ACTIVATED",
            "ASUSSOUNDRECORDER_VOIP_BUBBLE_ACTIVATED_PRIVATE",
            "button_auto_call_recording_settings_key",
            "button_auto_call_recording_settings_private_key",
            "button_call_recording_notification_key",
            "button_call_recording_notification_private_key",
            "ASUSSOUNDRECORDER_OBSERVING_VOIP_APP",
            "ASUSSOUNDRECORDER_OBSERVING_VOIP_APP_PRIVATE",
        )
    }

    override fun onFullBackup(data: FullBackupDataOutput) {
        App.ensureContext(this)
        // This copy must run before super.onFullBackup, so that the preferences file already holds
        // current values when it is backed up.
        KEYS_TO_BACKUP.forEach(::backupSettingsToPref)
        super.onFullBackup(data)
    }

    override fun onRestoreFinished() {
        super.onRestoreFinished()
        App.ensureContext(this)

        // Restore only with VOIP permission; otherwise drop the backed-up values and reset.
        if (PermissionManager.hasEssentialPermissions(this, PermissionGroup.VOIP_RECORDING)) {
            AsusLog.d(TAG, "onRestoreFinished: has VOIP permission, restore settings.")
            KEYS_TO_BACKUP.forEach(::restoreSettingsFromPref)
        } else {
            AsusLog.w(TAG, "onRestoreFinished: no VOIP permission, reset settings.")
            // Removing the staged keys keeps restored values from lingering in preferences after
            // they are discarded.
            sharedPreferences.edit {
                KEYS_TO_BACKUP.forEach {
                    remove(it)
                }
            }
            getSetting(this, Settings.LegacyCallRecordActivated).put(false)
            getSetting(this, Settings.VoipActivatedApps).put(listOf())
        }
    }

    private fun backupSettingsToPref(settingsKey: String) {
        try {
            val value = android.provider.Settings.Global.getString(contentResolver, settingsKey)
            // A missing setting leaves any value staged earlier in preferences, so that old value
            // can still be backed up.
            if (value != null) {
                sharedPreferences.edit { putString(settingsKey, value) }
            }
            AsusLog.d(TAG, "backupSettingsToPref(): key=$settingsKey, value=$value")
        } catch (e: Exception) {
            AsusLog.e(TAG, "backupSettingsToPref() Fail to backup settings.", e)
        }
    }

    private fun restoreSettingsFromPref (settingsKey: String) {
        try {
            // A null value skips the write to Settings.Global, but the key is still removed from
            // preferences below.
            val value = sharedPreferences.tryString(settingsKey)
            if (value != null) {
                android.provider.Settings.Global.putString(contentResolver, settingsKey, value)
            }
            sharedPreferences.edit {
                remove(settingsKey)
            }
            AsusLog.d(TAG, "backupSettingsToPref(): key=$settingsKey, value=$value")
        } catch (e: Exception) {
            AsusLog.e(TAG, "backupSettingsToPref() Fail to restore settings.", e)
        }
    }

}
