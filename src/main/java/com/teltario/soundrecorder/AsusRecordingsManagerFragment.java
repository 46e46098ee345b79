/*
 * Lists saved recordings from a loader and plays the selected one through a static
 * recorder-service binding. It also renames, shares and deletes recordings and keeps the media
 * store in step. A stack of PagesEnum values tracks the main list and the two sub-lists (pages 0,
 * 1 and 2). loadList restarts loader 0 with the page and its saved sort, and onLoadFinished swaps
 * the result into recordings and the adapter. Player state lives in the service as a PlayerState
 * name (written by setFormat, read by getMimeType), and the selected row index persists in
 * preferences as VoicePosition. Dialogs use their id as the request code, so results return
 * through onActivityResult.
 */
package com.teltario.soundrecorder;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.soundrecorder.adapter.RecordItem;
import com.teltario.soundrecorder.adapter.RecordListAdapter;
import com.teltario.soundrecorder.adapter.RecordingLoader;
import com.teltario.soundrecorder.common.utils.FileUtilsKt;
import com.teltario.soundrecorder.dialog.CallRecordingDialogFragment;
import com.teltario.soundrecorder.dialog.CommonDialogFragment;
import com.teltario.soundrecorder.dialog.ErrorDialogFragment;
import com.teltario.soundrecorder.dialog.SortbyDialgFragment;
import com.teltario.soundrecorder.service.IRecorderService;
import com.teltario.soundrecorder.service.PlayerState;
import com.teltario.soundrecorder.service.TimeFormatter;
import com.teltario.soundrecorder.storage.StorageUtils;
import com.teltario.soundrecorder.utils.ActiveState;
import com.teltario.soundrecorder.utils.PageSortSettings;
import com.teltario.soundrecorder.utils.RecorderNotification;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.Logger;
import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.teltario.soundrecorder.utils.common.ToastUtil;
import com.teltario.soundrecorder.receiver.UserVoiceApplication;
import com.uservoice.uservoicesdk.e_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Serves as the loader callback for loader 0 and as one click listener shared by the play button,
 * the pause button, the select bar and the select-all checkbox.
 */
