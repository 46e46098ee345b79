/*
 * Binder implementation of IRecorderService that forwards each remote call to a RecorderService
 * held through a weak reference. Recording commands (start, stop, pause, resume, cancel) and
 * playback pause are sent as numeric codes through sendCmdControl. Other playback calls, status
 * queries and settings call service methods directly, or go through the service's remaining-time
 * calculator. Only getState, getMaxAmplitude and sampleLength check for a collected service, and
 * they return 2000, 0 and -1 in that case.
 */
package com.teltario.soundrecorder.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.teltario.soundrecorder.AsusMediaRecorder;
import com.teltario.soundrecorder.RecordParams;

import java.lang.ref.WeakReference;

public class ServiceStub extends IRecorderService.Stub {
    /**
     * Held weakly so that outstanding binder references do not keep the service alive.
     */
    WeakReference<RecorderService> mService;

    /**
     * Package-private, so only code in this package can create the stub.
     */
    ServiceStub(RecorderService service) {
        mService = new WeakReference<>(service);
    }

    @Override
    public void startRecording(boolean isFromVoicecall, String mediatype, String spefilepath) {
        // mediatype must exactly match the name of an AsusMediaRecorderType constant, because
        // Enum.valueOf throws IllegalArgumentException otherwise; the parsed values go to command
        // 8001 as a parcelable under "RecordParams" in a single bundle.
        AsusMediaRecorder.AsusMediaRecorderType type = Enum.valueOf(AsusMediaRecorder.AsusMediaRecorderType.class, mediatype);
        RecordParams rpParams = new RecordParams(isFromVoicecall,type,spefilepath);
        Bundle bdBundle = new Bundle();
        bdBundle.putParcelable("RecordParams", rpParams);
        mService.get().sendCmdControl(8001, 0, 0, new Bundle[]{bdBundle});
    }

    @Override
    public void stop() {
        // stop and stopRecording both send command 8002, so the two calls act the same.
        mService.get().sendCmdControl(8002, 0, 0, new Bundle[0]);
    }

    @Override
    public void pauseRecording() {
        mService.get().sendCmdControl(8003, 0, 0, new Bundle[0]);
    }

    @Override
    public void resumeRecording() {
        mService.get().sendCmdControl(8004, 0, 0, new Bundle[0]);
    }

    @Override
    public void stopPlayback() {
        mService.get().stopPlayback();
    }

    @Override
    public void pausePlaying(boolean isNeedNotification) {
        mService.get().pausePlaying(isNeedNotification);
    }

    @Override
    public int getState() {
        // Falls back to state 2000 when the service has been collected.
        return mService.get() != null ? mService.get().getState() : 2000;
    }

    @Override
    public void setState(int state) {
        // Sets the state through onStateChanged rather than through a command code.
        mService.get().onStateChanged(state);
    }

    @Override
    public void delete() {
        mService.get().delete();
    }

    @Override
    public String getCallSaveDisplayName() {
        return mService.get().getCallSaveDisplayName();
    }

    @Override
    public int getMaxAmplitude() {
        return mService.get() != null ? mService.get().getMaxAmplitude() : 0;
    }

    @Override
    public int progress() {
        return mService.get().progress();
    }

    @Override
    public int progressPercent() {
        return mService.get().progressPercent();
    }

    @Override
    public long sampleLength() {

        // -1 tells a missing service apart from a real length of 0.
        return mService.get() != null ? mService.get().sampleLength() : -1;
    }

    @Override
    public String sampleFilePath() {
        return mService.get().sampleFilePath();
    }

    @Override
    public void stopRecorderService() {
        mService.get().stopRecorderService();
    }

    @Override
    public void startPlayback(boolean isNeedNotification) {
        mService.get().startPlayback(isNeedNotification);
    }

    @Override
    public void restoreState(String samplePath, int sampleLength) {
        mService.get().restoreState(samplePath, sampleLength);
    }

    @Override
    public void updateLastRecordingName(String samplePath) {
        mService.get().updateLastRecordingName(samplePath);
    }

    @Override
    public void stopRecording() {
        mService.get().sendCmdControl(8002, 0, 0, new Bundle[0]);
    }

    @Override
    public void cancelRecording() {
        mService.get().sendCmdControl(8005, 0, 0, new Bundle[0]);
    }

    @Override
    public boolean isFileForCall() {
        // Reads the service's isFileForCall field directly rather than calling a method.
        return mService.get().isFileForCall;
    }

    @Override
    public void hideResumeDialog() throws RemoteException {
        mService.get().hideResumeDialog();
    }

