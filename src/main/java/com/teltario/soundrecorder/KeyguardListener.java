/*
 * Keeps the recorder service's auto-gain setting in step with the lock screen: whenever the screen
 * turns off or on, it asks KeyguardManager whether input is restricted and passes that flag to
 * setAutoGain.
 */
package com.teltario.soundrecorder;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.RemoteException;

import com.teltario.soundrecorder.utils.ScreenListener;

final class KeyguardListener implements ScreenListener {
    private AsusRecorder recorder;

    KeyguardListener(AsusRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onScreenOff() {
        KeyguardManager mKeyguardManager = (KeyguardManager) recorder.getSystemService(Context.KEYGUARD_SERVICE);

        boolean mIsLockScreen = mKeyguardManager.inKeyguardRestrictedInputMode();
        // The service call is skipped until the connection exists and holds a service, so screen
        // events before binding change nothing.
        if (recorder.serviceConnection != null && recorder.serviceConnection.service != null) {
            try {
                // A RemoteException is swallowed; the flag is sent again on the next screen event.
                recorder.serviceConnection.service.setAutoGain(mIsLockScreen);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public final void onScreenOn() {
        KeyguardManager mKeyguardManager = (KeyguardManager) recorder.getSystemService(Context.KEYGUARD_SERVICE);

        boolean mIsLockScreen = mKeyguardManager.inKeyguardRestrictedInputMode();
        if (recorder.serviceConnection != null && recorder.serviceConnection.service != null) {
            try {
                recorder.serviceConnection.service.setAutoGain(mIsLockScreen);
            } catch (RemoteException e) {
            }
        }
    }
}
