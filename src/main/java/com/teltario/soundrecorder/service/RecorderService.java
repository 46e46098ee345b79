/*
 * Android service that runs recording through the RecordController singleton and audio playback
 * through one MediaPlayer, and serves clients both by binding and by start intents. onStartCommand
 * turns start intents into messages on messageHandler, and the SystemEventReceiver registered in
 * onCreate posts to the same handler. Controller events arrive through the LocalRecorderCallback
 * methods and are relayed to registered remote callbacks under stateLock, with audio focus
 * requested or abandoned according to the state. The player state is mirrored by name in the
 * multi-process preferences file playstate, so other processes can read it.
 */
package com.teltario.soundrecorder.service;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.teltario.soundrecorder.AsusMediaRecorder;
import com.teltario.soundrecorder.RecordParams;
import com.teltario.soundrecorder.controller.RecordController;
import com.teltario.soundrecorder.receiver.SystemEventReceiver;
import com.teltario.soundrecorder.utils.RecorderNotification;
import com.teltario.soundrecorder.utils.RemainingTimeEstimator;
import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.teltario.soundrecorder.utils.common.RecordConfig;
import com.teltario.soundrecorder.utils.common.ToastUtil;

public class RecorderService extends Service implements LocalRecorderCallback {
    public static boolean recordingInProgress = false;
    public static boolean playbackInProgress = false;
    static AlertDialog stopDialog = null;
    static AlertDialog deleteDialog = null;
    /**
     * Set by every onStartCommand. finishRecordingIfInterrupted posts through this field rather
     * than through its argument, so before any start command that call throws and the exception is
     * only printed.
     */
    static RecorderService instance = null;
    static boolean hasAudioFocus = false;
    public static boolean recordingPaused = false;
    static boolean playbackPending = false;
    /**
     * Static lock that serializes the three callback broadcasts, because a RemoteCallbackList
     * allows only one beginBroadcast/finishBroadcast pair at a time.
     */
    private static Object stateLock = new Object();
    MediaPlayer mediaPlayer;
    RemainingTimeEstimator audioConfig;
    /**
     * Raw list of remote clients. Items are cast to IRecorderServiceCallback when broadcast, and
     * kill in onDestroy drops them all.
     */
    RemoteCallbackList callbacks = new RemoteCallbackList();
    /**
     * Latest start id from onStartCommand, or -1 before the first one. stopSelf with this id stops
     * the service only if no newer start has arrived.
     */
    private int startId = -1;
    private SystemEventReceiver actionReceiver;
    /**
     * Changed only by savePlayerState, which also writes it to preferences. Reads go through
     * loadPlayerState.
     */
    private PlayerState playerState = PlayerState.player_undefiner;
    private boolean keepAlive = false;
    private boolean notifyEnabled = true;
    private String playbackPath = null;
    public boolean recordingEnabled;
    private String recordingName;
    /**
     * Start intents, the static command helpers and the SystemEventReceiver all post their
     * messages to this handler.
     */
    ServiceHandler messageHandler = new ServiceHandler(this);
    private final IBinder binder = new RecorderBinder(this);

    static int identity(int value) {
        return value;
    }

