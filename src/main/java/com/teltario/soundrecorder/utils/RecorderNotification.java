/*
 * Builds and posts the recorder's ongoing notifications from a custom RemoteViews layout whose
 * buttons send broadcasts with fixed action strings. showRecordingNotification creates the
 * recording notification and keeps it in a static field. updateNotification rebuilds its view for
 * pause, resume and playback states, and refreshNotification reposts it under id 1.
 * showManagerNotification builds a separate notification with its own buttons for playback in the
 * recordings manager. A SoundRecorder context posts notifications directly; any other context is
 * cast to RecorderService and moved to the foreground.
 */
package com.teltario.soundrecorder.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.soundrecorder.AsusRecorder;
import com.teltario.soundrecorder.AsusRecordingsManagerActivity;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.SoundRecorder;
import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.utils.common.AsusCommon;

/**
 * Notification helper for sound recorder
 */
public final class RecorderNotification {
    
    /**
     * Shared by showRecordingNotification, updateNotification and refreshNotification. It stays
     * null until one of the first two creates it, so refreshNotification depends on that order.
     */
    private static Notification notification;
    /**
     * Receivers must match these exact strings. The resume action is written inline as
     * "RESUME_CLICK_ACTION" wherever it is used.
     */
    public static String stopClickAction = "STOP_CLICK_ACTION";
    public static String pauseClickAction = "PAUSE_CLICK_ACTION";
    public static String cancelClickAction = "CANCEL_CLICK_ACTION";
    public static String managerPauseClickAction = "MANAGER_PAUSE_CLICK_ACTION";
    public static String managerPlayingClickAction = "MANAGER_PLAYING_CLICK_ACTION";
    public static String managerStopClickAction = "MANAGER_STOP_CLICK_ACTION";
    private static Notification managerNotification = null;

    /**
     * Wires only the resume, pause, stop and cancel buttons. Share and delete are left without
     * click handlers here.
     */
    private static void bindClickActions(Context context,
            RemoteViews remoteViews) {
        bindClickAction(context, remoteViews, "RESUME_CLICK_ACTION",
                R.id.layout_resume);
        bindClickAction(context, remoteViews, pauseClickAction,
                R.id.layout_pause);
        bindClickAction(context, remoteViews, stopClickAction,
                R.id.layout_stop);
        bindClickAction(context, remoteViews, cancelClickAction,
                R.id.layout_cancel);
    }

    /**
     * Each button sends an implicit broadcast with request code 0. PendingIntents with the same
     * action and request code match, so each action string maps to one shared PendingIntent. A
     * null context leaves the button without a handler.
     */
    private static void bindClickAction(Context context,
            RemoteViews remoteViews, String action, int id) {
        if (remoteViews == null || action == null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        if (context != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0, new Intent(action), 0);
            remoteViews.setOnClickPendingIntent(id, pendingIntent);
        }
    }

    /**
     * Clears every notification this app has posted, then shows the recording state with fileName
     * followed by "....". The context must be a SoundRecorder or a RecorderService, because any
     * other type fails the cast below.
     */
    public static void showRecordingNotification(Context context,
            String fileName, boolean isStopOnly) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Intent intent = new Intent(context, AsusRecorder.class);
        // A SoundRecorder context opens SoundRecorder when tapped; otherwise the notification
        // opens AsusRecorder.
        if (isSoundRecorder(context)) {
            intent = new Intent(context, SoundRecorder.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        notification = new Notification();
        notification.icon = R.drawable.ic_stat_notify_asusrecorder;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification);
        
        remoteViews.setTextViewText(R.id.status_description, context
                .getResources().getString(R.string.app_name));

        remoteViews.setTextViewText(R.id.section_text,
                fileName + "....");
        
        bindClickActions(context, remoteViews);
        
        // Stop-only mode leaves the stop button as the only visible control.
        if (isStopOnly) {
            remoteViews.setViewVisibility(R.id.layout_resume, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_stop, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_cancel, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_share, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete_of_manager,
                    View.GONE);
        }
        
        // Pause is hidden whenever the platform check fails, even when not in stop-only mode.
        if (!AsusCommon.isPauseSupported()) {
            remoteViews.setViewVisibility(R.id.layout_pause, View.GONE);
        }
        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        // The ongoing and no-clear flags keep the user from swiping the notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        
        // Blinks the LED red, 200 ms on and 200 ms off.
        notification.ledARGB = Color.RED;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;
        if (isSoundRecorder(context)) {
            nm.notify(1, notification);
        } else {
            ((RecorderService) context).startForeground(1, notification);
        }
        
    }

