/*
 * Tracks the device's active status bar notifications through a nested NotificationListenerService
 * and passes each change on to registered listeners; it also helps the app obtain
 * notification-listener access. Each service callback reads the active notifications and hands
 * them to the private forwarding listener, which calls notifyListeners. It then caches that list
 * in currentSbnList, so a listener registered later gets onInitialized right away with the last
 * snapshot. The permission helpers read the context that initialize stores, so they do nothing
 * useful before it is called.
 */
package com.teltario.soundrecorder.voip

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.os.bundleOf
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

object NotificationObserver : Registry<NotificationObserver.Listener> {
    private const val TAG = "NotificationObserver"

    private const val PKG_NAME_ASUS_SETTINGS = "com.android.settings"
    private const val CLASS_NAME_ASUS_SETTINGS_NOTIFICATION_PERMISSION_SERVICE = "com.android.settings.notification.NotificationPermissionService"
    private const val MSG_ENABLE_NOTIFICATION_ACCESS = 1
    private const val EXTRA_KEY_LISTENER_COMPONENT_NAME = "extra.key.listener.component.name"

    /**
     * Held weakly; once the referent is cleared, the permission methods behave as if initialize
     * was never called.
     */
    private var context: WeakReference<Context>? = null
    /**
     * Null until the service connects and again after it disconnects; while null, registration
     * replays nothing.
     */
    private var currentSbnList: List<StatusBarNotification>? = null

    private val listener = object : Listener {
        override fun onInitialized(currentSbnList: List<StatusBarNotification>) {
            notifyListeners { onInitialized(currentSbnList) }
        }

        override fun onNotificationPosted(sbn: StatusBarNotification, currentSbnList: List<StatusBarNotification>) {
            notifyListeners { onNotificationPosted(sbn, currentSbnList) }
        }

        override fun onNotificationRemoved(sbn: StatusBarNotification, currentSbnList: List<StatusBarNotification>) {
            notifyListeners { onNotificationRemoved(sbn, currentSbnList) }
        }
    }

    /**
     * After normal registration, a late listener gets the cached snapshot so it need not wait for
     * the next notification change.
     */
    override fun registerListener(listener: Listener, handler: Handler?) {
        super.registerListener(listener, handler)

        currentSbnList?.let { currentSbnList ->
            notifyListener(listener) { onInitialized(currentSbnList) }
        }
    }

    fun initialize(context: Context) {
        this.context = WeakReference(context)
    }

