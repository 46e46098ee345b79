/*
 * Callbacks for a layout change and six recording actions: pause, resume, stop, save, delete and
 * rename.
 */
package com.teltario.soundrecorder;

public interface RecordingCallback {
    void onLayoutChanged(AsusRecorder.LayoutEnum e);

    void onPauseRecording();

    void onResumeRecording();

    void onStopRecording();

    void onSaveRecording();

    void onDeleteRecording();

    void onRenameRecording();
}
