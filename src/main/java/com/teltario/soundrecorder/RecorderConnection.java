/*
 * Connects an AsusRecorder's UI to the recorder service. On connect it stores the service
 * interface, tells the main fragment, hands the service any last saved sample, registers the
 * recorder's playbackListener, refreshes the main UI and shares the service with the manager
 * fragment. Fields recorder and mainFragment must be set before binding, since both are used
 * without null checks.
 */
package com.teltario.soundrecorder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.soundrecorder.service.IRecorderService;
import com.teltario.soundrecorder.service.RecorderServiceStub;
import com.teltario.soundrecorder.utils.common.AsusCommon;

public final class RecorderConnection implements ServiceConnection {
    AsusRecorder recorder;
    RecordMainFragment mainFragment = null;
    AsusRecordingsManagerFragment managerFragment = null;
    IRecorderService service = null;

    @Override
    public final void onServiceConnected(ComponentName classname, IBinder service) {
        this.service = RecorderServiceStub.asInterface(service);
        RecordMainFragment fragment = mainFragment;
        if (fragment.serviceListener != null) {
            fragment.serviceListener.onServiceConnected();
        }
        mainFragment.setConnection(this);
        // The saved length defaults to -1 when the saved state has none.
        if (AsusRecorder.lastSavedState != null) {
            try {
                // Pass the last saved state to the service so that it can resume it
                String savedSamplePath = AsusRecorder.lastSavedState.getString("sample_path");
                int savedSampleLength = AsusRecorder.lastSavedState.getInt("sample_length", -1);
                this.service.putInt(savedSamplePath, savedSampleLength);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        try {
            // Register for callbacks
            this.service.registerCallback(recorder.playbackListener);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mainFragment.updateUi();
        // Manager
        AsusRecordingsManagerFragment.setService(this.service);

        // Player state is restored only in the combined recorder-and-manager layout and only if a
        // manager fragment exists.
        if (managerFragment != null && AsusCommon.getLayout(recorder) == AsusRecorder.LayoutEnum.RecorderAndManagerLayout) {
            managerFragment.restorePlayerState();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName classname) {
        // Only this field is cleared; fragments keep whatever service they were given.
        this.service = null;
    }
}
