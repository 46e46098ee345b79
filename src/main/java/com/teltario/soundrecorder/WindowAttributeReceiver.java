/*
 * Handles two app-defined broadcasts for an AsusRecorder: one reapplies window attributes and
 * turns auto-gain off, the other reloads the manager list.
 */
package com.teltario.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;

import com.teltario.soundrecorder.utils.common.AsusCommon;

public final class WindowAttributeReceiver extends BroadcastReceiver {
    private AsusRecorder recorder;

    public WindowAttributeReceiver(AsusRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.teltario.soundrecorder.SET_WINDOW_ATTRIBUTE")) {
            // Window attributes change only when the device supports window decor and the recorder
            // container is visible; otherwise the broadcast is ignored.
            if (recorder.getResources().getBoolean(R.bool.support_window_decor)) {
                if (recorder.recorderContainer != null && recorder.recorderContainer.getVisibility() == View.VISIBLE) {
                    AsusCommon.setWindowAttribute(recorder.getWindow());

                    // Auto-gain is switched off only when the service is bound; a RemoteException
                    // leaves it unchanged without notice.
                    if (recorder.serviceConnection != null && recorder.serviceConnection.service != null) {
                        try {
                            recorder.serviceConnection.service.setAutoGain(false);
                        } catch (RemoteException e) {
                        }
                    }
                }
            }
        } else if (action.equals("com.teltario.soundrecorder.UPDATE_MANAGER_LIST_FROM_NOTISTOP")) {
            if (recorder.managerFragment != null) {
                // Without a manager fragment this broadcast has no effect.
                recorder.managerFragment.reloadAfterChange(2);
            }
        }
    }
}
