/*
 * Builds and posts the recorder's status-bar notifications through NotificationManager. These are
 * recording entries with resume, pause, stop and cancel buttons, playback entries with pause,
 * resume and stop buttons, and plain playing or stopped entries. Each button gets a broadcast
 * PendingIntent carrying one of the NOTI_* action strings, so a tap arrives as that broadcast. A
 * context whose class is exactly SoundRecorder is served with plain notify calls; other contexts
 * are cast to RecorderService and promoted with startForeground. The latest recording and playback
 * notifications live in static fields that later calls reuse.
 */
package com.teltario.soundrecorder.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.soundrecorder.AsusRecorder;
import com.teltario.soundrecorder.AsusRecordingsManagerActivity;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.SoundRecorder;
import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.utils.common.AsusCommon;

public class AsusNotification {
    private final String TAG = "AsusNotification";
    /**
     * These ids go straight to notify and cancel, and they share values with the status ids below.
     * 1 equals RECORDERSERVICE_STATUS, 2 equals PLAYING_STATUS and 3 equals STOP_STATUS, so
     * cancelling one name also removes a notification posted under the other.
     */
    static public final int NOTI_FROM_ASUSRECORDER = 1;
    static public final int NOTI_FROM_SOUNDRECORDER = 2;
    static public final int NOTI_FROM_RECORDINGMANAGER = 3;
    /**
     * Status values are used as notification ids, so posting a status replaces any earlier
     * notification with the same number.
     */
    static public final int RECORDERSERVICE_STATUS = 1;
    static public final int PLAYING_STATUS = 2;
    static public final int STOP_STATUS = 3;
    static public final int PLAYING_PAUSED_STATUS = 4;

    private static final int NOTIFICATIONI_BREATH_LIGHT = 100;
    /**
     * Each action string becomes the action of a button's broadcast intent, and the custom
     * notification methods match incoming actions against these with equalsIgnoreCase.
     */
    public static String NOTI_MANAGER_PAUSE_CLICK_ACTION = "MANAGER_PAUSE_CLICK_ACTION";
    public static String NOTI_MANAGER_PLAYING_CLICK_ACTION = "MANAGER_PLAYING_CLICK_ACTION";
    public static String NOTI_MANAGER_STOP_CLICK_ACTION = "MANAGER_STOP_CLICK_ACTION";
    public static final String NOTI_BAR_RESUME_CLICK_ACTION = "RESUME_CLICK_ACTION";
    public static String NOTI_BAR_STOP_CLICK_ACTION = "STOP_CLICK_ACTION";
    public static String NOTI_BAR_PAUSE_CLICK_ACTION = "PAUSE_CLICK_ACTION";
    public static String NOTI_BAR_CANCEL_CLICK_ACTION = "CANCEL_CLICK_ACTION";
    /**
     * Recording notification shared by three methods: showNotification replaces it,
     * showCustomNotification creates it only when null and otherwise mutates the same object, and
     * notifyAgain reposts it.
     */
    static Notification notification;
    /**
     * Playback notification, created on first use and then reused. Its flags are only ever OR-ed
     * in, so they persist across updates.
     */
    private static Notification managerNotification = null;
    
    /**
     * All members are static, and the context argument is not stored.
     */
    protected AsusNotification(Context con)
    {
        
    }
    
    public static void showBreathLight(Context mContext)
    {
    }

    public static void cancelBreathLight(Context mContext)
    {
    }
    
