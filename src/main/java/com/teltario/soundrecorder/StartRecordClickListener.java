/*
 * Starts the recorder service and, one second later on the fragment's handler, runs an animated
 * toast.
 */
package com.teltario.soundrecorder;

import android.content.DialogInterface;

import com.teltario.soundrecorder.more.AnimatedToast;

final class StartRecordClickListener implements android.content.DialogInterface.OnClickListener {

    private RecordMainFragment fragment;

    StartRecordClickListener(RecordMainFragment recordMainFragment) {
        fragment = recordMainFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        RecordMainFragment.startRecorderService(fragment.mContext);
        // The toast runnable is created once per fragment and reused, so repeated clicks post the
        // same instance again.
        if (fragment.toastRunnable == null) {
            fragment.toastRunnable = new AnimatedToast(fragment.mContext);
        }
        fragment.mHandler.postDelayed(fragment.toastRunnable, 1000);
    }
}
