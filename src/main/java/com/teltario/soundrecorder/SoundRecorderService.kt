/*
 * Runs recording and playback as a bound and started Android Service, driving a RecordController
 * and a PlayerController and reacting to notification taps, widget events, start-command intents,
 * audio focus changes, system broadcasts and VoIP call state. Recorder state, progress and save
 * results come from StateRepository flows that onCreate collects on the main-thread serviceScope,
 * so widget, broadcast and toast updates follow each state change. Callbacks that cannot suspend
 * go through the *Internal helpers, which launch the matching suspend call on serviceScope. VoIP
 * handling keeps an ordered list of communicating apps plus the isVoipRecordingAwaits flag, which
 * together decide when a VoIP recording starts automatically. onCreate must run before the VoIP
 * observer, floating window and receiver exist; until then, calls on them are no-ops because those
 * fields stay null.
 */
package com.teltario.soundrecorder

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.os.bundleOf
import com.teltario.soundrecorder.RecordingRequestService.C2sAction
import com.teltario.soundrecorder.common.AsusBroadcastHelper
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.notification.PlayerNotification
import com.teltario.soundrecorder.common.notification.RecorderNotification
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.player.PlayerController
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.recorder.CallInfo
import com.teltario.soundrecorder.common.recorder.Quality
import com.teltario.soundrecorder.common.recorder.RecordController
import com.teltario.soundrecorder.common.recorder.RecordParams
import com.teltario.soundrecorder.common.recorder.RecorderErrorCode
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.recorder.RecordingResult
import com.teltario.soundrecorder.common.utils.AsusCommon
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.filenameNoExt
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.recorder_page.RecorderActivity
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.voip.VoipCallObserver
import com.teltario.soundrecorder.voip.VoipFloatingWindow
import com.teltario.soundrecorder.voip.VoipInfo
import com.teltario.soundrecorder.voip.VoipState
import com.teltario.soundrecorder.voip.settings.VoipApp
import com.teltario.soundrecorder.widget.RecordWidget
import com.teltario.soundrecorder.widget.WidgetEvent
import com.teltario.soundrecorder.widget.WidgetMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Asus SoundRecorderService
 */
class SoundRecorderService : Service() {
    companion object {
        private const val TAG = "SoundRecorderService"
        /**
         * Extra key, set to true in the bundle sent to RecorderActivity when a saved general
         * recording reports isTimesUp.
         */
        const val KEY_MAX_RECORDING_REACH = "maxRecordingTimeReached"
        /**
         * Intent actions sent to RecorderActivity with SINGLE_TOP, asking it to show the resume or
         * cancel confirmation dialog.
         */
        const val ACTION_SHOW_RESUME_DIALOG = "com.teltario.soundrecorder.SHOW_RESUME_DIALOG"
        const val ACTION_SHOW_CANCEL_DIALOG = "com.teltario.soundrecorder.SHOW_CANCEL_DIALOG"
    }

    /**
     * Main dispatcher plus SupervisorJob, so a failing child coroutine does not cancel the others;
     * it is cancelled only at the end of the teardown coroutine in onDestroy.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val audioManager by lazy { getSystemService(AudioManager::class.java) }
    private val recordController by lazy { RecordController(this) }
    private val playerController by lazy { PlayerController(this) }
    /**
     * Activated VoIP apps in a communicating call, most recent first; the COMMUNICATION branch
     * removes an app before re-adding it at index 0, so it never holds duplicates, and
     * communicatingVoip reads its head.
     */
    private val communicatingVoipApps = mutableListOf<VoipApp>()
    private val binder = MyBinder()

    /**
     * Recorder state, progress and results come from the shared StateRepository rather than from
     * the controller directly, so other components observe the same values.
     */
    internal val recorderState: StateFlow<RecorderState> =
        StateRepository.getStateFlow(States.RecorderServiceState)
    private val recorderProgressMillis: StateFlow<Long> =
        StateRepository.getStateFlow(States.RecorderServiceProgressMillis)
    private val recorderResult: SharedFlow<RecordingResult> =
        StateRepository.getEventFlow(Events.RecorderServiceResult)

    /**
     * True when a VoIP recording should start on the next COMMUNICATION state; set only through
     * setVoipRecordingAwaits, which refuses true while the mic is held by the call translator.
     */
    private val _isVoipRecordingAwaits = MutableStateFlow(false)
    val isVoipRecordingAwaits = _isVoipRecordingAwaits.asStateFlow()
    /**
     * Set when an incoming call paused a general recording, so the resume dialog is requested once
     * the call goes idle; cleared on Idle and after every idle check.
     */
    internal var showResumeDialogAfterCallFinish: Boolean = false

    /**
     * Last state seen by onRecordingStateChange, used to tell a resume (Paused to Recording) from
     * a fresh start.
     */
    private var prevState: RecorderState = RecorderState.Idle

