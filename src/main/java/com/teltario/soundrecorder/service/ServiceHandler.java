/*
 * Runs RecorderService commands that arrive as numbered messages on this handler's looper, so
 * binder and listener callbacks hand work off in order. Each message resolves the service from a
 * weak reference and is dropped if the service is gone. Recording commands go to the
 * RecordController singleton and are skipped while it is null; playback, notification and dialog
 * commands call the service. Code 8000 only logs, and unknown codes fall through.
 */
package com.teltario.soundrecorder.service;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.teltario.soundrecorder.controller.RecordController;
import com.teltario.soundrecorder.utils.common.AppLog;

import java.lang.ref.WeakReference;

final class ServiceHandler extends Handler {

	/**
	 * Weak, so queued messages do not keep a destroyed service alive; they are dropped instead.
	 */
	private WeakReference serviceRef;

	public ServiceHandler(RecorderService recorderService) {
		serviceRef = new WeakReference(recorderService);
	}

	@Override
	public final void handleMessage(Message message) {
		RecorderService service = (RecorderService) serviceRef.get();
		if (service != null) {
			RecordController recordController = RecordController.getInstance();
			switch (message.what) {
			case 8000:
				AppLog.info("casey", "register ");
				break;
			case 8001:
				if (recordController != null) {
					recordController.startRecording(message.getData());
				}
				break;
			case 8002:
				if (recordController != null) {
					recordController.stopRecording();
				}
				break;
			case 8003:
				if (recordController != null) {
					recordController.pauseRecording();
				}
				break;
			case 8004:
				if (recordController != null) {
					recordController.resumeRecording();
				}
				break;
			case 8005:
				if (recordController != null) {
					recordController.cancelRecording();
				}
				break;
			case 8008:
				service.stopService();
				break;
			case 8011:
				try {
					// message.obj must be set; a null obj throws NullPointerException, which the
					// catch only prints, and the same holds for 8030.
					service.showSavedNotification(message.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8012: {
				Bundle bundle = message.getData();
				if (recordController != null) {
					recordController.setRecordParams(bundle);
				}
				break;
			}
			case 8013:
				service.startPlayback(message.obj.toString(), message.arg1);
				break;
			case 8014:
				service.pausePlayback();
				break;
			case 8015:
				service.releasePlayer();
				break;
			case 8018:
				service.realStop();
				break;
			case 8020:
				if (recordController != null) {
					recordController.hideCtaDialog();
				}
				break;
			case 8030:
				try {
					service.handleCommand(message.obj.toString(), message.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8031:
				service.hideDialog();
				break;
			// System alert dialog shown once a call that paused the recording has ended
			case 8102:
				// A new dialog is built each time and stored in the static deleteDialog field, so
				// other code can reach it; the positive and negative buttons get separate
				// listeners bound to this service.
				RecorderService.deleteDialog = new AlertDialog.Builder(service, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
						.setTitle(2131362066)
						.setMessage(2131362064)
						.setPositiveButton(2131362030, new SecondaryDialogClickListener(service))
						.setNegativeButton(2131362056, new PrimaryDialogClickListener(service))
						.setCancelable(true)
						.create();

				// The system-alert window type lets a dialog show from a service context, which
				// has no activity window. Failures from show are logged, not rethrown.
				RecorderService.deleteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				try {
					RecorderService.deleteDialog.show();
				} catch (Exception e) {
					AppLog.info("morgan", e.getMessage());
				}
				break;
			case 8900:
				// Stops recording only when the controller exists and reports state 2001 or 2004;
				// in any other state 8900 does nothing.
				if (recordController == null || (recordController.getState() != 2001
						&& recordController.getState() != 2004)) {
					break;
				}
				recordController.stopRecording();
				break;
			case 8950:
				// arg1 carries the new state, for example 2002 or 2000 as sent from
				// CallStateListener on idle.
				service.onStateChanged(message.arg1);
				break;
			default:
				break;
			}
		}
	}

}
