/*
 * Shows one toast at a time by cancelling the previously shown toast before making the next;
 * errors from cancel are ignored.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    /**
     * Still refers to the last toast after it is cancelled or has finished showing.
     */
    private static Toast lastToast = null;
    
    public static void showToast(Context context, String text, int duration) {
        cancelToast();
        lastToast = Toast.makeText(context, text, duration);
        if (lastToast != null) {
            lastToast.show();
        }
    }

    public static void cancelToast() {
        if (lastToast != null) {
            try {
                lastToast.cancel();
            } catch (Exception e) {
            }
        }
    }
}