    /**
     * The setting holds flattened component names separated by colons, and any entry whose package
     * equals this app's package counts. The result is false without a context or when the setting
     * is absent.
     */
    fun isNotificationListenerEnabled() = context?.get()?.let { context ->
        (Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")?.split(':')?.any { ComponentName.unflattenFromString(it)?.packageName == context.packageName } == true)
    } == true

    fun turnOnNotificationListenerPermissionQuietly(turnOnQuietlyListener: TurnOnQuietlyListener) {
        AsusLog.d(TAG, "turnOnNotificationListenerPermissionQuietly()")

        val context = context?.get()
        // onFinish is always delivered on the calling thread's looper, or on the main looper if
        // the caller has none.
        val mainHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        if (context == null) {
            mainHandler.post { turnOnQuietlyListener.onFinish(false) }
        } else {
            val serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    AsusLog.i(TAG, "turnOnNotificationListenerPermissionQuietly(): onServiceConnected.")
                    // The bundle travels as the message's obj and names the nested listener
                    // service by its flattened component name.
                    val msg = Message.obtain(null, MSG_ENABLE_NOTIFICATION_ACCESS, bundleOf(
                            EXTRA_KEY_LISTENER_COMPONENT_NAME to ComponentName(
                                    context.packageName,
                                    AsrNotificationListenerService::class.java.name
                            ).flattenToString()
                    ))
                    try {
                        Messenger(service).send(msg)
                    } catch (e: RemoteException) {
                        AsusLog.w(TAG, "turnOnNotificationListenerPermissionQuietly(): onServiceConnected failed.", e)
                    }
                    // The connection is used once, so it is unbound right after the single send.
                    Utils.tryUnbindService(context, this)
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    AsusLog.i(TAG, "turnOnNotificationListenerPermissionQuietly(): onServiceDisconnected.")
                }
            }
            try {
                val intent = Intent().setComponent(
                        ComponentName(
                                PKG_NAME_ASUS_SETTINGS,
                                CLASS_NAME_ASUS_SETTINGS_NOTIFICATION_PERMISSION_SERVICE
                        )
                )
                // The result of bindService is not checked; polling starts either way and reports
                // failure on timeout.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                // Poll until the permission shows up as granted or the attempts run out.
                thread {
                    var count = 0
                    // 5000 / 100 gives 50 checks spaced 100 ms apart, about five seconds in all.
                    // If access appears at the third check, count is 2 and success is posted after
                    // roughly 200 ms.
                    val limit = 5000 / 100
                    while (count < limit) {
                        if (isNotificationListenerEnabled()) {
                            // Each of the thread's three exits unbinds and posts exactly one
                            // onFinish.
                            Utils.tryUnbindService(context, serviceConnection)
                            mainHandler.post { turnOnQuietlyListener.onFinish(true) }
                            return@thread
                        }
                        try {
                            Thread.sleep(100)
                        } catch (e: Exception) {
                            Utils.tryUnbindService(context, serviceConnection)
                            mainHandler.post { turnOnQuietlyListener.onFinish(false) }
                            return@thread
                        }
                        count++
                    }
                    Utils.tryUnbindService(context, serviceConnection)
                    mainHandler.post { turnOnQuietlyListener.onFinish(false) }
                }
            } catch (e: Exception) {
                // Reached if binding or starting the thread throws; the caller still gets its
                // single false result.
                AsusLog.w(TAG, "turnOnNotificationListenerPermissionQuietly(): Unable to enable notification listener permission quietly.", e)
                mainHandler.post { turnOnQuietlyListener.onFinish(false) }
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an activity; without
     * a context nothing happens.
     */
    fun turnOnNotificationListenerPermissionBySettings() {
        context?.get()?.let { context ->
            context.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Only listeners are dropped; the context and cached snapshot stay in place.
     */
    fun release() {
        clearListeners()
    }

    class AsrNotificationListenerService : NotificationListenerService() {
        override fun onNotificationPosted(sbn: StatusBarNotification) {
            // Listeners are notified before the cache is updated, so during these callbacks
            // currentSbnList still holds the previous snapshot.
            val currentSbnList = getNotificationList()
            listener.onNotificationPosted(sbn, currentSbnList)
            NotificationObserver.currentSbnList = currentSbnList
        }

        override fun onNotificationRemoved(sbn: StatusBarNotification) {
            val currentSbnList = getNotificationList()
            listener.onNotificationRemoved(sbn, currentSbnList)
            NotificationObserver.currentSbnList = currentSbnList
        }

        override fun onListenerConnected() {
            AsusLog.d(TAG, "onListenerConnected()")

            val currentSbnList = getNotificationList()
            listener.onInitialized(currentSbnList)
            NotificationObserver.currentSbnList = currentSbnList
        }

        override fun onListenerDisconnected() {
            AsusLog.d(TAG, "onListenerDisconnected()")
            // Listeners are not told of the disconnect; clearing the cache only stops stale
            // replays to new registrants.
            currentSbnList = null
        }

        /**
         * A thrown error or a null result both become an empty list, so listeners never receive
         * null.
         */
        private fun getNotificationList() = try {
            activeNotifications?.asList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Empty default bodies let implementers override only the events they need.
     */
    interface Listener {
        fun onInitialized(currentSbnList: List<StatusBarNotification>) {}
        fun onNotificationPosted(sbn: StatusBarNotification, currentSbnList: List<StatusBarNotification>) {}
        fun onNotificationRemoved(sbn: StatusBarNotification, currentSbnList: List<StatusBarNotification>) {}
    }

    /**
     * success is true only when the setting showed access within the polling window.
     */
    interface TurnOnQuietlyListener {
        fun onFinish(success: Boolean)
    }
}
