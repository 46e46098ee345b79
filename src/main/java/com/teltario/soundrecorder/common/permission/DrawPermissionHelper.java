/*
 * Asks the platform settings app, by broadcast, to let this app draw overlays, and reports the
 * answer through a callback. requestPermission first registers a receiver for the result action,
 * then sends the request action carrying this app's uid, package name and display title. The
 * receiver is registered before the request goes out, so a reply that comes back at once is not
 * lost. The listener is called from that result broadcast, on the main thread.
 */
package com.teltario.soundrecorder.common.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.utils.AsusLog;

import java.lang.reflect.Method;
import java.util.List;

public class DrawPermissionHelper {
    private static final String TAG = "DrawPermissionHelper";

    private static final String ACTION_SETTINGS_DRAW_OVERLAY_REQUEST = "com.teltario.settings.action.DRAW_OVERLAY_REQUEST";
    private static final String ACTION_SETTINGS_DRAW_OVERLAY_RESULT = "com.teltario.settings.action.DRAW_OVERLAY_RESULT";
    private static final String ACTION_SETTINGS_DRAW_OVERLAY_PERMISSION = "com.teltario.settings.permission.DRAW_OVERLAY_REQUEST";

    public interface DrawOverlayPermissionListener {
        void onGrantPermissionFinish(boolean isGranted);
    }

    public static void requestPermission(Context context, DrawOverlayPermissionListener listener) {
        AsusLog.d(TAG, "requestPermission()");

        // Unregisters itself on the first reply. A reply with no "result" extra reads as 0 and
        // counts as denied; only 1 means granted.
        BroadcastReceiver drawReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int result = intent.getIntExtra("result", 0);
                AsusLog.d(TAG, "onReceive(): result = " + result);
                context.unregisterReceiver(this);
                listener.onGrantPermissionFinish(result == 1);
            }
        };
        IntentFilter permissionFilter = new IntentFilter();
        permissionFilter.addAction(ACTION_SETTINGS_DRAW_OVERLAY_RESULT);
        // Only senders that hold the named permission can deliver the result, and the handler puts
        // onReceive on the main thread. The receiver is exported so the settings process can reach
        // it.
        context.registerReceiver(drawReceiver, permissionFilter,
                ACTION_SETTINGS_DRAW_OVERLAY_PERMISSION, new Handler(Looper.getMainLooper()),
                Context.RECEIVER_EXPORTED);

        String uid = String.valueOf(context.getApplicationInfo().uid);
        AsusLog.d(TAG,"sendRequest uid = " + uid);

        Bundle permissionBundle = new Bundle();
        permissionBundle.putString("uid", uid);
        permissionBundle.putString("pkgname", context.getPackageName());
        permissionBundle.putString("title", context.getString(R.string.app_name));

        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final List<UserHandle> profiles = userManager.getUserProfiles();
        // Only the profile whose identifier is 0 gets the request, and identifiers are read by
        // reflection on getIdentifier. A failure there is logged and skips that profile. If no
        // profile has identifier 0, nothing is sent and the listener is never called.
        for (UserHandle user : profiles) {
            int userId = 0;
            try {
                Method identifier = UserHandle.class.getDeclaredMethod("getIdentifier");
                userId = (int) identifier.invoke(user);
                if (userId != 0) continue;
                AsusLog.d(TAG, "sendBroadcastAsUser(): UserId = " + userId);
                permissionBundle.putParcelable("userHandle",  Process.myUserHandle());
                Intent intent = new Intent(ACTION_SETTINGS_DRAW_OVERLAY_REQUEST);
                intent.putExtras(permissionBundle);
                // Limits delivery to the platform settings package.
                intent.setPackage("com.android.settings");
                context.sendBroadcastAsUser(intent, user);
            } catch (Exception e) {
                AsusLog.w(TAG, "userId, getIdentifier failed, err: ", e);
            }
        }
    }
}
