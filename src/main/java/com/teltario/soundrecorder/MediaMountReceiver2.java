/*
 * Reacts to storage broadcasts for an AsusRecorder: a mount clears its hasPendingFlag, while an
 * eject may end the current recording and show a storage error.
 */
package com.teltario.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.teltario.soundrecorder.utils.common.StorageUtils;

final class MediaMountReceiver2 extends BroadcastReceiver {
    private AsusRecorder recorder;

    MediaMountReceiver2(AsusRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            recorder.hasPendingFlag = false;
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            // On eject, recording stops and the error appears only when the storage location is
            // the SD card and the main fragment exists; other ejects are ignored.
            if (StorageUtils.isLocationSdCard(recorder.getApplicationContext()) && recorder.recordMainFragment != null) {
                RecordMainFragment recordMainFragment = recorder.recordMainFragment;
                recordMainFragment.stopRecording();
                recordMainFragment.errorMessage = recordMainFragment.getResources().getString(R.string.manager_sdcard_not_exist);
                recordMainFragment.errorView.setText(recordMainFragment.errorMessage);
                recordMainFragment.errorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
