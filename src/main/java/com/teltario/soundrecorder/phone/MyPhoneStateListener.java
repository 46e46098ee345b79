/*
 * Pauses the recorder service's recording or playback when a phone call rings or is answered, and
 * sends follow-up commands once the line returns to idle. Three flags record what was done for the
 * call, so on idle only the matching commands are sent, and each flag is cleared after its command
 * goes out. Commands go through the service's sendCmdControl as numeric codes, and every decision
 * reads the service's current state through getState.
 */
package com.teltario.soundrecorder.phone;

import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.ToastHelper;

public class MyPhoneStateListener extends PhoneStateListener {

    /**
     * Service whose state is checked and commanded; when it is null, every call-state event is
     * ignored.
     */
    RecorderService mRecordService;
    /**
     * Set when an answered call paused a recording with command 8003; on idle it causes command
     * 8102 to be sent.
     */
    private boolean mPhonePaused = false;
    /**
     * Set when playback in state 2002 was paused for a ringing or answered call; on idle it causes
     * command 8950 with argument 2002.
     */
    private boolean mPhonePausedLastPlaying = false;
    /**
     * On idle, this flag causes command 8950 with argument 2000 and is then cleared.
     */
    private boolean mPhonePausedListPlaying = false;

    public MyPhoneStateListener(RecorderService recordService){
        mRecordService = recordService;
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (mRecordService != null) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Each flag is checked on its own, so one idle event can send up to three
                    // commands; clearing each flag keeps a later idle event from sending them
                    // again.
                    if (mPhonePaused) {
                        mRecordService.sendCmdControl(8102, 0, 0, new Bundle[0]);
                        mPhonePaused = false;
                    }
                    if (mPhonePausedLastPlaying) {
                        mRecordService.sendCmdControl(8950, 2002, 0, new Bundle[0]);
                        mPhonePausedLastPlaying = false;
                    }
                    if (mPhonePausedListPlaying) {
                        mRecordService.sendCmdControl(8950, 2000, 0, new Bundle[0]);
                        mPhonePausedListPlaying = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing never pauses a recording in state 2001; it only shows a notice, and
                    // only when the recording is not a voice recording.
                    if (mRecordService.getState() == 2001 && !mRecordService.isVoiceRecording()) {
                        ToastHelper.showToast(mRecordService, mRecordService.getString(R.string.callpausednotice), Toast.LENGTH_SHORT);
                    }
                    // Playback in state 2002 is paused with notification, the state is set to
                    // 2005, and the flag is set so idle sends 8950 with 2002.
                    if (mRecordService.getState() == 2002) {
                        mRecordService.pausePlaying(true);
                        mRecordService.onStateChanged(2005);
                        mPhonePausedLastPlaying = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    AsusLog.i("smile", "接听" + mRecordService.getState());
                    // Answering pauses a recording only in state 2001, when it is not a voice
                    // recording and AsusCommon.isSupportPauseMethod() is true; the toast names the
                    // file by its path with the extension removed.
                    if (mRecordService.getState() == 2001 && !mRecordService.isVoiceRecording() && AsusCommon.isSupportPauseMethod()) {
                        mPhonePaused = true;
                        String saveFileName = AsusCommon.getFileNameInPath(mRecordService.sampleFilePath());
                        String filenamenoext = AsusCommon.getFileNameNoExtensionWithFenhao(saveFileName);
                        mRecordService.sendCmdControl(8003, 0, 0, new Bundle[0]);
                        ToastHelper.showToast(mRecordService, mRecordService.getString(R.string.recordingpause, filenamenoext + " "), Toast.LENGTH_SHORT);
                    }
                    // The same playback check as for ringing, so playback is also paused when a
                    // call reaches off-hook without the ringing step having paused it.
                    if (mRecordService.getState() == 2002) {
                        mRecordService.pausePlaying(true);
                        mRecordService.onStateChanged(2005);
                        mPhonePausedLastPlaying = true;
                    }
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