    /**
     * by is the notification id. It is 1 for pause, resume and unknown actions, 4 for manager
     * pause, and stays 2 for manager playing. action must be non-null because it is compared with
     * equalsIgnoreCase.
     */
    public static void updateNotification(Context context, String action) {
        int by = 2;
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Intent intent = new Intent(context, AsusRecorder.class);
        if (isSoundRecorder(context)) {
            intent = new Intent(context, SoundRecorder.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification);
        String contentText = context.getResources().getString(
                R.string.recording)
                + "....";
        if (action.equalsIgnoreCase(pauseClickAction)) {
            remoteViews.setViewVisibility(R.id.layout_resume, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_share, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete_of_manager,
                    View.GONE);
            // A boolean resource chooses between the plain interrupted text and "recording"
            // followed by it.
            if (context.getResources().getBoolean(R.bool.should_always_show_interrupted)) {
                contentText = context.getResources().getString(
                        R.string.state_interrupt);
            } else {
                contentText = context.getResources().getString(R.string.recording) + " "
                        + context.getResources().getString(R.string.state_interrupt);
            }
            by = 1;
        } else if (action.equalsIgnoreCase("RESUME_CLICK_ACTION")) {
            remoteViews.setViewVisibility(R.id.layout_resume, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_pause, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_share, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete_of_manager,
                    View.GONE);
            contentText = context.getResources().getString(R.string.recording)
                    + "....";
            by = 1;
        } else if (action.equalsIgnoreCase(managerPlayingClickAction)) {
            contentText = context.getResources()
                    .getString(R.string.state_play)
                    + "....";
        } else if (action.equalsIgnoreCase(managerPauseClickAction)) {
            by = 4;
            contentText = context.getResources().getString(
                    R.string.state_pause);
        } else {
            by = 1;
        }
        String contentTitle = context.getResources().getString(
                R.string.app_name);
        remoteViews.setTextViewText(R.id.status_description, contentTitle);
        remoteViews.setTextViewText(R.id.section_text, contentText);
        // Reuses the notification from showRecordingNotification when one exists, so its existing
        // flags carry over.
        if (notification == null) {
            notification = new Notification(
                    R.mipmap.ic_launcher, contentTitle,
                    System.currentTimeMillis());
        }
        notification.ledARGB = Color.RED;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        bindClickActions(context, remoteViews);
        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Posts under id by and then again. For example, a manager-pause action from a
        // SoundRecorder is posted as id 4 and then as id 1, while a service context uses
        // startForeground(4).
        nm.notify(by, notification);
        if (isSoundRecorder(context)) {
            nm.notify(1, notification);
        } else {
            ((RecorderService) context).startForeground(by, notification);
        }
    }

    /**
     * Clears all notifications and posts managerNotification under id 2, then calls
     * startForeground. The context must therefore be a RecorderService.
     */
    public static void showManagerNotification(Context context, String action) {
        
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Intent intent = null;
        // Normal (2) and large (3) screens open the recordings manager; extra-large (4), small and
        // undefined sizes open AsusRecorder.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
          case 4:
            intent = new Intent(context, AsusRecorder.class);
            break;
          case 2:
          case 3:
            intent = new Intent(context, AsusRecordingsManagerActivity.class);
            break;
          default:
            intent = new Intent(context, AsusRecorder.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String contentTitle = context.getResources().getString(R.string.app_name);
        if (managerNotification == null) 
          managerNotification = new Notification();
        managerNotification.icon = R.drawable.ic_stat_notify_asusrecorder;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
        // Any action other than the two manager states keeps this text and the layout's default
        // button visibility.
        String contentText = context.getResources().getString(R.string.state_play)+"....";
        if (action.equalsIgnoreCase(managerPlayingClickAction))
        {
            remoteViews.setViewVisibility(R.id.layout_resume, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_stop, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_cancel, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_share, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_delete, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete_of_manager, View.VISIBLE);
            contentText = context.getResources().getString(R.string.state_play) + "....";
        }
        else if (action.equalsIgnoreCase(managerPauseClickAction))
        {
            remoteViews.setViewVisibility(R.id.layout_resume, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_stop, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_cancel, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_share, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_delete, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_delete_of_manager, View.VISIBLE);
            contentText = context.getResources().getString(R.string.state_pause);
        }
        remoteViews.setTextViewText(R.id.status_description, contentTitle);
        remoteViews.setTextViewText(R.id.section_text, contentText);
        // The actions are crossed on purpose of the layout: the share button sends manager pause,
        // the manager-delete button sends stop, and the delete button sends playing. So while
        // playing, the visible share button pauses, and while paused, the visible delete button
        // resumes.
        bindClickAction(context, remoteViews, managerPauseClickAction, R.id.layout_share);
        bindClickAction(context, remoteViews, managerStopClickAction, R.id.layout_delete_of_manager);
        bindClickAction(context, remoteViews, managerPlayingClickAction, R.id.layout_delete);
        managerNotification.contentView = remoteViews;
        managerNotification.contentIntent = pendingIntent;
        managerNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        managerNotification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(2, managerNotification);
        ((RecorderService) context).startForeground(2, managerNotification);
      }
    /**
     * Reposts the shared notification under id 1 and needs it to be non-null.
     */
    public static void refreshNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
        nm.notify(1, notification);
    }

    /**
     * stopForeground(true) removes a service's foreground notification. For any non-service
     * context the cast exception is swallowed. Id 1 is cancelled directly only for SoundRecorder;
     * ids 2, 3 and 4 are always cancelled.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            ((RecorderService) context).stopForeground(true);
        } catch (Exception e) {
        }
        if (isSoundRecorder(context)) {
            nm.cancel(1);
        }
        nm.cancel(3);
        nm.cancel(2);
        nm.cancel(4);
    }

    /**
     * Uses an exact class match, so a subclass of SoundRecorder does not count.
     */
    private static boolean isSoundRecorder(Context context) {
        return context.getClass().equals(SoundRecorder.class);
    }
}
