/*
 * Runs the main recording screen. It binds the record, pause, stop, done and retry controls and
 * sends their clicks to a remote recorder reached through serviceConnection.recorder. It then
 * redraws buttons, labels, menu items, the timer and the two wave views from the integer state
 * that recorder reports. refreshState is the central step: it reads the state, dispatches to one
 * of the show*State methods and restarts updateTimer, which reposts itself on the handler and
 * stops recording once the configured hour limit is reached. Lifecycle callbacks manage the
 * foreground flag, the wave animation and the wake lock. The activity passes in the connection
 * through setServiceConnection and receives start, stop and list-refresh notices through
 * RecordCallbacks.
 */
package com.teltario.soundrecorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.soundrecorder.audio.AudioConfig;
import com.teltario.soundrecorder.audio.FeatureUtils;
import com.teltario.soundrecorder.audio.OutputConfig;
import com.teltario.soundrecorder.dialog.DeleteDialogFragment;
import com.teltario.soundrecorder.dialog.FeedbackDialog;
import com.teltario.soundrecorder.settings.SettingsActivity;
import com.teltario.soundrecorder.state.PlayerState;
import com.teltario.soundrecorder.state.StateNames;
import com.teltario.soundrecorder.ui.WaveBackView;
import com.teltario.soundrecorder.ui.WaveMainView;
import com.teltario.soundrecorder.util.FeedbackUtils;
import com.teltario.soundrecorder.util.KeyguardActions;
import com.teltario.soundrecorder.util.ManagerMode;
import com.teltario.soundrecorder.util.common.AudioBuffer;
import com.teltario.soundrecorder.util.common.DeviceUtils;
import com.teltario.soundrecorder.util.common.NotificationHelper;
import com.teltario.soundrecorder.util.common.PreferenceHelper;

import java.util.Locale;

public class RecordMainFragment extends Fragment implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {

  private static final String LOGTAG = "RecordMainFragment";

  private static final String TAG_DIALOG = "TAG_DIALOG";

  SoundRecorderActivity.ServiceRef serviceRef = null;

  ImageView recordButton;
  ImageView pauseButton;
  ImageView stopButton;

  View doneButton;
  View retryButton;

  LinearLayout retryLayout;
  LinearLayout doneLayout;

  private Animation blinkAnimation;
  private View animatedView;

  private MenuItem listItem;
  private MenuItem deleteOkItem;
  private MenuItem cancelItem;
  private MenuItem settingItem;
  private MenuItem feedbackItem;
  private MenuItem deleteItem;
  private MenuItem sortByItem;

  TextView stateMessageView;
  TextView timerView;
  TextView fileNameView;
  TextView labelView;

  /**
   * Static, so all fragment instances share it and it outlives recreation. updateTimer sets it
   * when the hour limit stops recording; showIdleState and onRecordingSaved then show the limit
   * message. startRecording and clearStateMessage reset it.
   */
  static boolean maxTimeReached = false;

  private String currentFileName;

  RelativeLayout timerLayout;

  /**
   * True while the user drags the seek bar, between onStartTrackingTouch and onStopTrackingTouch;
   * updateTimer reads it in states 2002 and 2005.
   */
  boolean seeking = false;

  /**
   * Set when recording could not start or ran out of remaining time. Cleared when the state
   * becomes 2001 or 2002, and saved as "sample_ed" in onSaveInstanceState.
   */
  boolean recordingEnded = false;
  /**
   * Set when the delete dialog returns RESULT_OK. onRecordingSaved then deletes the file instead
   * of announcing it, and clears the flag.
   */
  boolean pendingDelete = false;

  // for storage
  String errorMessage = null;
  long maxFileSize = -1; // no limit
  boolean storageAvailable = true;
  /**
   * Inverted flag: false means errorMessage is waiting to be shown in a dialog on the next idle
   * refresh. showIdleState shows it and sets the flag back to true.
   */
  boolean errorDialogPending = true;
  boolean storageFull;
  ActivityManager activityManager;

  /**
   * Static and created once by acquireWakeLock. It is not reference counted, so a single release
   * undoes any number of acquire calls. The acquire calls are in onStateUpdate and onResume.
   */
  static PowerManager.WakeLock wakeLock = null;
  static Bundle stateBundle;
  Context context;
  /**
   * Set in onAttach only if the activity implements RecordCallbacks; otherwise it stays null.
   */
  RecordCallbacks callbacks;
  SoundRecorderActivity.RecorderConnection serviceConnection = null;

  private CheckBox skipCheckBox;
  final int defaultMode = 1;

  private WaveMainView mMainWaveView;
  private boolean mMainWaveRunning = false;

  private WaveBackView mBackWaveView;
  private boolean mBackWaveRunning = false;
  /**
   * True from onStart until onPause. While true, isRecorderForeground answers without querying the
   * task list.
   */
  private boolean mForeground = false;
  /**
   * When false, onCreateOptionsMenu keeps the delete item hidden in the combined
   * recorder-and-manager layout.
   */
  private boolean mShowDeleteMenu = true;
  private Runnable mPendingRunnable;

  /**
   * Hours, minutes and seconds, each zero-padded to two digits, as used by updateTimer.
   */
  final String timeFormat = "%02d:%02d:%02d";
  final Handler handler = new Handler();

  /**
   * Posted to handler by updateTimer itself, which forms a self-repeating timer loop; onDestroy
   * removes it with removeCallbacksAndMessages.
   */
  Runnable updateTimerRunnable = new Runnable() {
    public void run() {
      updateTimer();
    }
  };

  /**
   * Forces the next updateTimer call to write the timer text even when the time is zero.
   * refreshState sets it to true before each call.
   */
  private boolean timerInitialized = true;
  private boolean pausedOnce = true;

  private void stopMainWaveAnimator() {
  }

  private void stopBackWaveAnimator() {
  }

  /**
   * Copies the main wave's running flag to the back wave so the two views agree after onResume.
   */
  private void syncBackWave() {
    if (mMainWaveView == null) {
      return;
    }
    if (mBackWaveView == null) {
      return;
    }

    mBackWaveView.set_run(mMainWaveView.get_run());
  }

  /**
   * The guard checks the main view, not the back view, so mBackWaveView is assumed bound whenever
   * mMainWaveView is. mBackWaveRunning prevents a second start.
   */
  private void startBackWave() {
    if (mMainWaveView == null) {
      return;
    }
    if (mBackWaveRunning) {
      return;
    }

    mBackWaveView.set_run(true);
    mBackWaveRunning = true;
  }

  /**
   * Starts both views only when the recorder screen counts as foreground. Otherwise
   * mMainWaveRunning stays false, and a later refreshState or onResume can try again.
   */
  private void startMainWave() {
    if (mMainWaveView == null) {
      return;
    }
    if (mMainWaveRunning) {
      return;
    }

    if (isRecorderForeground()) {
      mMainWaveView.set_run(true);
      mMainWaveRunning = true;
      mBackWaveView.set_run(true);
    }
  }

  /**
   * Resets the main wave's count to 0 so the next start begins empty. Like startMainWave, it acts
   * only when isRecorderForeground is true.
   */
  public void stopMainWave() {
    if (mMainWaveView == null) {
      return;
    }

    if (isRecorderForeground()) {
      mMainWaveView.set_run(false);
      mMainWaveView.setCount(0);
      mMainWaveRunning = false;
      mBackWaveView.set_run(false);
    }
  }

