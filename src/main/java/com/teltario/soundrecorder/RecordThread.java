/*
 * Runs recording on its own looper. handleMessage takes the start, stop, pause, resume, delete and
 * call-record commands, drives the recorder and the file manager, and reports state codes (what
 * 10000) and error codes (what 10001) to the owner's handler. handleCommand turns external command
 * bundles into messages posted through callbackHandler, which must be set first. Each start
 * creates a fresh file manager and recorder. Stop releases the recorder and rounds the duration; a
 * normal stop then passes the file to a helper and shows a size toast, while errors and deletes
 * remove the file.
 */
package com.teltario.soundrecorder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.teltario.soundrecorder.adapter.StateEnum;
import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.storage.RecordFileManager;
import com.teltario.soundrecorder.utils.FileNameBuilder;
import com.teltario.soundrecorder.utils.RecorderNotification;
import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.teltario.soundrecorder.utils.common.SamplingRateConfig;
import com.teltario.soundrecorder.utils.common.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public final class RecordThread extends HandlerThread implements Handler.Callback {
    /**
     * Owner's handler, which receives the state and error messages.
     */
    private Handler handler = null;
    /**
     * Command messages from handleCommand are posted to this handler, so setCallbackHandler must
     * run before those commands arrive.
     */
    private Handler callbackHandler = null;
    private RecordFileManager recordFileManager;
    private AsusMediaRecorder recorder;
    private Context mContext;
    /**
     * Last non-empty name given to startRecording. On stop it decides whether the display name is
     * cut at its last slash or taken from the display-name helper.
     */
    private String fileName;
    /**
     * Guards the switch to call recording in handleMessage.
     */
    private Object lock = new Object();
    /**
     * Caller name data built on voicecallstart; used as the file manager's callback and for the
     * call display name.
     */
    private FileNameBuilder callInfo;
    private boolean callRecording = false;
    /**
     * Length of the last finished recording in whole seconds, rounded half up and at least 1 after
     * a stop, until releaseFile or release resets it.
     */
    private long recordedSeconds = 0;

    /**
     * Elapsed-time text captured just before a pause.
     */
    private String durationText = null;

    public RecordThread(String threadName, Handler handler, Context context) {
        super(threadName);
        this.handler = handler;
        mContext = context;
        // Thread.currentThread() here is the constructing thread, because this HandlerThread has
        // not started yet.
        AppLog.error("smile", "RecordThread id: " + Thread.currentThread().getId());
    }

    public final void setCallbackHandler(Handler paramHandler) {
        this.callbackHandler = paramHandler;
    }

    // reports a recorder state change to the owner
    private void sendState(int state) {
        // State codes travel in arg1 of a what-10000 message.
        Message mess = Message.obtain(null, 10000, state, 0);
        handler.sendMessage(mess);
    }

    private void startRecording(boolean callRecording, AsusMediaRecorder.AsusMediaRecorderType recordType,
            String fileName) {

        RecorderNotification.cancelAllNotifications(mContext);
        // A null or empty name keeps the previous fileName, but createFile still receives the
        // argument as it was given.
        if ((null != fileName) && (fileName.length() > 0))
            this.fileName = fileName;

        // A new file manager is made on every start, so getFilePath refers to the latest
        // recording.
        recordFileManager = new RecordFileManager(mContext);
        this.callRecording = callRecording;
        if (this.callRecording) {
            recordFileManager.setCallback(callInfo);
        }

        // get file
        StateEnum.CreateFileStatusEnum status = recordFileManager.createFile(callRecording,
                recordType, fileName);
        // Retries createFile while it answers rename. A fail answer ends the start with error
        // 3002, which also deletes any file and releases the recorder.
        while (status != StateEnum.CreateFileStatusEnum.ok) {
            if (status == StateEnum.CreateFileStatusEnum.fail) {
                RecorderNotification.cancelAllNotifications(mContext);
                setError(3002);
                return;
            } else if (status == StateEnum.CreateFileStatusEnum.rename) {
                status = recordFileManager.createFile(callRecording, recordType, fileName);
            }
        }
        try {
            // config recorder
            recorder = new AsusMediaRecorder(recordType, SamplingRateConfig.getInstance()
                    .getSamplingRate(), 3, 2, this.callRecording,
                    recordFileManager.getRecordFile(), recordFileManager.getAvailableSpace());
        } catch (Exception e) {
            setError(3009);
            e.printStackTrace();
            return;
        }

        // Prepare
        sendState(2010);
        // 2010 goes out before prepare2, and 2001 goes out only after startRecorder succeeds, so
        // the owner sees a completed start only on success.
        try {
            recorder.prepare2();
        } catch (IOException e) {
            e.printStackTrace();
            setError(3009);
            return;
        }

        // Start
        try {
            recorder.startRecorder();
        } catch (Exception e) {
            e.printStackTrace();
            setError(3009);
            return;
        }

        // In call mode the CALLRECORDING.START action string is handed to the helper only once the
        // recorder is running.
        if (this.callRecording)
            android.support.v4.app.d.a(this.mContext, "ASUS.SOUNDRECORDER.CALLRECORDING.START", null);

        sendState(2001);
    }

    /**
     * An empty params array is a normal stop that publishes the file. Any argument marks an
     * aborted stop that skips publishing and the toast, and 103 also decrements the stored file
     * index. Returns early when the state is already 2000 or no recorder exists.
     */
    private void stopRecording(Integer... params) {

        if (getRecorderState() == 2000)
            return;

        // cancel our notification
        RecorderNotification.cancelAllNotifications(mContext);

        if (recorder == null) {
            return;
        }

        // 2003 is reported before stop. If stop throws, 3006 is reported and setError deletes the
        // file and releases the recorder.
        sendState(2003);
        try {
            recorder.stop();
        } catch (Exception e) {
            setError(3006);
            return;
        }

        if (recorder != null) {
            // Round to nearest decimal point.
            double rawSeconds = ((double)recorder.recordedDuration) / 1000;
            int seconds = (int) rawSeconds;
            recordedSeconds = rawSeconds >= (seconds + 0.5) ? (int) Math.ceil(rawSeconds)
                    : (int) Math.floor(rawSeconds);

            // Tests the truncated value, so anything under one second is stored as 1 second; 400
            // ms, which would round to 0, becomes 1.
            if (seconds == 0)
                recordedSeconds = 1;

            recorder.release();
            recorder = null;

            // callRecording is cleared below, so this copy keeps the mode for the naming and toast
            // decisions later in the method.
            boolean isCallReocrding = callRecording;
            if (callRecording) {
                android.support.v4.app.d.a(mContext, "ASUS.SOUNDRECORDER.CALLRECORDING.STOP", null);
            }
            // An aborted call recording also gets the FAIL action after STOP.
            if (callRecording && params.length > 0)
                android.support.v4.app.d.a(mContext, "ASUS.SOUNDRECORDER.CALLRECORDING.FAIL", null);
            callRecording = false;

            if ((params.length == 0) && (recordFileManager != null)
                    && (recordFileManager.getRecordFile() != null)) {

                try {
                    File sampleFile = recordFileManager.getRecordFile();
                    if (sampleFile != null) {
                        // The duration passed on is the rounded whole seconds; 3 seconds becomes
                        // 3000 ms.
                        long durationMillis = recordedSeconds * 1000;

                        String displayName = AsusCommon.getTitle(sampleFile.getName());

                        if (isCallReocrding) {
                            displayName = callInfo.getCallDisplayName(sampleFile.getAbsolutePath());
                        } else {
                            displayName = AsusCommon.getTitle(sampleFile.getName());
                        }

                        String tempDisplayName = AsusCommon.getDisplayName(mContext, displayName);

                        // With a caller-given name, only the part after the last slash is kept, so
                        // "dir/take1" becomes "take1". A slash at position 0 or at the end leaves
                        // the name unchanged. Without a given name, the helper's display name is
                        // used.
                        if (null != fileName) {
                            int pos = displayName.lastIndexOf('/');
                            if (0 < pos && pos + 1 < displayName.length())
                                displayName = displayName.substring(pos + 1);
                        } else {
                            displayName = tempDisplayName;
                        }

                        android.support.v4.app.d.a(displayName, sampleFile, durationMillis,
                                "audio/3gpp", mContext);
                    }
                } catch (Exception e) {
                    AppLog.error("larry", e.getMessage());
                }
            }

            // 103 comes from the delete command (8005).
            if (params.length > 0 && params[0] == 103) {
                PrefsUtil.getInstance(mContext);
                PrefsUtil.decrementFileIndex(mContext);
            }

            // Idle state 2000 goes out before the size toast, so the owner is told even if the
            // toast step fails.
            sendState(2000);

            // Only a normal stop of a non-call recording shows the size toast; a
            // NullPointerException while reading the path or size just skips it.
            if (params.length == 0 && !isCallReocrding && recordFileManager != null) {
                try {
                    long siz = AsusCommon.getFileSize(recordFileManager.getRecordPath());
                    String size = AsusCommon.formatSize(siz);
                    String result = mContext.getString(R.string.record_status_success,
                            recordFileManager.isFromVoiceCall() ? mContext
                                    .getString(R.string.record_call_recording) : size);
                    ToastUtil.showToast(mContext, result, Toast.LENGTH_SHORT);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks the top activity of at most two running tasks. If none of them is the recordings
     * manager activity, playbackInProgress is set true and then the service is stopped.
     */
    private void stopServiceIfBackground() {

        boolean reslutBackground = true;
        ActivityManager isBackground = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        int size = isBackground.getRunningTasks(2).size();

        for (int i = 0; i < size; i++) {
            if (("com.teltario.soundrecorder.AsusRecordingsManagerActivity".equals(isBackground
                    .getRunningTasks(2).get(i).topActivity.getClassName()))) {
                reslutBackground = false;
                break;
            }
        }

        if (reslutBackground) {
            Intent i = new Intent();
            i.setClass(mContext, RecorderService.class);
            RecorderService.playbackInProgress = true;
            mContext.stopService(i);
        }
    }

    /**
     * Uses the live elapsed time while the state is 2001 or 2002 and recordedSeconds otherwise,
     * formatted as hours, minutes and seconds; 3725 seconds gives 1, 2 and 5.
     */
    private String formatElapsedTime() {

        int state = getRecorderState();
        long time = 0;
        String elapsedTime = mContext.getString(R.string.timerFormat);

        if (state == 2001 || state == 2002) {
            time = getElapsedSeconds();
        } else {
            time = recordedSeconds;
        }

        return String.format(elapsedTime, time / 60 / 60, time / 60 % 60, time % 60 % 60);
    }

    /**
     * Deletes the current recording file and drops the manager, so getFilePath needs a new start
     * before it can be called again.
     */
    private void releaseFile() {
        if (recordFileManager != null) {
            recordFileManager.deleteRecordFile();
            recordFileManager = null;
        }
        recordedSeconds = 0;
    }

    /**
     * The error reaches the owner (what 10001, code in arg1) before cleanup. Cleanup clears call
     * mode, cancels notifications, deletes the file and releases the recorder, so a failure does
     * not keep the partial file.
     */
    private void setError(int errorCode) {
        Message mess = Message.obtain(null, 10001, errorCode, 0);
        handler.sendMessage(mess);

        if (callRecording)
            android.support.v4.app.d.a(mContext, "ASUS.SOUNDRECORDER.CALLRECORDING.FAIL", String.valueOf(errorCode));

        callRecording = false;
        RecorderNotification.cancelAllNotifications(mContext);

        releaseFile();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

    }

    /**
     * Turns an external bundle's "cmd" string into work for this thread; a null bundle, a missing
     * cmd or an unknown cmd does nothing. Stop and shutdown post 8002 only while recording or
     * paused (2001 or 2004).
     */
    public final void handleCommand(Bundle paramBundle) {
        if (paramBundle != null) {
            String cmd = paramBundle.getString("cmd");
            if (cmd != null) {

                AppLog.info("smile", "initcommand: " + cmd);

                if (cmd.equals("voicecallstart")) {
                    if (!callRecording) {
                        // When the helper check is true and the bundle reports
                        // allPermissionGranted false (a missing flag counts as true), the call
                        // start fails with 3009 and a toast.
                        if (android.support.v4.app.d.a()
                                && !paramBundle.getBoolean("allPermissionGranted", true)) {
                            setError(3009);
                            ToastUtil.showToast(mContext,
                                    mContext.getString(R.string.autolaunch_failed),
                                    Toast.LENGTH_SHORT);
                        } else {
                            new FileNameBuilder();
                            FileNameBuilder info = new FileNameBuilder();
                            String number = paramBundle.getString("number");
                            info.defaultNames = FileNameBuilder.splitNames(number);
                            String str = paramBundle.getString("name");

                            if (str == null) {
                                info.customNames = null;
                            } else {
                                // Each ";;" becomes "; ;" before splitting, so "A;;B" becomes "A;
                                // ;B" and the empty slot carries a space.
                                info.customNames = FileNameBuilder.splitNames(str
                                        .contains(";;") ? str.replace(";;", "; ;") : str);
                            }

                            FileNameBuilder.splitNames(paramBundle.getString("contactid"));
                            info.setBaseName(number);
                            callInfo = info;
                            // The call recording itself starts later, when 8010 is handled under
                            // the lock.
                            callbackHandler.sendEmptyMessage(8010);
                        }
                    } else {
                        AppLog.info("smile", "isfromvoiccall true");
                    }
                } else if (cmd.equals("voicecallstop")) {
                    // Stops only a call recording that is running or paused, then stops the
                    // service if the recordings manager is not on top.
                    if ((getRecorderState() == 2001 || getRecorderState() == 2004)
                            && callRecording) {
                        AppLog.info("smile", "stop  VOISE_STOP");
                        stopRecording();
                        stopServiceIfBackground();
                    }
                } else if (cmd.equals("stoprecording")) {
                    if ((getRecorderState() == 2004)
                            || (getRecorderState() == 2001))
                        callbackHandler.sendEmptyMessage(8002);

                } else if (cmd.equals("shutdown")) {
                    int tempState = getRecorderState();
                    if ((tempState == 2001)
                            || (tempState == 2004))
                        callbackHandler.sendEmptyMessage(8002);

                }
            }
        }
    }

    /**
     * Adds the live segment time to the stored duration in milliseconds, then divides by 1000 and
     * truncates. For example, 5000 ms stored plus 2600 ms since segmentStartTime gives 7600 ms and
     * so 7. The result is nonzero only in state 2001 or 2004 while a recorder exists.
     */
    public final int getElapsedSeconds() {
        if (this.getRecorderState() == 2001
                || this.getRecorderState() == 2004) {
            return this.recorder != null ? (int) (Math.ceil(recorder.recordedDuration
                    + SystemClock.elapsedRealtime() - recorder.segmentStartTime) / 1000d) : 0;
        }
        return 0;
    }

    public final int getRecorderState() {

        // No recorder means 2000, the state stopRecording checks to skip its work.
        return recorder == null ? 2000 : recorder.getState();

    }

    public final String getDurationText() {
        return this.durationText;
    }

    public final long getRecordedSeconds() {
        return this.recordedSeconds;
    }

    /**
     * Needs a file manager that holds a file, which exists only after a start and before
     * releaseFile or release.
     */
    public final String getFilePath() {
        return recordFileManager.getRecordFile().getAbsolutePath();
    }

    public final boolean isCallRecording() {
        return this.callRecording;
    }

    /**
     * Reports amplitude only in state 2001; paused or idle gives 0.
     */
    public final int getMaxAmplitude() {
        if (getRecorderState() == 2001) {
            return recorder != null ? recorder.getMaxAmplitude() : 0;
        }
        return 0;
    }

    @Override
    public final boolean handleMessage(Message msg) {

        AppLog.info("smile", "handleMessage: " + Thread.currentThread().getId() + " cmd: 8010");

        boolean result = false;

        switch (msg.what) {

            // start recording
            case 8001: {
                Bundle bundle = msg.getData();
                // The class loader lets the Bundle unparcel the custom RecordParams type; without
                // it that lookup can fail.
                bundle.setClassLoader(RecordParams.class.getClassLoader());
                RecordParams params = (RecordParams) bundle.get("RecordParams");
                startRecording(params.callRecording, params.recorderType, params.fileName);
            }
                break;

            // stop recording
            case 8002:
                stopRecording();
                break;

            // pause recording
            case 8003: {
                if (recorder != null) {
                    boolean result2 = false;
                    try {
                        // durationText is captured before the pause, so it holds the time at the
                        // moment of pausing. The catch list includes reflection checked
                        // exceptions, which the calls in this block must declare.
                        this.durationText = formatElapsedTime();
                        recorder.pause();
                        RecorderNotification.updateNotification(mContext, RecorderNotification.pauseClickAction);
                        if (callRecording) {
                            android.support.v4.app.d.a(mContext, "ASUS.SOUNDRECORDER.CALLRECORDING.PAUSE", null);
                        }
                        result2 = true;
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodError e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.getTargetException().printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 2004 is sent only when every step in the try succeeded; a failure leaves the
                    // state unreported.
                    if (recorder != null && result2) {
                        sendState(2004);
                    }
                }
            }
                break;

            // resume recording
            case 8004: {
                if (recorder != null) {
                    boolean result2 = false;
                    try {
                        this.formatElapsedTime();
                        recorder.resume();
                        RecorderNotification.updateNotification(mContext, "RESUME_CLICK_ACTION");
                        if (callRecording) {
                            android.support.v4.app.d.a(mContext, "ASUS.SOUNDRECORDER.CALLRECORDING.RESUME", null);
                        }
                        result2 = true;
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodError e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.getTargetException().printStackTrace();
                    }
                    // 2010 is always sent, and 2001 follows only when resume and its follow-up
                    // calls succeeded.
                    sendState(2010);
                    if (recorder != null && result2) {
                        sendState(2001);
                    }
                }
            }
                break;

            // delete the current recording
            case 8005:
                // An aborted stop with code 103, so nothing is published and the file index is
                // decremented; releaseFile then deletes the file.
                stopRecording(103);
                releaseFile();
                break;

            // record a voice call
            case 8010: {
                // If a call recording is already running, break leaves both the switch and the
                // lock. Otherwise any ongoing recording is stopped normally and saved, then a call
                // recording starts as AAC with a null name, which keeps the previous fileName.
                synchronized (lock) {
                    if (callRecording == true)
                        break;
                    stopRecording();
                    startRecording(true, AsusMediaRecorder.AsusMediaRecorderType.AAC, null);
                }
            }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Forwards the name only while a file manager exists; before a start or after a delete the
     * call is ignored.
     */
    public final void setRecordName(String recordName) {
        if (recordFileManager != null) {
            recordFileManager.setRecordFile(recordName);
        }
    }

    /**
     * Stops any recording as a normal stop, so it is published, then clears the fields so the
     * thread holds no recorder, file or call data.
     */
    public final void release() {
        this.stopRecording();
        recorder = null;
        recordFileManager = null;
        recordedSeconds = 0;
        callInfo = null;
        recordFileManager = null;
        fileName = null;
        this.callRecording = false;
    }

}
