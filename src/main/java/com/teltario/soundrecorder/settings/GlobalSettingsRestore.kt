/*
 * Carries VOIP settings across backup and restore. Before a full backup it copies the listed
 * Settings.Global keys into the app's preferences, so the values sit in app data when the backup
 * is taken. After a restore it writes two of them back to Settings.Global if VOIP recording
 * permissions are held; otherwise it deletes them and switches VOIP off. Separately,
 * resetGlobalSettingsIfClearStorage uses a marker file in filesDir to detect that app files were
 * wiped and turns VOIP off.
 */
package com.teltario.soundrecorder.settings

import android.app.backup.BackupAgentHelper
import android.app.backup.FullBackupDataOutput
import android.content.Context
import android.provider.Settings
import com.teltario.soundrecorder.SoundRecorderApp
import com.teltario.soundrecorder.permission.PermissionGroup
import com.teltario.soundrecorder.permission.PermissionManager
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.utils.common.MySharePreferences
import com.teltario.soundrecorder.voip.settings.VoipApp
import com.teltario.soundrecorder.voip.settings.VoipSettings
import java.io.File
import java.io.FileOutputStream

/**
 * 备份并恢复VOIP设置，没有获取VOIP权限的情况下，将会清除VOIP相关设置
 */
class GlobalSettingsRestore : BackupAgentHelper() {
    companion object {
        /**
         * Backup copies all four keys, but restore writes back only VoipSettings.KEY_MAIN and
         * VoipApp.KEY.
         */
        private val KEYS_TO_BACKUP = listOf(
            "ASUSSOUNDRECORDER_VOIP_BUBBLE_ACTIVATED",
            "ASUSSOUNDRECORDER_VOIP_BUBBLE_ACTIVATED_PRIVATE",
            "ASUSSOUNDRECORDER_OBSERVING_VOIP_APP",
            "ASUSSOUNDRECORDER_OBSERVING_VOIP_APP_PRIVATE"
        )

        fun resetGlobalSettingsIfClearStorage(context: Context) {
            // If the marker is absent, filesDir has no marker, as on first run or after app
            // storage is cleared; the file is written before the reset, so the reset happens once
            // per wipe.
            val victim = File(context.filesDir, ".clearStorageVictim.victim")
            try {
                AsusLog.d("GlobalSettingsRestore", "resetIfClearStorage: victim exists: " + victim.exists())
                if (!victim.exists()) {
                    // If the write throws, the reset below is skipped and the error is logged; the
                    // next call tries again.
                    FileOutputStream(victim).use {
                        // Only the file's existence is checked, so the byte written does not
                        // matter.
                        it.write(1)
                    }
                    VoipSettings.isActivated = false
                    VoipApp.values().forEach {
                        it.setActivated(context, false)
                    }
                }
            } catch (e: Exception) {
                AsusLog.e("GlobalSettingsRestore", "resetIfClearStorage: Cannot access clear storage observer file.", e)
            }
        }
    }

    override fun onFullBackup(data: FullBackupDataOutput) {
        // The copy runs before super.onFullBackup so the values are already stored when the backup
        // starts.
        KEYS_TO_BACKUP.forEach(::backupSettingsToPref)
        super.onFullBackup(data)
    }

    override fun onRestoreFinished() {
        super.onRestoreFinished()
        SoundRecorderApp.ensureContext(this)
        if (PermissionManager.hasEssentialPermissions(this, PermissionGroup.VOIP_RECORDING)) {
            AsusLog.d("GlobalSettingsRestore", "onRestoreFinished: has VOIP permission, restore settings.")
            restoreSettingsFromPref(VoipSettings.KEY_MAIN)
            restoreSettingsFromPref(VoipApp.KEY)
        } else {
            AsusLog.w("GlobalSettingsRestore", "onRestoreFinished: no VOIP permission, reset settings.")
            // The backed-up entries are dropped so the values cannot be written back later without
            // permission.
            MySharePreferences.getInstance(this).remove(VoipSettings.KEY_MAIN)
            MySharePreferences.getInstance(this).remove(VoipApp.KEY)
            VoipSettings.isActivated = false
            VoipApp.values().forEach {
                it.setActivated(this, false)
            }
        }
    }

    private fun backupSettingsToPref(key: String) {
        try {
            val value = Settings.Global.getString(contentResolver, key)
            // A null value means the key is unset, so nothing is stored, and any older preference
            // for that key stays as it was.
            if (value != null) {
                MySharePreferences.getInstance(this).setValue(key, value)
            }
            AsusLog.d("GlobalSettingsRestore", "backupSettingsToPref(): key=$key, value=$value")
        } catch (e: Exception) {
            AsusLog.e("GlobalSettingsRestore", "backupSettingsToPref() Fail to backup settings.", e)
        }
    }

    private fun restoreSettingsFromPref(key: String) {
        try {
            val value = MySharePreferences.getInstance(this).getStringValue(key, null)
            if (value != null) {
                Settings.Global.putString(contentResolver, key, value)
            }
            // The entry is removed whether or not it held a value, making the restore one-shot; if
            // putString throws, the removal is skipped and the entry remains.
            MySharePreferences.getInstance(this).remove(key)
            AsusLog.d("GlobalSettingsRestore", "backupSettingsToPref(): key=$key, value=$value")
        } catch (e: Exception) {
            AsusLog.e("GlobalSettingsRestore", "backupSettingsToPref() Fail to restore settings.", e)
        }
    }
}
