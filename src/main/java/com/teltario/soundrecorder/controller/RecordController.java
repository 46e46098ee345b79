/*
 * Process-wide front for a recording thread: commands go to that thread as queued messages, while
 * status getters read the thread object directly on the caller's thread. Replies return through a
 * RecordHandler and reach the one registered LocalRecorderCallback. getInstance returns null until
 * create runs and again after release, after which create builds a fresh thread.
 */
package com.teltario.soundrecorder.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.teltario.soundrecorder.RecordThread;
import com.teltario.soundrecorder.service.LocalRecorderCallback;
import com.teltario.soundrecorder.utils.common.AppLog;

public final class RecordController {
    /**
     * Only one listener is held; setListener replaces it, and with none set, state changes and
     * errors are only logged.
     */
    LocalRecorderCallback listener = null;
    private Context mContext;
    private Handler mHandler;
    private RecordThread recordThread = null;
    private Handler threadHandler = null;

    private static RecordController instance = null;

    private RecordController(Context ctx) {
        // The no-argument Handler binds to the calling thread's looper, so replies from the
        // recording thread are handled on whichever thread calls create.
        mHandler = new RecordHandler(this);
        mContext = ctx;
        recordThread = new RecordThread("recordthread", mHandler, mContext);
        // The thread is started before getLooper so its looper exists; threadHandler then delivers
        // messages to recordThread as its Handler.Callback.
        recordThread.start();
        threadHandler = new Handler(recordThread.getLooper(), recordThread);
        recordThread.setCallbackHandler(threadHandler);
    }

    public static RecordController getInstance() {
        return instance;
    }

    /**
     * A second create is ignored, so the context from the first call stays in use.
     */
    public static void create(Context ctx) {
        if (instance == null) {
            instance = new RecordController(ctx);
        }
    }

    public final void notifyStateChanged(int state) {
        AppLog.info("smile", "recordcontrol state " + String.valueOf(state));
        if (listener != null) {
            listener.onStateChanged(state);
        } else {
            AppLog.info("smile", "state listen =null");
        }
    }

    public final void setListener(LocalRecorderCallback c) {
        listener = c;
    }

    /**
     * Unlike the commands below, this runs handleCommand at once on the caller's thread instead of
     * through the message queue.
     */
    public final void setRecordParams(Bundle data) {
        recordThread.handleCommand(data);
    }

    public final int getRecordStatus() {
        return recordThread.getElapsedSeconds();
    }

    public final String getRecordFilePath() {
        return recordThread.getFilePath();
    }

    public final long getRecordElapsed() {
        return recordThread.getRecordedSeconds();
    }

    public final String getRecordName() {
        return recordThread.getFilePath();
    }

    public final boolean isRecordPaused() {
        return recordThread.isCallRecording();
    }

    /**
     * Posting returns immediately; commands run on the recording thread in the order they were
     * sent.
     */
    public final void stopRecording() {
        Message msg = Message.obtain(null, 8002);
        threadHandler.sendMessage(msg);
    }

    public final void pauseRecording() {
        Message msg = Message.obtain(null, 8003);
        threadHandler.sendMessage(msg);
    }

    public final void resumeRecording() {
        Message msg = Message.obtain(null, 8004);
        threadHandler.sendMessage(msg);
    }

    public final void saveRecording() {
        Message msg = Message.obtain(null, 8005);
        threadHandler.sendMessage(msg);
    }

    public final void cancelRecording() {
        Message msg = Message.obtain(null, 8110);
        threadHandler.sendMessage(msg);
    }

    public final void startRecording(Bundle params) {
        Message msg = Message.obtain(null, 8001);
        msg.setData(params);
        threadHandler.sendMessage(msg);
    }

    public final int getMaxAmplitude() {
        return recordThread.getMaxAmplitude();
    }

    public final int getState() {
        return recordThread.getRecordState();
    }

    public final void setOutputPath(String recordName) {
        recordThread.setRecordName(recordName);
    }

    public final void release() {
        if (recordThread != null) {
            // Drops any queued post of recordThread as a Runnable before the thread is released
            // and its looper quit.
            threadHandler.removeCallbacks(recordThread);
            recordThread.release();
            recordThread.quit();
        }
        if (instance != null) {
            instance = null;
        }
    }
}
