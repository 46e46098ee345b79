/*
 * Receiving side of IRecorderService. A subclass implements the recorder and player methods, and
 * onTransact maps each incoming transaction code from 1 to 56 onto one of them. For every code it
 * checks the descriptor token, reads the arguments in the order the sender wrote them, calls the
 * method, and then writes the exception header followed by any return value. asInterface turns a
 * received binder into an IRecorderService: this object in-process, or a RecorderServiceProxy
 * across processes. The codes follow this switch, not the declaration order in IRecorderService,
 * so both ends must change together.
 */
package com.teltario.soundrecorder.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RecorderServiceStub extends Binder implements IRecorderService {
	public RecorderServiceStub() {
        // Attaching the descriptor is what lets asInterface hand back this same object within the
        // process.
        this.attachInterface(this, "com.teltario.soundrecorder.service.IRecorderService");
    }

    public static IRecorderService asInterface(IBinder binder) {
        if (binder == null) {
            // A null binder yields null instead of a proxy.
            return null;
        }
        // Use the local object directly when in the same process, otherwise wrap the remote binder
        IInterface localInterface = binder.queryLocalInterface("com.teltario.soundrecorder.service.IRecorderService");
        return localInterface != null && localInterface instanceof IRecorderService ? (IRecorderService) localInterface : new RecorderServiceProxy(binder);
    }

    public IBinder asBinder() {
        return this;
    }

    /**
     * Remote calls arrive on binder threads, so implementations can be called from threads other
     * than the main one.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String request = "com.teltario.soundrecorder.service.IRecorderService";
        switch(code) {
        case 1:
        	data.enforceInterface(request);
			// Argument order matters: a nonzero int for muteRecording, then path, then fileName. A
			// sender writing them in another order shifts every value.
			startRecording(data.readInt() != 0, data.readString(), data.readString());
			reply.writeNoException();
			return true;
        case 2:
        	data.enforceInterface(request);
			// Calls with no arguments and no result still write the exception header, which the
			// caller's readException expects.
			stop();
			reply.writeNoException();
			return true;
        case 3:
        	data.enforceInterface(request);
			setMuted(data.readInt() != 0);
			reply.writeNoException();
			return true;
        case 4:
        	data.enforceInterface(request);
			// The result is written after writeNoException, so the caller reads the exception
			// header first and then the int.
			int state = getState();
			reply.writeNoException();
			reply.writeInt(state);
			return true;
        case 5:
        	data.enforceInterface(request);
			delete();
			reply.writeNoException();
			return true;
        case 6:
        	data.enforceInterface(request);
			int maxAmplitude = getMaxAmplitude();
			reply.writeNoException();
			reply.writeInt(maxAmplitude);
			return true;
        case 7:
        	data.enforceInterface(request);
			int recordingLength = getRecordingLength();
			reply.writeNoException();
			reply.writeInt(recordingLength);
			return true;
        case 8:
        	data.enforceInterface(request);
			// The start time travels as a long and must be read back with readLong.
			long startTime = getStartTime();
			reply.writeNoException();
			reply.writeLong(startTime);
			return true;
        case 9:
        	data.enforceInterface(request);
			String recordingTitle = getRecordingTitle();
			reply.writeNoException();
			// writeString also carries null, so a missing title arrives as null.
			reply.writeString(recordingTitle);
			return true;
        case 10:
        	data.enforceInterface(request);
			prepareRecording();
			reply.writeNoException();
			return true;
        case 11:
        	data.enforceInterface(request);
			// The key string is read before its int value.
			putInt(data.readString(), data.readInt());
			reply.writeNoException();
			return true;
        case 12:
        	data.enforceInterface(request);
			setState(data.readInt());
			reply.writeNoException();
			return true;
        case 13:
        	data.enforceInterface(request);
			startPlayback();
			reply.writeNoException();
			return true;
        case 14:
        	data.enforceInterface(request);
			stopPlayback();
			reply.writeNoException();
			return true;
        case 15:
        	data.enforceInterface(request);
			String fileName = getFileName();
			reply.writeNoException();
			reply.writeString(fileName);
			return true;
        case 16:
        	data.enforceInterface(request);
			skipForward();
			reply.writeNoException();
			return true;
        case 17:
        	data.enforceInterface(request);
			skipBackward();
			reply.writeNoException();
			return true;
        case 18:
        	data.enforceInterface(request);
			clearNotification();
			reply.writeNoException();
			return true;
        case 19:
			data.enforceInterface(request);
			boolean isRecording = isRecording();
			reply.writeNoException();
			// Booleans go out as 1 or 0; on input, any nonzero int counts as true.
			reply.writeInt(isRecording ? 1 : 0);
			return true;
        case 20:
        	data.enforceInterface(request);
			setNotificationEnabled(data.readInt() != 0);
			reply.writeNoException();
			return true;
        case 21:
        	data.enforceInterface(request);
			int sampleRate = getSampleRate();
			reply.writeNoException();
			reply.writeInt(sampleRate);
			return true;
        case 22:
			data.enforceInterface(request);
			resumeRecording();
			reply.writeNoException();
			return true;
        case 23:
			data.enforceInterface(request);
			String storagePath = getStoragePath();
			reply.writeNoException();
			reply.writeString(storagePath);
			return true;
        case 24:
			data.enforceInterface(request);
			setOutputPath(data.readString());
			reply.writeNoException();
			return true;
        case 25:
			data.enforceInterface(request);
			// The callback arrives as a binder and is rebuilt with
			// RecorderServiceCallbackStub.asInterface. This gives the same object in-process, a
			// RecorderServiceCallbackProxy from another process, or null if none was sent.
			registerCallback(RecorderServiceCallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
        case 26:
			data.enforceInterface(request);
			// Unregister rebuilds the callback the same way, so across processes it gets a new
			// proxy object on each call.
			unregisterCallback(RecorderServiceCallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
        case 27:
			data.enforceInterface(request);
			setBackgroundMode(data.readInt() != 0);
			reply.writeNoException();
			return true;
        case 28:
			data.enforceInterface(request);
			boolean isPaused = isPaused();
			reply.writeNoException();
			reply.writeInt(isPaused ? 1 : 0);
			return true;
        case 29:
			data.enforceInterface(request);
			boolean isPlaying = isPlaying();
			reply.writeNoException();
			reply.writeInt(isPlaying ? 1 : 0);
			return true;
        case 30:
			data.enforceInterface(request);
			seekTo(data.readInt());
			reply.writeNoException();
			return true;
        case 31:
			data.enforceInterface(request);
			int duration = getDuration();
			reply.writeNoException();
			reply.writeInt(duration);
			return true;
        case 32:
			data.enforceInterface(request);
			pause();
			reply.writeNoException();
			return true;
        case 33:
			data.enforceInterface(request);
			finishRecording();
			reply.writeNoException();
			return true;
        case 34:
			data.enforceInterface(request);
			releaseRecorder();
			reply.writeNoException();
			return true;
        case 35:
			data.enforceInterface(request);
			// The key is read, then the int, and the boolean answer is sent as 1 or 0.
			boolean hasNamedInt = hasNamedInt(data.readString(), data.readInt());
			reply.writeNoException();
			reply.writeInt(hasNamedInt ? 1 : 0);
			return true;
        case 36:
			data.enforceInterface(request);
			int currentPosition = getCurrentPosition();
			reply.writeNoException();
			reply.writeInt(currentPosition);
			return true;
        case 37:
        	data.enforceInterface(request);
			cancelRecording();
			reply.writeNoException();
			return true;
        case 38:
			data.enforceInterface(request);
			boolean isSaving = isSaving();
			reply.writeNoException();
			reply.writeInt(isSaving ? 1 : 0);
			return true;
        case 39:
			data.enforceInterface(request);
			String currentFormat = getCurrentFormat();
			reply.writeNoException();
			reply.writeString(currentFormat);
			return true;
        case 40:
			data.enforceInterface(request);
			setFileName(data.readString());
			reply.writeNoException();
			return true;
        case 41:
			data.enforceInterface(request);
			notifyUpdate();
			reply.writeNoException();
			return true;
        case 42:
			data.enforceInterface(request);
			setTitle(data.readString());
			reply.writeNoException();
			return true;
        case 43:
			data.enforceInterface(request);
			String displayName = getDisplayName();
			reply.writeNoException();
			reply.writeString(displayName);
			return true;
        case 44:
			data.enforceInterface(request);
			long freeSpace = getFreeSpace();
			reply.writeNoException();
			// Free space is a long, so callers must read it with readLong.
			reply.writeLong(freeSpace);
			return true;
        case 45:
			data.enforceInterface(request);
			int channelCount = getChannelCount();
			reply.writeNoException();
			reply.writeInt(channelCount);
			return true;
        case 46:
			data.enforceInterface(request);
			reset();
			reply.writeNoException();
			return true;
        case 47:
			data.enforceInterface(request);
			setMaxDuration(data.readInt());
			reply.writeNoException();
			return true;
        case 48:
			data.enforceInterface(request);
			boolean isMonitoring = isMonitoring();
			reply.writeNoException();
			reply.writeInt(isMonitoring ? 1 : 0);
			return true;
        case 49:
			data.enforceInterface(request);
			// A string key followed by a long value; this is the only long argument in this
			// switch.
			putLong(data.readString(), data.readLong());
			reply.writeNoException();
			return true;
        case 50:
			data.enforceInterface(request);
			setAutoGain(data.readInt() != 0);
			reply.writeNoException();
			return true;
        case 51:
			data.enforceInterface(request);
			boolean isBusy = isBusy();
			reply.writeNoException();
			reply.writeInt(isBusy ? 1 : 0);
			return true;
        case 52:
			data.enforceInterface(request);
			boolean isEmpty = isEmpty();
			reply.writeNoException();
			reply.writeInt(isEmpty ? 1 : 0);
			return true;
        case 53:
			data.enforceInterface(request);
			setLowQuality(data.readInt() != 0);
			reply.writeNoException();
			return true;
        case 54:
			data.enforceInterface(request);
			boolean hasStorageSpace = hasStorageSpace();
			reply.writeNoException();
			reply.writeInt(hasStorageSpace ? 1 : 0);
			return true;
        case 55:
			data.enforceInterface(request);
			String mimeType = getMimeType();
			reply.writeNoException();
			reply.writeString(mimeType);
			return true;
        case 56:
			data.enforceInterface(request);
			// 56 is the highest code. A new method needs the next free code here and the same code
			// on the sending side.
			setFormat(data.readString());
			reply.writeNoException();
			return true;
        // This is the binder interface query; it is answered with the descriptor and no token
        // check, so the caller can learn which interface this binder serves.
        case 1598968902:
        	reply.writeString(request);
        	return true;
        }
        // Unhandled codes fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
