/*
 * Routes system and app broadcasts to the recorder service. Sending the user to the background
 * posts message 8900 to the handler given at construction. The stop-sound-record action and
 * shutdown start RecorderService, the latter with cmd set to shutdown. USER_PRESENT is
 * re-broadcast as a window-attribute request, and other actions are ignored.
 */
package com.teltario.soundrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.utils.common.AppLog;

public final class SystemEventReceiver extends BroadcastReceiver {
    private Handler handler;

    public SystemEventReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.info("jordan", "Receiver : " + action);
        // USER_FOREGROUND is matched here so that it lands in this branch and does nothing,
        // instead of reaching the later checks.
        if (action.equals("android.intent.action.USER_BACKGROUND")
                || action.equals("android.intent.action.USER_FOREGROUND")) {
            if (action.equals("android.intent.action.USER_BACKGROUND")) {
                AppLog.info("jordan", "userSentBackground");
                handler.sendEmptyMessage(8900);
            }
        } else if (action.endsWith("com.teltario.camera.stopsoundrecord")) {
            // endsWith accepts any action ending in the stop suffix. Its extras are copied
            // unchanged onto the service start, and with no extras the service gets a plain start.
            Bundle extras = intent.getExtras();
            Intent serviceIntent = new Intent(context, RecorderService.class);
            if (extras != null) {
                serviceIntent.putExtras(extras);
            }
            context.startService(serviceIntent);
        } else if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "shutdown");
            Intent shutdownIntent = new Intent(context, RecorderService.class);
            shutdownIntent.putExtras(bundle);
            context.startService(shutdownIntent);
        } else if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
            context.sendBroadcast(new Intent("com.teltario.soundrecorder.SET_WINDOW_ATTRIBUTE"));
        }
    }
}
