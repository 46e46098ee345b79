/*
 * Exposes RecorderService to bound clients as the stub implementation, forwarding each call to the
 * service held through a weak reference. Once the service has been collected, most methods do
 * nothing or return a neutral value: false, 0, 0L, null, 2000 or -1. Commands that change
 * recording or playback state are posted as numbered messages, which ServiceHandler dispatches in
 * order on its looper. Queries and most setters call the service instance or RecorderService
 * statics directly on the calling thread.
 */
package com.teltario.soundrecorder.service;

import android.os.Bundle;
import android.os.StatFs;

import com.teltario.soundrecorder.AsusMediaRecorder.AsusMediaRecorderType;
import com.teltario.soundrecorder.RecordParams;
import com.teltario.soundrecorder.utils.RemainingTimeEstimator;
import com.teltario.soundrecorder.utils.common.StorageUtils;

import java.lang.ref.WeakReference;

public final class RecorderBinder extends RecorderServiceStub {

	/**
	 * Weak, so a client still holding this binder does not keep the service from being collected.
	 */
	private WeakReference serviceRef;

	RecorderBinder(RecorderService recorderservice) {
		serviceRef = new WeakReference(recorderservice);
	}

	@Override
	public final void setMaxDuration(int duration) {
		// Stores duration/8 as the amplitude divisor using integer division; for example 80 gives
		// 10, and any value from 0 to 7 gives 0.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).audioConfig.amplitudeDivisor = duration/8;
		}
	}

	@Override
	public final void registerCallback(IRecorderServiceCallback recorderservicecallback) {
		if (serviceRef.get() != null) {
			RecorderService service = (RecorderService) serviceRef.get();
			// Null callbacks are ignored rather than registered.
			if (recorderservicecallback != null)
				service.callbacks.register(recorderservicecallback);
		}
	}

	@Override
	public final void startRecording(boolean flag, String s, String s1) {
		// The recorder-type enum's valueOf throws IllegalArgumentException on an unknown name, so
		// a bad type fails in the caller before the service is checked.
		RecordParams recordParams = new RecordParams(flag, AsusMediaRecorderType.valueOf(s), s1);
		Bundle bundle = new Bundle();
		bundle.putParcelable("RecordParams", recordParams);
		if (serviceRef.get() != null)
			((RecorderService) serviceRef.get()).sendMessage(8001, 0, 0, bundle);
	}

	@Override
	public final void unregisterCallback(IRecorderServiceCallback recorderservicecallback) {
		if (serviceRef.get() != null) {
			RecorderService service = (RecorderService) serviceRef.get();
			if (recorderservicecallback != null) {
				service.callbacks.unregister(recorderservicecallback);
			}
		}
	}

	@Override
	public final boolean hasNamedInt(String s, int i) {
		// Calls startPlayback(s, i) synchronously and returns its result, unlike message 8013,
		// which ServiceHandler routes to the same method.
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).startPlayback(s, i) : false;
	}

	@Override
	public final void stopPlayback() {
		if (serviceRef.get() != null) {
			// Calls the static stopPlayback; the instance is only checked for presence.
			RecorderService.stopPlayback();
		}
	}

	@Override
	public final void pause() {
		// ServiceHandler maps 8014 to the service's pausePlayback, so the pause runs on the
		// handler thread; pausePlayback(boolean) below calls that method directly and ignores its
		// flag.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).sendMessage(8014, 0, 0);
		}
	}

	@Override
	public final void stop() {
		// ServiceHandler maps 8002 to RecordController.stopRecording.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).sendMessage(8002, 0, 0);
		}
	}

	@Override
	public final void startPlayback() {
		// ServiceHandler maps 8003 to RecordController.pauseRecording.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).sendMessage(8003, 0, 0);
		}
	}

	@Override
	public final void skipForward() {
		// Sends the same 8002 as stop(), which reaches RecordController.stopRecording.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).sendMessage(8002, 0, 0);
		}
	}

	@Override
	public final void skipBackward() {
		// ServiceHandler maps 8004 to RecordController.resumeRecording.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).sendMessage(8004, 0, 0);
		}
	}

	@Override
	public final void clearNotification() {
		// ServiceHandler maps 8005 to RecordController.cancelRecording.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).sendMessage(8005, 0, 0);
		}
	}

	@Override
	public final void pausePlayback(boolean flag) {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).pausePlayback();
		}
	}

	@Override
	public final void delete() {
		if (serviceRef.get() != null) {
			RecorderService.delete();
		}
	}

	@Override
	public final boolean hasStorageSpace() {
		// Returns the static RecorderService.isRecording() result, and false only when the service
		// is gone.
		boolean flag;
		if (serviceRef.get() != null) {
			flag = RecorderService.isRecording();
		} else {
			flag = false;
		}

		return flag;
	}

	@Override
	public final int getCurrentPosition() {
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).getCurrentPosition() : 0;
	}

	@Override
	public final int getDuration() {
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).getDuration() : 0;
	}

	@Override
	public final int getState() {
		// With no service this reports 2000, the state CallStateListener tests on idle before
		// hiding the dialog.
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).getState() : 2000;
	}

	@Override
	public final String getFileName() {
		String s;
		if (serviceRef.get() != null) {
			s = RecorderService.getDefaultPath();
		} else {
			s = "";
		}
		return s;
	}

	@Override
	public final void setTitle(String s) {
		if (serviceRef.get() != null)
			((RecorderService) serviceRef.get()).setRecordingName(s);
	}

	@Override
	public final void setMuted(boolean flag) {
		if (serviceRef.get() != null) {
			RecorderService.releaseHold();
		}
	}

	@Override
	public final boolean isRecording() {
		// Reads the recordingEnabled field, not the static isRecording() that hasStorageSpace
		// returns.
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).recordingEnabled : false;
	}

	@Override
	public final void setOutputPath(String s) {
		if (serviceRef.get() != null) {
			RecorderService.forwardCommand(s);
		}
	}

	@Override
	public final int getSampleRate() {
		int i;
		if (serviceRef.get() != null) {
			i = RecorderService.getDefaultValue();
		} else {
			i = 0;
		}
		return i;
	}

	@Override
	public final void setBackgroundMode(boolean flag) {
		if (serviceRef.get() != null) {
			RecorderService.unusedHook();
		}
	}

	@Override
	public final boolean isPlaying() {
		return serviceRef.get() == null ? false : ((RecorderService) serviceRef.get()).isPlaying();
	}

	@Override
	public final String getDisplayName() {
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).getRecordingName() : null;
	}

	@Override
	public final void setFormat(String s) {
		// Stores the string as the player state; loadPlayerState reads it back in getMimeType.
		if (serviceRef.get() != null)
			((RecorderService) serviceRef.get()).savePlayerState(s);
	}

	@Override
	public final String getMimeType() {
		// Without a service, falls back to the name of PlayerState.player_undefiner.
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).loadPlayerState() : PlayerState.player_undefiner.toString();
	}

	@Override
	public final void putLong(String s, long l) {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).audioConfig.setRecordingFile(s, l);
		}
	}

	@Override
	public final void setLowQuality(boolean flag) {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).setNotifyEnabled(flag);
		}
	}

	@Override
	public final boolean isMonitoring() {
		// Starts true, so it reports true without a service. With a service, it is false only when
		// StatFs on the external path shows at most 1 available block; for example 1 block gives
		// false and 2 blocks give true.
		boolean flag = true;
		if (serviceRef.get() != null) {
			RemainingTimeEstimator remainingtimeestimator = ((RecorderService) serviceRef.get()).audioConfig;
			StatFs statfs = new StatFs(StorageUtils.getExternalPath());
			if (statfs.getAvailableBlocks() <= 1) {
				flag = false;
			}
		}

		return flag;
	}

	@Override
	public final void setAutoGain(boolean flag) {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).setKeepAlive(flag);
		}
	}

	@Override
	public final void setState(int i) {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).onStateChanged(i);
		}
	}

	@Override
	public final void cancelRecording() {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).cancelRecording();
		}
	}

	@Override
	public final void finishRecording() {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).stopPlaying();
		}
	}

	@Override
	public final void notifyUpdate() {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).stopAndCleanup();
		}
	}

	@Override
	public final String getStoragePath() {
		String s;
		if (serviceRef.get() != null) {
			s = RecorderService.getRecordPath();
		} else {
			s = null;
		}
		return s;
	}

	@Override
	public final void setFileName(String s) {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).setPlaybackPath(s);
		}
	}

	@Override
	public final void releaseRecorder() {
		// ServiceHandler maps 8015 to the service's releasePlayer.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).sendMessage(8015, 0, 0);
		}
	}

	@Override
	public final String getCurrentFormat() {
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).getPlaybackPath() : null;
	}

	@Override
	public final void prepareRecording() {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).stopService();
		}
	}

	@Override
	public final long getFreeSpace() {
		// Remaining seconds come from the audioConfig estimator; 0L without a service.
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).audioConfig.getRemainingSeconds() : 0L;
	}

	@Override
	public final boolean isBusy() {
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).getKeepAlive() : false;
	}

	@Override
	public final long getStartTime() {
		long l;
		if (serviceRef.get() != null) {
			l = RecorderService.getRecordDuration();
		} else {
			// -1 marks a missing service, so it cannot be confused with a zero duration.
			l = -1;
		}
		return l;
	}

	@Override
	public final boolean isEmpty() {
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).getNotifyEnabled() : false;
	}

	@Override
	public final void seekTo(int i) {
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).seekTo(i);
		}
	}

	@Override
	public final int getChannelCount() {
		// Returns the estimator's getStatus value.
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).audioConfig.getStatus() : 0;
	}

	@Override
	public final int getRecordingLength() {
		int i;
		if (serviceRef.get() != null)
			i = RecorderService.getRecordState();
		else
			i = 0;
		return i;
	}

	@Override
	public final String getRecordingTitle() {
		String s;
		if (serviceRef.get() != null)
			s = RecorderService.getRecordName();
		else
			s = null;
		return s;
	}

	@Override
	public final boolean isSaving() {
		return serviceRef.get() != null ? ((RecorderService) serviceRef.get()).isCallRecording() : false;
	}

	@Override
	public final void putInt(String s, int i) {
		if (serviceRef.get() != null) {
			RecorderService.clearHold();
		}
	}


	@Override
	public final int getMaxAmplitude() {
		int i;
		if (serviceRef.get() != null)
			i = RecorderService.getMaxAmplitude();
		else
			i = 0;
		return i;
	}

	@Override
	public final boolean isPaused() {
		// Also guards against a null serviceRef itself, then reports isReleased.
		return (serviceRef != null) && (serviceRef.get() != null) ? ((RecorderService) serviceRef.get()).isReleased() : false;
	}

	@Override
	public final void reset() {
		// Resets the estimator held in audioConfig.
		if (serviceRef.get() != null) {
			((RecorderService) serviceRef.get()).audioConfig.reset();
		}
	}

	@Override
	public final void resumeRecording() {
		if (serviceRef.get() != null) {
			RecorderService.dismissDeleteDialog();
		}
	}

}
