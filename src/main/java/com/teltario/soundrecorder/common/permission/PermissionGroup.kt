package com.teltario.soundrecorder.common.permission

import android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE

/**
 * The permissions each use needs: each key is a permission, its value true when essential and
 * false when optional. PermissionManager resolves file access, overlay and notification listener
 * through their own pages and the rest through the system dialog.
 */
enum class PermissionGroup(private val permissions: Map<String, Boolean>) : Map<String, Boolean> by permissions {
    // File access is asked for but optional while recording, which goes through MediaStore; so is
    // the phone state for a general recording.
    GENERAL_RECORDING(
        linkedMapOf(
            RECORD_AUDIO to true,
            WRITE_EXTERNAL_STORAGE to false,
            READ_PHONE_STATE to false,
            POST_NOTIFICATIONS to false
        )
    ),
    PHONE_RECORDING(
        linkedMapOf(
            RECORD_AUDIO to true,
            WRITE_EXTERNAL_STORAGE to false,
            READ_PHONE_STATE to true,
            POST_NOTIFICATIONS to false
        )
    ),
    VOIP_RECORDING(
        linkedMapOf(
            RECORD_AUDIO to true,
            WRITE_EXTERNAL_STORAGE to false,
            READ_PHONE_STATE to true,
            SYSTEM_ALERT_WINDOW to true,
            BIND_NOTIFICATION_LISTENER_SERVICE to true,
            POST_NOTIFICATIONS to false
        )
    ),
    PLAYER(
        linkedMapOf(
            WRITE_EXTERNAL_STORAGE to true,
            POST_NOTIFICATIONS to false
        )
    );

    // Named apart from the enum's own static entries, so it is handed on explicitly.
    override val entries: Set<Map.Entry<String, Boolean>>
        get() = permissions.entries
}
