/*
 * Static helpers that announce call-recording lifecycle events and two other signals as system
 * broadcasts. Each method logs its arguments, builds an Intent with a fixed action, attaches
 * extras and sends it through the given context. Start, stop, cancel, pause and resume carry
 * SystemClock.elapsedRealtime under "time", and pause and resume add the caller's duration under
 * "timeall". Receivers match these action and extra strings exactly, so any rename must change
 * both sides.
 */
package com.teltario.soundrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.teltario.soundrecorder.record.ErrorCode;
import com.teltario.soundrecorder.utils.common.AsusLog;

public class BroadcastHelper {
    private static final String TAG = "BroadCastHelper";

    public static void broadcastCallRecordingStart(Context context) {
        AsusLog.d(TAG, "broadcastCallRecordingStart()");
        Intent intent = new Intent("ASUS.SOUNDRECORDER.CALLRECORDING.START");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Milliseconds since boot, including deep sleep. Receivers can time events between
        // broadcasts even if the wall clock changes.
        intent.putExtra("time", SystemClock.elapsedRealtime());
        context.sendBroadcast(intent);
    }

    public static void broadcastCallRecordingStop(Context context, String filePath) {
        AsusLog.d(TAG, "broadcastCallRecordingStop(): filePath = ["
            + filePath + "]");
        Intent intent = new Intent("ASUS.SOUNDRECORDER.CALLRECORDING.STOP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("time", SystemClock.elapsedRealtime());
        // Path of the finished recording, passed exactly as given.
        intent.putExtra("mediafile", filePath);
        context.sendBroadcast(intent);
    }

    public static void broadcastCallRecordingCancel(Context context) {
        AsusLog.d(TAG, "broadcastCallRecordingCancel()");
        Intent intent = new Intent("ASUS.SOUNDRECORDER.CALLRECORDING.CANCEL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("time", SystemClock.elapsedRealtime());
        context.sendBroadcast(intent);
    }


    /**
     * Unlike the other lifecycle events, this one carries no "time" extra. The error goes out as
     * its enum name, or as a null extra when errorCode is null.
     */
    public static void broadcastCallRecordingFail(Context context, ErrorCode errorCode) {
        AsusLog.d(TAG, "broadcastCallRecordingFail(): errorCode = ["
            + errorCode + "]");
        Intent intent = new Intent("ASUS.SOUNDRECORDER.CALLRECORDING.FAIL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("errormsg", errorCode != null ? errorCode.name() : null);
        // Comparing the constant first keeps this null-safe. Only a permission failure adds the
        // FAIL_REASON extra, with the value "permission".
        if (ErrorCode.START_RECORDING_FAIL_PERMISSION == errorCode) {
            intent.putExtra("com.teltario.soundrecorder.FAIL_REASON", "permission");
            AsusLog.i(TAG, "FAIL_REASON: permission");
        }
        context.sendBroadcast(intent);
    }

    public static void broadcastCallRecordingPause(Context context, long timeSecond) {
        AsusLog.d(TAG, "broadcastCallRecordingPause(): timeSecond = ["
            + timeSecond + "]");
        Intent intent = new Intent("ASUS.SOUNDRECORDER.CALLRECORDING.PAUSE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("time", SystemClock.elapsedRealtime());
        // The duration is forwarded unchanged; no unit conversion happens here.
        intent.putExtra("timeall", timeSecond);
        context.sendBroadcast(intent);
    }

    public static void broadcastCallRecordingResume(Context context, long timeSecond) {
        AsusLog.d(TAG, "broadcastCallRecordingResume(): timeSecond = ["
            + timeSecond + "]");
        // Equivalent to passing the action to the constructor as the other methods do.
        Intent intent = new Intent();
        intent.setAction("ASUS.SOUNDRECORDER.CALLRECORDING.RESUME");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("time", SystemClock.elapsedRealtime());
        intent.putExtra("timeall", timeSecond);
        context.sendBroadcast(intent);
    }

    public static void broadcastSmartKeyToast(Context context, String text, boolean start) {
        AsusLog.d(TAG, "broadcastSmartKeyToast(): text = [" + text + "], start = ["
            + start + "]");
        Intent intent = new Intent("com.teltario.smartkey.toast");
        // setPackage limits delivery to receivers in the system UI package.
        intent.setPackage("com.android.systemui");
        intent.putExtra("text", text);
        // vibrate is 1 when start is true and 0 otherwise.
        intent.putExtra("vibrate", start ? 1 : 0);
        context.sendBroadcast(intent);
    }

    public static void broadcastAudioWizard(Context context, int mode) {
        AsusLog.d(TAG, "broadcastAudioWizard(): mode = [" + mode + "]");
        Intent intent = new Intent("com.teltario.soundrecorder.to_audiowizard_mode");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra key ends with a space, and receivers must read it with that exact key.
        intent.putExtra("speechmode ", mode);
        context.sendBroadcast(intent);
    }
}
