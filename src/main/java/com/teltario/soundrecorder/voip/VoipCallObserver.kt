/*
 * Tracks whether VoIP apps and the telephony service are ringing, in a call or idle. It combines
 * audio-mode broadcasts, telephony call-state callbacks and the set of clients recording with
 * voice-call audio sources. Each of these audio and call inputs ends in updateModeAndMic, which
 * stores the last mode per package and which packages are communicating on the mic. It then posts
 * a delayed task per package on the main handler, which derives a VoipState and notifies listeners
 * only when that state changes. Ongoing notifications supply caller names per app. The constructor
 * registers the inputs, enablePhoneStateListener adds telephony separately, and release removes
 * them.
 */
package com.teltario.soundrecorder.voip

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.VisibleForTesting
import androidx.core.os.postDelayed
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.voip.settings.VoipApp

/**
 * Listeners come from Registry; notifyListeners is called from tasks posted on the main-looper
 * handler.
 */
internal class VoipCallObserver(
    private val context: Context,
) : Registry<VoipCallObserver.Listener> {

    fun interface Listener {
        /**
         * Called once per actual change of the derived state for pkg, never for a repeated state.
         */
        fun onVoipStateChange(voipState: VoipState, pkgName: String)
    }

    /**
     * Keeps WeChat's reported audio mode apart from whether its in-call screen is in front, so
     * that either input can change without losing the other.
     */
    private data class WechatState(
        val _mode: Int = AudioManager.MODE_NORMAL,
        val isIncallForeground: Boolean = false,
    ) {
        /**
         * Example: _mode = MODE_RINGTONE with isIncallForeground = true yields
         * MODE_IN_COMMUNICATION; with the flag false it yields MODE_RINGTONE.
         */
        val mode: Int
            get() = when {
                isIncallForeground -> AudioManager.MODE_IN_COMMUNICATION
                else -> _mode
            }
    }

    /**
     * Wall-clock time of construction; handleFocusAppListenerAudioState accepts input only within
     * 500 ms of it.
     */
    private val localObserveStartTime: Long = System.currentTimeMillis()

    /**
     * Caller name per app, taken from ongoing notifications; the value may be null when the
     * notification has no title.
     */
    val appCallerMap: MutableMap<VoipApp, String?> = mutableMapOf()
    /**
     * Last mode passed to updateModeAndMic per package; a missing entry is treated as 0 there.
     */
    private val modeMap: MutableMap<String, Int> = mutableMapOf()
    /**
     * Packages listed in the global setting, kept current by micOccupiedObserver.
     */
    private var micSet: Set<String> = setOf()
    /**
     * Packages recording with VOICE_COMMUNICATION or VOICE_CALL; it is replaced as a whole set,
     * not mutated in place.
     */
    private var communicatingMicSet: Set<String> = setOf()
    /**
     * Last state published to listeners per package; it is written only inside the handler task.
     */
    val appStateMap: MutableMap<String, VoipState> = mutableMapOf()
    private var wechatState: WechatState = WechatState()
    private var callStateCallback: CallStateCallback? = null

    private val handler = Handler(Looper.getMainLooper())

    private var ignoreIsUsingMic: Boolean = false

    /**
     * Registered with MODIFY_AUDIO_ROUTING as the sender permission. It passes the requested and
     * actual modes separately, so a "mode" of MODE_NORMAL here resets every tracked app.
     */
    private val audioStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val extras = intent.extras
            AsusLog.d(TAG, "audioStateReceiver.onReceive: $action, extra = ${extras?.let(Utils::contentString)}")
            val extras2 = intent.extras ?: return
            handleVoipAudioState(
                pkg = extras2.getString("callingPackage", ""),
                requestedMode = extras2.getInt("requestedMode", -1),
                mode = extras2.getInt("mode", -1),
                userId = extras2.getInt("userId", 0),
            )
        }
    }
    /**
     * Feeds the same "mode" extra as both requested and actual mode.
     */
    private val debugAudioStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val extras = intent.extras
            AsusLog.d(TAG, "debugAudioStateReceiver.onReceive: $action, extra = ${extras?.let(Utils::contentString)}")
            val extras2 = intent.extras ?: return
            handleVoipAudioState(
                pkg = extras2.getString("callingPackage", ""),
                requestedMode = extras2.getInt("mode", -1),
                mode = extras2.getInt("mode", -1),
                userId = extras2.getInt("userId", 0),
            )
        }
    }

    /**
     * Passes mode = null, so this path can never count as the idle reset; it only reports the
     * requested mode.
     */
    private val tryToSetAudioStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val extras = intent.extras
            AsusLog.d(TAG, "tryToSetAudioStateReceiver.onReceive: $action, extra = ${extras?.let(Utils::contentString)}")
            val extras2 = intent.extras ?: return
            handleVoipAudioState(
                pkg = extras2.getString("callingPackage", ""),
                requestedMode = extras2.getInt("mode", -1),
                mode = null,
                userId = extras2.getInt("userId", 0),
            )
        }
    }
    private val notificationListener = object : NotificationObserver.Listener {
        override fun onInitialized(currentSbnList: List<StatusBarNotification>) {
            // Seeds appCallerMap from notifications already showing when the listener attaches.
            currentSbnList.forEach {
                val result = analyzeAppCaller(it)
                if (result != null) {
                    AsusLog.d(TAG, "onInitialized() update caller: ${result.first} -> ${result.second?.let(::maskWithStars)}")
                    appCallerMap[result.first] = result.second
                }
            }
        }

        override fun onNotificationPosted(sbn: StatusBarNotification, currentSbnList: List<StatusBarNotification>) {
            val result = analyzeAppCaller(sbn)
            if (result != null) {
                AsusLog.d(TAG, "onNotificationPosted() update caller: ${result.first} -> ${result.second?.let(::maskWithStars)}")
                appCallerMap[result.first] = result.second
            }
        }

        // Removal is ignored; callers are dropped only by the delayed idle clean-up in
        // updateModeAndMic.
        override fun onNotificationRemoved(sbn: StatusBarNotification, currentSbnList: List<StatusBarNotification>) {
        }
    }

    private val micOccupiedObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            val result = Settings.Global.getString(context.contentResolver, MIC_OCCUPIED_PKG_KEY) ?: ""
            AsusLog.d(TAG, "micOccupiedObserver.onChange(): $result")
            // Example: " a, b,,c " becomes {a, b, c}; an unset setting becomes the empty set.
            micSet = result.split(",").map(String::trim).filter(String::isNotBlank).toSet()
        }
    }

    private val audioSourceWithVoipCommunicationCallback =
        object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
                // Collects packages of current-user clients recording from voice-call sources; any
                // reflection failure yields null and drops that client.
                val currentSet: Set<String> = configs.mapNotNull { config ->
                    config.getClientUid()?.let { uid ->
                        UserHandle.getUserHandleForUid(uid)?.let { userHandle ->
                            userHandle.getIdentifier()?.let block@{ userId ->
                                // A client in user 2357 is still counted while running as user 0.
                                if (userId == 2357 && Utils.getCurrentUserId() == 0) {
                                    AsusLog.v(TAG, "onRecordingConfigChanged(): userId = ${Utils.getCurrentUserId()}, client userId = $userId")
                                } else if (userId != Utils.getCurrentUserId()) return@block null
                                when (config.clientAudioSource) {
                                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_CALL ->
                                        config.getClientPackageName()
                                    else -> null
                                }
                            }
                        }
                    }
                }.toSet()
                AsusLog.v(TAG, "onRecordingConfigChanged(): $currentSet")
                // Only differences are forwarded. Example: previous {A}, now {B} gives newSet {B}
                // and removedSet {A}. Each keeps its last known mode and flips only the mic flag.
                val newSet = currentSet - communicatingMicSet
                val removedSet = communicatingMicSet - currentSet
                newSet.forEach { pkg ->
                    updateModeAndMic(pkg, modeMap.getOrDefault(pkg, AudioManager.MODE_NORMAL), isUsingMicToCommunicate = true)
                }
                removedSet.forEach { pkg ->
                    updateModeAndMic(pkg, modeMap.getOrDefault(pkg, AudioManager.MODE_NORMAL), isUsingMicToCommunicate = false)
                }
            }
        }

    init {
        // Only senders holding MODIFY_AUDIO_ROUTING can deliver this action.
        context.registerReceiver(
            audioStateReceiver, IntentFilter(ACTION_AUDIO_STATE),
            android.Manifest.permission.MODIFY_AUDIO_ROUTING,
            null, Context.RECEIVER_EXPORTED,
        )
        context.registerReceiver(tryToSetAudioStateReceiver, IntentFilter(ACTION_TRY_TO_SET_AUDIO_STATE), Context.RECEIVER_EXPORTED)
        context.registerReceiver(
            debugAudioStateReceiver, IntentFilter(ACTION_DEBUG_AUDIO_STATE),
            "com.teltario.soundrecorder.permission.RECORDING",
            null, Context.RECEIVER_EXPORTED,
        )
        NotificationObserver.registerListener(notificationListener)
        // A failure here is logged and swallowed, so micSet then only gets the one-time read
        // below.
        try {
            context.contentResolver.registerContentObserver(Settings.Global.getUriFor(MIC_OCCUPIED_PKG_KEY), false, micOccupiedObserver)
        } catch (e: Exception) {
            AsusLog.e(TAG, "init: registerContentObserver failed.", e)
        }

        // init micSet
        val result = Settings.Global.getString(context.contentResolver, MIC_OCCUPIED_PKG_KEY)
        if (result != null) {
            micSet = result.split(",").map(String::trim).filter(String::isNotBlank).toSet()
        }

        // Triggers onRecordingConfigChanged on each change to the active recording configurations.
        context.getSystemService(AudioManager::class.java)!!.registerAudioRecordingCallback(audioSourceWithVoipCommunicationCallback, null)
    }

    /**
     * Only enabling needs READ_PHONE_STATE. Repeated enables or disables are no-ops because
     * callStateCallback is checked first.
     */
    fun enablePhoneStateListener(enable: Boolean) {
        if (enable && !PermissionManager.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            AsusLog.w(TAG, "enablePhoneStateListener: no READ_PHONE_STATE permission, skip.")
            return
        }
        AsusLog.d(TAG, "enablePhoneStateListener: $enable")
        val telephonyManager = context.getSystemService(TelephonyManager::class.java)!!
        if (enable && callStateCallback == null) {
            callStateCallback = CallStateCallback().also {
                telephonyManager.registerTelephonyCallback(context.mainExecutor, it)
            }
        } else if (!enable && callStateCallback != null) {
            telephonyManager.unregisterTelephonyCallback(callStateCallback!!)
            callStateCallback = null
        }
    }

    /**
     * Resets the mic and mode tracking; appStateMap and appCallerMap are left as they are.
     */
    fun release() {
        clearListeners()
        try {
            context.unregisterReceiver(audioStateReceiver)
            context.unregisterReceiver(debugAudioStateReceiver)
            context.unregisterReceiver(tryToSetAudioStateReceiver)
        } catch (e: IllegalArgumentException) {
        }
        NotificationObserver.unregisterListener(notificationListener)
        // Clearing these makes the mic and mode state start fresh.
        micSet = setOf()
        communicatingMicSet = setOf()
        modeMap.clear()

        context.contentResolver.unregisterContentObserver(micOccupiedObserver)

        context.getSystemService(AudioManager::class.java)!!.unregisterAudioRecordingCallback(audioSourceWithVoipCommunicationCallback)
    }

    /**
     * Drops all per-app knowledge, while the registrations and micSet stay in place.
     */
    fun resetAppsState() {
        appCallerMap.clear()
        appStateMap.clear()
        modeMap.clear()
        communicatingMicSet = setOf()
        wechatState = WechatState()
    }

    /**
     * While true, handleVoipAudioState drops every event until one carries mode == MODE_NORMAL.
     * Telephony, recording and WeChat-foreground updates bypass it.
     */
    private var ignoreUntilIdle: Boolean = false

    fun ignoreUntilIdle() {
        ignoreUntilIdle = true
    }

    fun handleFocusAppListenerAudioState(bundle: Bundle) {
        // Input is accepted only during the first 500 ms after construction; later calls return at
        // once.
        if (System.currentTimeMillis() - localObserveStartTime > 500L) {
            return
        }
        AsusLog.v(TAG, "handleFocusAppListenerAudioState: ${Utils.contentString(bundle)}")
        handleVoipAudioState(
            pkg = bundle.getString("callingPackage", ""),
            requestedMode = bundle.getInt("mode", -1),
            mode = null,
            userId = bundle.getInt("userId", 0),
        )
    }

    fun handleFocusAppWechatForegroundChange(bundle: Bundle) {
        // The flag is stored before the user check, so it persists even when the update below is
        // skipped.
        wechatState = wechatState.copy(
            isIncallForeground = bundle.getBoolean("isWechatCallingUiForeground", false),
        )
        val userId = bundle.getInt("userId", 0)
        AsusLog.v(TAG, "isWechatIncallForeground: ${Utils.contentString(bundle)}")
        if (Utils.isNotRunInSameUserId(userId)) {
            AsusLog.d(TAG, "handleFocusAppWechatForegroundChange: is not run in the same userId, userId = \"$userId\", myUserId = ${Utils.getCurrentUserId()}\", skip.")
            return
        }
        // Recomputes WeChat's effective mode and keeps its current mic state.
        updateModeAndMic(
            VoipApp.WeChat.pkg, wechatState.mode,
            isUsingMicToCommunicate = communicatingMicSet.contains(VoipApp.WeChat.pkg),
        )
    }

    fun getCaller(app: VoipApp): String? = appCallerMap[app]
    fun getState(app: VoipApp): VoipState? = appStateMap[app.pkg]

    @VisibleForTesting
    fun ignoreIsUsingMicForTestUsage() {
        ignoreIsUsingMic = true
    }

    /**
     * True when the call-translator package appears in the global mic-occupied setting.
     */
    fun isMicOccupiedByCallTranslator(): Boolean = micSet.contains(CALL_TRANSLATOR_PKG)

    /**
     * Synchronized because broadcast, telephony and recording callbacks may all call this.
     */
    @Synchronized
    private fun updateModeAndMic(pkg: String, mode: Int, isUsingMicToCommunicate: Boolean) {
        // This app's own package is never tracked.
        if (pkg == context.packageName) return
        // Returns early only when both the mode and the mic flag are unchanged.
        val prevMode = modeMap.getOrDefault(pkg, 0)
        val prevMicState: Boolean = communicatingMicSet.contains(pkg)
        if (prevMode == mode && prevMicState == isUsingMicToCommunicate) {
            AsusLog.v(TAG, "updateModeAndMic(): $pkg, mode=$mode, isUsingMicToCommunicate=$isUsingMicToCommunicate. Same state, skip.")
            return
        }

        modeMap[pkg] = mode
        communicatingMicSet = when {
            isUsingMicToCommunicate -> communicatingMicSet + pkg
            else -> communicatingMicSet - pkg
        }
        // Each package's posted tasks use the package as token, so this cancels its pending
        // evaluation and any pending caller clean-up.
        handler.removeCallbacksAndMessages(pkg)
        // Active communication with a non-normal mode is published at once. Anything else waits
        // 600 ms, so a quick flap, such as the mic dropping for a moment, is replaced before it is
        // seen.
        val delay = if (isUsingMicToCommunicate && mode != 0) 0L else UPDATE_IDLE_AUDIO_STATE_DELAY
        AsusLog.d(TAG, "updateModeAndMic(): $pkg, mode = $mode, isUsingMicToCommunicate = $isUsingMicToCommunicate, delay = $delay")
        handler.postDelayed(delay, pkg) {
            // The mic flag is read again at run time, but the mode comes from this call. Example:
            // mode 3 with mic on gives COMMUNICATION; mode 3 with mic off gives RINGTONE, unless
            // pkg is telecom.
            val isUsingMicToCommunicate = communicatingMicSet.contains(pkg)
            val state = when (mode) {
                AudioManager.MODE_RINGTONE -> VoipState.RINGTONE
                AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION -> when {
                    pkg == TELEPHONY_PKG || isUsingMicToCommunicate -> VoipState.COMMUNICATION
                    else -> VoipState.RINGTONE
                }
                else -> VoipState.IDLE
            }
            if (appStateMap[pkg] != state) {
                appStateMap[pkg] = state
                AsusLog.d(TAG, "updateModeAndMic(): Notify state change: $pkg -> $state")
                notifyListeners { onVoipStateChange(state, pkg) }

                // A second after an app turns idle, its caller name is removed if it is still
                // idle. A newer update for the package cancels this through its token.
                val targetApp = VoipApp.fromPkg(pkg)
                if (targetApp != null && state == VoipState.IDLE) {
                    handler.postDelayed(1000L, pkg) {
                        if (appStateMap[pkg] == VoipState.IDLE) {
                            appCallerMap.remove(targetApp)
                        }
                    }
                }
            } else AsusLog.v(TAG, "updateModeAndMic(): $pkg with same state (${state}), skip.")
        }
    }

    /**
     * Resolves the effective mode from the broadcast extras before dispatching it.
     */
    private fun handleVoipAudioState(pkg: String, requestedMode: Int, mode: Int? = null, userId: Int) {
        val myUserId = Utils.getCurrentUserId()
        AsusLog.v(TAG, "handleVoipAudioState: pkg = $pkg, requestedMode = $requestedMode, mode = $mode, userId = $userId, myUserId = $myUserId")
        // An explicit MODE_NORMAL ends the ignore period; the event itself is then handled.
        if (mode?.takeIf { it == AudioManager.MODE_NORMAL } != null) {
            ignoreUntilIdle = false
        } else if (ignoreUntilIdle) {
            AsusLog.d(TAG, "handleVoipAudioState: ignore until idle, skip.")
            return
        }

        // Example: requestedMode 3, mode 2 gives 3. Requested -1 with mode 2 gives 2. Requested -1
        // with mode null gives -1, which is skipped below.
        val newMode = if (mode?.takeIf { it == AudioManager.MODE_NORMAL } != null) {
            AudioManager.MODE_NORMAL
        } else when {
            requestedMode < 0 -> mode ?: -1
            else -> requestedMode
        }
        if (newMode < 0) {
            AsusLog.w(TAG, "handleVoipAudioState: unknown audio state \"$newMode\", skip.")
            return
        }
        if (Utils.isNotRunInSameUserId(userId)) {
            AsusLog.d(TAG, "handleVoipAudioState: is not run in the same userId, userId = \"$userId\", myUserId = $myUserId\", skip.")
            return
        }

        when {
            // This check comes before the idle reset, so a MODE_NORMAL from "android" is skipped.
            // ignoreUntilIdle has already been cleared above by then.
            pkg == "android" -> AsusLog.d(TAG, "handleVoipAudioState: pkg is 'android', state-change is sent when 3.5mm headset is plug-in, skip.")
            // Idle resets every package that has published a state. WeChat still shows
            // IN_COMMUNICATION if its in-call screen is in front.
            mode != null && mode == AudioManager.MODE_NORMAL -> {
                wechatState = wechatState.copy(_mode = AudioManager.MODE_NORMAL)
                appStateMap.keys.forEach {
                    updateModeAndMic(
                        it, when (it) {
                            VoipApp.WeChat.pkg -> wechatState.mode
                            else -> AudioManager.MODE_NORMAL
                        },
                        isUsingMicToCommunicate = communicatingMicSet.contains(it),
                    )
                }
            }
            pkg == VoipApp.WeChat.pkg -> {
                // WeChat's raw mode is stored so that the foreground flag can override it through
                // WechatState.mode.
                wechatState = wechatState.copy(_mode = newMode)
                updateModeAndMic(pkg, wechatState.mode, isUsingMicToCommunicate = communicatingMicSet.contains(pkg))
            }
            else -> updateModeAndMic(pkg, newMode, isUsingMicToCommunicate = communicatingMicSet.contains(pkg))
        }
    }

    private fun analyzeAppCaller(sbn: StatusBarNotification): Pair<VoipApp, String?>? {
        // Only ongoing notifications are treated as call indicators.
        if (sbn.isOngoing.not()) return null
        val targetApp = VoipApp.fromPkg(sbn.packageName)
        if (targetApp == VoipApp.WeChat) {
            val caller = when {
                sbn.notification.category == Notification.CATEGORY_CALL -> {
                    val text = sbn.notification.extras.getString("android.text", "")
                    when {
                        // The invitation phrase is removed and the rest kept without trimming.
                        // Example: "X invites you to a voice call" gives "X ".
                        text.contains("邀請你開始語音通話") ->
                            text.replace("邀請你開始語音通話", "")
                        text.contains("邀请你进行语音通话") ->
                            text.replace("邀请你进行语音通话", "")
                        text.contains("invites you to a voice call") ->
                            text.replace("invites you to a voice call", "")
                        else -> null
                    }
                }
                else -> null
            } ?: when {
                // Used when the call-category text yields nothing.
                sbn.notification.channelId == "reminder_channel_id" ->
                    sbn.notification.extras.getString("android.title")
                else -> null
            }
            return when {
                caller != null -> Pair(VoipApp.WeChat, caller)
                else -> null
            }
        } else if (targetApp != null && (sbn.notification.category == Notification.CATEGORY_CALL || sbn.notification.category == Notification.CATEGORY_MESSAGE)) {
            // Other known apps use the title of call or message notifications; the title may be
            // null.
            return Pair(targetApp, sbn.notification.extras.getString("android.title"))
        }
        return null
    }

    private fun maskWithStars(value: String): String {
        // Example: "Alice" becomes "A****"; strings of length 0 or 1 are returned unchanged.
        return if (value.length > 1) {
            value.substring(0, 1) + "****"
        } else value
    }

    /**
     * Registered only through enablePhoneStateListener; maps the telephony call state onto audio
     * modes under the telecom package.
     */
    private inner class CallStateCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            AsusLog.d(TAG, "onCallStateChanged: $state")
            updateModeAndMic(
                TELEPHONY_PKG, when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> AudioManager.MODE_RINGTONE
                    TelephonyManager.CALL_STATE_OFFHOOK -> AudioManager.MODE_IN_CALL
                    else -> AudioManager.MODE_NORMAL
                }, isUsingMicToCommunicate = communicatingMicSet.contains(TELEPHONY_PKG),
            )
        }
    }

    companion object {
        private const val TAG = "VoipCallObserver"
        private const val TELEPHONY_PKG = "com.android.server.telecom"

        private const val MIC_OCCUPIED_PKG_KEY = "asus_mic_on"
        const val CALL_TRANSLATOR_PKG = "com.teltario.instanttranslationservice"
        /**
         * Delay in ms before publishing a state that is not active communication.
         */
        private const val UPDATE_IDLE_AUDIO_STATE_DELAY = 600L

        const val ACTION_AUDIO_STATE = "action.AUDIO_SERVICE_SET_MODE_INT"
        const val ACTION_TRY_TO_SET_AUDIO_STATE = "action.TRY_TO_SET_MODE_INT"
        const val ACTION_DEBUG_AUDIO_STATE = "com.teltario.soundrecorder.DEBUG_VOIP_AUDIO_STATE"

        /**
         * Looks the method up by reflection on the runtime class; any exception or non-Int result
         * returns null.
         */
        fun AudioRecordingConfiguration.getClientUid(): Int? {
            return try {
                javaClass
                    .getDeclaredMethod("getClientUid")
                    .invoke(this) as? Int
            } catch (e: Exception) {
                AsusLog.w(TAG, "AudioRecordingConfiguration.getClientUid(): ${e.message}")
                null
            }
        }

        /**
         * Same reflective lookup; null on any failure, so the client is left out of the recording
         * set.
         */
        fun AudioRecordingConfiguration.getClientPackageName(): String? {
            return try {
                javaClass
                    .getDeclaredMethod("getClientPackageName")
                    .invoke(this) as? String
            } catch (e: Exception) {
                AsusLog.w(TAG, "AudioRecordingConfiguration.getClientPackageName(): ${e.message}")
                null
            }
        }

        /**
         * Null on failure drops the client in onRecordingConfigChanged.
         */
        fun UserHandle.getIdentifier(): Int? {
            return try {
                javaClass.getDeclaredMethod("getIdentifier").invoke(this) as? Int
            } catch (e: Exception) {
                AsusLog.w(TAG, "UserHandle.getIdentifier(): ${e.message}")
                null
            }
        }
    }
}
