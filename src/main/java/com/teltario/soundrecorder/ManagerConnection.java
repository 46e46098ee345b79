/*
 * Binds the recordings manager activity to the recorder service and stores the resulting interface
 * on the activity.
 */
package com.teltario.soundrecorder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltario.soundrecorder.service.RecorderServiceStub;

final class ManagerConnection implements ServiceConnection {
    private AsusRecordingsManagerActivity activity;

    ManagerConnection(AsusRecordingsManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.serviceBinder = RecorderServiceStub.asInterface(service);
        // The fragment is given the service and asked to restore player state only if it already
        // exists; otherwise only the activity's binder is set.
        if (activity.recordingsFragment != null) {
            AsusRecordingsManagerFragment.setService(activity.serviceBinder);
            activity.recordingsFragment.restorePlayerState();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBinder = null;
    }
}