    @Override
    public String getPausedTime() throws RemoteException {
        return mService.get().getPausedTime();
    }

    @Override
    public void registerListener(IRecorderServiceCallback listener) {
        mService.get().registerListener(listener);
    }

    @Override
    public void unregisterListener(IRecorderServiceCallback listener) {
        mService.get().unregisterListener(listener);
    }

    @Override
    public void setShowCancelDialog(boolean isShowing) throws RemoteException{
        mService.get().setShowCancelDialog(isShowing);
    }

    @Override
    public boolean isNullPlayer() throws RemoteException {
        return mService.get().isNullPlayer();
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        return mService.get().isPlaying();
    }

    @Override
    public void seekTo(int progress) throws RemoteException {
        mService.get().seekTo(progress);
    }

    /**
     * pause goes through command code 8014, while startPlay, stopPlay, seekTo and prepare call the
     * service directly (8015 releases the player).
     */
    @Override
    public void pause() throws RemoteException {
        mService.get().sendCmdControl(8014, 0, 0, new Bundle[0]);
    }

    @Override
    public void stopPlay() throws RemoteException {
        mService.get().stopPlay();
    }

    @Override
    public void startPlay() throws RemoteException {
        // startPlay calls resumePlaying; a file is loaded through prepare, which also takes a
        // start position.
        mService.get().resumePlaying();
    }

    @Override
    public boolean prepare(String fileName, int position) throws RemoteException {
        // Passes the start position to preparePlayer along with the file name.
        return mService.get().preparePlayer(fileName,position);
    }

    @Override
    public int getCurrentPosition() throws RemoteException {
        return mService.get().getCurrentPosition();
    }

    @Override
    public int getDuration() throws RemoteException {
        return mService.get().getDuration();
    }

    @Override
    public void destoryMediaPlayer() throws RemoteException {
        mService.get().destoryMediaPlayer();
    }


    @Override
    public boolean isPlayInCallFolder() throws RemoteException {
        return mService.get().isPlayInCallFolder();
    }

    @Override
    public void setCurPlayerFileName(String filename) throws RemoteException{
        mService.get().setCurPlayerFileName(filename);
    }

    @Override
    public String getCurPlayerFileName() throws RemoteException {
        return mService.get().getCurPlayerFileName();
    }

    @Override
    public void stopPlayerService() throws RemoteException {
        mService.get().stopPlayerService();

    }

    @Override
    public long timeRemaining() throws RemoteException {
        // This method and the five after it forward to the object returned by
        // getRemainingTimeCalculator instead of to the service itself.
        return mService.get().getRemainingTimeCalculator().timeRemaining();
    }

    @Override
    public int currentLowerLimit() throws RemoteException {
        return mService.get().getRemainingTimeCalculator().currentLowerLimit();
    }

    @Override
    public void reset() throws RemoteException {
        mService.get().getRemainingTimeCalculator().reset();
    }

    @Override
    public void setBitRate(int bit) throws RemoteException {
        mService.get().getRemainingTimeCalculator().setBitRate(bit);
    }

    @Override
    public boolean diskSpaceAvailable() throws RemoteException {
        return mService.get().getRemainingTimeCalculator().diskSpaceAvailable();
    }

    @Override
    public void setFileSizeLimit(String file, long size) throws RemoteException {
        mService.get().getRemainingTimeCalculator().setFileSizeLimit(file,size);
    }

    @Override
    public void setDurTime(String duringTime) throws RemoteException {
        // The duration time is passed in and returned as a string.
        mService.get().setDurTime(duringTime);
    }

    @Override
    public String getDurTime() throws RemoteException {
        return mService.get().getDurTime();
    }

    @Override
    public void setLockScreenModel(boolean isLockScreenModel) throws RemoteException {
        mService.get().setLockScreenModel(isLockScreenModel);
    }

    @Override
    public boolean getLockScreenModel() throws RemoteException {
        return mService.get().getLockScreenModel();
    }

    @Override
    public boolean isRecordingListShow() throws RemoteException{
        return mService.get().isRecordingListShow();
    }

    @Override
    public void setRecordingListShow(boolean isRecordingListShow) throws RemoteException{
        mService.get().setRecordingListShow(isRecordingListShow);
    }

    @Override
    public boolean isVoiceRecording() throws RemoteException {
        return mService.get().isVoiceRecording();
    }

    @Override
    public String getCurPlayerState() throws RemoteException {
        // Player state is exchanged as a string in both directions.
        return mService.get().getCurPlayerState();
    }

    @Override
    public void setCurPlayerState(String state) throws RemoteException{
        mService.get().setCurPlayerState(state);
    }
}