  private void stopAllWaves() {
    stopMainWaveAnimator();
    stopBackWaveAnimator();
  }

  /**
   * Fades the animated view, the timer after bindViews, between 10% and full opacity. Each leg
   * takes 700 ms and reverses forever, so one full pulse takes 1.4 s. cancel before start restarts
   * the cycle from the beginning when the blink is already running.
   */
  public void startBlink() {
    if (blinkAnimation == null) {
      blinkAnimation = new AlphaAnimation(0.1f, 1f);
    }
    if (blinkAnimation == null || animatedView == null) {
      return;
    }
    animatedView.setAnimation(blinkAnimation);
    blinkAnimation.setDuration(700);
    blinkAnimation.setRepeatCount(Animation.INFINITE);
    blinkAnimation.setRepeatMode(Animation.REVERSE);
    blinkAnimation.cancel();
    blinkAnimation.start();
  }

  public void setAnimatedView(View view) {
    animatedView = view;
  }

  /**
   * Both the animation and the view's attached animation are cleared, so the view returns to full
   * opacity.
   */
  public void stopBlink() {
    if (blinkAnimation != null) {
      blinkAnimation.cancel();
    }
    if (animatedView != null) {
      animatedView.clearAnimation();
    }
  }

  private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.recordmain, container, false);
  }

  /**
   * Only creates the lock; acquiring happens later in onStateUpdate or onResume, with a timeout.
   * Devices that do not use a wake lock go through KeyguardActions instead.
   */
  private void acquireWakeLock() {
    if (DeviceUtils.useWakeLock(getActivity())) {
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) getActivity()
            .getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
            "SoundRecorderActivity");
        wakeLock.setReferenceCounted(false);
      }
    } else if (DeviceUtils.useKeyguardLock()) {
      KeyguardActions.acquire(getActivity());
    }
  }

  private void prepareRecordingLock() {
    acquireWakeLock();
  }

  /**
   * Mirrors acquireWakeLock and picks the same branch from DeviceUtils. The wake lock is released
   * only if it is held, which avoids the exception that release throws on a lock that is not held.
   */
  private void releaseWakeLock() {
    if (DeviceUtils.useWakeLock(getActivity())) {
      if ((wakeLock != null) && (wakeLock.isHeld())) {
        wakeLock.release();
      }
    } else if (DeviceUtils.useKeyguardLock()) {
      KeyguardActions.release(getActivity());
    }
  }

  /**
   * Both pause and resume rely on serviceConnection already being set; a null connection throws
   * here.
   */
  private void pauseRecording() throws RemoteException {
    serviceConnection.recorder.pause();
  }

  public void resumeRecording() throws RemoteException {
    stopBlink();
    serviceConnection.recorder.resume();
  }

  /**
   * The service reports each state change here. In states 2001 and 2002 the blink stops, stale end
   * and error flags are cleared and the wake lock is held with a timeout. Any other state releases
   * it. refreshState then redraws the screen for the new state.
   */
  public void onStateUpdate(int state) {
    if (state != 2002 && state != 2001) {
      releaseWakeLock();
    } else {
      stopBlink();
      recordingEnded = false;
      errorMessage = null;
      if (DeviceUtils.useWakeLock(getActivity())) {
        if (wakeLock != null) {
          // six hours
          wakeLock.acquire(21600000L);
        }
      } else {
        DeviceUtils.useKeyguardLock();
      }
    }
    refreshState();
  }

  /**
   * Also gives the main wave view the recorder so it can read from it. onConfigurationChanged
   * repeats this step after the views are rebuilt.
   */
  public void setServiceConnection(SoundRecorderActivity.RecorderConnection service) {
    serviceConnection = service;
    if (mMainWaveView != null) {
      mMainWaveView.setmService(serviceConnection.recorder);
    }
  }

  /**
   * In manager mode the delete-confirm and cancel items show while delete, settings and feedback
   * hide; leaving manager mode reverses this. Feedback shows only if FeedbackUtils reports it
   * available. The parameter is flipped in place, so the later calls see the inverse value. States
   * 2004 and 2001 then hide settings and delete regardless of mode.
   */
  void setManagerMode(boolean isManagerMode) {
    if (deleteItem != null) {
      deleteOkItem.setVisible(isManagerMode);
      cancelItem.setVisible(isManagerMode);
      isManagerMode = !isManagerMode;
      deleteItem.setVisible(isManagerMode);
      settingItem.setVisible(isManagerMode);
      if (FeedbackUtils.isFeedbackAvailable((Context) getActivity())) {
        feedbackItem.setVisible(isManagerMode);
      } else {
        feedbackItem.setVisible(false);
      }
    }
    if (serviceConnection == null) {
      return;
    }
    if (serviceConnection.recorder != null) {
      try {
        int state = serviceConnection.recorder.getState();
        if (state == 2004 || state == 2001) {
          if (settingItem != null) {
            settingItem.setVisible(false);
            deleteItem.setVisible(false);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Checks the cheap mForeground flag first, then falls back to the base activity of the top
   * running task, compared by class name against the two recorder activities. Any failure, such as
   * an empty task list or a detached fragment, is logged and counts as not foreground.
   */
  public boolean isRecorderForeground() {
    if (mForeground) {
      return true;
    }

    try {
      activityManager = (ActivityManager) getActivity().getSystemService(
          Context.ACTIVITY_SERVICE);
      ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager
          .getRunningTasks(1).get(0);
      String foregroundAcivityName = foregroundTaskInfo.baseActivity
          .getClassName();
      if (foregroundAcivityName
          .equals("com.teltario.soundrecorder.SoundRecorderActivity") ||
          foregroundAcivityName.equals("com.teltario.soundrecorder.AsusRecorder")) {
        return true;
      }
    } catch (Exception e) {
      Log.e(LOGTAG, "isRecorderActivityForeground exception: ", e);
    }
    return false;
  }

  /**
   * Unlike isRecorderForeground, this compares the top activity rather than the task's base
   * activity, and it ignores mForeground.
   */
  public boolean isActivityForeground(String activityName) {
    try {
      activityManager = (ActivityManager) getActivity().getSystemService(
          Context.ACTIVITY_SERVICE);
      ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager
          .getRunningTasks(1).get(0);
      String foregroundAcivityName = foregroundTaskInfo.topActivity
          .getClassName();
      if (foregroundAcivityName.equals(activityName)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(LOGTAG, "isForgroundActivityException: ", e);
    }
    return false;
  }

  /**
   * Returns quietly until the connection, the recorder and an activity with an intent all exist,
   * so early lifecycle calls are harmless.
   */
  public void refreshState() {
    if (serviceConnection == null
        || serviceConnection.recorder == null
        || getActivity() == null
        || getActivity().getIntent() == null) {
      return;
    }
    final Intent intent = getActivity().getIntent();
    try {
      final int state = serviceConnection.recorder.getState();

      // State 2000 keeps the cached name; showIdleState clears it when the sample is empty.
      if (state != 2000) {
        updateFileNameFromService();
      }
      // The main wave runs only in state 2001; every other state stops it before the
      // state-specific view is drawn.
      if (state == 2001) {
        startMainWave();
      } else {
        stopMainWave();
      }

      switch (state) {
        case 2000:
          showIdleState(intent);
          break;

        case 2001:
          refreshRecordingState();
          break;

        case 2002:
          hideStateMessage();
          break;

        case 2003:
          onIdleState();
          break;

        case 2004:
          showStoppedState(true);
          break;

        case 2005:
          hideFileName();
          break;

        default:
          break;
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    // Resetting timerInitialized makes the updateTimer call below write the timer text once, even
    // at 00:00:00. That call also restarts the repost loop in the timer states.
    timerInitialized = true;
    updateTimer();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags on a visible bar seek the recorder; programmatic progress updates pass
    // through without effect.
    if (fromUser && seekBar.isShown()) {
      try {
        serviceConnection.recorder.seekTo(progress);
        updateTimer();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // toggleSeekPause is called here unconditionally. onStopTrackingTouch calls it again only if
    // the state is 2002 when the drag ends.
    try {
      seeking = true;
      serviceConnection.recorder.toggleSeekPause();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    try {
      seeking = false;
      if (serviceConnection.recorder.getState() == 2002) {
        serviceConnection.recorder.toggleSeekPause();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Redraws the idle screen. It restores menu items for the layout mode, drops the file name for
   * an empty sample and reports code 3002 for a negative length. It also rechecks storage that was
   * full, shows any pending error or storage-full dialogs and resets the buttons to a single
   * record button.
   */
  private void showIdleState(Intent intent) throws RemoteException {
    if (settingItem != null) {
      settingItem.setVisible(true);
      if (feedbackItem != null) {
        feedbackItem.setVisible(FeedbackUtils.isFeedbackAvailable((Context) getActivity()));
      }
      final SoundRecorderActivity.LayoutMode layoutMode = DeviceUtils.getLayoutMode(context);
      if (layoutMode == SoundRecorderActivity.LayoutMode.RecorderLayout) {
        listItem.setVisible(true);
      } else {
        deleteItem.setVisible(true);
      }
    }

    fileNameView.setVisibility(View.INVISIBLE);
    if (serviceConnection.recorder.getSampleLength() == 0) {
      currentFileName = "";
    } else if (serviceConnection.recorder.getSampleLength() < 0) {
      showRecorderError(3002);
    }

    stateMessageView.setVisibility(View.GONE);
    // storageAvailable is cleared only by a failed startRecording. It is restored here once
    // hasSpaceFor passes; until then the state message shows errorMessage.
    if (!storageAvailable) {
      DeviceUtils.StorageType storageType = DeviceUtils
          .getStorageType(context.getApplicationContext());
      // 1 only for a removable SD card, else 0
      int storageLocation = 0;
      if (!storageType.equals(DeviceUtils.StorageType.INTER_STORAGE)
          && storageType.equals(DeviceUtils.StorageType.REMOVER_SD_CARD)) {
        storageLocation = 1;
      }
      if (serviceConnection.recorder.hasSpaceFor(storageLocation)) {
        storageAvailable = true;
      } else {
        showStateMessage();
      }
    }

    if (!errorDialogPending) {
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.app_name)
          .setMessage(errorMessage)
          .setPositiveButton(R.string.button_ok, null)
          .setCancelable(false)
          .show();

      errorDialogPending = true;
    }

    // The storage-full flag comes from the activity's launch intent, so this dialog appears on
    // every idle refresh for as long as that intent carries the extra.
    storageFull = intent.getBooleanExtra("isStorageFullFlag", false);
    if (storageFull) {
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.app_name)
          .setMessage(R.string.storage_is_full)
          .setPositiveButton(R.string.button_ok, null)
          .setCancelable(false)
          .show();
    }

    // After a time-limit stop the idle screen keeps the limit message and refreshes the list;
    // otherwise the timer resets to zero.
    if (maxTimeReached) {
      fileNameView.setVisibility(View.INVISIBLE);
      showMaxTimeLimit();
      callbacks.refreshList();
    } else {
      timerView.setText(DeviceUtils.formatTime(0L));
    }
    // Fallback so the timer never shows empty text.
    if (timerView.getText() == null || timerView.getText().length() == 0) {
      timerView.setText(DeviceUtils.formatTime(0L));
    }
    doneLayout.setVisibility(View.INVISIBLE);
    retryLayout.setVisibility(View.INVISIBLE);
    recordButton.setVisibility(View.VISIBLE);
    pauseButton.setVisibility(View.GONE);
    labelView.setText(getString(R.string.btn_record));
    stopButton.setVisibility(View.GONE);

    if (DeviceUtils.getLayoutMode(context) == SoundRecorderActivity.LayoutMode.RecorderLayout
        && listItem != null) {
      listItem.setVisible(true);
    }

    stopBlink();
    if (ManagerMode.isManagerMode()) {
      hideDeleteItems();
    }
  }

  /**
   * Used for state 2001. With the keyguard enabled, the choice depends on whether the service
   * already has a recorded file: a recorded file leads to the done view and none to the pause-only
   * recording view. Without the keyguard, the ready view with done and retry is used.
   */
  private void refreshRecordingState() {
    boolean hasRecordedFile = false;
    try {
      hasRecordedFile = serviceConnection.recorder.hasRecordedFile();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (DeviceUtils.isKeyguardEnabled()) {
      if (hasRecordedFile) {
        showDoneState();
      } else {
        showRecordingView();
      }
    } else {
      showReadyState();
    }
  }

  private void showRecordingView() {
    if (settingItem != null) {
      settingItem.setVisible(false);
      listItem.setVisible(false);
      deleteItem.setVisible(false);
    }
    updateFileLabel();
    recordButton.setVisibility(View.GONE);
    stopButton.setVisibility(View.GONE);
    pauseButton.setVisibility(View.VISIBLE);
    fileNameView.setVisibility(View.INVISIBLE);
    doneLayout.setVisibility(View.INVISIBLE);
    retryLayout.setVisibility(View.INVISIBLE);
    labelView.setText(getString(R.string.btn_pause));
  }

  /**
   * Builds the label from the sample path through DeviceUtils. A call recording is instead
   * labelled with the call-record string, a hyphen and the call number. Any failure, including a
   * missing service, leaves the previous name and text unchanged.
   */
  private void updateFileLabel() {
    try {
      String path = serviceConnection.recorder.getSamplePath();
      String type = DeviceUtils.getFileName(path);
      String fname = DeviceUtils.getDisplayName(type);
      if (serviceConnection.recorder.isCallRecording()) {
        currentFileName = getString(R.string.savecallrecord) + "-"
            + serviceConnection.recorder.getCallNumber();
      } else {
        currentFileName = fname;
      }
      fileNameView.setText(currentFileName);

    } catch (Exception e) {
    }
  }

  /**
   * Used for state 2005: the name text is refreshed but kept invisible.
   */
  private void hideFileName() {
    fileNameView.setVisibility(View.INVISIBLE);
    fileNameView.setText(currentFileName);
  }

  private void showReadyState() {
    try {
      String timeText = serviceConnection.recorder.getTimeText();
      timerView.setText(timeText);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    recordButton.setVisibility(View.VISIBLE);
    pauseButton.setVisibility(View.GONE);
    stopButton.setVisibility(View.GONE);
    if (settingItem != null) {
      settingItem.setVisible(false);
      listItem.setVisible(false);
    }

    fileNameView.setVisibility(View.INVISIBLE);
    fileNameView.setText(currentFileName);
    updateFileLabel();

    doneLayout.setVisibility(View.VISIBLE);
    retryLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Drawn for state 2004 with showDelete true. The timer then blinks and the label is not rebuilt;
   * with false the label is rebuilt and nothing blinks.
   */
  private void showStoppedState(boolean showDelete) {
    doneLayout.setVisibility(View.VISIBLE);
    retryLayout.setVisibility(View.VISIBLE);
    labelView.setText(getString(R.string.btn_record));
    try {
      String timeText = serviceConnection.recorder.getTimeText();
      timerView.setText(timeText);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    recordButton.setVisibility(View.VISIBLE);
    stopButton.setVisibility(View.GONE);
    pauseButton.setVisibility(View.GONE);
    listItem.setVisible(false);
    deleteItem.setVisible(false);
    fileNameView.setVisibility(View.INVISIBLE);
    fileNameView.setText(currentFileName);
    if (showDelete) {
      startBlink();
    } else {
      updateFileLabel();
    }
  }

  /**
   * Shows only the stop button, labelled with the done string. The done and retry layouts and the
   * menu items are hidden.
   */
  private void showDoneState() {
    try {
      String timeText = serviceConnection.recorder.getTimeText();
      timerView.setText(timeText);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    recordButton.setVisibility(View.GONE);
    pauseButton.setVisibility(View.GONE);
    stopButton.setVisibility(View.VISIBLE);
    if (settingItem != null) {
      settingItem.setVisible(false);
      deleteItem.setVisible(false);
      listItem.setVisible(false);
    }

    fileNameView.setVisibility(View.INVISIBLE);
    fileNameView.setText(currentFileName);

    updateFileLabel();

    doneLayout.setVisibility(View.INVISIBLE);
    retryLayout.setVisibility(View.INVISIBLE);
    labelView.setText(getString(R.string.btn_done));

  }

  private void onIdleState() {
  }

  /**
   * Maps codes 3001 to 3008 to message strings, with 3002, 3003 and 3006 sharing the
   * internal-error text. Any other code only logs and shows no dialog.
   */
  public void showRecorderError(int errorCode) {
    Log.d(LOGTAG, "onRecorderError: " + errorCode);
    Resources res = getResources();
    String message = null;

    switch (errorCode) {
      case 3001:
        message = res.getString(R.string.error_sdcard_access);
        break;
      case 3002:
      case 3003:
      case 3006:
        message = res.getString(R.string.error_app_internal);
        break;
      case 3004:
        message = res.getString(R.string.storage_is_full);
        break;
      case 3005:
        message = res.getString(R.string.error_internal_access);
        break;
      case 3007:
        message = res.getString(R.string.startfail);
        break;
      case 3008:
        message = res.getString(R.string.playfail);
        break;
      default:
        break;
    }

    if (message != null) {
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.app_name)
          .setMessage(message)
          .setPositiveButton(R.string.button_ok, null)
          .setCancelable(false)
          .show();
    }
  }

  private void showStateMessage() {
    stateMessageView.setText(errorMessage);
    stateMessageView.setVisibility(View.VISIBLE);
  }

  /**
   * The default limit is the last entry of the preference value array, used when the user never
   * set "maxRecordingTime". The formatted text is also kept in errorMessage.
   */
  private void showMaxTimeLimit() {
    String[] values = getResources().getStringArray(
        R.array.maxRecordingTimeValue_list_preference);
    String defaultValue = values[(values.length - 1)];
    String maxTime = PreferenceHelper.readString(context, "maxRecordingTime", defaultValue);
    errorMessage = getResources().getString(
        R.string.max_time_limit, maxTime);
    stateMessageView.setText(errorMessage);
    stateMessageView.setVisibility(View.VISIBLE);
  }

  /**
   * Also ends the time-limit condition, but only once the view is bound.
   */
  private void clearStateMessage() {
    if (stateMessageView != null) {
      maxTimeReached = false;
      stateMessageView.setVisibility(View.GONE);
    }
  }

  private void hideStateMessage() {
    stateMessageView.setVisibility(View.GONE);
  }

  private void hideAllMenuItems() {
    if (deleteItem != null) {
      deleteItem.setVisible(false);
      cancelItem.setVisible(false);
      deleteOkItem.setVisible(false);
    }

    if (sortByItem != null) {
      sortByItem.setVisible(false);
    }
  }

  /**
   * Sends the "pause" command broadcast on the standard music-service action, so a player
   * listening for it stops before recording begins.
   */
  private void pauseMusicPlayback() {
    Intent intent = new Intent("com.android.music.musicservicecommand");
    intent.putExtra("command", "pause");
    getActivity().sendBroadcast(intent);
  }

  /**
   * Skips the dialog and records at once when "skipMessage" was stored as "checked". Otherwise the
   * Allow button saves the checkbox choice and starts recording.
   */
  private void showConsentDialog() {
    final String message = PreferenceHelper.getInstance(context)
        .getString("skipMessage", "NOT checked");
    if (message.equals("checked")) {
      try {
        startRecording();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
    View menu_checkbox = LayoutInflater.from(context).inflate(
        R.layout.recorder_checkbox, null);
    skipCheckBox = (CheckBox) menu_checkbox.findViewById(R.id.skip);
    final AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.app_name)
        .setMessage(R.string.cta_msg_sound_recorder)
        .setView(menu_checkbox)
        .setPositiveButton(R.string.cta_btn_allow,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                String message = skipCheckBox.isChecked() ? "checked" : "NOT checked";
                PreferenceHelper.getInstance(context).put("skipMessage", message);
                try {
                  startRecording();
                } catch (Exception e) {
                  e.printStackTrace();
                }
                dialog.dismiss();
              }
            })
        .setNegativeButton(R.string.cta_btn_deny,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            }).setCancelable(true).create();
    // Ticking the skip box disables Deny, so the skip choice can only be saved with Allow.
    skipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
                                   boolean isChecked) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(
            !isChecked);
      }
    });
    dialog.show();
  }

  /**
   * The recorder is prepared and the lock created before the storage check, then the flags are
   * reset. An unmounted medium or a lack of space sets recordingEnded and errorMessage, and the
   * final refreshState redraws the screen. The success branch returns early without refreshing;
   * the state change the service reports through onStateUpdate redraws it instead.
   */
  public void startRecording() throws RemoteException {
    callbacks.onBeforeRecord();

    stopBlink();
    callbacks.onPrepareRecord();
    serviceConnection.recorder.prepare();
    prepareRecordingLock();
    maxTimeReached = false;
    errorDialogPending = true;

    DeviceUtils.StorageType storageType = DeviceUtils
        .getStorageType(context.getApplicationContext());
    // 1 only for a removable SD card, else 0
    int location = 0;
    if (!storageType.equals(DeviceUtils.StorageType.INTER_STORAGE)
        && storageType.equals(DeviceUtils.StorageType.REMOVER_SD_CARD)) {
      location = 1;
    }

    if (!Environment.getExternalStorageState()
        .equals(Environment.MEDIA_MOUNTED)) {
      recordingEnded = true;
      errorDialogPending = false;
      errorMessage = getResources()
          .getString(R.string.insert_sd_card);
    } else if (serviceConnection.recorder.hasSpaceFor(location)) {
      pauseMusicPlayback();

      AudioBuffer audioBuffer = AudioBuffer.getInstance();
      AudioConfig.AudioFormat outputFormat = FeatureUtils
          .getOutputFormat(getActivity());
      OutputConfig parameters = null;
      // Bit rate depends on the format. AMR uses 12800 and AAC_HIGH uses 192000. AAC and AAC_V2
      // use twice the shared buffer size, and PCM uses sixteen times it: a buffer of 4096 gives
      // 8192 or 65536. Any other format throws before an output file is set.
      if (AudioConfig.AudioFormat.AMR.equals(outputFormat)) {
        serviceConnection.recorder.setBitRate(12800);
        parameters = new OutputConfig(false, AudioConfig.AudioFormat.AMR, null);
      } else if (AudioConfig.AudioFormat.AAC.equals(outputFormat)) {
        serviceConnection.recorder.setBitRate(audioBuffer
            .getBufferSize() * 2);
        parameters = new OutputConfig(false, AudioConfig.AudioFormat.AAC, null);
      } else if (AudioConfig.AudioFormat.PCM.equals(outputFormat)) {
        serviceConnection.recorder.setBitRate(audioBuffer
            .getBufferSize()
            * 2
            * 2
            * 4);
        parameters = new OutputConfig(false, AudioConfig.AudioFormat.PCM, null);
      } else if (AudioConfig.AudioFormat.AAC_V2.equals(outputFormat)) {
        serviceConnection.recorder.setBitRate(audioBuffer
            .getBufferSize() * 2);
        parameters = new OutputConfig(false, AudioConfig.AudioFormat.AAC_V2, null);
      } else if (AudioConfig.AudioFormat.AAC_HIGH.equals(outputFormat)) {
        serviceConnection.recorder.setBitRate(192000);
        parameters = new OutputConfig(false, AudioConfig.AudioFormat.AAC_HIGH, null);
      } else {
        throw new IllegalArgumentException("Invalid output file type requested");
      }
      try {
        serviceConnection.recorder.setOutputFile(parameters.flag,
            parameters.format.name(), parameters.path);
      } catch (RemoteException e2) {
        e2.printStackTrace();
      }
      // Applies a size cap to the current sample path only when one was configured.
      if (maxFileSize != -1) {
        try {
          serviceConnection.recorder.setMaxFileSize(
              serviceConnection.recorder.getSamplePath(), maxFileSize);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      if (callbacks != null) {
        callbacks.onRecordStarted();
      }
      return;
    } else {
      storageAvailable = false;
      recordingEnded = true;
      errorMessage = getResources().getString(R.string.storage_is_full);
    }
    refreshState();
  }

  /**
   * Finishes a recording left in state 2005 or 2002, clears the sound-to-phone flag and stops the
   * recorder. It then blocks the calling thread for 450 ms. The combined layout afterwards
   * refreshes the list and switches layout in place; the other layout resets the player state and
   * opens RecordingListActivity. All exceptions are printed and swallowed.
   */
  public void stopRecording() {
    callbacks.onRecordStopped();
    try {
      int state = serviceConnection.recorder.getState();
      if (state == 2005 || state == 2002) {
        serviceConnection.recorder.finishIfStopped();
      }
      PreferenceHelper.getInstance(getActivity()).put(
          "SOUND_TO_PHONE_STOP", Boolean.valueOf(false));
      serviceConnection.recorder.stopRecording();
      SoundRecorderActivity.LayoutMode layoutMode = DeviceUtils.getLayoutMode(context);
      Thread.sleep(450);
      if (layoutMode == SoundRecorderActivity.LayoutMode.RecorderAndManagerLayout) {
        callbacks.refreshList();
        callbacks.switchLayout(SoundRecorderActivity.LayoutMode.RecorderAndManagerLayout);
      } else {
        serviceConnection.recorder
            .setPlayerState(PlayerState.PLAYER_STATE_UNKNOWN.toString());
        startActivity(new Intent(getActivity(), RecordingListActivity.class));
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears the service's current sample. onActivityResult calls it after a confirmed delete;
   * onRecordingSaved later deletes the file itself.
   */
  public void commitRecording() {
    try {
      serviceConnection.recorder.clearSample();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the cancel request before the delete dialog opens; onActivityResult clears it again if
   * the dialog is cancelled.
   */
  public void cancelRecording() throws RemoteException {
    if (serviceConnection.recorder != null) {
      serviceConnection.recorder.setCancelRequested(true);
    }
  }

  /**
   * Clears the sound-to-phone flag before the list opens, the same flag stopRecording clears.
   */
  public void openRecordingList() {
    clearStateMessage();
    PreferenceHelper.getInstance(getActivity()).put(
        "SOUND_TO_PHONE_STOP", Boolean.valueOf(false));
    startActivity(new Intent(getActivity(), RecordingListActivity.class));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 200 is the request code that showDeleteDialog gives the delete dialog as its target.
    // RESULT_OK marks the sample for deletion, clears it and resets the buttons to record.
    // RESULT_CANCELED withdraws the cancel request so recording can go on.
    if (requestCode == 200) {
      if (resultCode == Activity.RESULT_OK) {
        pendingDelete = true;
        commitRecording();
        stopBlink();
        recordButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        fileNameView.setVisibility(View.INVISIBLE);
        callbacks.onRecordStopped();
      } else if (resultCode == Activity.RESULT_CANCELED) {
        if (serviceConnection.recorder != null) {
          try {
            serviceConnection.recorder.setCancelRequested(false);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The activity is kept as the context for preferences, layout mode and dialogs. A failed cast
    // is ignored, so callbacks stays null.
    context = activity;
    try {
      callbacks = (RecordCallbacks) activity;
    } catch (ClassCastException ignored) {
    }
  }

  @Override
  public void onClick(View view) {
    // Clicks are dropped when the view is disabled, when the service is not connected, or within
    // 500 ms of the last accepted click. lastClickTime uses elapsed realtime, so clock changes do
    // not affect the check.
    if (!view.isEnabled()) {
      Log.i(LOGTAG, "button is not enable");
      return;
    }
    if (serviceConnection == null || serviceConnection.recorder == null) {
      Log.i(LOGTAG, "service has been disconnected");
      return;
    }
    long nowTime = SystemClock.elapsedRealtime();
    long intervalTime = nowTime - lastClickTime;
    // ignore repeated clicks within 500 ms
    if (intervalTime < 500) {
      Log.i(LOGTAG, "onClick interval < 500ms, discard this event: " +
          getResources().getResourceEntryName(view.getId()) + ", "
          + nowTime + ", " + lastClickTime);
      return;
    }
    lastClickTime = SystemClock.elapsedRealtime();
    try {
      switch (view.getId()) {
        case R.id.txt_choose_btn_recorder:
          Log.i(LOGTAG, "click btn_recorder");
          // The record button starts a new recording from state 2000, after consent on CTA builds,
          // and resumes from state 2004. It does nothing in other states.
          final int state = serviceConnection.recorder.getState();
          switch (state) {
            case 2000:
              if (DeviceUtils.isCtaBuild()) {
                showConsentDialog();
                return;
              }
              Log.i(LOGTAG, "++doRecord()");
              startRecording();
              Log.i(LOGTAG, "--doRecord()");
              break;
            case 2004:
              Log.i(LOGTAG, "++doResume()");
              resumeRecording();
              Log.i(LOGTAG, "--doResume()");
              break;
            default:
              Log.i(LOGTAG, "not in STATE_RECORDING_PAUSED or STATE_IDLE state, do nothing");
              break;
          }
          break;
        case R.id.txt_choose_btn_pause:
          Log.i(LOGTAG, "++click btn_pause, doPause()");
          pauseRecording();
          Log.i(LOGTAG, "--click btn_pause, doPause()");
          break;
        case R.id.img_choose_btn_done:
        // The done and stop buttons share the stop path; afterwards the back wave stops unless the
        // combined layout is active.
        case R.id.txt_stop:
          Log.i(LOGTAG, "++click stop or btn_pause, doStopRecord()");
          stopRecording();
          Log.i(LOGTAG, "--click stop or btn_pause, doStopRecord()");
          stopBackWaveIfManager();
          break;
        // Retry marks the recording as cancelled, then asks for confirmation. The dialog's result
        // returns through onActivityResult with code 200.
        case R.id.img_choose_btn_retry:
          Log.i(LOGTAG, "++click btn_retry, doCancel()");
          cancelRecording();
          Log.i(LOGTAG, "--click btn_retry, doCancel()");
          showDeleteDialog(200);
          break;
        default:
          break;
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mMainWaveView != null) {
      if (serviceConnection != null) {
        mMainWaveView.setmService(serviceConnection.recorder);
      }
    }
    updateLayoutSizes();
    refreshState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed for onCreateOptionsMenu to run, which is where every menu item field is captured.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    listItem = menu.findItem(R.id.menu_list);
    deleteOkItem = menu.findItem(R.id.menu_deleteok);
    cancelItem = menu.findItem(R.id.menu_cancel);
    settingItem = menu.findItem(R.id.menu_setting);
    feedbackItem = menu.findItem(R.id.menu_feedback);
    String titleString = DeviceUtils.getAppString(context, "com.teltario.userfeedback",
        "uf_sdk_feedback_and_help");
    if (titleString != null) {
      feedbackItem.setTitle(titleString);
    }
    deleteItem = menu.findItem(R.id.menu_delete);
    sortByItem = menu.findItem(R.id.menu_sortby);
    SoundRecorderActivity.LayoutMode layoutMode = DeviceUtils.getLayoutMode(context);
    if (layoutMode == SoundRecorderActivity.LayoutMode.RecorderAndManagerLayout) {
      if (listItem != null) {
        listItem.setVisible(false);
        deleteItem.setVisible(true);
        cancelItem.setVisible(false);
        deleteOkItem.setVisible(false);
        if (!mShowDeleteMenu) {
          deleteItem.setVisible(false);
        }
      }
    } else {
      hideAllMenuItems();
    }
    feedbackItem.setVisible(FeedbackUtils.isFeedbackAvailable((Context) getActivity()));

    if (serviceConnection == null) {
      return;
    }
    if (serviceConnection.recorder != null) {
      try {
        int state = serviceConnection.recorder.getState();
        if (state == 2004 || state == 2001) {
          if (listItem != null) {
            listItem.setVisible(false);
            settingItem.setVisible(false);
            deleteItem.setVisible(false);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflateLayout(inflater, container);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removing every callback stops both the timer loop and any pending shortcut retry before the
    // lock and the animations are torn down.
    handler.removeCallbacksAndMessages(null);
    SoundRecorderService.isServiceRunning = false;
    releaseWakeLock();
    stopMainWave();
    stopBackWaveIfManager();
    stopAllWaves();
    stopBlink();

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    clearStateMessage();
    switch (item.getItemId()) {
      case R.id.menu_setting:
        startActivity(new Intent(getActivity()
            .getApplicationContext(), SettingsActivity.class));
        return true;
      case R.id.menu_list:
        openRecordingList();
        return true;
      case R.id.menu_delete:
        deleteOkItem.setTitle(getString(R.string.manager_delete));
        setManagerMode(true);
        return true;
      case R.id.menu_cancel:
        setManagerMode(false);
        return true;
      case R.id.menu_deleteok:
        break;

      case R.id.menu_feedback: {
        if (DeviceUtils.isCtaBuild()) {
          FeedbackDialog dialog = FeedbackDialog.getInstance();
          dialog.show(context, getActivity());
        } else {
          FeedbackUtils.openFeedback(getActivity());
        }
        break;
      }

      default:
        return false;
    }
    return true;
  }

  @Override
  public void onPause() {
    // mForeground is cleared first, so stopMainWave below decides through the running-task check.
    mForeground = false;
    releaseWakeLock();
    stopMainWave();
    stopBackWaveIfManager();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    startBackWave();
    syncBackWave();
    if (serviceConnection == null) {
      return;
    }
    if (serviceConnection.recorder == null) {
      return;
    }

    try {
      int state = serviceConnection.recorder.getState();
      if (state == 2001 && mMainWaveView != null) {
        if (!mMainWaveView.get_run()) {
          startMainWave();
        }
      }
      if (DeviceUtils.useWakeLock(getActivity())) {
        if (wakeLock == null) {
          return;
        }
        if (state == 2001) {
          // six hours
          wakeLock.acquire(21600000L);
        } else {

          if (wakeLock.isHeld()) {
            wakeLock.release();
          }
        }
      } else {
        DeviceUtils.useKeyguardLock();
      }
    } catch (RemoteException e) {
    }
  }

  @Override
  public void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    if (serviceConnection == null) {
      return;
    }
    if (serviceConnection.recorder == null) {
      return;
    }

    try {
      if (serviceConnection.recorder.getSampleLength() == 0) {
        return;
      }
    } catch (RemoteException e2) {
      e2.printStackTrace();
    }
    Bundle recorderState = new Bundle();
    try {
      if (serviceConnection.recorder.getSamplePath() == null) {
        return;
      }

      recorderState.putString("sample_path",
          serviceConnection.recorder.getSamplePath());
      recorderState.putLong("sample_length",
          serviceConnection.recorder.getSampleLength());
      recorderState.putBoolean("sample_ed", recordingEnded);
      recorderState.putLong("max_file_size", maxFileSize);

      int state = serviceConnection.recorder.getState();
      if (state == 2004 || state == 2001) {
        if (settingItem != null) {
          settingItem.setVisible(false);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    out.putBundle("recorder_state", recorderState);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The fragment counts as foreground from here until onPause, before the first refresh.
    mForeground = true;
    updateFileName();
    updateLayoutSizes();
    refreshState();
  }

  /**
   * A null sample path hides the name view; otherwise both the cache and the text are updated from
   * the path through DeviceUtils.
   */
  private void updateFileName() {
    if (serviceConnection == null) {
      return;
    }
    if (serviceConnection.recorder == null) {
      return;
    }
    if (fileNameView == null) {
      return;
    }
    try {
      String samplePath = serviceConnection.recorder.getSamplePath();
      if (samplePath == null) {
        fileNameView.setVisibility(View.INVISIBLE);
        return;
      }
      String type = DeviceUtils.getFileName(samplePath);
      String fname = DeviceUtils.getDisplayName(type);
      currentFileName = fname;
      fileNameView.setText(fname);
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      fileNameView.setVisibility(View.INVISIBLE);
    }

  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs before bindViews, so at this point it only acts if the menu items were captured
    // earlier.
    hideRecordMenuForManager();
    bindViews(view);
  }

  private void bindViews(View view) {
    stateMessageView = (TextView) view.findViewById(R.id.stateMessage1);
    // Hiding through post applies after the view has been attached, overriding whatever visibility
    // the layout set.
    stateMessageView.post(new Runnable() {

      @Override
      public void run() {
        stateMessageView.setVisibility(View.GONE);
      }

    });
    timerView = (TextView) view.findViewById(R.id.timerView);
    setAnimatedView(timerView);

    fileNameView = (TextView) view.findViewById(R.id.filename);
    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied in pixels;
    // updateLayoutSizes sets it again from another dimension.
    int textSize = (int) this.getResources().getDimension(R.dimen.timetextsize);
    timerView.setTextSize(0, textSize);

    doneButton = view.findViewById(R.id.img_choose_btn_done);
    // A layout without the done button returns early and leaves every later view field null.
    if (doneButton == null) {
      return;
    }
    doneButton.setOnClickListener(this);
    retryButton = view.findViewById(R.id.img_choose_btn_retry);
    retryButton.setOnClickListener(this);

    recordButton = (ImageView) view.findViewById(R.id.txt_choose_btn_recorder);
    recordButton.setOnClickListener(this);
    pauseButton = (ImageView) view.findViewById(R.id.txt_choose_btn_pause);
    pauseButton.setOnClickListener(this);

    stopButton = (ImageView) view.findViewById(R.id.txt_stop);
    stopButton.setOnClickListener(this);

    labelView = (TextView) view.findViewById(R.id.textLabel);
    labelView.setText(getString(R.string.btn_record));

    mMainWaveView = (WaveMainView) view.findViewById(R.id.wave_main_view);
    mBackWaveView = (WaveBackView) view.findViewById(R.id.wave_back_view);
    timerLayout = (RelativeLayout) view.findViewById(R.id.timerViewLayout);
    retryLayout = (LinearLayout) view
        .findViewById(R.id.layout_choose_btn_retry);
    doneLayout = (LinearLayout) view.findViewById(R.id.layout_choose_btn_done);
  }

  /**
   * MODE_MULTI_PROCESS reloads the preferences file on access, so values written by another
   * process, such as the limit set in settings, are read fresh.
   */
  private String getPreference(String key, String defValue) {
    return context.getSharedPreferences("com.teltario.soundrecorder_preferences",
        Context.MODE_MULTI_PROCESS).getString(key,
        defValue);
  }

  /**
   * States 2001, 2002, 2004 and 2005 show the recorder's recording time; others show the sample
   * length. State 2003 returns without touching anything. The text is formatted as hours, minutes
   * and seconds: 3725 gives 3725/60/60 = 1, 3725/60%60 = 2 and 3725%60 = 5, so "01:02:05". The
   * method reposts itself only in those four states and not after the hour limit has been reached.
   */
  private void updateTimer() {
    try {
      if (serviceConnection != null && serviceConnection.recorder != null) {

        int state = serviceConnection.recorder.getState();
        if (state == 2003) {
          return;
        }
        boolean updateTimer = (state == 2001
            || state == 2002
            || state == 2005
            || state == 2004);

        long time = 0;

        if (updateTimer) {
          time = serviceConnection.recorder.getRecordingTime();
        } else {
          time = serviceConnection.recorder.getSampleLength();
        }

        String timeText = String.format(Locale.getDefault(),
            timeFormat, time / 60 / 60,
            time / 60 % 60, time % 60 % 60);

        long delay = 0;
        // States 2004 and 2000 never overwrite the timer here. Other states write it only for a
        // nonzero time or on the first call after refreshState.
        if (state != 2004 && state != 2000) {
          if (time != 0) {
            timerView.setText(timeText);
          }
          if (timerInitialized) {
            timerView.setText(timeText);
            timerInitialized = false;
          }
        }

        // The limit preference is a whole number of hours, compared with the elapsed whole hours.
        // With a limit of 2, recording stops once the time reaches 7200 seconds, and the timer is
        // pinned to "02:00:00".
        int hours = (int) (time / 60 / 60);
        String[] values = getResources().getStringArray(
            R.array.maxRecordingTimeValue_list_preference);
        String defaultValue = values[(values.length - 1)];
        int maxRecordTime = Integer.valueOf(getPreference(
            "maxRecordingTime", defaultValue));
        if (hours == maxRecordTime && updateTimer) {
          // Stop recording because reached max time
          if (state == 2004) {
            return;
          }
          serviceConnection.recorder.stopRecording();
          long maxSeconds = maxRecordTime * 60 * 60;
          final String maxTimeValue = String.format(timeFormat,
              maxSeconds / 60 / 60, maxSeconds / 60 % 60,
              maxSeconds % 60 % 60);
          timerView.setText(maxTimeValue);

          updateTimer = false;
          // If neither recorder activity is on top, the recorder activity is brought back in a new
          // task so the user sees that recording stopped.
          if (!isActivityForeground("com.teltario.soundrecorder.SoundRecorderActivity")
              && !isActivityForeground("com.teltario.soundrecorder.AsusRecorder")) {
            Intent comebackintent = new Intent(getActivity(),
                SoundRecorderActivity.class);
            comebackintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(comebackintent);
          }
          maxTimeReached = true;

        }
        if (state == 2002 || state == 2005) {
          if (pausedOnce) {
            pausedOnce = false;
          }
          if (!seeking) {
            delay = 100;
          }
        } else if (state == 2001) {
          // Only state 2001 refreshes the remaining-space text.
          updateRemainingTime();
          delay = 100;
        } else {
          delay = 100;
        }

        if (updateTimer) {
          handler.postDelayed(updateTimerRunnable, delay);
        }
      }

    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * When no time remains it records why: stop reason 1 gives the max-length message, 2 the
   * storage-full message and anything else none. It then clears the service error and returns.
   * Otherwise, under a minute the text shows seconds; under 540 seconds it shows whole minutes
   * rounded up by one, so 125 seconds gives 3; from 540 on the text is empty.
   */
  private void updateRemainingTime() {
    long remaining = 0;
    try {
      remaining = serviceConnection.recorder.getRemainingTime();
      if (remaining <= 0) {
        recordingEnded = true;
        switch (serviceConnection.recorder.getStopReason()) {
          case 1:
            errorMessage = getResources().getString(R.string.max_length_reached);
            break;
          case 2:
            errorMessage = getResources().getString(R.string.storage_is_full);
            break;
          default:
            errorMessage = null;
            break;
        }
        try {
          serviceConnection.recorder.clearError();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        return;
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    Resources res = getResources();
    String message = "";

    if (remaining < 60) {
      message = String.format(res.getString(R.string.sec_available),
          remaining);
    } else if (remaining < 540) {
      message = String.format(res.getString(R.string.min_available),
          (remaining / 60 + 1));
    }

    stateMessageView.setText(message);
  }

  public void notifyCallbacks() {
    if (callbacks != null) {
      callbacks.onUpdateRequested();
    }
  }

  /**
   * Builds the saved-file notice from the sample name, or the call-record label for calls. The
   * notice shows only when the state is 2000 and no delete is pending. A pending delete removes
   * the file here. Whatever happens, the recorder is set back to state 2000, including after a
   * NullPointerException.
   */
  public void onRecordingSaved() {
    String name;
    String message;
    try {
      String type = DeviceUtils
          .getFileName(serviceConnection.recorder.getSamplePath());
      String sysName = DeviceUtils.getDisplayName(type);
      if (serviceConnection.recorder.isCallRecording()) {
        name = getString(R.string.savecallrecord);
      } else {
        name = sysName;
      }
      message = getString(R.string.recordersaved, name);
      if (serviceConnection.recorder.getState() == 2000
          && !pendingDelete) {
        NotificationHelper.show(getActivity(), message, 0);
      }

      if (maxTimeReached) {
        showMaxTimeLimit();
        callbacks.refreshList();
      }

      if (pendingDelete) {
        serviceConnection.recorder.deleteFile();
        pendingDelete = false;
      }
      serviceConnection.recorder.setState(2000);
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
      try {
        serviceConnection.recorder.setState(2000);
      } catch (RemoteException e1) {
        e1.printStackTrace();
      }
    }

  }

  /**
   * Only request code 200 shows a dialog. The new dialog is shown under TAG_DIALOG through the
   * same transaction that removes a previous one.
   */
  void showDeleteDialog(int requestCode) {
    FragmentTransaction ft = getActivity().getFragmentManager()
        .beginTransaction();
    Fragment prev = getActivity().getFragmentManager().findFragmentByTag(
        TAG_DIALOG);
    if (prev != null) {
      ft.remove(prev);
    }
    // Adding to the back stack lets the back key undo the dialog transaction.
    ft.addToBackStack(null);

    if (requestCode == 200) {
      try {
        if (serviceConnection != null && serviceConnection.recorder != null) {
          serviceConnection.recorder.setCancelRequested(true);
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      DialogFragment deleteFragment = DeleteDialogFragment.create();
      deleteFragment.setTargetFragment(this, 200);
      Bundle deleteDialogData = new Bundle();
      deleteDialogData.putString("title",
          getString(R.string.deleterecordingtitle));
      deleteDialogData
          .putString("OK", getString(R.string.button_ok));
      deleteDialogData.putString("cancel",
          getString(R.string.deletecancel));
      deleteDialogData.putString("message",
          getString(R.string.deleterecording));
      deleteFragment.setArguments(deleteDialogData);

      deleteFragment.show(ft, TAG_DIALOG);

    }
  }

  /**
   * Applies only to the combined layout, hiding delete, settings and feedback while manager mode
   * is active.
   */
  private void hideDeleteItems() {
    SoundRecorderActivity.LayoutMode layoutMode = DeviceUtils.getLayoutMode(context);
    if (layoutMode == SoundRecorderActivity.LayoutMode.RecorderAndManagerLayout) {
      if (deleteItem != null) {
        deleteItem.setVisible(false);
        settingItem.setVisible(false);
        feedbackItem.setVisible(false);
      }
    }
  }

  /**
   * Reapplies size resources so a configuration change picks up new dimensions. This covers the
   * timer text size in pixels, both wave heights, the shared size of the three round buttons and
   * the margins between the retry and done layouts.
   */
  private void updateLayoutSizes() {
    timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
        .getDimension(R.dimen.recording_time_size));
    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mBackWaveView
        .getLayoutParams();
    lp1.height = getResources().getDimensionPixelSize(
        R.dimen.surface_view_height);
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMainWaveView
        .getLayoutParams();
    lp.height = getResources().getDimensionPixelSize(
        R.dimen.surface_view_height);

    int recordCenterSize = getResources().getDimensionPixelSize(
        R.dimen.mainpage_record_center_circle_size);
    recordButton.getLayoutParams().width = recordCenterSize;
    recordButton.getLayoutParams().height = recordCenterSize;
    pauseButton.getLayoutParams().width = recordCenterSize;
    pauseButton.getLayoutParams().height = recordCenterSize;
    stopButton.getLayoutParams().width = recordCenterSize;
    stopButton.getLayoutParams().height = recordCenterSize;
    LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) retryLayout
        .getLayoutParams();
    int marginHorizontal = (int) this
        .getResources()
        .getDimension(R.dimen.recorder_button_horizontal_margin);
    layoutparams.setMarginEnd(marginHorizontal);
    retryLayout.setLayoutParams(layoutparams);

    layoutparams = (LinearLayout.LayoutParams) doneLayout.getLayoutParams();
    layoutparams.setMarginStart(marginHorizontal);
    doneLayout.setLayoutParams(layoutparams);

  }

  /**
   * Resolves the name from the service only when none is cached yet; otherwise it shows the cached
   * name. A RemoteException leaves the type empty before the display name is derived.
   */
  private void updateFileNameFromService() {

    if (currentFileName == null) {
      try {
        String type = "";
        try {
          type = DeviceUtils.getFileName(serviceConnection.recorder.getSamplePath());
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        String fname = DeviceUtils.getDisplayName(type);
        currentFileName = fname;
        fileNameView.setText(fname);
      } catch (NullPointerException e) {
        e.printStackTrace();
      }

    } else {
      fileNameView.setText(currentFileName);
    }
  }

  /**
   * Counting restarts from zero for each call, allowing up to 100 reposts.
   */
  public void startShortcutCheck() {
    handler.post(mRecordFromShortCutRunnable);
    mRetryCount = 0;
  }

  private int mRetryCount = 0;

  /**
   * Waits for the service connection by reposting every 10 ms, up to 100 retries, about one
   * second. Once connected it presses the record button only if the state is 2000, so the normal
   * click path starts recording.
   */
  Runnable mRecordFromShortCutRunnable = new Runnable() {

    @Override
    public void run() {
      if (serviceConnection != null && serviceConnection.recorder != null) {
        try {
          int state = serviceConnection.recorder.getState();
          Log.d(LOGTAG, "mRecordFromShortCutRunnable state: " + StateNames.getStateName(state));
          if (2000 == state) {
            recordButton.performClick();
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      } else {
        Log.d(LOGTAG, "mRecordFromShortCutRunnable again");
        mRetryCount++;
        if (mRetryCount <= 100) {
          handler.postDelayed(mRecordFromShortCutRunnable, 10);
        }
      }
    }
  };

  /**
   * Time of the last accepted click on the elapsed-realtime clock, read by onClick's 500 ms
   * filter.
   */
  private long lastClickTime = 0;

  /**
   * Stops the back wave in every layout except the combined recorder-and-manager layout, where it
   * keeps running.
   */
  public void stopBackWaveIfManager() {
    if (mBackWaveView == null) {
      return;
    }

    SoundRecorderActivity.LayoutMode layoutMode = DeviceUtils.getLayoutMode(context);
    if (layoutMode == SoundRecorderActivity.LayoutMode.RecorderAndManagerLayout) {
      return;
    }
    mBackWaveView.set_run(false);
    mBackWaveRunning = false;
  }

  public void hideRecordMenuForManager() {
    SoundRecorderActivity.LayoutMode layoutMode = DeviceUtils.getLayoutMode(context);
    if (layoutMode == SoundRecorderActivity.LayoutMode.RecorderAndManagerLayout) {
      if (listItem != null) {
        listItem.setVisible(false);
      }
    }
  }

  public void hideListMenu() {
    if (listItem != null) {
      listItem.setVisible(false);
    }
  }

}