    /**
     * Cancels and re-posts the stored recording notification under id 1, so it must already have
     * been set by showNotification or showCustomNotification.
     */
    public static void notifyAgain(Context mContext, int status)
    {
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTI_FROM_ASUSRECORDER);
        mNotificationManager.notify(NOTI_FROM_ASUSRECORDER, notification);
    }

    /**
     * Clears every id this class posts, after leaving foreground mode when the context is the
     * service.
     */
    public static void stopDisPlayNotification(Context mContext) {
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast throws ClassCastException for a SoundRecorder context; the empty catch lets
        // such callers still reach the cancels below. stopForeground(true) also removes the
        // service's foreground notification.
        try {
            ((RecorderService) mContext).stopForeground(true);
        } catch (Exception e) {

        }
        // Only SoundRecorder posts id 1 with a plain notify, so only it needs an explicit cancel
        // here.
        if (isViceNotification(mContext)) {
            mNotificationManager.cancel(NOTI_FROM_ASUSRECORDER);
        }
        // Ids 3, 2 and 4 also equal STOP_STATUS, PLAYING_STATUS and PLAYING_PAUSED_STATUS, so
        // stopped, playing and paused entries are removed too.
        mNotificationManager.cancel(NOTI_FROM_RECORDINGMANAGER);
        mNotificationManager.cancel(NOTI_FROM_SOUNDRECORDER);
        mNotificationManager.cancel(PLAYING_PAUSED_STATUS);
    }

    /**
     * Compares the exact runtime class with equals, so a subclass of SoundRecorder returns false.
     */
    private static boolean isViceNotification(Context context) {
        if (context.getClass().equals(SoundRecorder.class)) {
            return true;
        }
        return false;
    }

    /**
     * Yields 2 for SoundRecorder and 1 otherwise; the AsusRecorder branch gives the same value as
     * the default.
     */
    private static int getNotiFrom(Context context) {
        int reslut = NOTI_FROM_ASUSRECORDER;
        if (context.getClass().equals(SoundRecorder.class)) {
            reslut = NOTI_FROM_SOUNDRECORDER;
        } else if (context.getClass().equals(AsusRecorder.class)) {
            reslut = NOTI_FROM_ASUSRECORDER;
        }
        return reslut;
    }

    /**
     * Posts a plain playing entry under id 2 that opens AsusRecorder. It first cancels id 3, which
     * is also STOP_STATUS, so a stopped entry does not stay beside it.
     */
    private static void showNotificationPlay(Context mContext, int status, String lastinfo) {
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTI_FROM_RECORDINGMANAGER);

        Notification notification = new Notification();
        notification.icon = R.drawable.asus_voice_recorder;
        Intent notifyIntent = new Intent(mContext, AsusRecorder.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and flags 0, an existing PendingIntent for an equal intent is
        // returned unchanged rather than replaced.
        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
        notification.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.app_name), lastinfo, appIntent);
        mNotificationManager.notify(PLAYING_STATUS, notification);
    }

    /**
     * Swaps the recording and playing entries for a stopped entry under id 3. FLAG_AUTO_CANCEL
     * makes a tap dismiss it as it opens AsusRecorder.
     */
    private static void showNotificationStop(Context mContext, int status, String lastinfo) {
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(RECORDERSERVICE_STATUS);
        mNotificationManager.cancel(PLAYING_STATUS);

        Notification notification = new Notification();
        notification.icon = R.drawable.asus_voice_recorder;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent notifyIntent = new Intent(mContext, AsusRecorder.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
        notification.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.app_name), lastinfo, appIntent);
        mNotificationManager.notify(STOP_STATUS, notification);

    }

	/**
	 * Posts a fresh recording notification under id 1 and stores it in the shared field for later
	 * updates. It is ongoing, survives clear-all and blinks the LED.
	 */
	public static void showNotification(Context mContext, int status, String tickText,
			String contentText, boolean isVoiceRecoder) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Wipes every notification of the app, including playback and stopped entries, before the
		// recording entry appears.
		mNotificationManager.cancelAll();
        Intent notifyIntent = new Intent(mContext, AsusRecorder.class);
        if (isViceNotification(mContext)) {
            notifyIntent = new Intent(mContext, SoundRecorder.class);
		}
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    	notification = new Notification();
        notification.icon = R.drawable.asus_voice_recorder;
        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
        
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.statusbar_icon_view);
    	contentView.setTextViewText(R.id.notificationTitle, mContext.getResources().getString(R.string.app_name));
    	contentView.setTextViewText(R.id.notificationContent, contentText + "....");
    	// Buttons are wired before visibility is set. A button set to GONE below keeps its intent
    	// but cannot be tapped.
    	RegisterClickEvent(mContext,contentView);
        // In voice-recorder mode only stop stays visible; otherwise the layout's default
        // visibilities apply, apart from the pause check below.
        if (isVoiceRecoder) {
        	contentView.setViewVisibility(R.id.notification_resume, View.GONE);
        	contentView.setViewVisibility(R.id.notification_pause, View.GONE);
        	contentView.setViewVisibility(R.id.notification_stop, View.VISIBLE);
        	contentView.setViewVisibility(R.id.notification_cancel, View.GONE);
        	contentView.setViewVisibility(R.id.notification_pause_play, View.GONE);
        	contentView.setViewVisibility(R.id.notification_resume_play, View.GONE);
        	contentView.setViewVisibility(R.id.notification_stop_play, View.GONE);
        }
        // Hides pause whenever pausing is unsupported, whatever the mode.
        if (!AsusCommon.isSupportPauseMethod()) {
            contentView.setViewVisibility(R.id.notification_pause, View.GONE);
        }
        notification.contentView = contentView;
        notification.contentIntent = appIntent;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Opaque red, blinking 200 ms on and 200 ms off.
        notification.ledARGB = 0xffff0000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;

        if (isViceNotification(mContext)) {
            mNotificationManager.notify(NOTI_FROM_ASUSRECORDER, notification);
		} else {
			((RecorderService) mContext).startForeground(
					NOTI_FROM_ASUSRECORDER, notification);
		}
	}
	
    /**
     * Updates the notification after a button action; action must be non-null because it is
     * dereferenced. The default is id 1 with "recording....", which is what any unmatched action,
     * such as stop or cancel, keeps. Only the four recording buttons are wired here, even for
     * playback statuses.
     */
    public static void showCustomNotification(Context mContext, String action, String time)
    {
        int status = RECORDERSERVICE_STATUS;
        String contentText;
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        Intent notifyIntent = new Intent(mContext, AsusRecorder.class);
        if (getNotiFrom(mContext) == NOTI_FROM_SOUNDRECORDER) {
            notifyIntent = new Intent(mContext, SoundRecorder.class);
        }
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.statusbar_icon_view);
        contentText = mContext.getResources().getString(R.string.recording) + "....";
        if (action.equalsIgnoreCase(NOTI_BAR_PAUSE_CLICK_ACTION)) {
            contentView.setViewVisibility(R.id.notification_pause, View.GONE);
            contentView.setViewVisibility(R.id.notification_resume, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_pause_play, View.GONE);
            contentView.setViewVisibility(R.id.notification_resume_play, View.GONE);
            contentView.setViewVisibility(R.id.notification_stop_play, View.GONE);
            // Devices flagged isSW320dp show only the pause text; others show "recording" plus the
            // pause text.
            if (mContext.getResources().getBoolean(R.bool.isSW320dp)) {
				contentText = mContext.getResources().getString(R.string.pausestate);
            } else {
				contentText = mContext.getResources().getString(R.string.recording)
						+ " " + mContext.getResources().getString(R.string.pausestate);
            }
        }
        else if(action.equalsIgnoreCase(NOTI_BAR_RESUME_CLICK_ACTION))
        {
            contentView.setViewVisibility(R.id.notification_resume, View.GONE);
            contentView.setViewVisibility(R.id.notification_pause, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_pause_play, View.GONE);
            contentView.setViewVisibility(R.id.notification_resume_play, View.GONE);
            contentView.setViewVisibility(R.id.notification_stop_play, View.GONE);
            contentText = mContext.getResources().getString(R.string.recording) + "....";
        }
        else if(action.equalsIgnoreCase(NOTI_MANAGER_PLAYING_CLICK_ACTION))
        {
            // Playback actions only change the id and text: playing uses id 2, and paused uses id
            // 4 with the pause string.
            status = PLAYING_STATUS;
            contentText = mContext.getResources().getString(R.string.playing) + "....";
        }
        else if(action.equalsIgnoreCase(NOTI_MANAGER_PAUSE_CLICK_ACTION))
        {
            status = PLAYING_PAUSED_STATUS;
            contentText = mContext.getResources().getString(R.string.pause);
        }
        String appName = mContext.getResources().getString(R.string.app_name);
        contentView.setTextViewText(R.id.notificationTitle, appName);
        contentView.setTextViewText(R.id.notificationContent, contentText);
        // A notification is built only when none exists. Otherwise the one from showNotification
        // is reused with its icon and flags intact, including FLAG_NO_CLEAR.
        if(notification == null)
            notification = new Notification(R.mipmap.app_icon_release, appName,
                        System.currentTimeMillis());
        notification.ledARGB = 0xffff0000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;
        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
        
        RegisterClickEvent(mContext, contentView);
        notification.contentView = contentView;
        notification.contentIntent = appIntent;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Posts under the chosen id, then again. A SoundRecorder context also gets id 1, so
        // playback status 2 yields two entries (ids 2 and 1). The service instead calls
        // startForeground with the same id, e.g. id 4 when paused.
        mNotificationManager.notify(status, notification);
        
        if (isViceNotification(mContext)) {
            mNotificationManager.notify(NOTI_FROM_ASUSRECORDER, notification);
		} else {
			((RecorderService) mContext).startForeground(status, notification);
		}
    }
    
    /**
     * Wires the four recording buttons, each to its own action.
     */
    private static void RegisterClickEvent(Context mContext, RemoteViews contentView)
    {
        RegisterClickEvent(mContext, contentView, NOTI_BAR_RESUME_CLICK_ACTION, R.id.notification_resume);
        RegisterClickEvent(mContext, contentView, NOTI_BAR_PAUSE_CLICK_ACTION, R.id.notification_pause);
        RegisterClickEvent(mContext, contentView, NOTI_BAR_STOP_CLICK_ACTION, R.id.notification_stop);
        RegisterClickEvent(mContext, contentView, NOTI_BAR_CANCEL_CLICK_ACTION, R.id.notification_cancel);
    }
    
    /**
     * The pause action goes to the pause_play button and the playing action to the resume_play
     * button.
     */
    private static void RegisterManagerClickEvent(Context mContext, RemoteViews contentView)
    {
        RegisterClickEvent(mContext, contentView, NOTI_MANAGER_PAUSE_CLICK_ACTION, R.id.notification_pause_play);
        RegisterClickEvent(mContext, contentView, NOTI_MANAGER_STOP_CLICK_ACTION, R.id.notification_stop_play);
        RegisterClickEvent(mContext, contentView, NOTI_MANAGER_PLAYING_CLICK_ACTION, R.id.notification_resume_play);
    }

	private static void RegisterClickEvent(Context mContext,
			RemoteViews contentView, String action, int viewId) {
		// A null view or action wires nothing.
		if(contentView == null || action == null)
		{
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		if (mContext != null) {
            // The intent carries only an action, so buttons differ by action and each gets its own
            // broadcast PendingIntent. A null context leaves the button unwired.
            Intent buttonIntent = new Intent(action);
            
            PendingIntent pendButtonIntent = PendingIntent.getBroadcast(mContext,
                    0, buttonIntent, 0);
            contentView.setOnClickPendingIntent(viewId, pendButtonIntent);
        }
    }
    
    /**
     * Shows the playback notification. The context is always cast to RecorderService, so calling
     * this from another context throws ClassCastException. Actions other than playing or paused
     * keep "playing...." and the layout's default buttons.
     */
    public static void showCustomManagerNotification(Context mContext, String action, String time)
    {
        int status = PLAYING_STATUS;
        String contentText;
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        Intent notifyIntent = getIntent(mContext);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String appName = mContext.getResources().getString(R.string.app_name);
        if (managerNotification == null)
        {
            managerNotification = new Notification();
        }
        managerNotification.icon = R.drawable.asus_voice_recorder;
        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
        
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.statusbar_icon_view);
        contentText = mContext.getResources().getString(R.string.playing) + "....";
        // Playing shows pause and stop; paused shows resume and stop. Neither branch changes the
        // status from 2.
        if(action.equalsIgnoreCase(NOTI_MANAGER_PLAYING_CLICK_ACTION)) {
        	status = PLAYING_STATUS;
            contentView.setViewVisibility(R.id.notification_resume, View.GONE);
            contentView.setViewVisibility(R.id.notification_pause, View.GONE);
            contentView.setViewVisibility(R.id.notification_stop, View.GONE);
            contentView.setViewVisibility(R.id.notification_cancel, View.GONE);
            contentView.setViewVisibility(R.id.notification_pause_play, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_resume_play, View.GONE);
            contentView.setViewVisibility(R.id.notification_stop_play, View.VISIBLE);
            contentText = mContext.getResources().getString(R.string.playing) + "....";
        }
        else if(action.equalsIgnoreCase(NOTI_MANAGER_PAUSE_CLICK_ACTION)) {
            contentView.setViewVisibility(R.id.notification_resume, View.GONE);
            contentView.setViewVisibility(R.id.notification_pause, View.GONE);
            contentView.setViewVisibility(R.id.notification_stop, View.GONE);
            contentView.setViewVisibility(R.id.notification_cancel, View.GONE);
            contentView.setViewVisibility(R.id.notification_pause_play, View.GONE);
            contentView.setViewVisibility(R.id.notification_resume_play, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_stop_play, View.VISIBLE);
            contentText = mContext.getResources().getString(R.string.pause);
        }
        
        contentView.setTextViewText(R.id.notificationTitle, appName);
        contentView.setTextViewText(R.id.notificationContent, contentText);
        
        RegisterManagerClickEvent(mContext, contentView);
        managerNotification.contentView = contentView;
        managerNotification.contentIntent = appIntent;
        managerNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        managerNotification.flags |= Notification.FLAG_NO_CLEAR;
        // Both states post under id 2, so pausing replaces the playing entry instead of adding
        // one.
        mNotificationManager.notify(status, managerNotification);
        
		((RecorderService) mContext).startForeground(status, managerNotification);

    }
    /**
     * Chooses the activity a tap opens from the screen-size bits. For example, a NORMAL or LARGE
     * screen opens AsusRecordingsManagerActivity, while XLARGE, SMALL or undefined opens
     * AsusRecorder.
     */
    static private Intent getIntent(Context context) {
        Intent notifyIntent;
        int screenSize = (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                notifyIntent = new Intent(context, AsusRecordingsManagerActivity.class);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                notifyIntent = new Intent(context, AsusRecorder.class);
                break;
            default:
                notifyIntent = new Intent(context, AsusRecorder.class);
        }
        return notifyIntent;
    }
}
