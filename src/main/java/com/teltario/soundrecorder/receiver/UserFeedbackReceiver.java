/*
 * Broadcast receiver whose onReceive ignores every broadcast it gets.
 */
package com.teltario.soundrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserFeedbackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
