/*
 * Routes system and app broadcasts to the recorder. When the user moves to the background, message
 * 8900 goes to the handler given at construction. A camera stop action or a device shutdown starts
 * RecorderService; shutdown passes "cmd" set to "shutdown". When the user unlocks the device, a
 * window-attribute action is broadcast.
 */
package com.teltario.soundrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.teltario.soundrecorder.service.RecorderService;

public class UserSwitchReceiver extends BroadcastReceiver {
    /**
     * Handler supplied by whoever creates the receiver; it gets message 8900.
     */
    private Handler mServiceHander;

    public UserSwitchReceiver(Handler handler){
        mServiceHander = handler;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A foreground switch is matched but does nothing; only the background case posts a
        // message, and the user id that is read is never used.
        if (action.equals(Intent.ACTION_USER_BACKGROUND) || action.equals(Intent.ACTION_USER_FOREGROUND)) {
            boolean isInBackground = action.equals(Intent.ACTION_USER_BACKGROUND);
            boolean isInForground = action.equals(Intent.ACTION_USER_FOREGROUND);
            int userId = intent.getExtras().getInt("android.intent.extra.user_handle");

            if (isInBackground) {
                mServiceHander.sendEmptyMessage(8900);
            }
        } else if (action.endsWith("com.teltario.camera.stopsoundrecord")) {
            Bundle bdBundle = intent.getExtras();
            Intent RecorderServiceIntent = new Intent(context , RecorderService.class);
            if (bdBundle != null) {
                RecorderServiceIntent.putExtras(bdBundle);
            }
            context.startService(RecorderServiceIntent);
        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            // The shutdown request reaches RecorderService as a "cmd" string extra in its start
            // intent.
            Bundle bdBundle = new Bundle();
            bdBundle.putString("cmd", "shutdown");
            Intent RecorderServiceIntent = new Intent(context , RecorderService.class);
            if (bdBundle != null) {
                RecorderServiceIntent.putExtras(bdBundle);
            }
            context.startService(RecorderServiceIntent);
        } else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            Intent sendIntent = new Intent("com.teltario.soundrecorder.SET_WINDOW_ATTRIBUTE");
            context.sendBroadcast(sendIntent);
        }

    }
}
