/*
 * Bound service that lets other apps and processes reach the recorder through a Messenger: each
 * incoming Message.what is matched to a C2sAction entry. Query actions are answered right away on
 * the caller's replyTo Messenger with an S2C code and an int in arg1. Transcription lookups run on
 * an IO coroutine scope, and a permission request opens RecorderActivity. All other actions are
 * forwarded to SoundRecorderService as an Intent via doStartService. A messenger is created in
 * onBind and cleared in onUnbind, and the coroutine scope is cancelled in onDestroy.
 */
package com.teltario.soundrecorder

import android.app.ActivityManager
import android.app.BackgroundServiceStartNotAllowedException
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.teltario.soundrecorder.common.AsusBroadcastHelper
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.recorder_page.RecorderActivity
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.repository.toText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RecordingRequestService : Service() {
    /**
     * Holds the Messenger made by the latest onBind; its binder is what clients receive, and
     * onUnbind sets it back to null.
     */
    private var messenger: Messenger? = null
    /**
     * SupervisorJob keeps one failed transcription job from cancelling the others; cancelling in
     * onDestroy drops in-flight queries, so those callers get no reply.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent): IBinder? {
        AsusLog.d(TAG, "onBind(): intent = [" + intent + "]" +
                ", bundle = [" + intent.extras?.let { Utils.contentString(it) } + "]")
        // The handler runs on the main looper, so messages are handled one at a time on the main
        // thread; slow repository work has to go to serviceScope.
        messenger = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                try {
                    // Lookup is by msgWhat, not ordinal: what = 15 maps to C2S_GET_TRANSCRIPTIONS,
                    // while an unknown value such as 19 returns without any reply.
                    val c2sAction = C2sAction.entries.firstOrNull { c2s -> c2s.msgWhat == msg.what }
                            ?: return
                    AsusLog.i(TAG, "handleMessage(): c2sAction = [$c2sAction]")

                    // The Intent action is the enum entry's name, so renaming an entry changes
                    // what SoundRecorderService receives.
                    val intent = Intent(this@RecordingRequestService, SoundRecorderService::class.java).setAction(c2sAction.name)

                    // The reply Messenger travels under KEY_MESSENGER so SoundRecorderService can
                    // answer the client directly.
                    if (msg.replyTo != null) {
                        intent.putExtra(KEY_MESSENGER, msg.replyTo)
                    }

                    // peekData does not create a bundle, so a message without data adds no extras.
                    msg.peekData()?.let { intent.putExtras(it) }

                    when (c2sAction) {
                        C2sAction.C2S_CALLRECORDING_STOP -> {
                            // A stop request is forwarded only when SoundRecorderService is
                            // already running, so a stop never starts the service on its own.
                            if (!isServiceRunning) {
                                AsusLog.i(TAG, "Service is not running.")
                                return
                            }
                            doStartService(intent)
                        }

                        C2sAction.C2S_GET_RECORDER_STATE -> {
                            if (msg.replyTo != null) {
                                val recordParams = StateRepository.getStateFlow(States.RecorderServiceState).value.recordParams
                                // The order of checks decides the result when several flags are
                                // set: general recording beats phone call, which beats VoIP; null
                                // params give idle.
                                val recorderState = when {
                                    recordParams?.isGeneralRecording == true -> RECORDER_STATE_RECORDING
                                    recordParams?.isPhoneCall == true -> RECORDER_STATE_CALLRECORDING
                                    recordParams?.isVoipCall == true -> RECORDER_STATE_VOIPCALL_RECORDING
                                    else -> RECORDER_STATE_IDLE
                                }
                                // A dead client makes send throw; the outer catch only prints it.
                                msg.replyTo.send(Message.obtain(null, S2C_RECORDER_STATE, recorderState, 0))
                            }
                        }

                        C2sAction.C2S_GET_PHONE_RECORDING_PERMISSION_STATE      -> {
                            if (msg.replyTo != null) {
                                // arg1 carries 1 when granted and 0 otherwise; with no replyTo the
                                // request is dropped.
                                val permissionState = if (isPhoneRecordingPermissionGranted) PERMISSION_GRANTED else PERMISSION_NOT_GRANTED
                                msg.replyTo.send(Message.obtain(null, S2C_PHONE_RECORDING_PERMISSION_STATE, permissionState, 0))
                            }
                        }

                        C2sAction.C2S_GET_GENERAL_RECORDING_PERMISSION_STATE    -> {
                            if (msg.replyTo != null) {
                                val permissionState = if (isGeneralRecordingPermissionGranted) PERMISSION_GRANTED else PERMISSION_NOT_GRANTED
                                msg.replyTo.send(Message.obtain(null, S2C_GENERAL_RECORDING_PERMISSION_STATE, permissionState, 0))
                            }
                        }

                        C2sAction.C2S_GET_VOIP_RECORDING_PERMISSION_STATE       -> {
                            if (msg.replyTo != null) {
                                val permissionState = if (isVoipRecordingPermissionGranted) PERMISSION_GRANTED else PERMISSION_NOT_GRANTED
                                msg.replyTo.send(Message.obtain(null, S2C_VOIP_RECORDING_PERMISSION_STATE, permissionState, 0))
                            }
                        }

                        C2sAction.C2S_REQUEST_PHONE_RECORDING_PERMISSION        -> {
                            // Opens the activity only while permission is missing, and sends no
                            // reply in either case; FLAG_ACTIVITY_NEW_TASK is needed because the
                            // start comes from a service context.
                            if (!isPhoneRecordingPermissionGranted) {
                                startActivity(
                                    Intent(this@RecordingRequestService, RecorderActivity::class.java)
                                        .putExtra("req_permissions", PermissionGroup.PHONE_RECORDING.name)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        }

                        C2sAction.C2S_GET_TRANSCRIPTOR_STATE -> {
                            // Any ongoing transcript reports FILE_GENERATING; this handler never
                            // returns STREAMING or NOT_SUPPORTED.
                            val transcriptorState = if (StateRepository.getStateFlow(States.OngoingTranscripts).value.isEmpty()) {
                                TRANSCRIPTOR_STATE_IDLE
                            } else {
                                TRANSCRIPTOR_STATE_FILE_GENERATING
                            }
                            // Without replyTo the state is computed but nothing is sent.
                            msg.replyTo?.send(Message.obtain(null, S2C_TRANSCRIPTOR_STATE, transcriptorState, 0))
                        }

                        C2sAction.C2S_GET_TRANSCRIPTIONS -> {
                            // A missing replyTo, bundle or path array ends the request silently.
                            val replyTo = msg.replyTo ?: return
                            val data = msg.peekData() ?: return
                            val filePathArray = data.getStringArray(KEY_FILE_PATH_ARRAY) ?: return
                            // The repository queries run on the IO dispatcher; replyTo and
                            // filePathArray are captured before the handler returns.
                            serviceScope.launch {
                                try {
                                    // One entry per input path, in order; the entry is null when a
                                    // path has no recording or the recording has no transcript, so
                                    // ["a","b"] with only "a" transcribed gives [text, null].
                                    val recordingArray = filePathArray.map { RecordingRepository.queryByPath(it) }
                                    val transcriptionArray = recordingArray.map { recording ->
                                        recording?.let {
                                            // Only the first transcript returned for a recording
                                            // is used.
                                            TranscriptRepository.queryTranscriptsByRecordingId(recording.id).firstOrNull()?.let {
                                                val sentences = TranscriptRepository.querySentencesByTranscriptId(it.id)
                                                        .sortedBy { s -> s.startTimestamp }
                                                sentences.toText()
                                            }
                                        }
                                    }

                                    // Results travel in the bundle, not in arg1; both arrays are
                                    // sent so the client can pair paths and texts by index.
                                    val msgToSend = Message.obtain(null, S2C_TRANSCRIPTION, 0, 0)
                                    msgToSend.data = bundleOf(
                                            KEY_FILE_PATH_ARRAY to filePathArray,
                                            KEY_TRANSCRIPTION_ARRAY to transcriptionArray.toTypedArray()
                                    )
                                    replyTo.send(msgToSend)
                                } catch (e: Exception) {
                                    // On any failure the caller gets no reply at all.
                                    e.printStackTrace()
                                }
                            }
                        }

                        else -> {
                            // Every remaining action goes straight to the recorder service,
                            // including C2S_GET_SUMMARY, which has no branch of its own here.
                            doStartService(intent)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        return messenger?.binder
    }

    /**
     * On CN devices the Cta allowance is required as well; comparing to true treats null as not
     * allowed. Other devices need only the essential permissions.
     */
    private val isPhoneRecordingPermissionGranted get() =
        (!SkuUtils.isCNDevice || Cta.PHONE_RECORDING.isAllow(this) == true) &&
                PermissionManager.hasEssentialPermissions(this, PermissionGroup.PHONE_RECORDING)

    private val isGeneralRecordingPermissionGranted get() =
        (!SkuUtils.isCNDevice || Cta.GENERAL_RECORDING.isAllow(this) == true) &&
                PermissionManager.hasEssentialPermissions(this, PermissionGroup.GENERAL_RECORDING)

    private val isVoipRecordingPermissionGranted get() =
        (!SkuUtils.isCNDevice || Cta.VOIP_RECORDING.isAllow(this) == true) &&
                PermissionManager.hasEssentialPermissions(this, PermissionGroup.VOIP_RECORDING)

    override fun onUnbind(intent: Intent): Boolean {
        AsusLog.d(TAG, "onUnbind(): intent = [" + intent + "]")
        // A later bind goes through onBind again and builds a fresh Messenger.
        messenger = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * First tries a plain start; if the system forbids a background start, it retries as a
     * foreground start, which obliges the target service to call startForeground promptly.
     */
    fun doStartService(intent: Intent) {
        AsusLog.d(TAG, "doStartService: action=${intent.action}, extra=${intent.extras}")
        try {
            startService(intent)
        } catch (e: BackgroundServiceStartNotAllowedException) {
            try {
                AsusLog.d(TAG, "doStartService: startService failed, try startForegroundService. $e")
                startForegroundService(intent)
            } catch (e: Exception) {
                AsusLog.w(TAG, "startForegroundService() failed. ", e)
                // The call-recording failure broadcast is sent for any forwarded action that
                // cannot be started, not only call recording.
                AsusBroadcastHelper.broadcastCallRecordingFail(this@RecordingRequestService, null)
            }
        } catch (e: Exception) {
            AsusLog.w(TAG, "startService failed. ", e)
            AsusBroadcastHelper.broadcastCallRecordingFail(this@RecordingRequestService, null)
        }
    }

    /**
     * True when any running-service entry's class name equals SoundRecorderService's class name.
     */
    private val isServiceRunning: Boolean get() {
        val manager =  getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { serviceInfo ->
            SoundRecorderService::class.java.name == serviceInfo.service.className
        }
    }

    // Received messages Client(app)To Service(recorder)
    public enum class C2sAction(val msgWhat: Int) {
        /**
         * msgWhat values are the wire protocol shared with clients, so they must stay unique and
         * unchanged.
         */
        C2S_CALLRECORDING_START(0),
        C2S_CALLRECORDING_STOP(1),
        C2S_SMARTKEY(2),
        C2S_GET_RECORDER_STATE(3),
        C2S_GET_PHONE_RECORDING_PERMISSION_STATE(4),
        C2S_REQUEST_PHONE_RECORDING_PERMISSION(5),
        C2S_VOIP_AUDIO_STATE(6),
        C2S_WECHAT_CALLING_FOREGROUND(7),
        C2S_IGNORE_VOIP_USING_MIC(8),
        C2S_ASUS_ASSISTANT_GENERAL_RECORDING_START(9),
        C2S_ASUS_ASSISTANT_GENERAL_RECORDING_STOP(10),
        C2S_ASUS_ASSISTANT_GENERAL_RECORDING_CANCEL(11),
        C2S_ASUS_ASSISTANT_GENERAL_RECORDING_PAUSE(12),
        C2S_ASUS_ASSISTANT_GENERAL_RECORDING_RESUME(13),

        C2S_GET_TRANSCRIPTOR_STATE(14),
        C2S_GET_TRANSCRIPTIONS(15),
        C2S_GET_SUMMARY(16),

        C2S_GET_GENERAL_RECORDING_PERMISSION_STATE(17),
        C2S_GET_VOIP_RECORDING_PERMISSION_STATE(18),
    }

    companion object {
        private const val TAG = "RecordingRequestService"
        // Keys
        const val KEY_MESSENGER = "messenger"
        const val KEY_TRANSCRIPTION = "sentence"
        const val KEY_WECHAT_CALLING_FOREGROUND = "isWechatCallingUiForeground"
        const val KEY_FILE_PATH = "filePath"
        const val KEY_FILE_PATH_ARRAY = "filePathArray"
        const val KEY_TRANSCRIPTION_ARRAY = "transcriptionArray"

        // Recorder States Service(recorder)To Client(app)
        const val S2C_RECORDER_STATE = 0
        /**
         * S2C codes are the what values of replies; they overlap numerically with C2S values, so
         * their meaning depends on direction.
         */
        public const val S2C_PHONE_RECORDING_PERMISSION_STATE = 1
        const val S2C_TRANSCRIPTOR_STATE = 2
        const val S2C_TRANSCRIPTION = 3
        const val S2C_GENERAL_RECORDING_PERMISSION_STATE = 4
        public const val S2C_VOIP_RECORDING_PERMISSION_STATE = 5

        // recorder states
        const val RECORDER_STATE_IDLE = 0
        /**
         * Sent in arg1 of S2C_RECORDER_STATE replies.
         */
        const val RECORDER_STATE_RECORDING = 1
        const val RECORDER_STATE_CALLRECORDING = 2
        const val RECORDER_STATE_VOIPCALL_RECORDING = 3

        /**
         * Sent in arg1 of the permission-state replies.
         */
        const val PERMISSION_GRANTED = 1
        const val PERMISSION_NOT_GRANTED = 0

        /**
         * Sent in arg1 of S2C_TRANSCRIPTOR_STATE replies.
         */
        const val TRANSCRIPTOR_STATE_NOT_SUPPORTED = -1
        const val TRANSCRIPTOR_STATE_IDLE = 0
        const val TRANSCRIPTOR_STATE_FILE_GENERATING = 1
        const val TRANSCRIPTOR_STATE_STREAMING = 2

        const val TRANSCRIPTION_SUCCESS = 0
        const val TRANSCRIPTION_START_TRANSCRIBING = 1
        const val TRANSCRIPTION_ERROR_NO_AUDIO_FILE = -1
        const val TRANSCRIPTION_ERROR_AUDIO_FILE_NOT_ACCESSIBLE = -2
        const val TRANSCRIPTION_ERROR_TRANSCRIPTOR_BUSY = -3
    }
}
