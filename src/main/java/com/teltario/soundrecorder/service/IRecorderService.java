/*
 * Declares the calls that clients make on the recording service through a binder, covering
 * recording, playback, file naming, storage and settings. RecorderServiceStub unpacks incoming
 * transactions into these methods, and its asInterface wraps a binder from another process in
 * RecorderServiceProxy. Every method throws RemoteException because the call may cross a process
 * boundary. The callback passed to registerCallback carries onTick, onError and onStateChanged in
 * the other direction.
 */
package com.teltario.soundrecorder.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRecorderService extends IInterface {
	void prepareRecording() throws RemoteException;

	boolean isRecording() throws RemoteException;

	boolean isPaused() throws RemoteException;

	/**
	 * Sent as transaction code 1: the flag goes as an int, then path, then fileName, in that
	 * order.
	 */
	void startRecording(boolean muteRecording, String path, String fileName) throws RemoteException;

	void pause() throws RemoteException;

	void reset() throws RemoteException;

	void stop() throws RemoteException;

	void finishRecording() throws RemoteException;

	void releaseRecorder() throws RemoteException;

	void cancelRecording() throws RemoteException;

	boolean isSaving() throws RemoteException;

	String getFileName() throws RemoteException;

	String getCurrentFormat() throws RemoteException;

	boolean isEmpty() throws RemoteException;

	long getStartTime() throws RemoteException;

	int getRecordingLength() throws RemoteException;

	String getRecordingTitle() throws RemoteException;

	String getDisplayName() throws RemoteException;

	/**
	 * getState and setState use codes 4 and 12 and carry the state as a plain int.
	 */
	int getState() throws RemoteException;

	String getStoragePath() throws RemoteException;

	void notifyUpdate() throws RemoteException;

	int getCurrentPosition() throws RemoteException;

	void setMaxDuration(int maxDuration) throws RemoteException;

	int getDuration() throws RemoteException;

	int getMaxAmplitude() throws RemoteException;

	void setMuted(boolean muted) throws RemoteException;

	boolean isPlaying() throws RemoteException;

	void seekTo(int msec) throws RemoteException;

	void setBackgroundMode(boolean enabled) throws RemoteException;

	void setLowQuality(boolean enabled) throws RemoteException;

	void setAutoGain(boolean enabled) throws RemoteException;

	void setNotificationEnabled(boolean enabled) throws RemoteException;

	void resumeRecording() throws RemoteException;

	void startPlayback() throws RemoteException;

	void stopPlayback() throws RemoteException;

	void skipForward() throws RemoteException;

	void skipBackward() throws RemoteException;

	void clearNotification() throws RemoteException;

	void delete() throws RemoteException;

	void setState(int state) throws RemoteException;

	/**
	 * Codes 25 and 26 carry this. The callback crosses as a binder and is rebuilt on arrival, so
	 * the implementation may get a proxy instead of the caller's own object.
	 */
	void registerCallback(IRecorderServiceCallback callback) throws RemoteException;

	void unregisterCallback(IRecorderServiceCallback callback) throws RemoteException;

	int getChannelCount() throws RemoteException;

	int getSampleRate() throws RemoteException;

	boolean isMonitoring() throws RemoteException;

	boolean isBusy() throws RemoteException;

	/**
	 * Code 44; besides getStartTime, this is the only call that returns a long.
	 */
	long getFreeSpace() throws RemoteException;

	boolean hasStorageSpace() throws RemoteException;

	String getMimeType() throws RemoteException;

	void setOutputPath(String outputPath) throws RemoteException;

	/**
	 * putInt, putLong and hasNamedInt each send the key string first and then the number.
	 */
	void putInt(String key, int value) throws RemoteException;

	void putLong(String key, long value) throws RemoteException;

	boolean hasNamedInt(String key, int value) throws RemoteException;

	void setFileName(String fileName) throws RemoteException;

	void setTitle(String title) throws RemoteException;

	void setFormat(String fileType) throws RemoteException;
}