public class AsusRecordingsManagerFragment extends Fragment implements LoaderManager.LoaderCallbacks,
    View.OnClickListener
{
  ImageView pauseButton;
  private View selectBar;
  private CheckBox selectAllCheckBox;
  MenuItem deleteMenuItem;
  private MenuItem selectAllMenuItem;
  private MenuItem deleteAllMenuItem;
  private MenuItem sortMenuItem;
  private MenuItem qualityMenuItem;
  private MenuItem shareMenuItem;
  private MenuItem extraMenuItemOne;
  private MenuItem extraMenuItemTwo;
  /**
   * Navigation stack of PagesEnum values with the visible page last. pushPage, loadList and
   * onViewCreated each check before adding, so no value is added twice. Created in onViewCreated
   * and set to null in onDestroy.
   */
  private Stack pageStack;
  private RecordingsUpdateReceiver updateReceiver;
  /**
   * Task that prepares playback, started by startSelectedPlayback and by the play button after a
   * finish. Any previous task is cancelled, together with the seek-bar updater callback, before a
   * new one is assigned.
   */
  DeleteRecordingTask playbackTask;
  /**
   * Activity callback set in onAttach; it stays null when the activity does not implement
   * RecordingCallback.
   */
  private RecordingCallback layoutListener;
  /**
   * Last sort value chosen through setSortOrder. loadList and reloadWithSort read the per-page
   * value from PageSortSettings instead.
   */
  private int sortOrder;
  /**
   * The list last passed to listAdapter.setData in onLoadFinished. Positions in this list are used
   * with adapter positions interchangeably, so local removals must be followed by setData or a
   * reload.
   */
  public List recordings = new ArrayList();
  RecordListAdapter listAdapter;
  /**
   * MANAGER_STATE bundle from onCreate. onStart consumes it once and then sets it to null, and
   * reloadAfterChange drops its sampleFilePath.
   */
  private Bundle savedState;
  /**
   * The loader built by the latest onCreateLoader. exitEditMode asks it for the header and folder
   * rows that prepareDeleteMode removed.
   */
  private RecordingLoader cursorLoader;
  /**
   * Page index: 0, 1 and 2 map to recordingpage, recording_dirpage and message_recording_dirpage
   * in applyPage, popPage and onStart.
   */
  int currentPage = 0;
  private ListView listView;
  private RelativeLayout emptyView;
  RelativeLayout playerPanel;
  TextView elapsedTimeView;
  TextView durationView;
  TextView fileNameView;
  SeekBar progressSeekBar;
  ImageView playButton;
  String playingFilePath = null;//path of the file shown in the player panel
  private int pendingIndex = 0;
  private BroadcastReceiver mediaReceiver = null;//receives media eject/mount broadcasts
  private AdapterView.OnItemLongClickListener mOnItemLongClickListener =new ItemLongClickListener(this);

  private AdapterView.OnItemClickListener mOnItemClickListener = new ItemClickListener(this);

  private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener(this);

  /**
   * refreshPlaybackUi schedules this on mHandler 100 ms after each pass.
   */
  private Runnable progressUpdater = new RefreshRunnable2(this);
  RelativeLayout controlsLayout;
  /**
   * Stays true until refreshPlaybackUi first writes the elapsed time in state 2002 or 2005. That
   * first write happens even when the time is 0.
   */
  private boolean initialTimeShown =true;

  /**
   * Rebuilt on every successful rename. updateMediaStore only acts once this exists.
   */
  AsyncQueryHandler mediaHandler = null;
  /**
   * Posted on the static handler by startProgressUpdates. Removed whenever a playback task is
   * cancelled, and in onDestroy.
   */
  Runnable seekBarUpdaterTask = new PlaybackProgressUpdater(this);
  Context mContext;
  /**
   * Static binding shared by every instance, set from outside through setPlayerService. Most
   * callers test it for null or catch the failure.
   */
  static IRecorderService playerService;
  private static Handler mHandler = new Handler();
  /**
   * Receives message codes 1 (start playback), 3 (delete one), 4 (delete all), 5 (delete selected)
   * and 10 (select-all menu).
   */
  private Handler uiHandler = new RecordingsHandler(this);
  static Handler handler = new Handler();

  /**
   * Uses the adapter item's display name, but falls back to its title when the display name equals
   * the Special_file_name_first string.
   */
  private String getDisplayName(int paramInt)
  {
    String str = getItem(paramInt).displayName;
    if ((str != null) && (str.equals(this.getResources().getString(R.string.Special_file_name_first))))
    {
      str = getItem(paramInt).title;
    }

    return str;
  }

  /**
   * paramString must already be a comma-separated list of quoted paths. For example, two paths
   * give the selection _data in ( "/a","/b" ).
   */
  private void deleteFromMediaStore(int paramInt, String paramString)
  {
    AsyncQueryHandler queryHandler = new DeleteQueryHandler(this, mContext.getContentResolver());
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("_data in ( ");
    localStringBuilder.append(paramString);
    localStringBuilder.append(" )");

    String str = localStringBuilder.toString();

    // The values are embedded in the selection string, so no selection arguments are passed; the
    // delete runs asynchronously with token 0.
    queryHandler.startDelete(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, str, null);
  }

  // Always reloads with load type 1; the given load type is not used.
  static void reloadPage(AsusRecordingsManagerFragment fragment, int page, int loadType)
  {
    fragment.loadList(page, 1);
  }

  /**
   * Static hook that lets helper classes write the service-side player state.
   */
  static void changePlayerState(AsusRecordingsManagerFragment fragment, PlayerState state)
  {
    setPlayerState(state);
  }

  /**
   * Handles the outcome of preparing playback. Result 1 shows the panel in playing mode; any other
   * result hides the panel, clears the state and shows error dialog 103. Position -10000 comes
   * from the play button replaying a finished file; that path skips the title and duration
   * updates.
   */
  static void onPlayerPrepared(AsusRecordingsManagerFragment fragment, Integer result, int position, String path)
  {
    TimeFormatter.getInstance();
    if (result.intValue() == 1) {
      Logger.log("RecordingsManager", "do prepared.");
      if (position == -10000) {
        setPlayerState(PlayerState.player_start);
        fragment.startProgressUpdates();
        fragment.playerPanel.setVisibility(View.VISIBLE);
        fragment.controlsLayout.setVisibility(View.VISIBLE);
        fragment.playButton.setVisibility(View.GONE);
        fragment.pauseButton.setVisibility(View.VISIBLE);
      } else {
        if ((path != null) && (path.length() > 0)) {
          String title = AsusCommon.getFileName(path);
          if (fragment.getView() != null) {
            try {
              // On page 1, the title comes from the item's display name, falling back to its title
              // for the special name, instead of the file name.
              if ((fragment.currentPage == 1) && (position >= 0) && (position < fragment.recordings.size())) {
                title = ((RecordItem)fragment.recordings.get(position)).displayName;
                if (fragment.mContext.getResources().getString(R.string.Special_file_name_first).equals(title)) {
                  title = ((RecordItem)fragment.recordings.get(position)).title;
                }
              }
              fragment.fileNameView.setText(AsusCommon.stripExtension(title));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        setPlayerState(PlayerState.player_start);
        fragment.startProgressUpdates();
        fragment.playerPanel.setVisibility(View.VISIBLE);
        fragment.controlsLayout.setVisibility(View.VISIBLE);
        fragment.playButton.setVisibility(View.GONE);
        fragment.pauseButton.setVisibility(View.VISIBLE);
        // The duration is written only when the service is not paused. The item's cached
        // durationText is preferred; otherwise the service duration is formatted. Either value is
        // also stored back in the service.
        if (playerService != null) {
          try {
            if (!playerService.isPaused()) {
              String duration = ((RecordItem)fragment.recordings.get(position)).durationText;
              if ((duration != null) && (!duration.isEmpty())) {
                fragment.durationView.setText(duration);
                playerService.setDurationText(duration);
              } else {
                String formatted = TimeFormatter.formatPlayTime(playerService.getDuration());
                fragment.durationView.setText(formatted);
                playerService.setDurationText(formatted);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      fragment.playerPanel.setVisibility(View.GONE);
      setPlayerState(PlayerState.player_undefiner);
      fragment.showDialogAt(103, -1);
    }
  }

  static void requestRename(AsusRecordingsManagerFragment fragment, String title, int position)
  {
    fragment.showRenameDialog(title, position);
  }

  /**
   * Rewrites the media-store row whose _data is oldPath so that it carries the new path and title,
   * clears is_music, and sets artist from the new path with its extension stripped.
   */
  static void updateMediaStore(AsusRecordingsManagerFragment fragment, String oldPath, String title, int token, String newPath)
  {
    if (fragment.mediaHandler != null) {
      String queryStatement = "_data = ? ";
      ContentValues values = new ContentValues();
      values.put("is_music", "0");
      values.put("_display_name", title);
      values.put("title", title);
      values.put("_data", newPath);
      values.put("artist", AsusCommon.stripExtension(newPath));
      fragment.mediaHandler.startUpdate(token, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
        queryStatement, new String[] { oldPath });
    }
  }

  /**
   * Does nothing when the stack is missing or already holds the page, which keeps each page at
   * most once.
   */
  private void pushPage(PagesEnum pagesEnum)
  {
    if (pageStack != null) {
      if (!pageStack.contains(pagesEnum)) {
        pageStack.add(pagesEnum);
      }
    }

  }

  /**
   * The PlayerState name is stored in the service through setFormat, and getPlayerState parses it
   * back. Any failure is ignored.
   */
  private static void setPlayerState(PlayerState state)
  {
    if (playerService != null)
    {
      try
      {
        playerService.setFormat(state.toString());
      }
      catch (Exception e)
      {
      }

    }

  }

  public static void setPlayerService(IRecorderService playerServiceCaller)
  {
    playerService = playerServiceCaller;
  }

  /**
   * Opens dialog 101, which returns the old and new names through onActivityResult.
   */
  private void showRenameDialog(String title, int position)
  {
    String filename = title;
    showDialog(101, position,filename);
  }

  /**
   * Builds the target as the old folder plus name plus the old file's extension, so a rename only
   * changes the base name. An empty name does nothing. An existing target, or a null from
   * getAvailableFile, shows a toast and reopens the rename dialog. After a successful renameTo,
   * the in-memory item is updated. If it is the selected item, the panel and the service title
   * follow it.
   */
  private void renameRecording(String name, RecordItem rec, int position)
  {
    if (name.length() > 0) {
      File prefile = new File(rec.path);
      String filePath = (prefile.getParentFile().getPath() + "/") + name + AsusCommon.getExtension(rec.path);

      if (!new File(filePath).exists()) {
        File file = StorageUtils.getAvailableFile(filePath);
        if (file == null) {
          ToastUtil.showToast(mContext, getString(R.string.warning_name_mismatch), 1);
          handleDialogAction(DialogType.rename_recording, rec, position);
        } else {
          String path = file.getPath();
          String title = AsusCommon.stripExtension(AsusCommon.getFileName(path));
          if (prefile.renameTo(file)) {
            try {
              String oldPath = rec.path;
              this.mediaHandler = 
                new RecordingQueryHandler(this, getActivity().getContentResolver(), oldPath, title, 
                position, path);
              String queryStatment = "_data = ? ";
              // Removes any media-store row already recorded at the new path, using the list
              // position as the query token. The handler receives both paths for its callback.
              this.mediaHandler.startDelete(position, null, 
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, queryStatment, 
                new String[] { path });
              ((RecordItem)this.recordings.get(position)).displayName = AsusCommon.stripExtension(file.getName());
              ((RecordItem)this.recordings.get(position)).path = path;

              // Only the item stored as VoicePosition is mirrored in the player panel and the
              // service.
              if (getVoicePosition() == position) {
                this.playingFilePath = ((RecordItem)this.recordings.get(position)).path;
                this.fileNameView.setText(((RecordItem)this.recordings.get(position)).displayName);
                playerService.setTitle(this.playingFilePath);
              }
            } catch (Exception sqlex) {
              sqlex.printStackTrace();
            }
          } else {
            ToastUtil.showToast(mContext, getString(R.string.rename_error), 1);
          }
        }
      } else {
        ToastUtil.showToast(mContext, getString(R.string.warning_name_mismatch), 1);
        handleDialogAction(DialogType.rename_recording, rec, position);
      }
    }

  }

  private void showDeleteDialog()
  {
    showDialog(100, -1,null, true);
  }

  /**
   * One refresh pass of the player panel. On player_finish it shows the play button and a full bar
   * and schedules nothing. Otherwise the bar is scaled 0 to 100 and fed from getSampleRate. The
   * elapsed time is chosen by state, and a 100 ms repeat is scheduled. State 2000 switches the
   * panel to finished and disables the bar.
   */
  final void refreshPlaybackUi()
  {
    int duration;
    try
    {
      if (playerService == null) {
        return;
      }

      TimeFormatter.getInstance();
      if (getPlayerState() == PlayerState.player_finish) {
        this.pauseButton.setVisibility(View.GONE);
        this.playButton.setVisibility(View.VISIBLE);
        this.progressSeekBar.setProgress(100);
      } else {
        this.progressSeekBar.setMax(100);

        duration = 0;
        // The variable named duration holds the progress value here and the service state code
        // from the next assignment on.
        duration = playerService.getSampleRate();
        if (duration != 0) {
          this.progressSeekBar.setProgress(duration);
        }

        duration = playerService.getState();
        boolean isRec;
        long milSec ;
        // States 2001, 2002, 2004 and 2005 read the recording length; every other state reads the
        // start time.
        if (duration == 2001 || duration == 2002 || duration == 2005 || duration == 2004) {
          isRec = true;
        } else {
          isRec = false;
        }

        if (isRec)
          milSec = playerService.getRecordingLength();
        else {
          milSec = playerService.getStartTime();
        }

        if (duration == 2002 || duration == 2005)
        {
          String tmp = "";
          if (milSec != 0L) {
            tmp = TimeFormatter.formatDuration(milSec);
            if (getPlayerState() == PlayerState.player_finish) {
              tmp = TimeFormatter.formatDuration(playerService.getStartTime());
            }
            this.elapsedTimeView.setText(tmp);
          }

          // Ensures the text is written at least once, including a zero time, which the milSec
          // check above skips.
          if (this.initialTimeShown) {
            tmp = TimeFormatter.formatDuration(milSec);
            this.elapsedTimeView.setText(tmp);
            this.initialTimeShown = false;
          }

        }

        // The repeat is scheduled before the 2000 check, so the pass that detects 2000 still
        // queues one more.
        mHandler.postDelayed(this.progressUpdater, 100L);
        if (duration == 2000) {
          this.pauseButton.setVisibility(View.GONE);
          this.playButton.setVisibility(View.VISIBLE);
          String tmp = TimeFormatter.formatDuration(playerService.getStartTime());
          this.elapsedTimeView.setText(tmp);
          setPlayerState(PlayerState.player_finish);
          this.progressSeekBar.setEnabled(false);
        }
      }
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
    }
    catch (RemoteException e) {
      e.printStackTrace();
    }

  }

  public static IRecorderService getPlayerService()
  {
    return playerService;
  }

  /**
   * Reloads the current page with load type 1, then records it both on the stack and in
   * preferences under CurrentView. For page 0, loadList has already reset the stack to that single
   * entry.
   */
  private void applyPage() {
    loadList(currentPage, 1);

    PrefsUtil.getInstance(mContext);

    if (currentPage == 0)
    {
      pushPage(PagesEnum.recordingpage);
      PrefsUtil.putString("CurrentView", PagesEnum.recordingpage.toString());
    } else if (currentPage == 1)
    {
      pushPage(PagesEnum.recording_dirpage);
      PrefsUtil.putString("CurrentView", 
        PagesEnum.recording_dirpage.toString());
    } else if (currentPage == 2)
    {
      pushPage(PagesEnum.message_recording_dirpage);
      PrefsUtil.putString("CurrentView", 
        PagesEnum.message_recording_dirpage.toString());
    }
  }

  /**
   * Requires at least two entries; callers check size greater than 1. Drops the top page and
   * reloads the page now on top.
   */
  private void popPage()
  {
    pageStack.remove(pageStack.size() - 1);
    PagesEnum toShowPage = (PagesEnum)pageStack.get(pageStack.size() - 1);
    if (toShowPage == PagesEnum.recordingpage) {
      currentPage = 0;
    }
    if (toShowPage == PagesEnum.recording_dirpage) {
      currentPage = 1;
    }
    if (toShowPage == PagesEnum.message_recording_dirpage)
      currentPage = 2;
    applyPage();
  }

  /**
   * Restores the highlight on the VoicePosition item only while the service is bound, not paused
   * and in a defined state. The item's display name must also still match the panel text.
   */
  private void highlightCurrent()
  {
    int tempVoicePos = getVoicePosition();
    PlayerState value = getPlayerState();
    try {
      if ((playerService == null) || (playerService.isPaused()) || 
        (value == PlayerState.player_undefiner)) {
        return;
      }

      if ((tempVoicePos >= 0) && (tempVoicePos < recordings.size())) {
        String displayName = ((RecordItem)recordings.get(tempVoicePos)).displayName;
        if ((displayName != null) && (displayName.equals(fileNameView.getText())))
        {
          highlightItem(tempVoicePos);
        }
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  final void notifyListChanged() {
    if (listAdapter != null)
      listAdapter.notifyDataSetChanged();
  }

  /**
   * Cancels the preparing task and the seek-bar updates, asks the service to cancel, then clears
   * every highlight and hides the panel.
   */
  final void stopPlayback()
  {//quit from audio play
    if (playerService != null) {
      try {
        if (playbackTask != null) {
          playbackTask.cancel(true);
          handler.removeCallbacks(seekBarUpdaterTask);
        }
        playerService.cancelRecording();
      } catch (RemoteException e) {
        e.printStackTrace();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    if (playerPanel != null) {
      highlightItem(-1);
      playerPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the first playable item in the panel as ready to play without starting it. Up to two
   * leading folder rows are skipped: [folder, file] picks 1 and [folder, folder, file] picks 2,
   * while a list of only one or two folders stops playback. The item's media-store name and
   * duration are then queried asynchronously, with token 1 for call recordings.
   */
  private void startFirstPlayback() {
    if (playerService != null) {
      try {
        int state = playerService.getState();

        // While recording, only stop playback.
        if ((state == 2001) || (state == 2004)) {
          stopPlayback();
          return;
        }
      } catch (RemoteException e) {
      }
    }

    if ((recordings != null) && (recordings.size() > 0)) {
      int position = 0;
      highlightItem(-1);

      try {

        if ((((RecordItem)recordings.get(position)).isFolder == true) && 
          (recordings.size() == 1)) {
          stopPlayback();
          return;
        }

        if (((RecordItem)recordings.get(position)).isFolder == true) {
          position = 1;
        }

        if ((recordings.size() > 1) && 
          (((RecordItem)recordings.get(position)).isFolder == true) && 
          (recordings.size() == 2)) {
          stopPlayback();
          return;
        }

        if ((recordings.size() > 1) && 
          (((RecordItem)recordings.get(position)).isFolder == true)) {
          position = 2;
        }

        RecordItem item = (RecordItem)recordings.get(position);

        savePlaybackPosition(position);
        // The hidden flag serves as the highlight marker; see highlightItem.
        item.hidden = true;

        playerPanel.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        progressSeekBar.setProgress(0);
        progressSeekBar.setEnabled(false);
        pauseButton.setVisibility(View.GONE);
        elapsedTimeView.setText(AsusCommon.formatTime(0L));

        playingFilePath = item.path;

        String title = AsusCommon.getFileName(playingFilePath);
        if (currentPage == 1) {
          title = ((RecordItem)recordings.get(position)).displayName;
        }

        fileNameView.setText(AsusCommon.stripExtension(title));

        Uri uri = MediaStore.Files.getContentUri("external");
        DurationQueryHandler handler = new DurationQueryHandler(this, mContext.getContentResolver(), position);
        String queryStatement = "_data = ?";
        String[] proj = { "_display_name", "duration" };

        String index = "year desc";
        int token = 0; //0: normal recording, 1:call recording
        
        token = (((RecordItem)recordings.get(position)).isCallRecording) ? 1 : 0;

        Thread.sleep(500);
        handler.startQuery(token, null, uri, proj, queryStatement, new String[] { item.path }, index);
      }
      catch (Exception e)
      {
      }
      return;
    }

    // Reached only for a null or empty list.
    stopPlayback();
  }

  /**
   * Any failure, including an unknown stored name or a missing service, yields player_undefiner.
   */
  static PlayerState getPlayerState()
  {
    if (playerService != null) {
      try {
        return PlayerState.valueOf(playerService.getMimeType());
      }
      catch (Exception e) {
      }
    }
    return PlayerState.player_undefiner;
  }

  static PlayerState currentPlayerState(AsusRecordingsManagerFragment fragment)
  {
    return getPlayerState();
  }

  /**
   * getVoicePosition reads this back, with -1 when nothing is stored.
   */
  final void savePlaybackPosition(int position)
  { 
    PrefsUtil.getInstance(mContext);
    PrefsUtil.putInt("VoicePosition", position);
  }

  /**
   * true shows the delete and select-all items and the select bar and hides the others; false does
   * the reverse. Menu items change only after onCreateOptionsMenu has found delete_all. The global
   * ActiveState flag set here is what playIfIdle checks.
   */
  private void setEditMode(boolean mode) {

    ActiveState.setActive(mode);
    try {
      if (deleteAllMenuItem != null) {
        deleteMenuItem.setVisible(mode);
        selectAllMenuItem.setVisible(mode);
        deleteAllMenuItem.setVisible((!mode));
        deleteAllMenuItem.setTitle(getString(R.string.delete_all));
        if (sortMenuItem != null) {
          sortMenuItem.setVisible((!mode));
        }
        if (qualityMenuItem != null) {
          qualityMenuItem.setVisible((!mode));
        }
        shareMenuItem.setVisible((!mode));
        if (extraMenuItemOne != null) {
          extraMenuItemOne.setVisible((!mode));
        }

        if (extraMenuItemTwo != null) {
          extraMenuItemTwo.setVisible((!mode));
        }
      }
      if (selectBar != null) {
        selectBar.setVisibility(mode ? View.VISIBLE : View.GONE);
      }
      if (selectAllCheckBox != null) {
        selectAllCheckBox.setChecked(false);
      }

      // In state 2001 or 2004, quality and delete-all stay hidden in either mode. Any failure
      // here, including a null service, is printed.
      int state = playerService.getState();
      if ((state == 2001) || (state == 2004))
      {
        qualityMenuItem.setVisible(false);
        deleteAllMenuItem.setVisible(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Passes deleteall false, so dialog 100 opened from here asks about the single item at position.
   */
  final void showDialogAt(int dlgId, int position) {
    showDialog(dlgId, position,null, false);
  }

  /**
   * Sets the page, leaves edit mode, and repairs the stack: page 0 resets it to recordingpage
   * alone, while pages 1 and 2 append their entry if absent. It then titles the action bar and
   * restarts loader 0 with the page and its saved sort. Load type 2 adds the service state, plus
   * the recording title as sampleFilePath in states 2001 or 2004. Type 3 always adds that title;
   * type 1 adds neither value and no loadtype.
   */
  final void loadList(int nextPage, int loadType) {
    try
    {
      this.currentPage = nextPage;
      setEditMode(false);

      if (nextPage == 0) {
        pageStack.removeAllElements();
        pageStack.add(PagesEnum.recordingpage);
      } else if (nextPage == 1) {
        if (!pageStack.contains(PagesEnum.recording_dirpage)) {
          pageStack.add(PagesEnum.recording_dirpage);
        }
      } else if ((nextPage == 2) && (!pageStack.contains(PagesEnum.message_recording_dirpage)))
      {
        pageStack.add(PagesEnum.message_recording_dirpage);
      }

      if (this.getActivity() != null) {
        if (this.currentPage == 0) {
          this.getActivity().getActionBar().setTitle(this.getString(R.string.str_recordinglist));
        } else if (this.currentPage == 1) {
          this.getActivity().getActionBar().setTitle(this.getString(R.string.str_recorded_calls));
        } else if (this.currentPage == 2) {
          this.getActivity().getActionBar().setTitle(this.getString(R.string.str_recorded_message));
        }
      }

      int sortOrder = PageSortSettings.getPageValue(mContext, this.currentPage);
      Bundle args = new Bundle();
      args.putInt("curentpage", nextPage);
      args.putInt("sortwhich", sortOrder);
      if (loadType == 2) {
        int state = playerService.getState();
        
        args.putInt("recorder_state", state);
        if ((state == 2001) || (state == 2004)) {
          args.putString("sampleFilePath", playerService.getRecordingTitle());
        }
        args.putInt("loadtype", loadType);

      } else if (loadType == 3) {
        args.putString("sampleFilePath", playerService.getRecordingTitle());

        args.putInt("loadtype", loadType);
      }

      // Destroying first makes onCreateLoader build a fresh RecordingLoader from these arguments.
      this.getLoaderManager().destroyLoader(0);
      this.getLoaderManager().restartLoader(0, args, this);

      if (this.listAdapter != null)
        listAdapter.dismissPopup();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts playing the VoicePosition item. Any earlier task is cancelled and the thread waits 300
   * ms before a new task runs on the thread-pool executor (API 11 and up) or the default one.
   */
  static void startSelectedPlayback(AsusRecordingsManagerFragment fragment)
  {
    int voicePosition = fragment.getVoicePosition();
    if ((voicePosition >= 0) && (voicePosition < fragment.recordings.size())) {
      String path = fragment.playingFilePath = ((RecordItem)fragment.recordings.get(voicePosition)).path;
      try {
        if (fragment.playbackTask != null) {
          fragment.playbackTask.cancel(true);
          fragment.playbackTask = null;
          handler.removeCallbacks(fragment.seekBarUpdaterTask);
        }
        Thread.sleep(300L);
      } catch (Exception e) {
        e.printStackTrace();
      }
      fragment.playbackTask = new DeleteRecordingTask(fragment, voicePosition, path);
      DeleteRecordingTask task = fragment.playbackTask;
      if (Build.VERSION.SDK_INT >= 11) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
      } else {
        task.execute(new Integer[0]);
      }
    }
  }

  /**
   * Un-pauses the service and redraws the panel from zero. It runs one refreshPlaybackUi pass,
   * shows the pause button and takes the title from the service's recording title.
   */
  static void showResumedPlayer(AsusRecordingsManagerFragment fragment)
  {
    try {
      TimeFormatter.getInstance();
      playerService.setPaused(false);
      fragment.progressSeekBar.setProgress(0);
      fragment.elapsedTimeView.setText(AsusCommon.formatTime(0L));
      fragment.refreshPlaybackUi();
      fragment.playerPanel.setVisibility(View.VISIBLE);
      long startTime = playerService.getStartTime();
      String formatted = TimeFormatter.formatDuration(startTime);
      String duration;
      // The formatted start time is used unless the start time is 0 and the playing item has a
      // duration text. Example: start 0 and durationText "00:12" show "00:12".
      int position = fragment.getVoicePosition();
      if ((startTime != 0L) || (position < 0) || (position >= fragment.recordings.size())
          || (duration = ((RecordItem)fragment.recordings.get(position)).durationText).isEmpty()) {
        duration = formatted;
      }
      fragment.durationView.setText(duration);
      fragment.controlsLayout.setVisibility(View.VISIBLE);
      fragment.playButton.setVisibility(View.GONE);
      fragment.pauseButton.setVisibility(View.VISIBLE);
      String title = AsusCommon.formatTitle(AsusCommon.getFileName(playerService.getRecordingTitle()));
      fragment.fileNameView.setText(title);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Counts checked items for the delete menu title. For example, three checked items give the
   * delete_all string followed by (3), and none gives the plain string.
   */
  static void updateDeleteMenuTitle(AsusRecordingsManagerFragment fragment)
  {
    if ((fragment.recordings != null) && (fragment.deleteMenuItem != null)) {
      int count = 0;
      for (Object record : fragment.recordings) {
        if (((RecordItem)record).isChecked) {
          count++;
        }
      }
      if (count > 0) {
        fragment.deleteMenuItem.setTitle(fragment.mContext.getString(R.string.delete_all) + "(" + count + ")");
      } else {
        fragment.deleteMenuItem.setTitle(fragment.mContext.getString(R.string.delete_all));
      }
    }
  }

  /**
   * Highlights the row before starting so the list shows the chosen item at once.
   */
  private void play(int position) {
    highlightItem(position);
    startPlayback(position);//play the specified item
  }

  /**
   * Refuses to play in state 2001 or 2004, clearing the highlight and showing a toast. Otherwise
   * it saves the position, marks the state as started and hands the actual start to uiHandler
   * message 1.
   */
  final void startPlayback(int position) {
    if (playerService != null) {
      try {
        int state = playerService.getState();
        // No playback while recording.
        if ((state == 2001) || (state == 2004)) 
        {
          highlightItem(-1);
          ToastUtil.showToast(mContext, getString(R.string.warning_recording_during_operating), 0);
          return;
        }
      } catch (RemoteException e) {
      }
    }
    progressSeekBar.setEnabled(true);
    if ((recordings != null) && (recordings.size() > position)) {
      savePlaybackPosition(position);

      setPlayerState(PlayerState.player_start);
      notifyListChanged();

      Message message = new Message();
      message.what = 1;
      uiHandler.sendMessage(message);
    }
  }

  final void startProgressUpdates() {
    handler.post(seekBarUpdaterTask);
  }

  /**
   * Marks exactly the row at index by setting its hidden flag and clears the flag on all others;
   * -1 clears every row. onClick later finds the paused item by this flag.
   */
  final void highlightItem(int index) {
    if (recordings != null) {
      int size = recordings.size();
      for (int i = 0; i < size; i++) {
        ((RecordItem)recordings.get(i)).hidden = (i == index);
      }
    }
  }

  final int getVoicePosition()
  {
    PrefsUtil.getInstance(mContext);
    return PrefsUtil.getInt("VoicePosition", -1);
  }

  /**
   * Deletes one file and its media-store row, then reloads with load type 2. If this is the
   * selected item and the panel shows its path, playback stops. If it lies before the selected
   * item, the saved position moves down, so deleting 1 while VoicePosition is 3 saves 2.
   */
  static void deleteRecordingAt(AsusRecordingsManagerFragment fragment, int position)
  {
    if ((position != -1) && (fragment.recordings != null) && (fragment.recordings.size() > 0)) {
      int voicePosition = fragment.getVoicePosition();
      if (position == voicePosition) {
        if (voicePosition < fragment.recordings.size()) {
          String path = ((RecordItem)fragment.recordings.get(position)).path;
          if ((fragment.playingFilePath != null) && (fragment.playingFilePath.equals(path))) {
            fragment.stopAndReset();
          }
        }
      } else if (position < voicePosition) {
        voicePosition--;
        fragment.savePlaybackPosition(voicePosition);
      }
      StringBuffer filelist = new StringBuffer();
      StringBuffer pathlist = new StringBuffer();
      filelist.append("\"" + fragment.getItem(position).title + ".3gpp\",");
      File file = new File(fragment.getItem(position).path);
      // Each path is wrapped in double quotes with inner quotes doubled, so a"b becomes "a""b",
      // and the trailing comma is removed below.
      pathlist.append("\"" + fragment.getItem(position).path.replace("\"", "\"\"") + "\",");
      file.delete();
      if (filelist.length() > 0) {
        filelist.deleteCharAt(filelist.length() - 1);
      }
      if (pathlist.length() > 0) {
        pathlist.deleteCharAt(pathlist.length() - 1);
      }
      // Only a list longer than 7 characters is sent to deleteFromMediaStore.
      if (pathlist.length() > 7) {
        fragment.deleteFromMediaStore(1, pathlist.toString());
      }
      fragment.reloadAfterChange(2);
    }
  }

  /**
   * Builds and shows the dialog for dlgType with a bundle of texts. Each dialog targets this
   * fragment with its type as the request code, so its result comes back to onActivityResult.
   * deleteall chooses, for type 100, between the selected-items prompt and the single-item prompt.
   * Any exception is printed and ignored.
   */
  private void showDialog(int dlgType, int position,String name , Boolean ... deleteall) {
    if (getActivity() == null || getActivity().getFragmentManager() == null){
      return;
    }
    try {
      FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
      Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
      if (prev != null) {
        ft.remove(prev);
      }
      ft.addToBackStack(null);

      switch (dlgType) {
      case 100:
        DialogFragment deleteconfirmdialogFragment = CommonDialogFragment.newInstance();
        deleteconfirmdialogFragment.setTargetFragment(this, 100);

        Bundle deletebundle = new Bundle();
        if (deleteall.length > 0) {
          if (deleteall[0]) {
            deletebundle.putBoolean("deletesome", deleteall[0]);
            deletebundle.putString("message", getString(R.string.prompt_delete_selected));
          } else {
            String filename = getDisplayName(position);
            deletebundle.putInt("position", position);
            deletebundle.putString("message", getString(R.string.prompt_delete, filename));
          }
        }
        deletebundle.putString("title", getString(R.string.prompt_delete_title));
        deletebundle.putString("ok", getString(R.string.dialog_ok));
        deletebundle.putString("cancel", getString(R.string.dialog_cancel));
        deleteconfirmdialogFragment.setArguments(deletebundle);
        deleteconfirmdialogFragment.show(getFragmentManager().beginTransaction(), "TAG_DIALOG");

        break;

      case 101:
        DialogFragment dialogFragment = CommonDialogFragment.newInstance();
        dialogFragment.setTargetFragment(this, 101);

        Bundle editnamebundle = new Bundle();
        editnamebundle.putInt("position", position);
        editnamebundle.putString("title", getString(R.string.edit_name_title));
        editnamebundle.putString("ok", getString(R.string.dialog_Rename));
        editnamebundle.putString("cancel", getString(R.string.dialog_cancel));
        editnamebundle.putString("filename", name);
        dialogFragment.setArguments(editnamebundle);
        dialogFragment.show(getFragmentManager().beginTransaction(), 
          "TAG_FRAGMENT_EDIT_NAME");
        break;

      case 102:

        DialogFragment longClickListDialog = CommonDialogFragment.newInstance();
        longClickListDialog.setTargetFragment(this, 102);

        Bundle longclickbundle = new Bundle();
        longclickbundle.putInt("position", position);

        if ((position >= 0) && (position < recordings.size()))
        {
          RecordItem item = (RecordItem)recordings.get(position);
          String displayname = item.displayName;
          String title = name;
          Resources resources = mContext.getResources();
          String strFile = resources.getString(R.string.Special_file_name_first);

          // The title falls back to the item's title only when name equals the special string;
          // from showDialogAt, name is null, so the display name is used.
          displayname = strFile.equals(title) ? item.title : displayname;
          longclickbundle.putString("title", displayname);
        }

        longClickListDialog.setArguments(longclickbundle);
        longClickListDialog.show(getFragmentManager().beginTransaction(), "TAG_FRAGMENT_LIST");
        break;

      case 103:
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance();
        errorDialogFragment.setTargetFragment(this, 103);

        Bundle errorbundle = new Bundle();
        errorbundle.putString("title", getString(R.string.dlg_error));
        errorbundle.putString("ok", getString(R.string.dialog_ok));
        errorbundle.putString("message", getString(R.string.warning_unsd));
        errorDialogFragment.setArguments(errorbundle);
        errorDialogFragment.show(getFragmentManager().beginTransaction(), "TAG_SHOWERROR_DIALOG_FRAGMENT");
        break;

      case 104:
        CallRecordingDialogFragment dialog = CallRecordingDialogFragment.newInstance();
        dialog.setTargetFragment(this, 104);

        Bundle bundle = new Bundle();
        bundle.putInt("position", position);

        if ((position >= 0) && (position < recordings.size())) {
          bundle.putString("title", ((RecordItem)recordings.get(position)).displayName);
        }
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager().beginTransaction(), "TAG_CALLRECORDING_DIALOG_FRAGMENT");
        break;

      case 105:
        DialogFragment deleterecordingdialog = CommonDialogFragment.newInstance();
        deleterecordingdialog.setTargetFragment(this, 105);
        Bundle deleterecordingbundle = new Bundle();
        deleterecordingbundle.putInt("position", position);
        deleterecordingbundle.putString("title", getString(R.string.prompt_delete_title));
        deleterecordingbundle.putString("ok", getString(R.string.dialog_ok));
        deleterecordingbundle.putString("cancel", getString(R.string.dialog_cancel));
        deleterecordingbundle.putString("message", getString(R.string.prompt_delete, getDisplayName(position)));

        deleterecordingdialog.setArguments(deleterecordingbundle);
        deleterecordingdialog.show(getFragmentManager().beginTransaction(), "TAG_DELETE_RECORDING_DIALOG_FRAGMENT");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Saves the order for the current page only, then reloads that page with load type 1.
   */
  public final void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;

    PageSortSettings.setPageValue(getActivity(), currentPage, this.sortOrder);

    loadList(currentPage, 1);
  }

  /**
   * Reloads the page with the given load type and resets the player. startFirstPlayback sees the
   * current list, because the loader result arrives later in onLoadFinished, which calls
   * playIfIdle again.
   */
  public final void reloadAfterChange(int loadtype) {
    if (savedState != null) {
      savedState.remove("sampleFilePath");
    }

    loadList(currentPage, loadtype);

    setPlayerState(PlayerState.player_undefiner);

    startFirstPlayback();
  }

  /**
   * Maps a list action to its dialog: a delete confirmation, a rename box, or the long-press menu
   * (104 for call items, 102 for others).
   */
  final void handleDialogAction(DialogType dialogtype, RecordItem item, int position) {
    switch (dialogtype) {
    case delete_recording:
      confirmDelete(position);
      break;
    case rename_recording:
      showRenameDialog(item.displayName, position);
      break;
    case long_press_voicecall:
      showDialogAt(104, position);
      break;
    case long_press_normalrecord:
    case long_press_msgrecording:
      showDialogAt(102, position);
    }
  }

  /**
   * Deletes every checked file, removes those rows, deletes their media-store rows and reloads.
   * Stepping i back after a removal revisits the shifted slot: with [A checked, B checked, C],
   * removing A at 0 makes B the new index 0, which is checked next.
   */
  public final void deleteCheckedFiles()
  {
    if (recordings != null) {
      StringBuffer filelist = new StringBuffer();
      StringBuffer pathlist = new StringBuffer();
      for (int i = 0; i < recordings.size(); i++) {
        if (((RecordItem)recordings.get(i)).isChecked) {
          filelist.append("\"" + ((RecordItem)recordings.get(i)).title + ".3gpp\",");
          File file = new File(((RecordItem)recordings.get(i)).path);
          pathlist.append("\"" + ((RecordItem)recordings.get(i)).path.replace("\"", "\"\"") + "\",");
          file.delete();
          recordings.remove(i);
          i--;
        }
      }
      if (filelist.length() > 0) {
        filelist.deleteCharAt(filelist.length() - 1);
      }
      if (pathlist.length() > 0) {
        pathlist.deleteCharAt(pathlist.length() - 1);
      }
      if (pathlist.length() > 7) {
        deleteFromMediaStore(1, pathlist.toString());
      }
      reloadAfterChange(2);
    }
  }

  /**
   * Asks for confirmation only when select-all is checked or at least one row is checked;
   * otherwise nothing happens.
   */
  public final void deleteCheckedItems()
  { 
    if ((recordings != null) && (recordings.size() > 0)) {
      if (selectAllCheckBox.isChecked()) {
        showDeleteDialog();
      } else {
        Iterator iterator = recordings.iterator();
        boolean isEmpty = true;
        while (iterator.hasNext()) {
          if (((RecordItem)iterator.next()).isChecked) {
            isEmpty = false;
            break;
          }
        }

        if (!isEmpty)
          showDeleteDialog();
      }
    }
  }

  public final void sendCancelMessage()
  {
    uiHandler.sendEmptyMessage(10);
  }

  final void confirmDelete(int position) {
    if ((position >= 0) && (position < this.recordings.size())) {
      this.showDialogAt(100, position);
    }
  }

  /**
   * Leaves delete mode. It re-inserts the header or folder rows that prepareDeleteMode removed: on
   * page 0 the message folder goes in first and the call folder then lands above it at index 0. It
   * also clears the check and selected flags on every row.
   */
  public final void exitEditMode() {
    if ((this.recordings != null) && (this.recordings.size() > 0)) {
      if (this.cursorLoader != null) {
        if (this.currentPage == 1) {
          this.cursorLoader.addCallHeader(this.recordings);
        } else if (this.currentPage == 2) {
          this.cursorLoader.addMessageHeader(this.recordings);
        } else if (this.currentPage == 0) {
          if (this.cursorLoader.hasMessageRecordings()) {
            this.recordings.add(0, this.cursorLoader.getFolderItem(2));
          }

          if (this.cursorLoader.hasCallRecordings()) {
            this.recordings.add(0, this.cursorLoader.getFolderItem(1));
          }
        }
      }

      for (int i = 0; i < this.recordings.size(); i++) {
        ((RecordItem)this.recordings.get(i)).isChecked = false;
        ((RecordItem)this.recordings.get(i)).selected = false;
      }

      if (this.listAdapter != null) {
        this.listAdapter.setData(this.recordings);
      }
      this.notifyListChanged();
    }
    if (this.selectAllCheckBox != null) {
      this.selectAllCheckBox.setChecked(false);
    }
    if (this.selectBar != null) {
      this.selectBar.setVisibility(8);
    }
    this.setEditMode(false);
  }

  public final void stopAndReset() {
    this.stopPlayback();
    setPlayerState(PlayerState.player_undefiner);
  }

  /**
   * Restarts loader 0 for the current page with its saved sort. Unlike loadList, it leaves the
   * stack and title alone and passes no load type.
   */
  public final void reloadWithSort()
  {
    try
    {
      setEditMode(false);

      int sortOrder = PageSortSettings.getPageValue(mContext, currentPage);

      Bundle args = new Bundle();
      args.putInt("curentpage", currentPage);
      args.putInt("sortwhich", sortOrder);

      this.getLoaderManager().destroyLoader(0);
      this.getLoaderManager().restartLoader(0, args, this);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Checked only when the list is non-empty and every row is checked. An empty list disables the
   * box and leaves its checked state unchanged.
   */
  public final void updateSelectAllCheckBox()
  {
    boolean selectAllChecked = true;
    Iterator iterator = this.recordings.iterator();
    while (iterator.hasNext()) {
      if (!((RecordItem)iterator.next()).isChecked) {
        selectAllChecked = false;
        break;
      }
    }

    if (this.recordings.size() == 0) {
      selectAllChecked = false;
    }

    boolean selectAllEnabled = true;

    if (this.recordings.isEmpty()) {
      selectAllEnabled = false;
    }

    this.selectAllCheckBox.setEnabled(selectAllEnabled);

    if (selectAllEnabled) {
      this.selectAllCheckBox.setChecked(selectAllChecked);
      this.selectAllCheckBox.setSelected(selectAllChecked);
    }
  }

  /**
   * Deletes every non-folder file, clears the list, removes the media-store rows and reloads. It
   * then broadcasts MEDIA_MOUNTED for the external storage root. Unlike the other delete paths,
   * the media-store delete runs without the length check.
   */
  public final void deleteAll()
  {
    if ((this.recordings != null) && (this.recordings.size() != 0)) {
      StringBuffer filelist = new StringBuffer();
      StringBuffer pathlist = new StringBuffer();
      for (int i = 0; i < this.recordings.size(); i++) {
        if (!((RecordItem)this.recordings.get(i)).isFolder) {
          filelist.append("\"" + ((RecordItem)this.recordings.get(i)).title + ".3gpp\",");
          pathlist.append("\"" + ((RecordItem)this.recordings.get(i)).path.replace("\"", "\"\"") + "\",");
          File file = new File(((RecordItem)this.recordings.get(i)).path);
          file.delete();
        }
      }
      this.recordings.clear();
      if (filelist.length() > 0) {
        filelist.deleteCharAt(filelist.length() - 1);
      }
      if (pathlist.length() > 0) {
        pathlist.deleteCharAt(pathlist.length() - 1);
      }

      deleteFromMediaStore(1, pathlist.toString());
      reloadAfterChange(2);
      try
      {
        getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse(new StringBuilder("file://").append(Environment.getExternalStorageDirectory()).toString())));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads through the adapter, so positions must match its data.
   */
  final RecordItem getItem(int position) {
    return this.listAdapter.getRecordItem(position);
  }

  /**
   * Sends the item through a chooser with type audio/x-wav; a null path, an empty path or an
   * out-of-range position does nothing.
   */
  private void shareRecording(int position)
  {
    if ((recordings != null) && (recordings.size() > position)) {
      RecordItem item = (RecordItem)recordings.get(position);
      if ((item.path != null) && (item.path.length() > 0)) {
        String filepath = item.path;
        Intent mIntent = new Intent("android.intent.action.SEND");
        mIntent.setType("audio/x-wav");
        // A content URI from MediaStore: a file URI may not leave the app.
        Uri mUri = FileUtilsKt.getAudioUri(new File(filepath));
        mIntent.putExtra("android.intent.extra.STREAM", mUri);
        startActivity(Intent.createChooser(mIntent, getString(R.string.menu_share)));
      }
    }
  }

  /**
   * Rebuilds the panel from the service on return. A missing panel file stops playback and reloads
   * the page, and an undefined state does nothing. A start state that is no longer playing becomes
   * finish, and a finish with no path resets and auto-selects. Otherwise the panel shows play or
   * pause to match the state.
   */
  public final void restorePlayerState()
  {
    try
    {
      if (playerService != null) {
        int state = playerService.getState();

        if ((state == 2001) || (state == 2004)) {
          stopPlayback();
        }
        if ((playingFilePath != null) && (!new File(playingFilePath).exists())) {
          stopPlayback();
          setPlayerState(PlayerState.player_undefiner);
          loadList(currentPage, 1);
          return;
        }
        PlayerState playerState = getPlayerState();
        if (playerState == PlayerState.player_undefiner) {
          return;
        }

        if ((!playerService.isPlaying()) && (playerState == PlayerState.player_start)) {
          setPlayerState(PlayerState.player_finish);
          playerState = PlayerState.player_finish;
        }
        String playbackpath = playerService.getCurrentFormat();

        this.playingFilePath = playbackpath;
        if ((playbackpath == null) && (playerState == PlayerState.player_finish)) {
          setPlayerState(PlayerState.player_undefiner);
          playIfIdle();
          return;
        }
        controlsLayout.setVisibility(View.VISIBLE);
        playerPanel.setVisibility(View.VISIBLE);
        durationView.setVisibility(View.VISIBLE);

        if ((playerState == PlayerState.player_pause) || (playerState == PlayerState.player_finish)) {
          playButton.setVisibility(View.VISIBLE);
          pauseButton.setVisibility(View.GONE);
        } else {
          playButton.setVisibility(View.GONE);
          pauseButton.setVisibility(View.VISIBLE);
        }

        startProgressUpdates();

        String fileName = AsusCommon.stripExtension(AsusCommon.getFileName(playbackpath));
        // The shown name is the part before the first ;- marker, so memo;-2 appears as memo.
        int index = fileName.indexOf(";-");
        String contentDescribe ;
        if (fileName.contains(";-")) {
          contentDescribe = fileName.substring(0, index);
        } else {
          contentDescribe = fileName;
        }
        fileNameView.setText(contentDescribe);

        // When paused, the selected item's name and duration are queried again; otherwise the
        // duration view shows the service display name.
        if (playerService.isPaused())
        {
          int voicePosition = getVoicePosition();
          if (voicePosition != -1) {
            AsyncQueryHandler queryHandler = new PlayerInfoQueryHandler(this, mContext.getContentResolver(), voicePosition);

            String queryStatement = "_data = ?";
            String[] proj = { "_display_name", "duration" };

            String index1 = "year desc";
            int result =  0; //0: normal recording, 1:call recording
            result = (((RecordItem)recordings.get(voicePosition)).isCallRecording) ? 1 : 0;

            Thread.sleep(500);
            queryHandler.startQuery(result, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, queryStatement,
              new String[] { ((RecordItem)recordings.get(voicePosition)).path }, index1);
          }
        }
        else {
          String displayName = playerService.getDisplayName();
          if (displayName != null)
            durationView.setText(displayName);
        }
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Auto-selects the first item only outside edit mode and while no player state is set.
   */
  public final void playIfIdle()
  {
    if ((!ActiveState.isActive()) && (getPlayerState() == PlayerState.player_undefiner)) {
      startFirstPlayback();
    }
  }

  /**
   * Pops one page when possible. A lone recording_dirpage falls back to page 0. With nothing left,
   * it either tells the activity to change layout (combined layout) or finishes the activity.
   */
  public final void navigateBack() {
    if (pageStack != null) {
      if (pageStack.size() > 1) {
        popPage();
        playIfIdle();
        // A single recording_dirpage entry means the call page is shown with no page below it.
        return;
      }if ((pageStack.size() == 1) && 
        (((PagesEnum)pageStack.get(0)).equals(PagesEnum.recording_dirpage)))
      {
        currentPage = 0;
        pageStack.clear();
        applyPage();
        playIfIdle();
        return;
      }
    }

    AsusRecorder.LayoutEnum currentLayout = AsusCommon.getCurrentLayout(this.mContext);
    if (currentLayout == AsusRecorder.LayoutEnum.RecorderAndManagerLayout) {
      layoutListener.onLayoutChanged(currentLayout);
    } else
      getActivity().finish();
  }

  /**
   * Returns false when there is nothing below the current page, leaving the back press to the
   * caller.
   */
  public final boolean handleBack()
  {
    boolean handled = true;
    if ((pageStack != null) && (pageStack.size() > 1)) {
      popPage();
      playIfIdle();
    } else {
      handled = false;
    }
    return handled;
  }

  public final int getCurrentPage() {
    return currentPage;
  }

  /**
   * Enters delete mode. It removes folder rows (stepping i back after each removal), flags the
   * rest as selected, then stops playback and clears the state.
   */
  public final void prepareDeleteMode() {
    setEditMode(true);
    if (recordings != null) {
      for (int i = 0; i < recordings.size(); i++) {
        if (((RecordItem)recordings.get(i)).isFolder) {
          recordings.remove(i);
          i--;
        } else {
          ((RecordItem)recordings.get(i)).selected = true;
        }
      }
      listAdapter.setData(recordings);
      notifyListChanged();
    }

    stopPlayback();

    setPlayerState(PlayerState.player_undefiner);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Result code -1 is Activity.RESULT_OK.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {//called when a dialog delivers its result

    switch (requestCode) {
    case 105 : //delete single recording
      handleDialogResult(resultCode, data);
      break;

    case 100 : //delete all or some recordings
      handleDialogResult(resultCode, data);
      break;

    case 101: ///<Rename recording
      if (resultCode == -1)
      {
        String finalValue = "";
        int position = -1;
        if (data != null) {
          position = data.getIntExtra("position", -1);
        }
        if (position != -1) {
          String afterText = data.getStringExtra("afterText");

          String beforeText = data.getStringExtra("beforeText");

          // A missing old name, or an unchanged name, leaves the file alone.
          if ((beforeText == null) || (beforeText.equals(afterText))) {
            break;
          }
          RecordItem item = listAdapter.getRecordItem(position);
          if (afterText != null) {
            finalValue = afterText.trim();
          } else {
            finalValue = afterText;
          }
          renameRecording(finalValue, item, position);
        }
      }
      break;
    case 103: //show error dialog
      if (recordings != null) {
        Iterator iterator = recordings.iterator();
        while (iterator.hasNext()) {
          ((RecordItem)iterator.next()).hidden = false;
        }
        notifyListChanged();
      }
      break;

    case 104: //call recording
      if (resultCode == -1) {
        // For the call menu, which 0 plays, 1 shares and 2 asks to delete.
        int which = data.getIntExtra("which", 0);
        int position = data.getIntExtra("position", 0);
        switch (which)
        {
        case 0:
          play(position);
          break;
        case 1:
          shareRecording(position);
          break;
        case 2:
          if ((position >= 0) && (position < recordings.size()))
            showDialogAt(105, position);
          break;
        }
      }
      else if (resultCode == 10010)
      {
        highlightCurrent();
      }
      break;
    case 102: //long press list
      if (resultCode == -1) {
        // For the long-press menu, which 0 plays, 1 renames, 2 shares and 3 asks to delete.
        int which = data.getIntExtra("which", 0);
        int position = data.getIntExtra("position", 0);
        switch (which) {
        case 0:
          play(position);
          break;
        case 1:
          if ((position >= 0) && (position < recordings.size())) {
            RecordItem item = (RecordItem)recordings.get(position);
            handleDialogAction(DialogType.rename_recording, item, position);
          }
          break;
        case 2:
          shareRecording(position);
          break;
        case 3:
          if ((position >= 0) && (position < recordings.size()))
            showDialogAt(105, position);
          break;
        }
      }
      else if (resultCode == 1)
      {
        highlightCurrent();
      }

    }
  }

  /**
   * Acts only on OK. A deletesome result sends message 4 when select-all is checked, otherwise 5.
   * A single delete clears every check, checks the row at DeletePosition and sends message 3 with
   * that position in arg1.
   */
  private void handleDialogResult(int resultCode, Intent data) {
    if (resultCode != -1) {
      return;
    }
    boolean deleteall = false;
    if (data != null) {
      deleteall = data.getBooleanExtra("deletesome", false); 
    }
    if (deleteall) {
      if (this.selectAllCheckBox.isChecked()) {//delete all
        Message msg = new Message();
        msg.what = 4;
        uiHandler.sendMessage(msg);
      } else {//delete selected ones
        Message msg = new Message();
        msg.what = 5;
        uiHandler.sendMessage(msg);
      }
    } else {
      int deletePosition = -1;

      if (data != null) {
        deletePosition = data.getIntExtra("DeletePosition", -1); //Get the delete position
      }

      for (int i = 0; i < recordings.size(); i++) {
        ((RecordItem)recordings.get(i)).isChecked = false;
      }

      if ((deletePosition >= 0) && (deletePosition < recordings.size())) {
        ((RecordItem)recordings.get(deletePosition)).isChecked = true; 
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = deletePosition;
        uiHandler.sendMessage(msg);
      }
    }
  }
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Kept as the context for preferences, toasts and queries.
    mContext = activity;
    try {
      layoutListener = ((RecordingCallback)activity);
    }
    catch (ClassCastException localClassCastException)
    {
    }
  }

  @Override
  public void onClick(View v) {
    try {
      switch (v.getId()) {
      case R.id.checkbox:

        CheckBox selectAllCheckBox = (CheckBox)v.findViewById(R.id.checkbox);
        // The toggle reads isSelected, which holds the value this handler last set, rather than
        // the checked state the click itself may have flipped.
        boolean bChecked = !selectAllCheckBox.isSelected();
        selectAllCheckBox.setChecked(bChecked);
        selectAllCheckBox.setSelected(bChecked);

        Iterator iterator = recordings.iterator();
        while (iterator.hasNext()) {
          ((RecordItem)iterator.next()).isChecked = bChecked;
        }

        listAdapter.setData(recordings);
        listAdapter.notifyDataSetChanged();

        break;
      case R.id.pauseButton:
      case R.id.playbackButton:
        if (playerService != null) {
          int position;
          // While paused, playback restarts from the highlighted row through startPlayback; with
          // no highlighted row nothing happens.
          if (playerService.isPaused()) {
            position = -1;
            int size = recordings.size();
            for (int i = 0; i < size; i++) {
              if (((RecordItem)recordings.get(i)).hidden == true) {
                position = i;
                break;
              }
            }
            if (position != -1) {
              startPlayback(position);
            }
            return;
          }

          RecorderNotification.cancelAllNotifications(mContext);

          PlayerState state = getPlayerState();
          if (v.equals(playButton))
          {
            if (playerService.isPlaying()) {
              return;
            }
            progressSeekBar.setEnabled(true);

            // A finished file is replayed by a new task with position -10000, which
            // onPlayerPrepared treats as a replay. Other states resume through releaseRecorder.
            if (state == PlayerState.player_finish) {
              String path = playerService.getCurrentFormat();
              if (playbackTask != null) {
                playbackTask.cancel(true);
                handler.removeCallbacks(seekBarUpdaterTask);
              }
              playbackTask = new DeleteRecordingTask(this, -10000, path);

              playbackTask.execute(new Integer[0]);
            } else {
              playerService.releaseRecorder();
              setPlayerState(PlayerState.player_start);
              startProgressUpdates();
              playButton.setVisibility(View.GONE);
              pauseButton.setVisibility(View.VISIBLE);
            }
          }
          if (v.equals(pauseButton)) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            playerService.pause();
            setPlayerState(PlayerState.player_pause);
          }
        }
        break;
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // 0xF is the screen-size mask; large screens drop any fixed orientation.
    if ((this.getResources().getConfiguration().screenLayout & 0xF) == Configuration.SCREENLAYOUT_SIZE_LARGE)
    { 
      this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      savedState = savedInstanceState.getBundle("MANAGER_STATE");
    }

    // A folder extra in the launching intent opens the call page (1) instead of the main list.
    String sound_to_phone_dir = this.getActivity().getIntent().getStringExtra("folder");
    if (sound_to_phone_dir == null)
    {
      currentPage = 0;    }
    else
    {
      currentPage = 1; 
    }

    setHasOptionsMenu(true);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args)
  {
    cursorLoader = new RecordingLoader(getActivity(), args);
    return cursorLoader;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    deleteMenuItem = menu.findItem(R.id.delete_selected);
    selectAllMenuItem = menu.findItem(R.id.select_all);
    deleteAllMenuItem = menu.findItem(R.id.delete_all);
    sortMenuItem = menu.findItem(R.id.sort_settings);
    qualityMenuItem = menu.findItem(R.id.quality_settings);
    shareMenuItem = menu.findItem(R.id.menu_feedback);
    extraMenuItemOne = menu.findItem(2131755282);
    extraMenuItemTwo = menu.findItem(2131755283);
    // Sets the initial menu visibility for normal mode.
    setEditMode(false);
    if (playerService != null) {
      try {
        int state = playerService.getState();
        if (((state == 2004) || (state == 2001)) && (deleteAllMenuItem != null)) {
          qualityMenuItem.setVisible(false);
          deleteAllMenuItem.setVisible(false);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Stops both update loops and pending uiHandler messages before unregistering the receivers.
   */
  public void onDestroy()
  {
    super.onDestroy();
    mHandler.removeCallbacks(progressUpdater);
    handler.removeCallbacks(seekBarUpdaterTask);
    uiHandler.removeCallbacksAndMessages(null);

    getActivity().unregisterReceiver(updateReceiver);
    if (pageStack != null) {
      pageStack.clear();
      pageStack = null;
    }

    if (mediaReceiver != null) {
      getActivity().unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
  }

  public void onDestroyView()
  {
    super.onDestroyView();
  }

  public void onDetach()
  {
    super.onDetach();
  }

  /**
   * Swaps in the new list, tries auto-selection and toggles the empty view. When a player state is
   * set, it highlights the row whose path matches the service's current path.
   */
  public void onLoadFinished(Loader arg0, Object data) {
    List tmp = (List)data; 
    this.listAdapter.setData(tmp);
    recordings = tmp;

    playIfIdle();
    
    if (emptyView != null) {
      if ((recordings == null) || (recordings.size() == 0))
        emptyView.setVisibility(View.VISIBLE);
      else {
        emptyView.setVisibility(View.GONE);
      }
    }

    try
    {
      PlayerState playerState = getPlayerState();
      if (playerState != PlayerState.player_undefiner) {
        int itemIndex = -1;
        String pathPlaying = playerService.getCurrentFormat();
        if (pathPlaying != null) {
          if (recordings != null) {
            for (int i = 0; i < recordings.size(); i++) {
              if (!pathPlaying.equals(((RecordItem)recordings.get(i)).path)) continue;
              itemIndex = i;
              break;
            }
          }
        }

        if (itemIndex != -1) {
          highlightItem(itemIndex);
          notifyListChanged();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void onLoaderReset(Loader arg0)
  {
    listAdapter.setData(null);
  }

  /**
   * Returns false only for quality settings. Unhandled items, including home, navigate back on
   * pages 1 and 2 and fall through to the superclass on page 0.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean bool = true;
    switch (item.getItemId()) {
    case R.id.select_all:
      if (selectAllMenuItem != null) {
        sendCancelMessage();
      }
      break;

    case R.id.delete_selected:
      deleteCheckedItems();
      break;

    case R.id.delete_all:
      if (selectAllMenuItem != null) {
        deleteMenuItem.setTitle(getString(R.string.delete_all));
        prepareDeleteMode();
      }
      break;

    case R.id.sort_settings:

      //Create the sort dialog.
      String [] selection = new String [2];

      // The second sort option text depends on the page: entry 1 on the call page, entry 2
      // elsewhere.
      selection[0] = getString(PageSortSettings.sortTitleIds[0]);
      
      if (currentPage == 1)
      {
        selection[1] = getString(PageSortSettings.sortTitleIds[1]);
      }
      else
      {
        selection[1] = getString(PageSortSettings.sortTitleIds[2]);
      }

      final Bundle args = new Bundle();
      args.putStringArray("options", selection);
      args.putInt("initialValue", PageSortSettings.getCurrentSort());
      args.putInt("curentpage", currentPage);
      SortbyDialgFragment dialogfragment = SortbyDialgFragment.newInstance(args);
      dialogfragment.show(getFragmentManager(), "SortTypeSelectDialogFragment");

      break;

    case R.id.quality_settings:
      Intent quality_intent = new Intent(getActivity(), QualitySettings2.class);
      startActivity(quality_intent);
      bool = false;
      break;

    case R.id.menu_feedback:
      if (AsusCommon.useFeedbackHelper())
        FeedbackHelper.getInstance().showFeedbackIfNeeded(mContext);
      else
        { 
          UserVoiceApplication.initUserVoice(mContext);
          e_2.K(getActivity());
        }
      
      break;

    default:
      if (currentPage != 0)
        navigateBack();
      else
        bool = super.onOptionsItemSelected(item);
      break;
    }
    return bool;
  }

  public void onResume()
  {
    // Mode 4 is Context.MODE_MULTI_PROCESS. When the flag is set, the page is reloaded, the flag
    // is cleared, the highlight is dropped and playback stops.
    Boolean isSoundToPhoneStop = Boolean.valueOf(getActivity().getSharedPreferences("soundkey", 4).getBoolean("SOUND_TO_PHONE_STOP", false));
    if (isSoundToPhoneStop.booleanValue())
    {
      loadList(currentPage, 1);

      PrefsUtil.getInstance(mContext);
      PrefsUtil.putBoolean("SOUND_TO_PHONE_STOP", false);
      int needSelectListSize = recordings.size();
      for (int pos = 0; pos < needSelectListSize; pos++) {
        ((RecordItem)recordings.get(pos)).hidden = false;
      }
      stopAndReset();
    }

    super.onResume();
  }

  /**
   * Saves the stack as text. Stack.toString gives [recordingpage, recording_dirpage], and
   * stripping the brackets leaves recordingpage, recording_dirpage, which onStart splits and
   * trims. An empty stack, [], saves no pagelist.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pageStack != null) {
      Bundle savedState = new Bundle();
      String stack = pageStack.toString();
      // A length of 1 or less means nothing sits between the brackets.
      if (stack.length() > 1) {
        savedState.putCharSequence("pagelist", stack.substring(1, stack.length() - 1));
        if (playerService != null) {
          try {
            savedState.putString("PlayerFileName", AsusCommon.stripExtension(AsusCommon.getFileName(playerService.getCurrentFormat())));

            int state = playerService.getState();

            if ((state == 2001) || (state == 2004))
              savedState.putString("sampleFilePath", playerService.getRecordingTitle());
            else
              savedState.remove("sampleFilePath");
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      savedState.putCharSequence("PlayPanelFileName", playingFilePath);

      outState.putBundle("MANAGER_STATE", savedState);
    }
  }

  /**
   * Restores saved pages unless the service is in state 2001 or 2004. Each token runs applyPage in
   * order, so the stack is rebuilt and the last token becomes the current page. It then syncs the
   * player, cancels notification 3 and broadcasts the enter action.
   */
  public void onStart()
  {
    super.onStart();

    if (savedState != null) { //savedState:get manager state
      boolean allowNav = true;
      if (playerService != null) {
        try {
          int state = playerService.getState();

          if ((state == 2001) || (state == 2004)) {
            allowNav = false;
          }

        }
        catch (Exception e)
        {
        }

      }

      if (allowNav) {
        if (pageStack != null) {
          pageStack.clear();
        }
        String stack = savedState.getString("pagelist", String.valueOf(PagesEnum.recordingpage));
        if (stack != null) {
          String[] tokens = stack.split(",");
          if (tokens.length > 0) {
            for (int i = 0; i < tokens.length; i++) {
              String page = tokens[i].trim();
              if (page.equals(String.valueOf(PagesEnum.recordingpage))) {
                currentPage = 0;
                applyPage();
              } else if (page.equals(String.valueOf(PagesEnum.recording_dirpage))) {
                currentPage = 1;
                applyPage();
              } else if (page.equals(String.valueOf(PagesEnum.message_recording_dirpage))) {
                currentPage = 2;
                applyPage();
              }
            }
          }
        }
        String fileName = savedState.getString("PlayerFileName");
        if ((fileName != null) && (!fileName.equals(""))) {
          fileNameView.setText(fileName);
        }

        String playPanelName = savedState.getString("PlayPanelFileName");
        if (playPanelName != null) {
          playingFilePath = playPanelName;
        }
        savedState = null;
      }

    }

    // In the combined layout only auto-selection runs; otherwise the panel is rebuilt from the
    // service.
    if (AsusCommon.getCurrentLayout(mContext) == AsusRecorder.LayoutEnum.RecorderAndManagerLayout) {
      playIfIdle();
    }
    else if (playerService != null) {
      restorePlayerState();
    }

    NotificationManager nm = (NotificationManager)getActivity().getSystemService("notification");
    nm.cancel(3);

    Intent intent = new Intent();
    intent.setAction("ASUS.SOUNDRECORDER.CALLRECORDING.ENTER");
    getActivity().sendBroadcast(intent);
  }

  public void onStop()
  {
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    return inflater.inflate(R.layout.record_list_frame, container, false);
  }
  
  /**
   * Binds the views and listeners, creates the adapter and registers both receivers once, since
   * each is created only while its field is null. It then starts loader 0 for the current page.
   */
  public void onViewCreated(View view, Bundle savedInstanceState){

    listView = ((ListView)view.findViewById(R.id.list_fragment));
    emptyView = ((RelativeLayout)view.findViewById(R.id.empty));
    pageStack = new Stack<PagesEnum>();
    playerPanel = ((RelativeLayout)view.findViewById(R.id.playerpanel));
    elapsedTimeView = ((TextView)view.findViewById(R.id.timerCount));
    durationView = ((TextView)view.findViewById(R.id.timerDuration));
    fileNameView = ((TextView)view.findViewById(R.id.fileName));
    progressSeekBar = ((SeekBar)view.findViewById(R.id.playerProgressBar));
    playButton = ((ImageView)view.findViewById(R.id.playbackButton));
    pauseButton = ((ImageView)view.findViewById(R.id.pauseButton));
    controlsLayout = ((RelativeLayout)view.findViewById(R.id.RelativeLayout01));
    selectBar = view.findViewById(R.id.editbar);
    selectBar.setOnClickListener(this);
    selectAllCheckBox = ((CheckBox)view.findViewById(R.id.checkbox));

    selectAllCheckBox.setOnClickListener(this);
    playButton.setOnClickListener(this);
    pauseButton.setOnClickListener(this);
    progressSeekBar.setOnSeekBarChangeListener(this.seekBarListener);

    View mLeftBackground = view.findViewById(R.id.titlebackground);
    if (this.getResources().getBoolean(R.bool.show_as_dual_pane))
      mLeftBackground.setVisibility(View.VISIBLE);
    else {
      mLeftBackground.setVisibility(View.GONE);
    }

    listAdapter = new RecordListAdapter(this.getActivity());
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(this.mOnItemClickListener);// File Navigation
    listView.setOnItemLongClickListener(this.mOnItemLongClickListener);// Long Press

    if (updateReceiver == null) {
      updateReceiver = new RecordingsUpdateReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_PAUSED");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_RESUME_PAUSED");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_DELETE_FILE_FROM_SERVICE");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_RENAME");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_INFO");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_DELETE");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_SEEKBAR");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_STOP");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_CREATE_FILE");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FILE");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FOLDER");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_RENAME_FILE");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_SHOWERRORDIALOG");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_Noti_PASS_RECORDING");
      filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_Noti_RESUME_RECORDING");
      getActivity().registerReceiver(updateReceiver, filter);
    }

    if ((mediaReceiver == null) && (mediaReceiver == null)) {
      mediaReceiver = new MediaStateReceiver(this);

      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.MEDIA_EJECT");
      filter.addAction("android.intent.action.MEDIA_MOUNTED");
      filter.addDataScheme("file");
      getActivity().registerReceiver(mediaReceiver, filter);//register broadcast receiver
    }

    try {
      int sortOrder = PageSortSettings.getPageValue(mContext, currentPage);

      Bundle args = new Bundle();
      args.putInt("curentpage", currentPage);
      args.putInt("sortwhich", sortOrder);
      this.getLoaderManager().initLoader(0, args, this);//get an available loader instead of creating a new one.
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // The stack starts at the recording page, with the call page above it when opened on that page.
    // onStart replaces it when a saved stack is restored.
    pageStack.removeAllElements();
    pageStack.add(PagesEnum.recordingpage);
    if (currentPage == 1) {
      pageStack.add(PagesEnum.recording_dirpage);
    }
  }
}
