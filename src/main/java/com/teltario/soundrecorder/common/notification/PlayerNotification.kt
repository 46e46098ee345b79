/*
 * Shows, updates and removes the ongoing notification for audio playback, and passes its button
 * taps back to the caller. The constructor creates the channel and registers a broadcast receiver
 * for the click actions. The caller then calls showPlayNotificationByState on each player change
 * and calls release when done. The first Playing or Paused update promotes the service to the
 * foreground with the notification. Later updates replace it in place, and Finished or Preparing
 * leaves the foreground and removes it.
 */
package com.teltario.soundrecorder.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.list_page.ListActivity
import com.teltario.soundrecorder.repository.Recording

class PlayerNotification(
    val service: Service,
    var listener: ((ClickAction) -> Unit)? = null, /*for handling the notification click events*/
) {
    enum class ClickAction {
        PLAYER_RESUME,
        PLAYER_PAUSE,
        PLAYER_STOP
    }

    private val notificationManager =
        service.getSystemService(NotificationManager::class.java)

    /**
     * Turns an incoming broadcast action into a ClickAction and forwards it to listener, if one is
     * set; an action name that matches no enum constant is logged and dropped.
     */
    private val notificationButtonClickReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = try {
                ClickAction.valueOf(intent.action!!)
            } catch (e: IllegalArgumentException) {
                AsusLog.w(TAG, "onReceive: unhandled action: ${intent.action}")
                return
            }

            listener?.invoke(action)
        }
    }

    /**
     * The filter holds every ClickAction name, matching the action strings registerClickEvent puts
     * on the button intents. Because the receiver is not exported, only broadcasts from this app
     * reach it.
     */
    init {
        val filter = IntentFilter().apply {
            ClickAction.entries.forEach {
                addAction(it.name)
            }
        }

        createNotificationChannel()
        service.registerReceiver(notificationButtonClickReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Unregisters the click receiver; a second call hits the IllegalArgumentException branch and
     * only logs.
     */
    fun release() {
        try {
            service.unregisterReceiver(notificationButtonClickReceiver)
        } catch (e: IllegalArgumentException) {
            AsusLog.w(TAG, "release: receiver not registered")
        }
    }

    /**
     * Playing and Paused rebuild the notification with the matching button and elapsed time.
     * Finished and Preparing remove it, and any other state leaves the current notification as it
     * is.
     */
    fun showPlayNotificationByState(recording: Recording?, playerState: PlayerState, progressSec: Int) {
        when(playerState){
            PlayerState.Playing ->  {
                updateNotification(prepareOngoingNotification(recording, true, progressSec))
            }
            PlayerState.Paused -> {
                updateNotification(prepareOngoingNotification(recording, false, progressSec))
            }
            PlayerState.Finished, PlayerState.Preparing -> dismissNotification()
            else -> Unit
        }
    }

    private fun createNotificationChannel() {
        val name = service.getString(R.string.app_name)
        // Default importance with sound, vibration and badge turned off, so repeated progress
        // updates do not alert the user.
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL, name, importance).apply {
            enableLights(true)
            lightColor = Color.RED
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * If a notification with this id is already showing, notify replaces it in place. Otherwise
     * startForeground posts it and makes the service a foreground service.
     */
    private fun updateNotification(notification: Notification) {
        for (notificationItem in notificationManager.activeNotifications) {
            if (notificationItem.id == ID) {
                notificationManager.notify(ID, notification)
                return
            }
        }
        service.startForeground(ID, notification)
    }

    private fun prepareOngoingNotification(recording: Recording?, isPlaying: Boolean, sec: Int): Notification {
        val clickable = Intent(service, ListActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Tapping the notification body opens ListActivity in a new task; the request code is the
        // notification id.
        val pending = PendingIntent.getActivity(
            service,
            ID,
            clickable,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Falls back to the app name when recording or its title is null.
        val fileName = recording?.title.let { it } ?: service.getString(R.string.app_name)

        val status = if(isPlaying) (service.getString(R.string.playing) + "...") else service.getString(R.string.pause)
        // progressSec is in seconds and the formatter takes milliseconds, so 75 seconds is passed
        // as 75000.
        val timer = Utils.formatDurationFromMinute(sec * 1000L)

        val content = "$status   $timer"
        val contentView = RemoteViews(service.packageName, R.layout.custom_notification).apply {
            setTextViewText(R.id.notification_title, fileName)
            setTextViewText(R.id.notification_content, content) // "Playing..." or "Paused"

            // All three buttons get intents, but only the one set visible below can be tapped.
            registerClickEvent(this, ClickAction.PLAYER_PAUSE.name, R.id.notification_pause_play)
            registerClickEvent(this, ClickAction.PLAYER_STOP.name, R.id.notification_stop_play)
            registerClickEvent(this, ClickAction.PLAYER_RESUME.name, R.id.notification_resume_play)

            // Shows pause while playing and resume while paused.
            setViewVisibility(if(isPlaying) R.id.notification_pause_play else R.id.notification_resume_play, View.VISIBLE)
            setViewVisibility(R.id.notification_stop_play, View.VISIBLE)
        }

        val notification = Notification.Builder(service, CHANNEL).setSmallIcon(R.drawable.ic_recording_notification)
            .setContentIntent(pending)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setFlag(Notification.FLAG_ONGOING_EVENT, true)
            .setFlag(Notification.FLAG_NO_CLEAR, true)
            .setCustomContentView(contentView)
            .setCustomBigContentView(contentView)

            .setContentTitle(fileName)
            .setContentText(content)
            .build()

        return notification
    }

    /**
     * Leaving the foreground with STOP_FOREGROUND_REMOVE also removes the notification; any
     * exception from the call is ignored.
     */
    private fun dismissNotification() {
        try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            AsusLog.d(TAG, "dismissNotification(): stopForeground")
        } catch (e: Exception) {
        }
    }

    private fun registerClickEvent(contentView: RemoteViews, action: String, viewId: Int) {
        // setPackage limits the broadcast to this app, where the not-exported receiver picks it
        // up. The three PendingIntents share request code 0, but they stay distinct because their
        // intent actions differ.
        val clickIntent = Intent(action).setPackage(service.packageName)

        contentView.setOnClickPendingIntent(
            viewId,
            PendingIntent.getBroadcast(service, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE),
        )
    }

    companion object {
        private const val TAG = "PlayerNotification"

        private const val CHANNEL = NotificationConstants.CHANNEL_PLAYER
        private const val ID = NotificationConstants.ID_PLAYING
    }
}
