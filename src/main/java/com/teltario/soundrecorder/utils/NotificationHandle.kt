/*
 * Drives the sound recorder service's status-bar presence. It builds one ongoing notification from
 * a custom layout for recording, phone, VoIP or playback state, and uses that notification to put
 * the service in the foreground. It also posts a separate, dismissible notice when a VoIP
 * recording is saved. Buttons in the ongoing layout send broadcasts inside the package whose
 * action strings are ClickAction names, and the receiver registered in init turns them back into
 * enum values for the listener. Alongside this it binds to a system UI service and pushes recorder
 * state to it through a Messenger; construct once, then call release to unregister the receiver
 * and unbind.
 */
package com.teltario.soundrecorder.utils

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.View
import android.widget.RemoteViews
import androidx.core.os.bundleOf
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.RecordingListActivity
import com.teltario.soundrecorder.SoundRecorderActivity
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.list.RecordFolder
import com.teltario.soundrecorder.record.RecorderState
import com.teltario.soundrecorder.utils.common.AsusLog
import java.util.function.Consumer

/**
 * The service is the Context for every system call and is also the target of startForeground and
 * stopForeground; listener receives each recognized button press from the receiver's onReceive.
 */
class NotificationHandle(private val service: SoundRecorderService,
                         val listener: NotificationHandle.ClickListener) {

    interface ClickListener {
        fun onNotificationButtonClick(action: ClickAction)
    }

    /**
     * Each constant's name doubles as a broadcast action string, both when buttons are wired in
     * registerClickEvent and when the filter is built in init, so renaming a constant changes both
     * sides together.
     */
    enum class ClickAction {
        RECORD_RESUME,
        RECORD_STOP,
        RECORD_PAUSE,
        RECORD_CANCEL,
        PLAYER_RESUME,
        PLAYER_PAUSE,
        PLAYER_STOP,
    }

    /**
     * Together with progressSec and recordingType, this is the last state shown, which
     * checkDuplicate compares against; all three are null until the first show call and again
     * after dismissNotification.
     */
    private var isOngoing: Boolean? = null
    private val notificationManager = service.getSystemService(NotificationManager::class.java)
    /**
     * Id the service is currently in the foreground with, or null when there is none;
     * postOngoingNotification uses it to choose between startForeground and a plain notify.
     */
    private var ongoingNotificationId: Int? = null
    private var progressSec: Int? = null
    private var recordingType: Int? = null
    /**
     * Set only while the system UI connection is live; sendMessageToSystemUiNotificationService
     * does nothing while it is null.
     */
    private var systemUiNotificationService: Messenger? = null
    /**
     * True only after bindService returned true, so unbindSystemUiNotificationService unbinds at
     * most once per successful bind.
     */
    private var isSystemUiServiceBound = false

    /**
     * Call once when the service is done; unregisterReceiver throws IllegalArgumentException for a
     * receiver that is already unregistered.
     */
    fun release() {
        unbindSystemUiNotificationService()
        service.unregisterReceiver(mNotificationButtonClickReceiver)
    }

    companion object {
        private const val CHANNEL_ID_RECORD_ONGOING = "asus_soundrecorder_ongoing"
        private const val CHANNEL_ID_FILE_SAVED = "asus_soundrecorder_file_saved"
        /**
         * Channel ids that are only ever deleted, in init; no notification built here uses them.
         */
        private const val CHANNEL_ID_ONGOING = "soundrec_ongoing_channel"
        private const val CHANNEL_ID_SAVED = "soundrec_file_saved_channel"
        /**
         * Notification ids: 1 for recording and 2 for playback, both posted as foreground
         * notifications, and 3 for the VoIP saved notice; NOTIFICATION_ONGOING is also a
         * PendingIntent request code.
         */
        private const val NOTIFICATION_ONGOING = 1
        private const val NOTIFICATION_FILE_SAVED = 2

        private const val NOTIFICATION_VOIP_FILE_SAVED = 3

        private const val TAG = "NotificationHandle"

    }

    /**
     * Called before each build so the channel exists when the builder references it; no sound and
     * no vibration keep repeated progress updates silent.
     */
    private fun obtainNotificationChannel(channelId: String, nameId: Int) {
        val mChannel = NotificationChannel(channelId, service.getString(nameId),
                NotificationManager.IMPORTANCE_DEFAULT).apply {
            enableLights(true)
            lightColor = Color.RED
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Synchronized so that checking and updating ongoingNotificationId happen as one step.
     * Example: on the first showRecordNotification the id is null, so startForeground(1) runs and
     * the id becomes 1, and later record updates go to notify. A showPlayNotification then uses id
     * 2 and calls startForeground again.
     */
    @Synchronized
    private fun postOngoingNotification(id: Int, notification: Notification) {
        if (ongoingNotificationId == null || ongoingNotificationId != id) {
            service.startForeground(id, notification)
            ongoingNotificationId = id
        } else {
            updateOngoingNotification(id, notification)
        }
    }

    /**
     * Posts only under the id the service is in the foreground with, so this path never adds a
     * second notification that is not promoted.
     */
    private fun updateOngoingNotification(id: Int, notification: Notification) {
        if (ongoingNotificationId == null || ongoingNotificationId != id) return
        notificationManager.notify(id, notification)
    }

    /**
     * Builds a fresh notification on each call, with all seven button actions wired every time;
     * contentComposer sets the text and chooses which views become VISIBLE, while views it leaves
     * alone keep the layout's own visibility.
     */
    private fun prepareOngoingNotification(targetActivity: Class<out Activity>,
                                           contentComposer: Consumer<RemoteViews>?): Notification {
        obtainNotificationChannel(CHANNEL_ID_RECORD_ONGOING, R.string.app_name)
        val ongoingIntent = Intent(service, targetActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Recording and playback share this request code, but their intents target different
        // activities, so each gets its own PendingIntent.
        val pendingIntent = PendingIntent.getActivity(service, NOTIFICATION_ONGOING, ongoingIntent,
                PendingIntent.FLAG_IMMUTABLE)
        val remoteView = RemoteViews(service.packageName, R.layout.custom_notification)

        registerClickEvent(remoteView, ClickAction.RECORD_RESUME.name, R.id.notification_resume)
        registerClickEvent(remoteView, ClickAction.RECORD_PAUSE.name, R.id.notification_pause)
        registerClickEvent(remoteView, ClickAction.RECORD_STOP.name, R.id.notification_stop)
        registerClickEvent(remoteView, ClickAction.RECORD_CANCEL.name, R.id.notification_cancel)
        registerClickEvent(remoteView, ClickAction.PLAYER_PAUSE.name, R.id.notification_pause_play)
        registerClickEvent(remoteView, ClickAction.PLAYER_STOP.name, R.id.notification_stop_play)
        registerClickEvent(remoteView, ClickAction.PLAYER_RESUME.name,
                R.id.notification_resume_play)

        // Runs after the click wiring; a null composer leaves the layout exactly as inflated.
        contentComposer?.accept(remoteView)

        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from swiping it away, and
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without the usual
        // foreground-service delay.
        return Notification.Builder(service, CHANNEL_ID_RECORD_ONGOING)
                .setSmallIcon(R.drawable.ic_recording_notification)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .setFlag(Notification.FLAG_NO_CLEAR, true)
                .setFlag(Notification.FLAG_ONGOING_EVENT, true)
                .setCustomContentView(remoteView)
                .setCustomBigContentView(remoteView)
                .build()
    }

    /**
     * Clearing the cached state makes the next show call post even with identical values, and
     * clearing ongoingNotificationId makes that call use startForeground again. Exceptions from
     * stopForeground are swallowed, and the VoIP saved notice, which was posted with notify,
     * stays.
     */
    fun dismissNotification() {
        recordingType = null
        isOngoing = null
        progressSec = null
        ongoingNotificationId = null
        sendMessageToSystemUiNotificationService(RecorderState.IDLE, false)
        try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            AsusLog.d(TAG, "dismissNotification(): stopForeground")
        } catch (e: Exception) {}
    }

    /**
     * progressSec is multiplied by 1000 before formatting. Example: (true, 5) twice in a row posts
     * once, but (false, 5) afterwards posts again because isOngoing changed, swapping the pause
     * button for resume.
     */
    fun showRecordNotification(isRecording: Boolean, progressSec: Int) {
        if (checkDuplicate(NOTIFICATION_ONGOING, isRecording, progressSec)) return
        postOngoingNotification(NOTIFICATION_ONGOING,
                prepareOngoingNotification(SoundRecorderActivity::class.java) {
                    val contentText = if (isRecording) {
                        "${service.getString(R.string.recording)}...."
                    } else {
                        service.getString(R.string.pausestate)
                    }
                    it.setTextViewText(R.id.notification_content, contentText)
                    it.setViewVisibility(
                            if (isRecording) R.id.notification_pause else R.id.notification_resume,
                            View.VISIBLE)
                    it.setViewVisibility(R.id.notification_stop, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_cancel, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_time, View.VISIBLE)
                    it.setTextViewText(R.id.notification_time,
                            Utils.formatDurationFromMinute(progressSec * 1000L))
                })
    }

    fun showPhoneRecordNotification(progressSec: Int) {
        // The 2 is only the type key for checkDuplicate, distinct from record (1), VoIP (3) and
        // playback (4); the notification itself still uses NOTIFICATION_ONGOING. Neither pause nor
        // resume is made visible.
        if (checkDuplicate(2, true, progressSec)) return
        postOngoingNotification(NOTIFICATION_ONGOING,
                prepareOngoingNotification(SoundRecorderActivity::class.java) {
                    val contentText = "${service.getString(R.string.recording)}...."
                    it.setTextViewText(R.id.notification_content, contentText)
                    it.setViewVisibility(R.id.notification_cancel, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_stop, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_time, View.VISIBLE)
                    it.setTextViewText(R.id.notification_time,
                            Utils.formatDurationFromMinute(progressSec * 1000L))
                })
    }

    fun showVoipRecordNotification(progressSec: Int) {
        // Same layout and buttons as phone recording, with the VoIP message as text and duplicate
        // key 3.
        if (checkDuplicate(3, true, progressSec)) return
        postOngoingNotification(NOTIFICATION_ONGOING,
                prepareOngoingNotification(SoundRecorderActivity::class.java) {
                    val contentText = service.getString(R.string
                        .voip_notification_ongoing_message)
                    it.setTextViewText(R.id.notification_content, contentText)
                    it.setViewVisibility(R.id.notification_cancel, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_stop, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_time, View.VISIBLE)
                    it.setTextViewText(R.id.notification_time,
                            Utils.formatDurationFromMinute(progressSec * 1000L))
                })
    }

    /**
     * Posted under NOTIFICATION_FILE_SAVED, so going from recording to playback moves the
     * foreground to a different id; tapping the body opens RecordingListActivity.
     */
    fun showPlayNotification(isPlaying: Boolean, progressSec: Int) {
        if (checkDuplicate(4, isPlaying, progressSec)) return
        postOngoingNotification(NOTIFICATION_FILE_SAVED,
                prepareOngoingNotification(RecordingListActivity::class.java) {
                    val contentText = if (isPlaying) {
                        "${service.getString(R.string.playing)}...."
                    } else {
                        service.getString(R.string.pause)
                    }
                    it.setTextViewText(R.id.notification_content, contentText)
                    it.setViewVisibility(
                            if (isPlaying) R.id.notification_pause_play else
                                R.id.notification_resume_play, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_stop_play, View.VISIBLE)
                    it.setViewVisibility(R.id.notification_time, View.VISIBLE)
                    it.setTextViewText(R.id.notification_time,
                            Utils.formatDurationFromMinute(progressSec * 1000L))
                })
    }

    /**
     * Returns true only when type, ongoing flag and seconds all equal the last accepted call;
     * otherwise it stores the new values and returns false, so callers rebuild only on a change.
     * Example: phone recording at 5s followed by VoIP at 5s compares type 2 with 3 and returns
     * false.
     */
    private fun checkDuplicate(recordingType: Int, isOngoing: Boolean, progressSec: Int): Boolean {
        if (this.recordingType != null && this.recordingType == recordingType &&
                this.isOngoing == isOngoing && this.progressSec != null && this.progressSec ==
                progressSec) return true
        this.recordingType = recordingType
        this.progressSec = progressSec
        this.isOngoing = isOngoing
        return false
    }

    /**
     * Independent of the foreground notification: it uses its own channel and id 3 and has no
     * ongoing flags, so the user can dismiss it and dismissNotification leaves it in place.
     */
    fun showVoipSavedNotification() {
        AsusLog.d(TAG, "showVoipSavedNotification()")
        obtainNotificationChannel(CHANNEL_ID_FILE_SAVED, R.string.callrecordingtitle)
        val onClickIntent = Intent(service, RecordingListActivity::class.java)
                .putExtra("folder", RecordFolder.CALL.folderName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call reuses the same PendingIntent
        // and replaces its extras.
        val requestCode = 0
        val pendingIntent = PendingIntent.getActivity(service, requestCode, onClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(service, CHANNEL_ID_FILE_SAVED)
                .setSmallIcon(R.drawable.ic_recording_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(service.getString(R.string.voip_saved_notification_title))
                .setContentText(service.getString(R.string.voip_saved_notification_message))
                .build()
        notificationManager.notify(NOTIFICATION_VOIP_FILE_SAVED, notification)
    }

    /**
     * Registered in init for every ClickAction name; an action that matches no constant name is
     * logged and dropped instead of reaching the listener.
     */
    private val mNotificationButtonClickReceiver: BroadcastReceiver =
            object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = try {
                ClickAction.valueOf(intent.action!!)
            } catch (e: IllegalArgumentException) {
                AsusLog.w(TAG, "onReceive: unhandled action: ${intent.action}")
                return
            }
            listener.onNotificationButtonClick(action)
        }
    }

    private fun registerClickEvent(remoteViews: RemoteViews, action: String, viewId: Int) {
        // setPackage keeps the broadcast inside this app, matching the RECEIVER_NOT_EXPORTED
        // registration. Every button uses request code 0, yet each action yields a distinct
        // PendingIntent because the intent action is part of PendingIntent identity.
        val intent = Intent(action).setPackage(service.packageName)
        val pendingIntent = PendingIntent.getBroadcast(service, 0, intent,
                PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent)
    }

    /* Recording status is showing in system ui */
    private val mSystemUiNotificationServiceConnection: ServiceConnection =
            object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            AsusLog.i(TAG, "mSystemUiNotificationServiceConnection(), onServiceConnected")
            systemUiNotificationService = Messenger(binder)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AsusLog.i(TAG, "mSystemUiNotificationServiceConnection(), onServiceDisconnected")
            // Called when the remote process dies, not on unbind; the binding stays registered and
            // may reconnect later.
            systemUiNotificationService = null
        }
    }

    /**
     * Returns silently until the connection is up, so calls made before connecting or after
     * unbinding are lost rather than queued.
     */
    fun sendMessageToSystemUiNotificationService(state: RecorderState, isPhoneRecording: Boolean) {
        val messenger = systemUiNotificationService ?: return
        AsusLog.d(TAG, "sendMessageToSystemUiNotificationService(): state: $state, " +
                "isPhoneRecording: $isPhoneRecording")

        // Status codes understood by the system ui notification service
        val notificationState = when (state) {
            // Any state other than RECORDING and PAUSED, including the IDLE sent by
            // dismissNotification, maps to the same code.
            RecorderState.RECORDING ->
                1
            RecorderState.PAUSED ->
                2
            else ->
                0
        }

        // The message code and the bundle keys form the contract with the remote service, so they
        // must change only together with it.
        val msg = Message.obtain(null,
                4).apply {
            data = bundleOf(
                    "soundRecorderStatus" to notificationState,
                    "isPhoneRecording" to isPhoneRecording,
                    "pkg" to service.packageName
            )
        }
        // A dead remote throws RemoteException, which is logged and not rethrown.
        try {
            messenger.send(msg)
        } catch (exception: RemoteException) {
            AsusLog.d(TAG, "sendMessageToSystemUiNotificationService(): fail", exception)
        }
    }

    init {
        val filter = IntentFilter().apply {
            // Every ClickAction name is added, so each action wired in prepareOngoingNotification
            // reaches mNotificationButtonClickReceiver.
            ClickAction.values().forEach { this.addAction(it.name) }
        }
        service.registerReceiver(mNotificationButtonClickReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED)

        bindSystemUiNotificationService()

        /* Remove old notification channels */
        notificationManager.deleteNotificationChannel(CHANNEL_ID_ONGOING)
        notificationManager.deleteNotificationChannel(CHANNEL_ID_SAVED)
    }
    /**
     * BIND_AUTO_CREATE starts the remote service if needed. Exceptions from bindService are logged
     * and leave isSystemUiServiceBound false.
     */
    private fun bindSystemUiNotificationService() {
        val intent = Intent().apply {
            component = ComponentName("com.android.systemui",
                    "com.teltario.systemui.statusbar.notification.AsusNotificationService")
        }
        try {
            val mBindResult = service.bindService(intent,
                    mSystemUiNotificationServiceConnection, Context.BIND_AUTO_CREATE)
            if (mBindResult) {
                isSystemUiServiceBound = true
                AsusLog.d(TAG, "bindSystemUiNotificationService")
            } else {
                AsusLog.e(TAG, "bindSystemUiNotificationService fail")
                service.unbindService(mSystemUiNotificationServiceConnection)
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "bindSystemUiNotificationService exception!! $e")
        }
    }

    /**
     * Clears the flag before calling unbindService so a call that throws is not retried. It nulls
     * the messenger itself because onServiceDisconnected is not called when the client unbinds.
     */
    private fun unbindSystemUiNotificationService() {
        try {
            // Skipped while not bound.
            if (isSystemUiServiceBound) {
                AsusLog.d(TAG, "unbindSystemUiNotificationService")
                isSystemUiServiceBound = false
                service.unbindService(mSystemUiNotificationServiceConnection)
                systemUiNotificationService = null
            } else {
                AsusLog.d(TAG, "unbindSystemUiNotificationService but connection is null.")
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "unbindSystemUiNotificationService exception!!", e)
        }
    }
}
