/*
 * Sends broadcasts that report call-recording lifecycle events (start, stop, cancel, fail, pause
 * and resume), plus two other broadcasts: a toast request aimed at system UI and a sound-mode
 * value. The six lifecycle methods each build an intent from an action string in BroadcastMessage
 * and send it at once, restricted to receivers holding the recording permission. All of them
 * except fail also stamp the intent with elapsed-realtime time. The object keeps no state, so the
 * methods can be called in any order. Only the stop broadcast carries the recorded file, as a path
 * and, when one can be resolved, a content URI with a read grant.
 */
package com.teltario.soundrecorder.common

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.teltario.soundrecorder.common.recorder.RecorderErrorCode
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.getAudioUri
import java.io.File

object AsusBroadcastHelper {
    private const val TAG = "AsusBroadcastHelper"

    /**
     * These are mode values; broadcastAudioWizard passes its mode argument through unchanged, so
     * nothing ties that argument to these two constants.
     */
    const val SOUND_DEFAULT_MODE = 0
    const val SOUND_SPEECH_MODE = 1

    /**
     * When sendBroadcast is given this permission, the broadcast reaches only receivers that hold
     * it; the last two methods send without it.
     */
    private const val CALL_RECORD_PERMISSION = "com.teltario.soundrecorder.permission.RECORDING"

    fun broadcastCallRecordingStart(context: Context) {
        AsusLog.d(TAG, "broadcastCallRecordingStart()")
        val intent = Intent(BroadcastMessage.S2C_CALLRECORDING_START).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The time value is milliseconds since boot, including deep sleep, so a receiver can
            // compare it with its own elapsedRealtime but not with wall-clock time.
            putExtra("time", SystemClock.elapsedRealtime())
        }
        context.sendBroadcast(intent, CALL_RECORD_PERMISSION)
    }

    fun broadcastCallRecordingStop(context: Context, filePath: String) {
        AsusLog.d(TAG, "broadcastCallRecordingStop(): filePath = [$filePath]")
        val intent = Intent(BroadcastMessage.S2C_CALLRECORDING_STOP).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("time", SystemClock.elapsedRealtime())
            putExtra("mediafile", filePath)
            // getAudioUri may return null; in that case neither the uri extra nor the grant flag
            // is added, and the receiver gets only the path.
            File(filePath).let(File::getAudioUri)?.let { uri ->
                putExtra("uri", uri.toString())
                // The grant lets the receiver read this URI without holding its own storage
                // access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        context.sendBroadcast(intent, CALL_RECORD_PERMISSION)
    }

    fun broadcastCallRecordingCancel(context: Context) {
        AsusLog.d(TAG, "broadcastCallRecordingCancel()")
        val intent = Intent(BroadcastMessage.S2C_CALLRECORDING_CANCEL).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("time", SystemClock.elapsedRealtime())
        }
        context.sendBroadcast(intent, CALL_RECORD_PERMISSION)
    }

    fun broadcastCallRecordingFail(context: Context, recorderErrorCode: RecorderErrorCode?) {
        AsusLog.d(TAG, "broadcastCallRecordingFail(): recorderErrorCode = [$recorderErrorCode]")
        val intent = Intent(BroadcastMessage.S2C_CALLRECORDING_FAIL).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The extra is the enum name, or a null value when no code is given; unlike the other
            // lifecycle broadcasts, this one carries no time extra.
            putExtra("errormsg", recorderErrorCode?.name)
            // Only NO_PERMISSION adds FAIL_REASON; every other code, and null, sends errormsg
            // alone.
            if (RecorderErrorCode.NO_PERMISSION == recorderErrorCode) {
                putExtra("com.teltario.soundrecorder.FAIL_REASON", "permission")
                AsusLog.i(TAG, "FAIL_REASON: permission")
            }
        }
        context.sendBroadcast(intent, CALL_RECORD_PERMISSION)
    }

    fun broadcastCallRecordingPause(context: Context, timeSecond: Long) {
        AsusLog.d(TAG, "broadcastCallRecordingPause(): timeSecond = [$timeSecond]")
        val intent = Intent(BroadcastMessage.S2C_CALLRECORDING_PAUSE).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("time", SystemClock.elapsedRealtime())
            // timeSecond is stored unchanged as a Long under timeall, with no unit conversion.
            putExtra("timeall", timeSecond)
        }
        context.sendBroadcast(intent, CALL_RECORD_PERMISSION)
    }

    fun broadcastCallRecordingResume(context: Context, timeSecond: Long) {
        AsusLog.d(TAG, "broadcastCallRecordingResume(): timeSecond = [$timeSecond]")
        val intent = Intent().apply {
            action = BroadcastMessage.S2C_CALLRECORDING_RESUME
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("time", SystemClock.elapsedRealtime())
            putExtra("timeall", timeSecond)
        }
        context.sendBroadcast(intent, CALL_RECORD_PERMISSION)
    }

    fun broadcastSmartKeyToast(context: Context, text: String, start: Boolean) {
        AsusLog.d(TAG, "broadcastSmartKeyToast(): text = [$text], start = [$start]")
        val intent = Intent(BroadcastMessage.SMARTKEY_SYSTEMUI_TOAST).apply {
            // Setting the package limits delivery to that one app, and no receiver permission is
            // required.
            `package` = "com.android.systemui"
            putExtra("text", text)
            // start true becomes vibrate 1, and false becomes 0.
            putExtra("vibrate", if (start) 1 else 0)
        }
        context.sendBroadcast(intent)
    }

    fun broadcastAudioWizard(context: Context, mode: Int) {
        AsusLog.d(TAG, "broadcastAudioWizard(): mode = [$mode]")
        val intent = Intent(BroadcastMessage.SOUND_TO_AUDIO_WIZARD_MODE).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("speechmode ", mode)
        }
        context.sendBroadcast(intent)
    }

}
