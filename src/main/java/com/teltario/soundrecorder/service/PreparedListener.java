/*
 * Starts playback once a MediaPlayer finishes preparing and reports the outcome by broadcast. The
 * list position and file name given at construction are echoed in the broadcast so the receiver
 * can match it to its item. The result extra is 1 when start and the playing notification succeed,
 * and 0 when any step throws.
 */
package com.teltario.soundrecorder.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.teltario.soundrecorder.utils.RecorderNotification;
import com.teltario.soundrecorder.utils.common.AppLog;

final class PreparedListener implements MediaPlayer.OnPreparedListener{
	private RecorderService recorderService;
	private int position;
	private String fileName;
	/**
	 * The service supplies the notification context and the application context used for both
	 * broadcasts.
	 */
	PreparedListener(RecorderService service, int position, String fileName){
		this.recorderService = service;
		this.position = position;
		this.fileName = fileName;
	}
	@Override
    public final void onPrepared(MediaPlayer mp) {
    	try {
    		AppLog.info("morgan", "prepare finished.");
    		mp.start();
    		RecorderNotification.showManagerNotification(recorderService, RecorderNotification.managerPlayingClickAction);
    		Intent updatePlayerIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_SHOWERRORDIALOG");
    		updatePlayerIntent.putExtra("position", position);
    		updatePlayerIntent.putExtra("filename", fileName);
    		updatePlayerIntent.putExtra("result", 1);
    		recorderService.getApplicationContext().sendBroadcast(updatePlayerIntent);
    	} catch (Exception e) {
    		// Any exception from the steps above is turned into a result-0 broadcast rather than
    		// escaping the MediaPlayer callback, including one thrown after the success broadcast
    		// was built.
    		Intent updatePlayerIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_SHOWERRORDIALOG");
    		updatePlayerIntent.putExtra("position", position);
    		updatePlayerIntent.putExtra("filename", fileName);
    		updatePlayerIntent.putExtra("result", 0);
    		recorderService.getApplicationContext().sendBroadcast(updatePlayerIntent);
    		AppLog.info("morgan", e.getMessage());
    		e.printStackTrace();
    	}
    }
}
