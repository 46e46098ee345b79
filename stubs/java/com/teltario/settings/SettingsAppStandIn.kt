package com.teltario.settings

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings

/**
 * Stand-in for the vendor's Settings app ("com.android.settings"), the two parts of it the app
 * talks to; the host installs them. [overlayRequests] takes the app's "draw over other apps"
 * request broadcast and keeps it until the user answers ([answerOverlayRequest]), then broadcasts
 * the answer back. [NotificationPermissionService] turns on the notification listener named in
 * the message it is sent, in the secure setting the system reads.
 */
class SettingsAppStandIn {
    /** The package that asked to draw over other apps and waits for the user's answer, if any. */
    @Volatile
    var pendingOverlayRequest: String? = null
        private set

    val overlayRequests = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pendingOverlayRequest = intent.getStringExtra("pkgname")
        }
    }

    /** The user's answer to the pending request, broadcast to the app; false when none is pending. */
    fun answerOverlayRequest(context: Context, allowed: Boolean): Boolean {
        val asker = pendingOverlayRequest ?: return false
        pendingOverlayRequest = null
        // Sent as the Settings app, which holds PERMISSION_DRAW_OVERLAY, the permission the asker's receiver requires.
        context.sendBroadcast(Intent(ACTION_DRAW_OVERLAY_RESULT).setPackage(asker).putExtra("result", if (allowed) 1 else 0))
        return true
    }

    class NotificationPermissionService : Service() {
        private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg -> enable(msg); true })

        override fun onBind(intent: Intent?): IBinder = messenger.binder

        private fun enable(msg: Message) {
            if (msg.what != MSG_ENABLE_NOTIFICATION_ACCESS) return
            val component = (msg.obj as? Bundle)?.getString(EXTRA_LISTENER_COMPONENT)
                ?.let { ComponentName.unflattenFromString(it) } ?: return
            val enabled = Settings.Secure.getString(contentResolver, ENABLED_LISTENERS)
                ?.split(':')?.filter { it.isNotEmpty() }.orEmpty()
            if (component.flattenToString() in enabled) return
            Settings.Secure.putString(contentResolver, ENABLED_LISTENERS, (enabled + component.flattenToString()).joinToString(":"))
        }
    }

    companion object {
        const val PACKAGE = "com.android.settings"
        const val ACTION_DRAW_OVERLAY_REQUEST = "com.teltario.settings.action.DRAW_OVERLAY_REQUEST"
        const val ACTION_DRAW_OVERLAY_RESULT = "com.teltario.settings.action.DRAW_OVERLAY_RESULT"
        const val PERMISSION_DRAW_OVERLAY = "com.teltario.settings.permission.DRAW_OVERLAY_REQUEST"
        const val NOTIFICATION_PERMISSION_SERVICE = "com.android.settings.notification.NotificationPermissionService"
        const val ENABLED_LISTENERS = "enabled_notification_listeners"
        private const val MSG_ENABLE_NOTIFICATION_ACCESS = 1
        private const val EXTRA_LISTENER_COMPONENT = "extra.key.listener.component.name"
    }
}
