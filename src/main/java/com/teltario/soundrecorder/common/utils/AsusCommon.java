/*
 * Holds static helpers for the recorder: collapsing the notification shade, a short size label, a
 * date-and-time string, and a check on running services. The helpers share no state and can be
 * called in any order.
 */
package com.teltario.soundrecorder.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AsusCommon {
    private static final String TAG = "AsusCommon";

    public static void collapseNotification(Context context) {
        try {
            // StatusBarManager's collapsePanels is reached by reflection. Any failure, such as a
            // missing method or a denied permission, is caught and logged as a warning rather than
            // thrown.
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse = Class.forName("android.app.StatusBarManager").getMethod("collapsePanels");
            collapse.setAccessible(true);
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            AsusLog.w(TAG, "hideNotification: ", e);
        }
    }

    /**
     * Sizes under 1 MiB are shown in KiB, otherwise in MiB, rounded to a whole number with no
     * decimals. For example, 512000 bytes gives "500K" and 3145728 gives "3M".
     */
    public static String calcFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#");
        String str;
        float newFileSize = fileSize / 1048576.0f;
        if (newFileSize < 1.0) {
            newFileSize = fileSize / 1024.0f;
            str = df.format(newFileSize) + "K";
        } else {
            str = df.format(newFileSize) + "M";
        }
        return str;
    }

    /**
     * Builds the locale's short date followed by a time that starts with a space. The time is
     * 24-hour when the flag or the system setting asks for it, such as "14:05", and otherwise
     * 12-hour, such as "2:05 PM".
     */
    public static String formatDateString(Context context, long time, boolean is24HourFormat) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        Date date = new Date(time);
        SimpleDateFormat timeFormat;
        if (is24HourFormat || android.text.format.DateFormat.is24HourFormat(context)) {
            timeFormat = new SimpleDateFormat(" HH:mm", Locale.getDefault(Locale.Category.FORMAT));
        } else {
            timeFormat = new SimpleDateFormat(" h:mm aa", Locale.getDefault(Locale.Category.FORMAT));
        }
        return dateFormat.format(date) + timeFormat.format(date);
    }

    /**
     * Compares full class names of the services ActivityManager reports. On an empty list or any
     * exception, it returns false.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        try {
            ActivityManager activityManager = (ActivityManager)
                    mContext.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningServiceInfo> serviceList
                    = Objects.requireNonNull(activityManager).getRunningServices(Integer.MAX_VALUE);

            if (!(serviceList.size() > 0)) {
                return false;
            }

            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(className)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isRunning;
    }
}
