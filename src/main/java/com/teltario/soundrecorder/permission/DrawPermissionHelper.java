/*
 * Asks the system settings package, by broadcast, to grant the app the draw-over-other-apps
 * permission, and reports the outcome through a listener. A one-shot receiver for the result
 * action is registered first, on the main looper and limited to senders holding the named
 * permission. A request carrying the app's uid, package name and title is then sent. The receiver
 * unregisters itself on the first result and passes true only when the result extra equals 1.
 */
package com.teltario.soundrecorder.permission;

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
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.lang.reflect.Method;
import java.util.List;

public class DrawPermissionHelper {
    private static final String TAG = "DrawPermissionHelper";
    public interface DrawOverlayPermissionListener {
        void onGrantPermissionFinish(boolean granted);
    }

    public static void requestPermission(Context context, DrawOverlayPermissionListener listener) {
        AsusLog.d(TAG, "requestPermission()");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing result extra reads as 0 and so counts as not granted.
                int result = intent.getIntExtra("result", 0);
                AsusLog.d(TAG, "onReceive(): result = " + result);
                // Unregistering before calling the listener makes the receiver handle only one
                // result.
                context.unregisterReceiver(this);
                listener.onGrantPermissionFinish(result == 1);
            }
        };
        IntentFilter requestFilter = new IntentFilter("com.teltario.settings.action.DRAW_OVERLAY_RESULT");
        Handler handler = new Handler(Looper.getMainLooper());
        context.registerReceiver(receiver, requestFilter, "com.teltario.settings.permission.DRAW_OVERLAY_REQUEST", handler);
        String uid = String.valueOf(context.getApplicationInfo().uid);
        AsusLog.d(TAG, "sendRequest uid = " + uid);
        Bundle args = new Bundle();
        args.putString("uid", uid);
        args.putString("pkgname", context.getPackageName());
        args.putString("title", context.getString(R.string.app_name));
        UserManager userManagerInstance = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserHandle> allUserHandles = userManagerInstance.getUserProfiles();
        for (UserHandle user: allUserHandles){
            try {
                // The profile identifier is read through reflection; a failure is logged and the
                // loop moves on to the next profile.
                Method getIdentifierMethod = UserHandle.class.getDeclaredMethod("getIdentifier");
                int userId = (int) getIdentifierMethod.invoke(user);
                // Only the profile with identifier 0 receives the request, while the userHandle
                // extra carries the calling process's own handle.
                if (userId == 0){
                    AsusLog.d(TAG , "sendBroadcastAsUser(): UserId = " + userId);
                    args.putParcelable("userHandle", Process.myUserHandle());
                    Intent intent = new Intent("com.teltario.settings.action.DRAW_OVERLAY_REQUEST");
                    intent.putExtras(args);
                    // Limiting the intent to the settings package means only that package can
                    // receive the request.
                    intent.setPackage("com.android.settings");
                    context.sendBroadcastAsUser(intent, user);
                }
            }catch (Exception e) {
                AsusLog.w(TAG , "userId, getIdentifier failed, err: " ,e);
            }
        }
    }
}