    // Finishes the recording when the clock alarm rings or when audio focus can be taken.
    static void finishRecordingIfInterrupted(RecorderService service) {
        try {
            Boolean alarmRinging = AsusCommon.isServiceRunning(service.getApplicationContext(),
                    "com.teltario.deskclock.AlarmKlaxon");
            AppLog.info("jordan", "clock rings : " + alarmRinging);
            if (alarmRinging) {
                instance.sendMessage(8002, 0, 0, new Bundle[0]);
            } else {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                // Focus is requested only as a probe. When it is granted, the message is sent and
                // focus is handed back at once; when it is refused, nothing is sent.
                if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    instance.sendMessage(8002, 0, 0, new Bundle[0]);
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            }
        } catch (Exception e) {
            // Any failure here, including a null instance, is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Dispatches notification button actions by case-insensitive match. An action that matches no
     * branch does nothing, and a null action throws. The literal RESUME_CLICK_ACTION pauses
     * recording, while recordStartClickAction resumes it.
     */
    static void handleNotificationAction(RecorderService service, String action) {
        if (action.equalsIgnoreCase("RESUME_CLICK_ACTION")) {
            service.sendBroadcast(new Intent("com.teltario.soundrecorder.SOUND_STOP_ANIMATION"));
            RecordController.getInstance().pauseRecording();
        } else if (action.equalsIgnoreCase(RecorderNotification.recordStartClickAction)) {
            service.sendBroadcast(new Intent("com.teltario.soundrecorder.SOUND_START_ANIMATION"));
            RecordController.getInstance().resumeRecording();
        } else if (action.equalsIgnoreCase(RecorderNotification.recordStopClickAction)) {
            service.sendBroadcast(new Intent("com.teltario.soundrecorder.SOUND_STOP_ANIMATION"));
            AsusCommon.collapseStatusBar(service);
            RecordController.getInstance().stopRecording();
            // A confirm dialog opened by the discard branch is closed once the recording is
            // stopped from the notification.
            if (stopDialog != null && stopDialog.isShowing()) {
                stopDialog.dismiss();
            }
            service.sendBroadcast(new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_LIST_FROM_NOTISTOP"));
        } else if (action.equalsIgnoreCase(RecorderNotification.recordDiscardClickAction)) {
            AsusCommon.collapseStatusBar(service);
            // Only one dialog is shown at a time: a new one is built only when none is showing,
            // and the static reference lets the stop branch dismiss it.
            if (stopDialog == null || !stopDialog.isShowing()) {
                // Shown as a system alert window since there is no activity here
                (stopDialog = new AlertDialog.Builder(service, 5).setTitle(2131362061).setMessage(2131362062)
                        .setPositiveButton(2131362030, new ConfirmDialogListener(service))
                        .setNegativeButton(2131362056, new CancelDialogListener(service))
                        .setCancelable(true).create()).getWindow().setType(2003);
                stopDialog.show();
            }
        } else if (action.equalsIgnoreCase(RecorderNotification.managerPauseClickAction)) {
            Intent intent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_Noti_PASS_RECORDING");
            service.getApplicationContext().sendBroadcast(intent);
            // The update broadcast goes out even when nothing is playing. The notification and
            // audio focus change only when the player was actually playing.
            if (service.mediaPlayer != null && service.mediaPlayer.isPlaying()) {
                service.mediaPlayer.pause();
                RecorderNotification.showManagerNotification(service, RecorderNotification.managerPauseClickAction);
                service.abandonAudioFocus2();
            }
        } else if (action.equalsIgnoreCase(RecorderNotification.managerPlayingClickAction)) {
            Intent intent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_Noti_RESUME_RECORDING");
            service.getApplicationContext().sendBroadcast(intent);
            service.resumePlaying();
        } else if (action.equalsIgnoreCase(RecorderNotification.managerStopClickAction)) {
            service.stopPlaying();
            AsusCommon.collapseStatusBar(service);
        }
    }

    /**
     * Runs third-party commands, matched case-insensitively. Only the recording and quality_set
     * commands read the bundle, so those two need a non-null bundle.
     */
    static void handleThirdPartyCommand(RecorderService service, String command, Bundle bundle) {
        if (command.equalsIgnoreCase("com.teltario.soundrecorder.app.open")) {
            Intent intent = new Intent();
            intent.setClassName("com.teltario.soundrecorder", "com.teltario.soundrecorder.AsusRecorder");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                service.getApplicationContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (command.equalsIgnoreCase("com.teltario.soundrecorder.app.close")) {
            int state = RecordController.getInstance().getState();
            // Recording is stopped only in states 2001 and 2004. In any other state the process is
            // killed after the same wait.
            if (state == 2001 || state == 2004) {
                RecordController.getInstance().stopRecording();
            }
            try {
                // Blocks the calling thread for 900 ms so the stop has time to finish before the
                // process is killed.
                Thread.sleep(900L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Process.killProcess(Process.myPid());
            System.exit(0);
        } else if (command.equalsIgnoreCase("com.teltario.soundrecorder.recording")) {
            Object param = bundle.get("param");
            if ("start".equals(param)) {
                PrefsUtil.init(service);
                String mimeType;
                // The quality preference defaults to 1. Any value other than 0, 1 or 2 is treated
                // like 1, so mimeType is always set.
                switch (PrefsUtil.getInt("recordQualityKey", 1)) {
                    case 0:
                        mimeType = "audio/amr";
                        break;
                    case 1:
                        mimeType = "audio/3gpp";
                        break;
                    case 2:
                        mimeType = "audio/wav";
                        break;
                    default:
                        mimeType = "audio/3gpp";
                        break;
                }
                RecordParams params;
                if ("audio/amr".equals(mimeType)) {
                    // bytesPerSecond is a static on RemainingTimeEstimator, so each start changes
                    // the rate used by every estimator. AMR uses a fixed 1600.
                    RemainingTimeEstimator.bytesPerSecond = 1600;
                    params = new RecordParams(false, AsusMediaRecorder.AsusMediaRecorderType.AMR, null);
                } else if ("audio/3gpp".equals(mimeType)) {
                    // For example, at a 44100 Hz sampling rate: 44100 * 2 / 8 = 11025 bytes per
                    // second.
                    RemainingTimeEstimator.bytesPerSecond = RecordConfig.getInstance().getSamplingRate() * 2
                            / 8;
                    params = new RecordParams(false, AsusMediaRecorder.AsusMediaRecorderType.AAC, null);
                } else if ("audio/wav".equals(mimeType)) {
                    // For example, at 44100 Hz: 44100 * 2 * 2 * 4 / 8 = 88200 bytes per second,
                    // eight times the 3gpp figure.
                    RemainingTimeEstimator.bytesPerSecond = RecordConfig.getInstance().getSamplingRate() * 2
                            * 2 * 4 / 8;
                    params = new RecordParams(false, AsusMediaRecorder.AsusMediaRecorderType.PCM, null);
                } else {
                    params = null;
                }
                Bundle recordBundle = new Bundle();
                // The params travel under the key RecordParams in the data of message 8001.
                recordBundle.putParcelable("RecordParams", params);
                service.sendMessage(8001, 0, 0, new Bundle[]{recordBundle});
            } else if ("pause".equals(param)) {
                // Without pause support the request is dropped. A param value that matches no
                // branch is dropped too.
                if (AsusCommon.isPauseSupported()) {
                    service.sendMessage(8003, 0, 0, new Bundle[0]);
                }
            } else if ("delete".equals(param)) {
                service.sendMessage(8005, 0, 0, new Bundle[0]);
            } else if ("finish".equals(param)) {
                service.sendMessage(8002, 0, 0, new Bundle[0]);
            }
        } else if (command.equalsIgnoreCase("com.teltario.soundrecorder.quality_set")) {
            Object param = bundle.get("param");
            // Matching is case-sensitive: amr gives 0 and pcm gives 2, while aac, AAC, null or
            // anything else gives 1.
            int quality = "amr".equals(param) ? 0 : "aac".equals(param) ? 1 : "pcm".equals(param) ? 2 : 1;
            PrefsUtil.init(service.getApplicationContext());
            PrefsUtil.putInt("recordQualityKey", quality);
        }
    }

    /**
     * Opens the system details page for this app. FLAG_ACTIVITY_NEW_TASK is needed because a
     * Service has no activity task to start into.
     */
    static void openAppDetailsSettings(RecorderService service) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", service.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        AppLog.info("jordan", "Not all permissions are allowed! ");
    }

    /**
     * Clears playbackPending and returns false, whatever argument is passed.
     */
    static boolean clearPlaybackPending(boolean pending) {
        playbackPending = false;
        return false;
    }

    /**
     * These static getters read the RecordController singleton directly, so they rely on it having
     * been created, as onCreate and getState do.
     */
    public static int getRecordState() {
        return RecordController.getInstance().getRecordStatus();
    }

    public static String getRecordPath() {
        return RecordController.getInstance().getRecordFilePath();
    }

    public static long getRecordDuration() {
        return RecordController.getInstance().getRecordElapsed();
    }

    public static String getRecordName() {
        return RecordController.getInstance().getRecordName();
    }

    public static String getDefaultPath() {
        return null;
    }

    public static int getDefaultValue() {
        return 0;
    }

    public static void dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    public static boolean isRecording() {
        return RecordController.getInstance().isRecordPaused();
    }

    public static void releaseHold() {
        return;
    }

    public static void clearHold() {
        return;
    }

    public static void unusedHook() {
        return;
    }

    public static void delete() {
        return;
    }

    public static int getMaxAmplitude() {
        return RecordController.getInstance().getMaxAmplitude();
    }

    public static void forwardCommand(String outputPath) {
        RecordController.getInstance().setOutputPath(outputPath);
        return;
    }

    public static void stopPlayback() {
        return;
    }

    /**
     * One shared static listener: abandonAudioFocus releases only a request made with the same
     * listener object, so every request and abandon here passes this one.
     */
    static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener();
    /**
     * Registered for call state in onCreate and unregistered with LISTEN_NONE in onDestroy; both
     * calls must use this same object.
     */
    private static PhoneStateListener phoneStateListener = new CallStateListener();

    /**
     * Any exception is printed and not rethrown, so teardown paths can call this freely.
     */
    final void abandonAudioFocus2() {
        try {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .abandonAudioFocus(audioFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request result is ignored, so playback goes on whether or not focus was granted.
     */
    private void requestAudioFocus2() {
        try {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                   AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays a tick to each remote callback. The first RemoteException ends the loop, so later
     * callbacks miss this tick, while finishBroadcast still runs to close the broadcast.
     */
    @Override
    public final void onTick(int tick) {
        synchronized (stateLock) {
            int myI = callbacks.beginBroadcast();
            for (int i = 0; i < myI; i++) {
                try {
                    ((IRecorderServiceCallback) callbacks.getBroadcastItem(i)).onTick(tick);
                } catch (RemoteException RE1) {
                    RE1.printStackTrace();
                    break;
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Builds a message from what and arg1 and attaches only the first bundle as data. It then
     * posts the message, so it is handled on messageHandler's thread rather than the caller's.
     */
    public final void sendMessage(int what, int arg1, int arg2, Bundle... optionalBundle) {
        Message msg = Message.obtain(null, what, arg1, 0, null);
        if (optionalBundle.length > 0) {
            msg.setData(optionalBundle[0]);
        }
        messageHandler.sendMessage(msg);
    }

    public final void stopService() {
        stopSelf(startId);
    }

    /**
     * True before the first startPlayback and after releasePlayer has nulled the player.
     */
    public final boolean isReleased() {
        if (mediaPlayer == null) {
            return true;
        }
        return false;
    }

    /**
     * Stops playback but keeps the player so startPlayback can reuse it. If stop throws, the state
     * save, focus release, notification cancel and broadcast are all skipped.
     */
    public final void stopPlaying() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                savePlayerState(PlayerState.player_finish.toString());
                abandonAudioFocus2();
                RecorderNotification.cancelAllNotifications(this);
                sendBroadcast(new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_STOP"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The notification is updated before start, and focus is requested after playback has already
     * begun.
     */
    public final void resumePlaying() {
        if (mediaPlayer != null) {
            try {
                RecorderNotification.showManagerNotification(this, RecorderNotification.managerPlayingClickAction);
                mediaPlayer.start();
                requestAudioFocus2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The field is nulled only after release succeeds. If any step throws, the field keeps the old
     * player.
     */
    public final void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                RecorderNotification.cancelAllNotifications(this);
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Judged only by whether the playback path contains callrecordings. False when no path has
     * been set.
     */
    public final boolean isCallRecording() {
        String path = playbackPath;
        if (path != null) {
            return path.contains("callrecordings");
        }
        return false;
    }

    public final String getPlaybackPath() {
        return playbackPath;
    }

    public final void stopAndCleanup() {
        RecorderNotification.cancelAllNotifications(this);
        stopSelf(startId);
    }

    public final String getRecordingName() {
        return recordingName;
    }

    public final boolean getKeepAlive() {
        return keepAlive;
    }

    public final boolean getNotifyEnabled() {
        return notifyEnabled;
    }

    /**
     * Returns the stored name, or player_undefiner when the key is absent or reading preferences
     * fails.
     */
    public final String loadPlayerState() {
        String val = PlayerState.player_undefiner.toString();
        try {
            String str_0 = PlayerState.player_undefiner.toString();
            SharedPreferences sp = getSharedPreferences("playstate", 0x4);// multi-process
            val = sp.getString("VoiceState", str_0);
            PlayerState.valueOf(val);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Prepare is synchronous, so this returns true only when prepare returns without throwing. A
     * null path only stops any current playback and returns false. reset is needed because a
     * reused MediaPlayer accepts setDataSource only in its idle state. The path is stored before
     * prepare, so it stays set even when prepare fails, and seek and path are handed to
     * PreparedListener.
     */
    public final boolean startPlayback(String path, final int seek) {
        boolean startSuccess = false;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (path != null) {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                requestAudioFocus2();
                AppLog.info("jordan", "start the mediaplayer...");
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                playbackPath = path;
                mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                mediaPlayer.setOnPreparedListener(new PreparedListener(this, seek, path));
                mediaPlayer.prepare();
                startSuccess = true;
            }
        } catch (Exception e) {
            AppLog.info("jordan", e.getMessage());
            e.printStackTrace();
        }
        return startSuccess;
    }

    /**
     * Unlike the notification pause action, this pauses without checking isPlaying and keeps audio
     * focus.
     */
    public final void pausePlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
                RecorderNotification.showManagerNotification(this, RecorderNotification.managerPauseClickAction);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both position and duration read 0 when there is no player.
     */
    public final int getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public final int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Calls RecordController.create(this) before every read, as onCreate does, then returns the
     * controller's state.
     */
    public final int getState() {
        RecordController.create(this);
        return RecordController.getInstance().getState();
    }

    public final boolean isPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    public final void setKeepAlive(boolean enabled) {
        keepAlive = enabled;
    }

    public final void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only state 2001 refreshes the notification on a configuration change.
        if (getState() == 2001) {
            RecorderNotification.refreshNotification(this);
        }
    }

    @Override
    public void onCreate() {
        RecordController.create(this);
        // The string phone is the value of Context.TELEPHONY_SERVICE, which onDestroy uses to
        // reach the same manager.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The null check keeps the receiver from being registered twice. Its actions match the
        // branches of SystemEventReceiver, which posts to messageHandler.
        if (actionReceiver == null) {
            actionReceiver = new SystemEventReceiver(messageHandler);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.USER_BACKGROUND");
            filter.addAction("android.intent.action.USER_FOREGROUND");
            filter.addAction("com.teltario.camera.stopsoundrecord");
            filter.addAction("android.intent.action.ACTION_SHUTDOWN");
            filter.addAction("android.intent.action.USER_PRESENT");
            registerReceiver(actionReceiver, filter);
        }
        audioConfig = new RemainingTimeEstimator();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ToastUtil.cancelToast();
        abandonAudioFocus2();
        try {
            // Unregistering throws IllegalArgumentException when the receiver is not registered,
            // and that case is ignored.
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
        RecordController.getInstance().release();
        callbacks.kill();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // This stop is repeated inside releasePlayer, which also cancels notifications and nulls
        // the player.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e_1) {
            e_1.printStackTrace();
        }
        releasePlayer();
    }

    /**
     * Same broadcast pattern as onTick: the first RemoteException ends delivery of this error.
     */
    @Override
    public final void onError(int errorCode) {
        synchronized (stateLock) {
            int myI = callbacks.beginBroadcast();
            for (int i = 0; i < myI; i++) {
                try {
                    ((IRecorderServiceCallback) callbacks.getBroadcastItem(i))
                        .onError(errorCode);
                } catch (RemoteException RE2) {
                    RE2.printStackTrace();
                    break;
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Left empty; all start handling is in onStartCommand, which this class overrides.
     */
    @Override
    public void onStart(Intent intent, int id) {
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Records the start id and this instance, and makes the service the controller's listener
        // before any intent is parsed, so even a null intent updates them.
        this.startId = startId;
        instance = this;
        RecordController.getInstance().setListener(this);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Without extras, open and close go to sendCommand as message 8030. Any other non-null
            // action goes as message 8011 with the action as its object, and a null action is
            // ignored.
            if (extras == null) {
                String intentAction = intent.getAction();
                if (intentAction != null) {
                    if (intentAction.equals("com.teltario.soundrecorder.app.open")) {
                        sendCommand(intentAction);
                    } else if (intentAction.equals("com.teltario.soundrecorder.app.close")) {
                        sendCommand(intentAction);
                    } else {
                        Message msg = Message.obtain(null, 8011, intentAction);
                        messageHandler.sendMessage(msg);
                    }
                }
            } else {
                // parse ThirdParty Cmd
                String param = extras.getString("param");
                // With a param extra this is a third-party command, sent as 8030 with the extras
                // as data. A null action drops it.
                if (param != null) {
                    String intentAction = intent.getAction();
                    if (null != intentAction) {
                        sendCommand(intentAction, extras);
                    }
                } else {
                    // Permissions are checked in the order RECORD_AUDIO, WRITE_EXTERNAL_STORAGE,
                    // READ_PHONE_STATE, stopping at the first denial. When d.a() is false, no
                    // check runs and all count as granted.
                    boolean allPermissionGranted = true;
                    if (android.support.v4.app.d.a()) {
                        int checkPermissionResult = checkPermission(Manifest.permission.RECORD_AUDIO,
                                                                   Process.myPid(), Process.myUid());
                        boolean permissionGranted = checkPermissionResult ==
                                                    PackageManager.PERMISSION_GRANTED;
                        if (permissionGranted) {
                            checkPermissionResult = checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                   Process.myPid(), Process.myUid());
                            permissionGranted = checkPermissionResult ==
                                    PackageManager.PERMISSION_GRANTED;
                            if (permissionGranted) {
                                checkPermissionResult = checkPermission(Manifest.permission.READ_PHONE_STATE,
                                                                       Process.myPid(), Process.myUid());
                                permissionGranted = checkPermissionResult ==
                                                    PackageManager.PERMISSION_GRANTED;
                            }
                        }
                        allPermissionGranted = permissionGranted;
                        AppLog.info("jordan", "all permission granted: " + allPermissionGranted);
                    }
                    if (!allPermissionGranted) {
                        // The key is added only on denial, so a granted request carries no
                        // allPermissionGranted extra.
                        extras.putBoolean("allPermissionGranted", false);
                    }

                    sendMessage(8012, 0, 0, extras);
                }
            }
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final void onStateChanged(int newState) {
        synchronized (stateLock) {
            // State 2000 clears recordingPaused and abandons focus. 2010 requests focus and
            // returns before callbacks are told. 2001 and 2004 leave focus unchanged, and any
            // other state abandons it. Every state except 2010 is then broadcast.
            if (newState == 2000) {
                recordingPaused = false;
                abandonAudioFocus2();
            } else if (newState == 2010) {
                requestAudioFocus2();
                return;
            } else if ((newState != 2001) && (newState != 2004)) {
                abandonAudioFocus2();
            }

            int myI = callbacks.beginBroadcast();
            for (int i = 0; i < myI; i++) {
                try {
                    ((IRecorderServiceCallback) callbacks.getBroadcastItem(i)).onStateChanged(newState);
                } catch (RemoteException RE5) {
                    RE5.printStackTrace();
                    break;
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * When the task is removed, a recording in state 2001 is stopped, followed by a 900 ms wait.
     * Playback is stopped according to the stored state rather than the live player, and the
     * stored state is then reset to player_undefiner.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        if (getState() == 2001) {
            RecordController.getInstance().stopRecording();
            try {
                Thread.sleep(900);
            } catch (InterruptedException IE) {
                IE.printStackTrace();
            }
        }
        String playerPlayState = loadPlayerState();
        if (PlayerState.player_start.toString().equals(playerPlayState) ||
            PlayerState.player_pause.toString().equals(playerPlayState)) {
            stopPlaying();
        }
        savePlayerState(PlayerState.player_undefiner.toString());
        RecorderNotification.cancelAllNotifications(this);
        super.onTaskRemoved(intent);
        return;
    }

    public final void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * A null path is ignored and the previous path is kept.
     */
    public final void setPlaybackPath(String path) {
        if (path != null) {
            playbackPath = path;
        }
    }

    public final void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    /**
     * valueOf rejects an unknown name by throwing, and the exception is swallowed, so neither the
     * field nor preferences change. apply writes asynchronously.
     */
    public final void savePlayerState(String stateName) {
        try {
            playerState = PlayerState.valueOf(stateName);
            stateName = playerState.toString();
            SharedPreferences sp = getSharedPreferences("playstate", 0x4);// multi-process
            SharedPreferences.Editor editor_1 = sp.edit();
            editor_1.putString("VoiceState", stateName);
            editor_1.apply();
        } catch (Exception e2) {
        }
    }

    /**
     * Posts message 8030 with the command string as its object and, if given, the first bundle as
     * data.
     */
    private void sendCommand(String stateName, Bundle... optionalBundle) {
        AppLog.info("jordan", "SC_ThirdParty_Cmd");
        Message msg = Message.obtain(null, 8030, stateName);
        if (optionalBundle.length > 0) {
            msg.setData(optionalBundle[0]);
        }
        messageHandler.sendMessage(msg);
        return;
    }
}
