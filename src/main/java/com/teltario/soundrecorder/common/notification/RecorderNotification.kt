/*
 * Builds and maintains the ongoing recording notification for a foreground service and relays taps
 * on its buttons back to a listener supplied by the caller. On construction it creates both
 * notification channels, registers a non-exported receiver whose actions are the ClickAction
 * names, binds a SystemUI messenger service and watches a global setting that toggles verbose
 * logging; release undoes these registrations. Callers push each recorder state through
 * showRecordNotificationByState, which picks a general, phone or VoIP layout, posts it through
 * updateNotification and forwards the state to SystemUI. A separate one-shot notification opens
 * the call folder after a VoIP recording is saved.
 */
package com.teltario.soundrecorder.common.notification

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
import android.database.ContentObserver
import android.graphics.Color
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.provider.Settings
import android.view.View
import android.widget.RemoteViews

import androidx.core.os.bundleOf

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.list_page.ListActivity
import com.teltario.soundrecorder.recorder_page.RecorderActivity

import java.util.function.Consumer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @param service The service to start foreground.
 * @param listener The action listener, will be invoked when action triggered.
 * @constructor Create [RecorderNotification] instance.
 *
 * @see com.teltario.soundrecorder.SoundRecorderService
 */
class RecorderNotification(
    val service: Service,
    var listener:((ClickAction) -> Unit)? = null
) {
    /**
     * The recording id is used both for startForeground and for later notify calls, so each update
     * replaces the one notification instead of adding another.
     */
    companion object {
        private const val TAG = "RecorderNotification"
        private const val CHANNEL_RECORDING = NotificationConstants.CHANNEL_RECORDER
        private const val ID_RECORDING = NotificationConstants.ID_RECORDER
        private const val CHANNEL_FILE_SAVED = NotificationConstants.CHANNEL_FILE_SAVED
        private const val ID_FILE_SAVED = NotificationConstants.ID_FILE_SAVED
        /**
         * Name of a Settings.Global integer; only the value 1 turns verbose logging on.
         */
        private const val KEY_VERBOSE_LOG = "soundrecorder_verbose_notification_log"
    }

    /**
     * The entry names double as broadcast action strings: init adds every name to the receiver
     * filter, registerClickEvent sends them, and onReceive maps them back with valueOf.
     */
    @Suppress("EnumEntryName")
    enum class ClickAction {
        RECORD_RESUME,
        RECORD_STOP,
        RECORD_PAUSE,
        RECORD_CANCEL
    }

    /**
     * Fetched once and used for creating channels, posting updates and checking whether the
     * recording notification is already active.
     */
    private val notificationManager = service.getSystemService(NotificationManager::class.java)

    // Notify SystemUI ASUS Notification Service about the recording state.
    private val systemUiNotificationServiceConnection = object : ServiceConnection {
        // Wraps the returned binder so sendMessageToSystemUiNotificationService can post Message
        // objects to it.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AsusLog.i(TAG, "systemUiNotificationServiceConnection(), onServiceConnected")
            systemUiNotificationService = Messenger(service)
        }

        // With the messenger cleared, state updates are not sent until the service reconnects.
        override fun onServiceDisconnected(name: ComponentName) {
            AsusLog.i(TAG, "systemUiNotificationServiceConnection(), onServiceDisconnected")
            systemUiNotificationService = null
        }
    }
    private var systemUiNotificationService: Messenger? = null
    /**
     * Last state passed to sendMessageToSystemUiNotificationService, kept so that repeated
     * identical states produce only one message per change.
     */
    private var mLatestRecorderState: RecorderState? = null

    /**
     * Turns a tapped notification button back into a ClickAction for the listener.
     */
    private val notificationButtonClickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = try {
                // valueOf throws IllegalArgumentException for a name that is not a ClickAction,
                // and that exception is caught below.
                ClickAction.valueOf(intent.action!!)
            } catch (e: IllegalArgumentException) {
                AsusLog.w(TAG, "onReceive: unhandled action: ${intent.action}")
                return
            }
            // Nothing happens when no listener is set.
            listener?.invoke(action)
        }
    }
    /**
     * onChange runs on the main looper, so isVerboseLog is written on the main thread, the same
     * thread showRecordNotificationByState reads it on.
     */
    private val verboseLogChangeListener = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            val isVerbose = Settings.Global.getInt(
                service.contentResolver, KEY_VERBOSE_LOG, 0
            ) == 1
            AsusLog.i(TAG, "onChange: verboseLogChangeListener: $isVerbose")
            isVerboseLog = isVerbose
        }
    }
    /**
     * Read once at construction: a stored value of 1 gives true, while 0, 2 or a missing key all
     * give false.
     */
    private var isVerboseLog = Settings.Global.getInt(
        service.contentResolver, KEY_VERBOSE_LOG, 0
    ) == 1

    /**
     * Order matters: the channels exist before any notification is posted on them, and the
     * receiver is registered before any button PendingIntent can fire.
     */
    init {
        val intentFilter = IntentFilter()
        for (value in ClickAction.entries) {
            intentFilter.addAction(value.name)
        }

        createNotificationChannel()
        createVoipSavedNotificationChannel()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
        // setPackage call in registerClickEvent.
        service.registerReceiver(
            notificationButtonClickReceiver,
            intentFilter,
            Context.RECEIVER_NOT_EXPORTED
        )
        bindSystemUiNotificationService()

        // Remove legacy notification channels.
        notificationManager.deleteNotificationChannel("soundrec_ongoing_channel")
        notificationManager.deleteNotificationChannel("soundrec_file_saved_channel")

        // notifyForDescendants is true, and the observer is called when this setting's URI
        // changes.
        service.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(KEY_VERBOSE_LOG),
            true,
            verboseLogChangeListener
        )
    }

    /**
     * Call when the owner is finished with this object; the receiver, observer and binding
     * registered in init stay active until then.
     */
    fun release() {
        unbindSystemUiNotificationService()
        service.contentResolver.unregisterContentObserver(verboseLogChangeListener)
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second release call; this is logged and ignored.
        try {
            service.unregisterReceiver(notificationButtonClickReceiver)
        } catch (e: IllegalArgumentException) {
            AsusLog.w(TAG, "release: receiver not registered")
        }
    }

    /**
     * Switches to the main dispatcher so that every notification update and the latest-state
     * bookkeeping run on one thread. Idle removes the notification. Otherwise the recordParams
     * flags choose the layout, checked in the order general, phone call, VoIP; a state with no
     * params or no matching flag is only logged.
     */
    suspend fun showRecordNotificationByState(
        recorderState: RecorderState,
        progressSec: Int
    ): Unit = withContext(Dispatchers.Main) {
        if (isVerboseLog) {
            AsusLog.v(TAG, "showRecordNotificationByState(): recorderState: $recorderState, progressSec: $progressSec")
        }

        if (recorderState == RecorderState.Idle) {
            dismissNotification()
            return@withContext
        }

        val mode = recorderState.recordParams
        when {
            mode != null && mode.isGeneralRecording -> {
                // Only this mode tells Recording apart from other states: any other state here,
                // such as Paused, shows the paused title and the resume button.
                showGeneralRecordNotification(recorderState is RecorderState.Recording, progressSec)
                sendMessageToSystemUiNotificationService(recorderState)
            }
            mode != null && mode.isPhoneCall -> {
                showPhoneRecordNotification(progressSec)
                sendMessageToSystemUiNotificationService(recorderState)
            }
            mode != null && mode.isVoipCall -> {
                showVoipRecordNotification(progressSec)
                sendMessageToSystemUiNotificationService(recorderState)
            }
            else ->
                AsusLog.e(TAG, "showRecordNotificationByState(): unknown recording state $recorderState")
        }
    }

    /**
     * STOP_FOREGROUND_REMOVE takes the service out of the foreground and removes the notification
     * in one step. Any exception is swallowed, and SystemUI is still told the state is Idle.
     */
    private fun dismissNotification() {
        try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            AsusLog.d(TAG, "dismissNotification(): stopForeground")
        } catch (e: Exception) {
        }
        sendMessageToSystemUiNotificationService(RecorderState.Idle)
    }

    /**
     * Only the pause or resume button that matches the current state is made visible, alongside
     * stop and cancel.
     */
    private fun showGeneralRecordNotification(isRecording: Boolean, progressSec: Int) {
        createNotification { contentView ->
            val title = if (isRecording) {
                service.getString(R.string.recording) + "...."
            } else {
                service.getString(R.string.pausestate)
            }

            contentView.setTextViewText(R.id.notification_title, title)
            contentView.setViewVisibility(
                if (isRecording) R.id.notification_pause else R.id.notification_resume,
                View.VISIBLE
            )
            contentView.setViewVisibility(R.id.notification_stop, View.VISIBLE)
            contentView.setViewVisibility(R.id.notification_cancel, View.VISIBLE)
            // Converts seconds to milliseconds as a Long before formatting, e.g. 75 s becomes
            // 75000 ms; the Long operand keeps large values from overflowing Int.
            val duration = Utils.formatDurationFromMinute((progressSec * 1000L))
            contentView.setTextViewText(R.id.notification_content, duration)
        }.also {
            // These extras travel with the posted notification; a paused recording sets is_pause
            // to true.
            it.extras.putBoolean("is_pause", !isRecording)
            it.extras.putBoolean("is_phone_recording", false)
            updateNotification(it)
        }
    }

    /**
     * Phone recordings get no pause or resume button, only stop and cancel, and are always marked
     * as not paused.
     */
    private fun showPhoneRecordNotification(progressSec: Int) {
        createNotification { contentView ->
            val title = service.getString(R.string.recording) + "...."

            contentView.setTextViewText(R.id.notification_title, title)
            contentView.setViewVisibility(R.id.notification_cancel, View.VISIBLE)
            contentView.setViewVisibility(R.id.notification_stop, View.VISIBLE)
            val duration = Utils.formatDurationFromMinute((progressSec * 1000L))
            contentView.setTextViewText(R.id.notification_content, duration)
        }.also {
            it.extras.putBoolean("is_pause", false)
            it.extras.putBoolean("is_phone_recording", true)
            updateNotification(it)
        }
    }

    /**
     * Same as the phone layout apart from the title; the extras also mark it as a phone recording.
     */
    private fun showVoipRecordNotification(seconds: Int) {
        createNotification { contentView ->
            val title = service.getString(R.string.voip_notification_ongoing_message)

            contentView.setTextViewText(R.id.notification_title, title)
            contentView.setViewVisibility(R.id.notification_cancel, View.VISIBLE)
            contentView.setViewVisibility(R.id.notification_stop, View.VISIBLE)
            val duration = Utils.formatDurationFromMinute(seconds * 1000L)
            contentView.setTextViewText(R.id.notification_content, duration)
        }.also {
            it.extras.putBoolean("is_pause", false)
            it.extras.putBoolean("is_phone_recording", true)
            updateNotification(it)
        }
    }

    /**
     * Builds a fresh notification on every call. It attaches all four button PendingIntents first
     * and then lets viewModifier set the text and visibility, so the modifier decides which
     * buttons are shown; buttons it leaves alone keep the visibility declared in the layout
     * resource.
     */
    private fun createNotification(
        viewModifier: Consumer<RemoteViews>?
    ): Notification {
        // Tapping the body of the notification opens RecorderActivity.
        val notificationIntent = Intent(service, RecorderActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            service, 0, notificationIntent, PendingIntent.FLAG_MUTABLE
        )

        val layout = RemoteViews(service.packageName, R.layout.custom_notification).also {
            registerClickEvent(it, ClickAction.RECORD_RESUME.name, R.id.notification_resume)
            registerClickEvent(it, ClickAction.RECORD_PAUSE.name, R.id.notification_pause)
            registerClickEvent(it, ClickAction.RECORD_STOP.name, R.id.notification_stop)
            registerClickEvent(it, ClickAction.RECORD_CANCEL.name, R.id.notification_cancel)
            viewModifier?.accept(it)
        }

        // FOREGROUND_SERVICE_IMMEDIATE shows the notification without the usual foreground-service
        // display delay. The ongoing and no-clear flags keep it from being swiped away, and the
        // same RemoteViews is used for both the collapsed and the expanded view.
        val builder = Notification.Builder(service, CHANNEL_RECORDING).apply {
            setSmallIcon(R.drawable.ic_recording_notification)
            setContentIntent(pendingIntent)
            setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            setFlag(Notification.FLAG_ONGOING_EVENT, true)
            setFlag(Notification.FLAG_NO_CLEAR, true)
            setCustomContentView(layout)
            setCustomBigContentView(layout)
        }

        return builder.build()
    }

    /**
     * Each action string gives a distinct PendingIntent even though all of them use request code
     * 0, because Intent matching includes the action. setPackage limits delivery to this app's
     * receiver.
     */
    private fun registerClickEvent(
        contentView: RemoteViews, action: String, viewId: Int
    ) {
        val intent = Intent(action)
            .setPackage(service.packageName)
        val pi = PendingIntent.getBroadcast(
            service, 0, intent, PendingIntent.FLAG_MUTABLE
        )
        contentView.setOnClickPendingIntent(viewId, pi)
    }

    /**
     * A silent channel: no sound and no vibration even at default importance, a red light and no
     * badge. Creating a channel that already exists does not reset settings the user has changed.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_RECORDING,
            service.getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Chooses between updating and starting the foreground by looking for an active notification
     * with the recording id. If one is found, notify replaces it in place; if not, the service is
     * started and promoted with this notification. For example, after dismissNotification removes
     * it, the next non-Idle state takes the startForeground path again.
     */
    private fun updateNotification(notification: Notification) {
        val existed = notificationManager.activeNotifications.find { notif ->
            notif.id == ID_RECORDING
        } != null

        if (existed) {
            if (isVerboseLog) {
                AsusLog.v(TAG, "updateNotification(): notification already posted, updating it.")
            }
            notificationManager.notify(ID_RECORDING, notification)
        } else {
            if (isVerboseLog) {
                AsusLog.v(TAG, "updateNotification(): notification not posted, starting foreground service.")
            }
            service.startForegroundService(Intent(service, SoundRecorderService::class.java))
            service.startForeground(ID_RECORDING, notification)
        }
    }

    /**
     * Channel for the saved-file notification, named from the call recording title string and
     * silent like the recording channel.
     */
    private fun createVoipSavedNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_FILE_SAVED,
            service.getString(R.string.callrecordingtitle),
            NotificationManager.IMPORTANCE_DEFAULT
        )

        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Posted under its own id and channel, so it is independent of the ongoing recording
     * notification and its foreground state. FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing matching PendingIntent, and tapping opens ListActivity on the call folder.
     */
    fun showVoipSavedNotification() {
        AsusLog.d(TAG, "showVoipSavedNotification()")

        val intent = Intent(service, ListActivity::class.java)
            .putExtra("folder", RecordFolder.CALL.folderName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(
            service, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = Notification.Builder(service, CHANNEL_FILE_SAVED).apply {
            setSmallIcon(R.drawable.ic_recording_notification)
            setContentIntent(pi)
            setContentTitle(service.getString(R.string.voip_saved_notification_title))
            setContentText(service.getString(R.string.voip_saved_notification_message))
        }.build()
        notificationManager.notify(ID_FILE_SAVED, notification)
    }

    /**
     * Sends only when the state changes: a state equal to the last one returns at once. Recording
     * is sent as status 1, Paused as 2 and every other state, including Idle, as 0, together with
     * whether it is a phone call recording and this package name.
     */
    private fun sendMessageToSystemUiNotificationService(state: RecorderState) {
        if (state == mLatestRecorderState) {
            return
        }
        mLatestRecorderState = state

        // Returns without sending when no SystemUI messenger is connected.
        val messenger = systemUiNotificationService ?: return
        AsusLog.d(TAG, "sendMessageToSystemUiNotificationService(): state: $state")

        val status = when (state) {
            is RecorderState.Recording -> 1
            is RecorderState.Paused -> 2
            else -> 0
        }
        val message = Message.obtain(null, 0x4)
        message.data = bundleOf(
            "soundRecorderStatus" to status,
            "isPhoneRecording" to (state.recordParams?.isPhoneCall == true),
            "pkg" to service.packageName
        )
        // A RemoteException, such as one raised when the remote process has died, is logged and
        // not rethrown.
        try {
            messenger.send(message)
        } catch (e: RemoteException) {
            AsusLog.d(TAG, "sendMessageToSystemUiNotificationService(): fail", e)
        }
    }

    /**
     * Binds by explicit component in the SystemUI package, and BIND_AUTO_CREATE creates the
     * service if it is not already running. When bindService returns false the connection is
     * unbound anyway, and exceptions thrown by binding are logged rather than propagated, so
     * construction goes on without SystemUI updates.
     */
    private fun bindSystemUiNotificationService() {
        val intent = Intent()
        intent.component = ComponentName(
            "com.android.systemui",
            "com.teltario.systemui.statusbar.notification.AsusNotificationService"
        )
        try {
            if (service.bindService(intent, systemUiNotificationServiceConnection, Context.BIND_AUTO_CREATE)) {
                AsusLog.d(TAG, "bindSystemUiNotificationService")
            } else {
                AsusLog.e(TAG, "bindSystemUiNotificationService fail")
                Utils.tryUnbindService(service, systemUiNotificationServiceConnection)
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "bindSystemUiNotificationService exception!! $e")
        }
    }

    private fun unbindSystemUiNotificationService() {
        // Clearing the messenger makes later state messages return early without sending. The
        // binding is dropped even before the service has connected.
        Utils.tryUnbindService(service, systemUiNotificationServiceConnection)
        if (systemUiNotificationService != null) {
            AsusLog.d(TAG, "unbindSystemUiNotificationService")
            systemUiNotificationService = null
        } else {
            AsusLog.d(TAG, "unbindSystemUiNotificationService but connection is null.")
        }
    }

}
