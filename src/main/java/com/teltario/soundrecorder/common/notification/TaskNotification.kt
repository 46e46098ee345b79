/*
 * Drives the system notifications for a service's background tasks. While a task runs it shows a
 * progress notification, and when the task ends it shows a done or failed one. Each task id is
 * mapped once to a notification number, and the cancel, done and failed ids are derived from that
 * number by setting its top bits, so all of one task's notifications stay linked. Ongoing
 * notifications are kept in insertion order, and the oldest one is tied to the service's
 * foreground state; the others are posted with notify. Dismissing that holder hands the foreground
 * role to the next oldest task, and subclasses supply the titles, ids and intents.
 */
package com.teltario.soundrecorder.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Icon
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.utils.AsusLog
import kotlin.math.roundToInt

// T: Task entity
abstract class TaskNotification<T>(
    internal val tag: String,
    private val channelNameStrId: Int,
    private val channelOngoing: String,
    private val channelDone: String,
    private val service: Service
) {

    /**
     * The counter lives in the companion, so every instance of every subclass draws from one
     * sequence that starts at 1024; the first task seen gets 1024 and the next gets 1025.
     */
    companion object {

        // Convention: (top 4 bits represent type) + (other bits represent task id)
        // Assume that ids won't exceed 28 bits range (268,435,456)
        private var incrementalId = 1024
    }

    private val notificationManager: NotificationManager =
        service.getSystemService(NotificationManager::class.java)

    // notification id -> notification
    private val ongoingNotificationMap = LinkedHashMap<Int, Notification>()

    // task id -> notification id
    private val idMap = LinkedHashMap<Long, Int>()

    /**
     * Both channels are registered before any notification can be posted to them.
     */
    init {
        createOngoingNotificationChannel()
        createDoneNotificationChannel()
    }

    /*
    Notification id group
    0x00000000 ongoing
    0x10000000 cancellation
    0x20000000 done
    0x30000000 failed
     */
    private fun getOngoingNotificationId(t: T): Int {
        // Returns the task's recorded number, or allocates the next counter value and records it,
        // so repeated calls for the same task give the same id; for example, the first task seen
        // gets 1024.
        val id = getId(t)
        val notificationId = idMap[id]
            ?: incrementalId++.also {
                idMap[id] = it
            }

        return notificationId
    }

    private fun getOngoingCancellationId(t: T): Int {
        val id = getId(t)
        val notificationId = idMap[id]
            ?: incrementalId++.also {
                idMap[id] = it
            }

        // With base 1024 this gives 0x10000400, which keeps the cancel action's PendingIntent
        // request code apart from the content intent's code of 1024.
        return notificationId or 0x10000000
    }

    private fun getDoneNotificationId(t: T): Int {
        val id = getId(t)
        val notificationId = idMap[id]
            ?: incrementalId++.also {
                idMap[id] = it
            }

        // With base 1024 this gives 0x20000400, so the done notification is posted beside the
        // task's ongoing one rather than replacing it.
        return notificationId or 0x20000000
    }

    private fun getFailedNotificationId(t: T): Int {
        val id = getId(t)
        val notificationId = idMap[id]
            ?: incrementalId++.also {
                idMap[id] = it
            }

        // With base 1024 this gives 0x30000400, distinct from the done id, so a failed and a done
        // notification for the same task don't replace each other.
        return notificationId or 0x30000000
    }

    suspend fun showOngoingNotification(
        t: T,
        progress: Progress?
    ) {
        val title = getDisplayName(t)
        val n = prepareOngoingNotification(
            t,
            title,
            progress
        )
        val id = getOngoingNotificationId(t)

        // LinkedHashMap keeps a key's original position when its value is replaced, so progress
        // updates never change which task is first.
        ongoingNotificationMap[id] = n

        // The first key is the oldest task still ongoing, and only that task's notification is
        // used for startForeground.
        val latestForegroundTaskId =
            ongoingNotificationMap.keys.firstOrNull() ?: return
        if (latestForegroundTaskId == id) {
            // Check if also fulfill the requirement to startForeground
            val activeNotifications = notificationManager.activeNotifications
            // If this notification is already on screen in the ongoing channel, a plain notify
            // updates it without calling startForeground again.
            for (activeNotification in activeNotifications) {
                if (activeNotification.id == id
                    && activeNotification.notification.channelId == channelOngoing
                ) {
                    notificationManager.notify(id, n)
                    return
                }
            }

            AsusLog.d(tag, "showOngoingNotification(): startForeground")

            // Otherwise the service is put in the foreground with this notification, so the system
            // shows it as the service's foreground notification.
            service.startForeground(id, n)
        }
        // To update other task's notification, which is backgrounded
        else {
            AsusLog.d(
                tag,
                "showOngoingNotification(): notify"
            )

            notificationManager.notify(id, n)
        }
    }

    fun dismissOngoingNotification(t: T) {
        val id = getOngoingNotificationId(t)
        val latestForegroundTaskId =
            ongoingNotificationMap.keys.firstOrNull()
        // A task that isn't the foreground holder, or a call made when nothing is ongoing, only
        // needs its own notification cancelled.
        if (latestForegroundTaskId == null
            || latestForegroundTaskId != id
        ) {
            AsusLog.d(
                tag,
                "dismissOngoingNotification(): cancel"
            )

            notificationManager.cancel(id)
            ongoingNotificationMap.remove(id)
        } else {
            AsusLog.d(
                tag,
                "dismissOngoingNotification(): stopForeground"
            )

            try {
                // STOP_FOREGROUND_REMOVE drops the holder's notification together with the
                // foreground state. A failure is only logged, so the map entry is still removed
                // below.
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            } catch (ex: Exception) {
                AsusLog.e(
                    tag,
                    "dismissOngoingNotification(): stopForeground failed"
                )
            }

            ongoingNotificationMap.remove(id)

            // The next oldest ongoing task takes over, so the service stays in the foreground
            // while other tasks still run. Its stored notification is reused without being
            // rebuilt.
            if (ongoingNotificationMap.isNotEmpty()) {
                val nextForegroundTaskId =
                    ongoingNotificationMap.keys.firstOrNull() ?: return

                val nextForegroundNotification =
                    ongoingNotificationMap[nextForegroundTaskId]!!

                service.startForeground(
                    nextForegroundTaskId,
                    nextForegroundNotification
                )

                AsusLog.d(
                    tag,
                    "dismissOngoingNotification(): start new foreground holder."
                )
            }
        }
    }

    suspend fun showDoneNotification(t: T) {
        AsusLog.d(tag, "showDoneNotification()")

        val id = getDoneNotificationId(t)
        // The done id doubles as the request code, so each task gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT only refreshes that task's extras. FLAG_IMMUTABLE is required from
        // Android 12 on.
        val pendingIntent =
            createLaunchIntent(t)
                ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                ?.let {
                    PendingIntent.getActivity(
                        service,
                        id,
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

        val builder = Notification.Builder(service, channelDone)
        builder.setSmallIcon(R.drawable.ic_recording_notification)
        builder.setContentTitle(createDoneTitle(t))
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true)

        // When the subclass gives no launch intent, the notification has no tap action.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        val n = builder.build()

        notificationManager.notify(id, n)
    }

    suspend fun showFailedNotification(t: T, errorMsg: String?) {
        AsusLog.d(tag, "showFailedNotification()")

        val id = getFailedNotificationId(t)
        val pendingIntent =
            createFailedIntent(t, errorMsg)
                ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                ?.let {
                    PendingIntent.getActivity(
                        service,
                        id,
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

        val builder = Notification.Builder(service, channelDone)
        builder.setSmallIcon(R.drawable.ic_recording_notification)
        builder.setContentTitle(createFailedTitle(t))
        // The task's name goes in the body text, beneath the failure title.
        builder.setContentText(getDisplayName(t))
        builder.setAutoCancel(true)

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        val n = builder.build()

        notificationManager.notify(id, n)
    }

    private fun createOngoingNotificationChannel() {
        val channel =
            NotificationChannel(
                channelOngoing,
                service.getString(channelNameStrId),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        // Sound, vibration and badges are all off, so frequent progress updates stay silent.
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)

        notificationManager.createNotificationChannel(channel)
    }

    private fun createDoneNotificationChannel() {
        // The done channel takes the same visible name and silent settings as the ongoing channel;
        // only its id differs.
        val channel =
            NotificationChannel(
                channelDone,
                service.getString(channelNameStrId),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)

        notificationManager.createNotificationChannel(channel)
    }

    private fun prepareOngoingNotification(
        t: T,
        title: String?,
        progress: Progress?
    ): Notification {
        val pendingIntent =
            createLaunchIntent(t)
                ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                ?.let {
                    // The content intent uses the plain ongoing id as its request code, and the
                    // cancel action uses that id with bit 28 set, so the two PendingIntents don't
                    // overwrite each other's extras.
                    PendingIntent.getActivity(
                        service,
                        getOngoingNotificationId(t),
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

        val cancelPendingIntent =
            createCancelIntent(t)
                ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                ?.let {
                    val cancelId = getOngoingCancellationId(t)
                    PendingIntent.getActivity(
                        service,
                        cancelId,
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

        val builder = Notification.Builder(service, channelOngoing)

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        builder.setSmallIcon(R.drawable.ic_recording_notification)
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once instead of
        // after its usual foreground delay.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        // The ongoing and no-clear flags stop the user from swiping the notification away while
        // the task runs.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true)
        builder.setFlag(Notification.FLAG_NO_CLEAR, true)
        builder.setContentTitle(createOngoingTitle(t))
        builder.setContentText(title)

        if (progress != null) {
            // The factor is scaled by 100 and rounded, so a factor of 0.456 shows 46 out of 100.
            builder.setProgress(100, (progress.factor * 100).roundToInt(), false)
        } else {
            // Without a progress value, the bar is shown as indeterminate.
            builder.setProgress(0, 0, true)
        }

        // The cancel button appears only when the subclass supplies a cancel intent.
        if (cancelPendingIntent != null) {
            builder.setActions(
                Notification.Action.Builder(
                    Icon.createWithResource(
                        service,
                        R.drawable.asus_ic_cancel
                    ),
                    service.getString(android.R.string.cancel),
                    cancelPendingIntent
                ).build()
            )
        }

        return builder.build()
    }

    /**
     * The default hooks return null, which leaves the notification without a tap action or cancel
     * button.
     */
    protected open fun createLaunchIntent(t: T): Intent? = null

    protected open fun createCancelIntent(t: T): Intent? = null

    protected abstract fun createOngoingTitle(t: T): String

    protected abstract suspend fun createDoneTitle(t: T): String

    protected open fun createFailedIntent(
        t: T,
        errorMsg: String?
    ): Intent? = null

    protected abstract fun createFailedTitle(t: T): String

    /**
     * The name is used as the body text of ongoing and failed notifications. The value from getId
     * keys idMap, so two tasks with equal ids share all their notification ids.
     */
    protected abstract suspend fun getDisplayName(t: T): String?
    protected abstract fun getId(t: T): Long
}