    /**
     * Handles recorder notification buttons; each action runs through an *Internal helper and then
     * sends its analytics event.
     */
    private val recorderNotificationClickListener: (RecorderNotification.ClickAction) -> Unit = {
        when (it) {
            RecorderNotification.ClickAction.RECORD_RESUME -> {
                resumeRecordingInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_RECORD_RESUME).send()
            }
            RecorderNotification.ClickAction.RECORD_PAUSE -> {
                pauseRecordingInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_RECORD_PAUSE).send()
            }
            RecorderNotification.ClickAction.RECORD_STOP -> {
                AsusCommon.collapseNotification(this)
                stopRecordingInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_RECORD_STOP).send()
            }
            RecorderNotification.ClickAction.RECORD_CANCEL -> {
                // Cancel asks for confirmation differently by recording type: VoIP gets an overlay
                // dialog here, phone calls cancel at once, and general recordings ask
                // RecorderActivity to show its dialog.
                AsusCommon.collapseNotification(this)
                if (isVoipRecording()) {
                    val dialog = AlertDialog.Builder(ContextThemeWrapper(this, com.teltario.commonresx.R.style.Theme_AsusResx))
                        .setTitle(R.string.cancelrecordingtitle)
                        .setMessage(R.string.voip_recording_cancel_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_ok) { _, _ ->
                            cancelRecordingInternal()
                        }
                        .setNegativeButton(R.string.deletecancel, null)
                        .create()
                    // A Service has no activity window, so the dialog's window type is switched to
                    // TYPE_APPLICATION_OVERLAY before show() so it can be displayed from this
                    // context.
                    val window = dialog.window
                    if (window != null) {
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                    }
                    dialog.show()
                } else if (isPhoneRecording()) {
                    //call recording cancel function directly for phone call.
                    cancelRecordingInternal()
                } else {
                    requestCancelDialog()
                }
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_RECORD_CANCEL).send()
            }
            else -> {}
        }
    }
    /**
     * Handles player notification buttons; stop also collapses the notification shade before
     * stopping.
     */
    private val playerNotificationClickListener: (PlayerNotification.ClickAction) -> Unit = {
        when (it) {
            PlayerNotification.ClickAction.PLAYER_PAUSE -> {
                pausePlayerInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_PLAYER_PAUSE).send()
            }
            PlayerNotification.ClickAction.PLAYER_RESUME -> {
                resumePlayerInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_PLAYER_RESUME).send()
            }
            PlayerNotification.ClickAction.PLAYER_STOP -> {
                AsusCommon.collapseNotification(this)
                stopPlayerInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_PLAYER_STOP).send()
            }
            else -> {}
        }
    }
    /**
     * Transient gain request with delayed gain disabled, so a denied request is simply logged in
     * requestAudioFocus and never granted later.
     */
    private val audioFocusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        .setOnAudioFocusChangeListener { focusChange ->
            AsusLog.d(TAG, "onAudioFocusChange: $focusChange")
            when (focusChange) {
                // Permanent loss only pauses playback; an ongoing recording keeps running.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    if (playerController.isPlaying()) {
                        AsusLog.d(TAG, "onAudioFocusChange(): pause playing.")
                        pausePlayerInternal()
                    }
                }
                // On transient loss, a recording is stopped only when the named service is
                // running; otherwise only playback is paused.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (recorderState.value is RecorderState.Recording) {
                        val isClockAlarm = AsusCommon.isServiceRunning(applicationContext, "com.teltario.deskclock.AlarmKlaxon")
                        AsusLog.d(TAG, "onAudioFocusChange(): isClockAlarm = $isClockAlarm")
                        if (isClockAlarm) {
                            stopRecordingInternal()
                        }
                    }
                    if (playerController.isPlaying()) {
                        AsusLog.d(TAG, "onAudioFocusChange(): pause playing.")
                        pausePlayerInternal()
                    }
                }
            }
        }
        .setAcceptsDelayedFocusGain(false)
        .build()

    private val playbackCallback = SoundRecorderServicePlaybackCallback(this)
    /**
     * Reacts to VoIP call state per package; recording for an app counts as activated only if the
     * app is known, is in the VoipActivatedApps setting and the legacy call-record switch is on.
     */
    private val voipStateListener = VoipCallObserver.Listener { voipState, pkg ->
        val voipApp = VoipApp.fromPkg(pkg)
        val isVoipAppRecordActivated = voipApp != null &&
                getSetting(this, Settings.VoipActivatedApps).get().contains(voipApp) &&
                getSetting(this, Settings.LegacyCallRecordActivated).get()
        AsusLog.d(
            TAG,
            "onVoipStateChange(): voipState = [" + voipState + "], " +
                "pkg = [" + pkg + "], isVoipAppRecordActivated = " + isVoipAppRecordActivated
        )

        when (voipState) {
            // On IDLE the app leaves the communicating list; if it owns the current recording, its
            // latest caller is written into the recording before stopping, since only the most
            // recent caller is known.
            VoipState.IDLE -> {
                if (voipApp != null) {
                    communicatingVoipApps.remove(voipApp)
                    val voipInCall = recorderState.value.recordParams?.voipInfo?.app
                    if (voipApp == voipInCall) {
                        AsusLog.d(TAG, "onVoipStateChange(): Stop VoIP recording($voipApp) by IDLE state.")
                        // We're only able to know the latest caller's state.
                        // We have no idea which caller ended the call if multi-caller.
                        recordController.updateVoipInfo(
                            VoipInfo(voipApp, voipCallObserver?.getCaller(voipApp))
                        )
                        stopRecordingInternal()
                    }
                }
                // The floating window and the awaiting flag are cleared only when no communicating
                // app remains, so one app ending a call does not hide the window for another.
                if (communicatingVoipApps.isEmpty()) {
                    voipFloatingWindow?.hide()
                    setVoipRecordingAwaits(false)
                }
                // Runs on every IDLE, even for unknown packages, so a general recording paused by
                // the call can offer its resume dialog.
                resumeGeneralRecordingPausedByIncomingCall()
            }
            // Ringing pauses a general recording and the player; for an activated app the
            // auto-start setting decides whether a VoIP recording awaits the call, unless the
            // translator holds the mic.
            VoipState.RINGTONE -> {
                pauseGeneralRecordingAndPlayer()
                if (isVoipAppRecordActivated) {
                    if (voipCallObserver?.isMicOccupiedByCallTranslator() != true) {
                        setVoipRecordingAwaits(
                            getSetting(this, Settings.callRecordAutoStart).get()
                        )
                    }
                    voipFloatingWindow?.show()
                }
            }
            VoipState.COMMUNICATION -> {
                pauseGeneralRecordingAndPlayer()
                // Moving the app to index 0 makes it the one createLatestVoipInfo picks when the
                // recording starts below.
                if (voipApp != null && isVoipAppRecordActivated) {
                    communicatingVoipApps.remove(voipApp)
                    communicatingVoipApps.add(0, voipApp)
                }

                // stop a VoIP recording of another app
                val voipInCall = recorderState.value.recordParams?.voipInfo?.app
                // Only a VoIP recording from a different package is stopped; a recording already
                // owned by this package continues.
                if (voipInCall?.pkg != pkg && voipInCall != null) {
                    AsusLog.d(TAG, "onVoipStateChange(): Stop VoIP recording($voipInCall) by incoming communication app $pkg")
                    stopRecordingInternal()
                }

                if (isVoipAppRecordActivated) {
                    // The awaiting flag is reset from the setting only when the window is not
                    // already shown, so a choice made on the window during ringing is kept.
                    if (voipFloatingWindow?.isShown() != true && voipCallObserver?.isMicOccupiedByCallTranslator() != true) {
                        setVoipRecordingAwaits(
                            getSetting(this, Settings.callRecordAutoStart).get()
                        )
                    }
                    voipFloatingWindow?.show()
                    // Consumes the flag before starting, so a repeated COMMUNICATION event does
                    // not start a second recording.
                    if (isVoipRecordingAwaits.value) {
                        setVoipRecordingAwaits(false)
                        startRecordingInternal(
                            RecordParams().voipCall(createLatestVoipInfo())
                        )
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Every bind gets the same MyBinder, which hands out this service instance to local clients.
     */
    override fun onBind(intent: Intent): IBinder {
        AsusLog.d(TAG, "onBind")
        return binder
    }

    /**
     * Called for each recorder state from the onCreate collector; sends call and smart-key
     * broadcasts, handles audio focus and updates the widget.
     */
    internal fun onRecordingStateChange(state: RecorderState) {
        AsusLog.d(TAG, "onRecordingStateChange(): $prevState -> $state")
        // Progress is truncated to whole seconds for the broadcasts, e.g. 65400 ms gives 65.
        val elapsedTimeInSecond = recorderProgressMillis.value
            .toInt() / 1000L
        when (state) {
            is RecorderState.Recording -> {
                val recordParams = state.params
                // Focus is requested on every Recording state, both on start and on resume from
                // Paused.
                requestAudioFocus()

                // A Recording state after Paused is a resume, so phone calls get the resume
                // broadcast and smart-key recordings get no new toast.
                if (prevState is RecorderState.Paused) {
                    if (recordParams.isPhoneCall) {
                        AsusBroadcastHelper.broadcastCallRecordingResume(this, elapsedTimeInSecond)
                    }
                }
                else {
                    if (recordParams.isPhoneCall) {
                        AsusBroadcastHelper.broadcastCallRecordingStart(this)
                    } else if (recordParams.isSmartKey) {
                        val toastMsg = getString(R.string.recording)
                        AsusBroadcastHelper.broadcastSmartKeyToast(this, toastMsg, true)
                    }
                }
            }
            is RecorderState.Paused -> {
                if (state.params.isPhoneCall) {
                    AsusBroadcastHelper.broadcastCallRecordingPause(this, elapsedTimeInSecond)
                }
            }
            // Idle ends any recording, so the pending resume-dialog flag is dropped and audio
            // focus is abandoned.
            RecorderState.Idle -> {
                showResumeDialogAfterCallFinish = false
                abandonAudioFocus()
            }
            else -> {}
        }
        // The widget is disabled while a phone, VoIP or smart-key recording runs, and enabled and
        // refreshed for general recordings or when the state carries no params.
        state.recordParams?.let {
            if (!it.isGeneralRecording) {
                RecordWidget.enableWidget(false)
            } else {
                RecordWidget.enableWidget(true)
                RecordWidget.updateState(recorderState.value, null)
            }
        } ?: run {
            RecordWidget.enableWidget(true)
            RecordWidget.updateState(recorderState.value, null)
        }
        prevState = state
    }

    /**
     * Reports a finished recording: the widget returns to Idle, then feedback is chosen by
     * recording type (phone broadcast, VoIP notification and toast, smart-key broadcast, or a
     * plain toast).
     */
    internal fun onSaveResult(result: RecordingResult) {
        val recordParams = result.recordParams
        val isErrorResult = result is RecordingResult.Error
        // Errors show no widget message, Saved shows SAVED, and any other result is treated as
        // cancelled.
        val widgetMessage = when {
            isErrorResult -> {
                null
            }
            result is RecordingResult.Saved -> {
                WidgetMessage.SAVED
            }
            else -> {
                WidgetMessage.CANCELED
            }
        }
        RecordWidget.updateState(RecorderState.Idle, widgetMessage)
        if (recordParams.isPhoneCall) {
            when (result) {
                is RecordingResult.Saved -> {
                    AsusBroadcastHelper.broadcastCallRecordingStop(this, result.recording.path)
                }
                is RecordingResult.Cancelled -> {
                    AsusBroadcastHelper.broadcastCallRecordingCancel(this)
                }
                else -> {
                    AsusBroadcastHelper.broadcastCallRecordingFail(this, null)
                }
            }
        } else if (recordParams.isVoipCall) {
            // VoIP results other than Saved and a lost media projection produce no feedback here.
            when {
                result is RecordingResult.Saved -> {
                    if (getSetting(this, Settings.callRecordNotification).get()) {
                        recordController.showVoipSavedNotification()
                    }
                    // The 100 ms delay lets a recording started right after this save appear in
                    // recorderState, so the toast can say a new recording began instead of just
                    // saved.
                    serviceScope.launch {
                        delay(100)
                        val newRecordingTaskLaunched = recorderState.value.recordParams?.isVoipCall == true
                        val toastResId = when {
                            newRecordingTaskLaunched -> R.string.voip_new_coming_recording_toast
                            else -> R.string.voip_saved_toast
                        }
                        this@SoundRecorderService.toast(toastResId)
                    }
                }
                // A lost media projection still calls the saved notification when the setting is
                // on, then shows a failure toast.
                isErrorResult && result.errorCode == RecorderErrorCode.MEDIA_PROJECTION_LOST_ERROR -> {
                    if (getSetting(this, Settings.callRecordNotification).get()) {
                        recordController.showVoipSavedNotification()
                    }
                    toast(R.string.voip_recording_failed_with_duplicate_media_proj_toast)
                }
            }
        } else if (recordParams.isSmartKey) {
            when {
                result is RecordingResult.Saved -> {
                    val toastMsg = getString(R.string.recordersaved, result.recording.path.filenameNoExt())
                    AsusBroadcastHelper.broadcastSmartKeyToast(this, toastMsg, false)
                }
                isErrorResult -> {
                    // smartKey special handling error: APP cannot launch check !
                    val toastMsg = getString(R.string.smartkey_app_cannot_launch)
                    AsusBroadcastHelper.broadcastSmartKeyToast(this, toastMsg, true)
                }
                else -> {}
            }
        } else {
            when {
                result is RecordingResult.Saved -> {
                    toast(getString(R.string.recordersaved, result.recording.path.filenameNoExt())
                    )
                    // When the save was caused by reaching the time limit, RecorderActivity is
                    // opened with KEY_MAX_RECORDING_REACH so it can tell the user.
                    if (result.isTimesUp) {
                        startRecorderActivity(bundleOf(KEY_MAX_RECORDING_REACH to true))
                    }
                }
                isErrorResult -> {
                    toast(R.string.error_app_internal)
                }
                else -> {}
            }
        }
    }

    /**
     * Starts a recording unless the mic is held by the call translator, resolving conflicts with
     * any recording in progress first.
     */
    suspend fun startRecording(recordParams: RecordParams) {
        if (voipCallObserver?.isMicOccupiedByCallTranslator() == true) {
            AsusLog.i(TAG, "startRecording(): Mic is occupied by call translator, skip.")
            val packageName = "com.teltario.instanttranslationservice"
            // The translator app's label is used in the toast when its package can be found;
            // otherwise the fixed fallback name is used.
            val applicationName = Utils.tryPackageInfo(this, packageName)?.applicationInfo
                ?.loadLabel(packageManager)
                ?: "AI Call Translator"
            toast(getString(R.string.microphone_in_use, applicationName))
            return
        }

        // When the current state has params, something is being recorded: a phone request replaces
        // any non-phone recording but skips a duplicate phone one, a VoIP request always replaces
        // the current one, and any other request is dropped.
        recorderState.value.recordParams?.let {
            when {
                recordParams.isPhoneCall -> {
                    if (it.isPhoneCall) {
                        AsusLog.d(TAG, "startRecording(): duplicate voice call recording task, skip.")
                        return
                    }

                    // Stop current recording then start phone call recording.
                    AsusLog.d(TAG, "startRecording(): " +
                        "stop currently recording task, and start a voice call recording task.")
                    recordController.stop()
                }
                recordParams.isVoipCall -> {
                    // Overwrite the current REC with VoIP.
                    AsusLog.d(TAG, "startRecording(): " +
                        "stop currently recording task, and start a VOIP call recording task.")
                    recordController.stop()
                }
                else -> {
                    AsusLog.d(TAG, "startRecording(): duplicate recording task, skip.")
                    return
                }
            }
        }

        // Try to stop playing only when it all previous conditions were met.
        playerController.stop()

        // When other audio is playing, the recording's first 500 ms are muted.
        if (audioManager.isMusicActive) {
            recordParams.muteFirst500ms()
        }
        // A VoIP request without call info takes the most recent communicating app and its caller;
        // this may stay null if no app is communicating.
        if (recordParams.isVoipCall && recordParams.voipInfo == null) {
            recordParams.voipCall(createLatestVoipInfo())
        }
        recordController.start(recordParams)
    }

    suspend fun stopRecording() {
        recordController.stop()
    }

    suspend fun pauseRecording() {
        recordController.pause()
    }

    suspend fun resumeRecording() {
        recordController.resume()
    }

    suspend fun cancelRecording() {
        recordController.cancel()
    }

    /**
     * Fire-and-forget wrappers for callers that cannot suspend; the coroutine runs later on the
     * main dispatcher, so the change is not in effect when the call returns.
     */
    private fun startRecordingInternal(recordParams: RecordParams) {
        serviceScope.launch {
            startRecording(recordParams)
        }
    }

    private fun stopRecordingInternal() {
        serviceScope.launch {
            stopRecording()
        }
    }

    internal fun pauseRecordingInternal() {
        serviceScope.launch {
            pauseRecording()
        }
    }

    private fun resumeRecordingInternal() {
        serviceScope.launch {
            resumeRecording()
        }
    }

    private fun cancelRecordingInternal() {
        serviceScope.launch {
            cancelRecording()
        }
    }

    /**
     * Paused counts as recording, so the is*Recording checks below also hold during a pause.
     */
    fun isRecording(): Boolean {
        return recorderState.value is RecorderState.Recording || recorderState.value is RecorderState.Paused
    }

    /**
     * The type checks return false when nothing is recording or the state carries no params.
     */
    fun isVoipRecording(): Boolean {
        if (isRecording()) {
            val recordParams = recorderState.value.recordParams
            recordParams?.let { return it.isVoipCall }
        }
        return false
    }

    private fun isPhoneRecording(): Boolean {
        if (isRecording()) {
            val recordParams = recorderState.value.recordParams
            recordParams?.let { return it.isPhoneCall }
        }
        return false
    }

    internal fun isGeneralRecording(): Boolean {
        if (isRecording()) {
            val recordParams = recorderState.value.recordParams
            recordParams?.let { return it.isGeneralRecording }
        }
        return false
    }

    /**
     * When the app's task is swiped away, any recording is stopped and playback is stopped if it
     * is playing or paused.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        AsusLog.d(TAG, "onTaskRemoved")
        serviceScope.launch {
            if (isRecording()) recordController.stop()
            val playerState: PlayerState = StateRepository.getStateFlow(States.PlayerServiceState).value

            if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
                playerController.stop()
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Unregisters callbacks synchronously, then stops and releases both controllers in a coroutine
     * that cancels serviceScope in finally once the teardown has finished.
     */
    override fun onDestroy() {
        super.onDestroy()
        AsusLog.i(TAG, "onDestroy")
        audioManager.unregisterAudioPlaybackCallback(playbackCallback)
        voipCallObserver?.release()
        // unregisterReceiver throws when the receiver was never registered, so the error is only
        // logged.
        try {
            unregisterReceiver(userActionReceiver)
        } catch (e: Exception) {
            AsusLog.e(TAG, "unregisterReceiver() failed.")
        }
        registerPhoneStateCallback(false)
        serviceScope.launch {
            try {
                playerController.stop()
                playerController.release()
                recordController.release()
            } finally {
                serviceScope.cancel()
            }
        }
    }

    /**
     * The intent action is matched by enum name, first against C2sAction and then WidgetEvent;
     * unmatched actions are logged, and the service is not restarted by the system after being
     * killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        AsusLog.i(TAG, "onStartCommand")
        val c2sAction = C2sAction.entries.find { it.name == intent.action }
        val widgetEvent = WidgetEvent.entries.find { it.name == intent.action }
        when {
            c2sAction != null -> {
                handleRecordingRequestAction(c2sAction, intent.extras)
            }
            widgetEvent != null -> {
                handleWidgetEvent(widgetEvent)
            }
            else -> {
                AsusLog.w(TAG, "onStartCommand(): Unknown action: ${intent.action}")
            }
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Requests from another user are dropped; a missing bundle or userId is treated as user 0
     * before the same-user check.
     */
    private fun handleRecordingRequestAction(c2sAction: C2sAction, bundle: Bundle?) {
        val myUserId = Utils.getCurrentUserId()
        AsusLog.d(TAG, "handleRecordingRequestAction(): $c2sAction, bundle=${bundle?.let { Utils.contentString(it) }}, myUserId = $myUserId")

        val userId = bundle?.getInt("userId", 0) ?: 0
        if (Utils.isNotRunInSameUserId(userId)) {
            AsusLog.d(TAG, "handleRecordingRequestAction: is not run in the same userId, userId = \"$userId\", myUserId = $myUserId\", skip.")
            return
        }

        when (c2sAction) {
            // The smart key toggles: from Idle it starts a smart-key recording, from any other
            // state (including Paused) it stops.
            C2sAction.C2S_SMARTKEY -> {
                if (recorderState.value == RecorderState.Idle) {
                    startRecordingInternal(RecordParams().smartKey())
                } else {
                    stopRecordingInternal()
                }
            }
            C2sAction.C2S_CALLRECORDING_START -> {
                // On CN devices the extra CTA consent must be explicitly true; a null answer
                // counts as not allowed and fails the same way as missing permissions.
                if (
                    !PermissionManager.hasEssentialPermissions(this, PermissionGroup.PHONE_RECORDING) ||
                    (SkuUtils.isCNDevice && Cta.PHONE_RECORDING.isAllow(this) != true)
                ) {
                    AsusBroadcastHelper.broadcastCallRecordingFail(this, RecorderErrorCode.NO_PERMISSION)
                    AsusLog.i(TAG, "handleRecordingRequestAction(): No permission, start RecorderActivity to request.")
                    // The failure is broadcast first, then RecorderActivity is opened with the
                    // permission group name so it can ask for the permissions.
                    startRecorderActivity(bundleOf("req_permissions" to PermissionGroup.PHONE_RECORDING.name))
                    return
                }
                // Phone recordings use NORMAL_AAC quality with call details read from the request
                // bundle.
                startRecordingInternal(
                    RecordParams(quality = Quality.NORMAL_AAC)
                        .voiceCall(CallInfo(bundle))
                )
            }
            C2sAction.C2S_CALLRECORDING_STOP -> {
                stopRecordingInternal()
            }
            C2sAction.C2S_VOIP_AUDIO_STATE -> {
                bundle?.let {
                    voipCallObserver?.handleFocusAppListenerAudioState(it)
                }
            }
            C2sAction.C2S_WECHAT_CALLING_FOREGROUND -> {
                bundle?.let {
                    voipCallObserver?.handleFocusAppWechatForegroundChange(it)
                }
            }
            C2sAction.C2S_IGNORE_VOIP_USING_MIC -> {
                voipCallObserver?.ignoreIsUsingMicForTestUsage()
            }
            C2sAction.C2S_ASUS_ASSISTANT_GENERAL_RECORDING_START -> {
                if (!PermissionManager.hasEssentialPermissions(this, PermissionGroup.GENERAL_RECORDING)) {
                    AsusLog.i(TAG, "handleRecordingRequestAction(): No permission, start RecorderActivity to request.")
                    startRecorderActivity(bundleOf("req_permissions" to PermissionGroup.GENERAL_RECORDING.name))
                    return
                }
                val recordParams = RecordParams()
                // Realtime transcription is switched on only when the setting asks for it.
                if (getSetting(this, Settings.RealtimeTranscribing).get()) {
                    recordParams.transcribe(false, null)
                }
                startRecordingInternal(recordParams)
            }
            C2sAction.C2S_ASUS_ASSISTANT_GENERAL_RECORDING_STOP -> {
                stopRecordingInternal()
            }
            else -> {}
        }
    }

    /**
     * Widget buttons: INITIATED repaints state and time, the main button toggles pause and resume,
     * and TAG adds a tag at the current progress.
     */
    private fun handleWidgetEvent(widgetEvent: WidgetEvent) {
        AsusLog.d(TAG, "handleWidgetEvent(): $widgetEvent")
        when (widgetEvent) {
            WidgetEvent.WIDGET_GENERAL_RECORD_INITIATED -> {
                RecordWidget.updateState(recorderState.value, null)
                RecordWidget.updateTime(recorderProgressMillis.value, null)
            }
            WidgetEvent.WIDGET_GENERAL_RECORD_MAIN_BTN -> {
                // The main button does nothing when no recording is running.
                when (recorderState.value) {
                    is RecorderState.Recording -> {
                        pauseRecordingInternal()
                        FirebaseAnalyticManager.createEvent(Fb.Event.WIDGET_RECORD_PAUSE).send()
                    }
                    is RecorderState.Paused -> {
                        resumeRecordingInternal()
                        FirebaseAnalyticManager.createEvent(Fb.Event.WIDGET_RECORD_RESUME).send()
                    }
                    else -> {}
                }
            }
            WidgetEvent.WIDGET_GENERAL_RECORD_RECORD -> {
                val recordParams = RecordParams()
                if (getSetting(this, Settings.RealtimeTranscribing).get()) {
                    recordParams.transcribe(false, null)
                }
                startRecordingInternal(recordParams)
                FirebaseAnalyticManager.createEvent(Fb.Event.WIDGET_RECORD_START).send()
            }
            WidgetEvent.WIDGET_GENERAL_RECORD_STOP -> {
                stopRecordingInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.WIDGET_RECORD_STOP).send()
            }
            WidgetEvent.WIDGET_GENERAL_RECORD_CANCEL -> {
                cancelRecordingInternal()
                FirebaseAnalyticManager.createEvent(Fb.Event.WIDGET_RECORD_CANCEL).send()
            }
            WidgetEvent.WIDGET_GENERAL_RECORD_TAG -> {
                // A tag rejected by the controller shows a toast instead of the tag animation.
                if(addRecordingTag(recorderProgressMillis.value)) {
                    RecordWidget.performTagAnimation()
                    FirebaseAnalyticManager.createEvent(Fb.Event.WIDGET_RECORD_TAG).send()
                } else {
                    toast(R.string.invalid_tag_position_toast)
                }
            }
            else -> {}
        }
    }

    /**
     * NEW_TASK is needed because the activity is started from a Service context; the extras are
     * added only when a bundle is given.
     */
    private fun startRecorderActivity(bundle: Bundle?) {
        startActivity(
            Intent(this, RecorderActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .also { intent ->
                    bundle?.let { intent.putExtras(it) }
                }
        )
    }

    /**
     * SINGLE_TOP lets a RecorderActivity already on top receive the action as a new intent instead
     * of starting a second copy.
     */
    private fun requestResumeDialog() {
        startActivity(Intent(this, RecorderActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = ACTION_SHOW_RESUME_DIALOG
        })
    }

    private fun requestCancelDialog() {
        startActivity(Intent(this, RecorderActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = ACTION_SHOW_CANCEL_DIALOG
        })
    }

    /**
     * Sets the notification listeners before starting collectors, then starts three collectors on
     * serviceScope for state, results and widget time before creating the VoIP window and
     * observer.
     */
    override fun onCreate() {
        AsusLog.i(TAG, "onCreate")

        recordController.notificationClickListener = recorderNotificationClickListener
        playerController.notificationClickListener = playerNotificationClickListener

        serviceScope.launch {
            val stateHandler = OnCreateRecorderStateHandler(this@SoundRecorderService)
            // collectLatest drops the handling of a state as soon as a newer one arrives.
            recorderState.collectLatest { stateHandler(it) }
        }

        serviceScope.launch {
            recorderResult.collect(OnCreateSaveResultCollector(this@SoundRecorderService))
        }

        // refresh the widget time once per second
        serviceScope.launch {
            val timeUpdater = OnCreateTimeUpdater()
            // The progress flow goes through SecondsMappingFlow and stateIn; a StateFlow only
            // emits when its value changes, so the widget time refreshes only when the mapped
            // value moves.
            SecondsMappingFlow(recorderProgressMillis)
                .stateIn(
                    scope = serviceScope,
                    started = SharingStarted.WhileSubscribed(),
                    initialValue = 0L
                )
                .collectLatest { timeUpdater(it) }
        }

        registerUserActionReceiver()
        voipFloatingWindow = VoipFloatingWindow(this)
        // VoIP callbacks are delivered on a main-looper handler, on the same thread as
        // serviceScope.
        voipCallObserver = VoipCallObserver(this).also {
            it.registerListener(voipStateListener, Handler(Looper.getMainLooper()))
        }
        registerPhoneStateCallback(true)
        audioManager.registerAudioPlaybackCallback(playbackCallback, null)
        RecordWidget.reset()
        FirebaseAnalyticManager.uploadAnalytics(this)
        super.onCreate()
    }

    /**
     * Does nothing until onCreate has created the VoIP observer.
     */
    fun registerPhoneStateCallback(register: Boolean) {
        voipCallObserver?.enablePhoneStateListener(register)
    }

    /**
     * Player entry points for bound clients; each delegates directly to PlayerController.
     */
    suspend fun preparePlayer(recording: Recording, autoPlay: Boolean = false, seekTo: Int? = null) {
        playerController.prepare(recording, autoPlay, seekTo)
    }

    suspend fun stopPlayer() {
        playerController.stop()
    }

    suspend fun pausePlayer() {
        playerController.pause()
    }

    suspend fun resumePlayer() {
        playerController.resume()
    }

    suspend fun seekToPlayer(progress: Int) {
        playerController.seekTo(progress)
    }

    private fun stopPlayerInternal() {
        serviceScope.launch {
            stopPlayer()
        }
    }

    private fun pausePlayerInternal() {
        serviceScope.launch {
            pausePlayer()
        }
    }

    private fun resumePlayerInternal() {
        serviceScope.launch {
            resumePlayer()
        }
    }

    /**
     * A refused request is only logged; recording goes on without focus, and any exception is
     * caught.
     */
    private fun requestAudioFocus() {
        try {
            val result = getSystemService(AudioManager::class.java)
                .requestAudioFocus(audioFocusRequest)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                AsusLog.d(TAG, "requestAudioFocus() Failed.")
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "requestAudioFocus() Failed with error.", e)
        }
    }

    private fun abandonAudioFocus() {
        try {
            getSystemService(AudioManager::class.java)
                .abandonAudioFocusRequest(audioFocusRequest)
        } catch (e: Exception) {
            AsusLog.e(TAG, "abandonAudioFocus() Failed with error.", e)
        }
    }

    /**
     * Only an active general recording is paused (not one already paused), and the flag is set so
     * a resume dialog can follow the call; the player is paused in either case.
     */
    private fun pauseGeneralRecordingAndPlayer() {
        if (recorderState.value is RecorderState.Recording && isGeneralRecording()) {
            showResumeDialogAfterCallFinish = true // Set Dialog Flag
            pauseRecordingInternal()
            toast(getString(R.string.recordingpause, "${getSetting(this, Settings.FileName).get()} ")
            )
        }
        if (playerController.isPlaying()) {
            pausePlayerInternal()
        }
    }

    /**
     * The flag is cleared every time, so the dialog is requested at most once per paused
     * recording.
     */
    private fun resumeGeneralRecordingPausedByIncomingCall() {
        if (showResumeDialogAfterCallFinish && recorderState.value is RecorderState.Paused && isGeneralRecording()) {
            requestResumeDialog()
        }
        showResumeDialogAfterCallFinish = false
    }

    private var userActionReceiver: BroadcastReceiver? = null

    /**
     * The receiver object is created only once, but registerReceiver runs on each call, so this
     * should run once per service lifetime (onCreate).
     */
    private fun registerUserActionReceiver() {
        if (userActionReceiver == null) {
            userActionReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Broadcasts without an action are ignored.
                    val action = intent.action ?: return
                    AsusLog.i(TAG, "UserSwitchReceiver : $action")
                    when (action) {
                        // User switch, shutdown or the camera's custom action stop the recording;
                        // audio becoming noisy pauses playback only.
                        Intent.ACTION_USER_BACKGROUND,
                        Intent.ACTION_SHUTDOWN,
                        "com.teltario.camera.stopsoundrecord" -> {
                            stopRecordingInternal()
                        }
                        Intent.ACTION_USER_PRESENT -> {
                            context.sendBroadcast(Intent("com.teltario.soundrecorder.SET_WINDOW_ATTRIBUTE"))
                        }
                        AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                            pausePlayerInternal()
                        }
                    }
                }
            }
        }
        registerReceiver(
            userActionReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_USER_BACKGROUND)
                addAction(Intent.ACTION_SHUTDOWN)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction("com.teltario.camera.stopsoundrecord")
                addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            },
            RECEIVER_EXPORTED
        )
    }

    /**
     * Returns null when no VoIP app is communicating; otherwise uses the most recent app and its
     * latest known caller.
     */
    private fun createLatestVoipInfo(): VoipInfo? {
        return communicatingVoip?.let { voip ->
            VoipInfo(voip, voipCallObserver?.getCaller(voip))
        }
    }

    /**
     * Returns the controller's answer; false means the tag was not added at that position.
     */
    fun addRecordingTag(millisecond: Long): Boolean {
        return recordController.addTag(millisecond)
    }

    fun removeRecordingTag(millisecond: Long) {
        recordController.removeTag(millisecond)
    }

    //*****************************************************
    // Floating Window & VoIP call observer
    //*****************************************************
    private var voipFloatingWindow: VoipFloatingWindow? = null
    private var voipCallObserver: VoipCallObserver? = null

    /**
     * Head of the communicating list, i.e. the most recent activated VoIP app, or null when none
     * is communicating.
     */
    val communicatingVoip: VoipApp?
        get() = communicatingVoipApps.firstOrNull()

    /**
     * Resets the observer's app states, makes it ignore changes until idle, and clears the
     * awaiting flag.
     */
    fun onDumpVoipBubble() {
        voipCallObserver?.resetAppsState()
        voipCallObserver?.ignoreUntilIdle()
        setVoipRecordingAwaits(false)
    }

    /**
     * Setting false always goes through; setting true is refused with a toast while the call
     * translator holds the mic.
     */
    fun setVoipRecordingAwaits(awaits: Boolean) {
        if (awaits &&
            voipCallObserver?.isMicOccupiedByCallTranslator() == true
        ) {
            AsusLog.i(TAG, "setVoipRecordingAwaits(): Mic is occupied by call translator, skip.")
            val packageName = "com.teltario.instanttranslationservice"
            val applicationName = Utils.tryPackageInfo(this, packageName)?.applicationInfo
                ?.loadLabel(packageManager)
                ?: "AI Call Translator"
            toast(getString(R.string.microphone_in_use, applicationName))
            return
        }
        _isVoipRecordingAwaits.value = awaits
    }

    /**
     * Local binder that gives bound clients direct access to this service instance.
     */
    inner class MyBinder : Binder() {
        val service: SoundRecorderService
            get() = this@SoundRecorderService
    }
}
