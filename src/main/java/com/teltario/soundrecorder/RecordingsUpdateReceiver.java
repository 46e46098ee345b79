/*
 * Turns broadcast actions into updates of the recordings manager fragment and calls on its static
 * playerService. The player state is read once on entry, and every branch compares against that
 * snapshot. The list-update action is checked on its own; the other actions form one else-if
 * chain. Actions that carry a position act only when it lies within the recordings list. Other
 * branches change the stored player state, swap the play and pause buttons, or stop or reload
 * playback.
 */
package com.teltario.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.teltario.soundrecorder.adapter.RecordItem;
import com.teltario.soundrecorder.dialog.FileDetailsDialogFragment;
import com.teltario.soundrecorder.service.PlayerState;
import com.teltario.soundrecorder.utils.RecursiveFileObserver;
import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;

import java.io.File;

public final class RecordingsUpdateReceiver extends BroadcastReceiver
{
  private AsusRecordingsManagerFragment fragment;

  public RecordingsUpdateReceiver(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment)
  {
    this.fragment = paramAsusRecordingsManagerFragment;
  }

  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    String str = paramIntent.getAction();
    PlayerState localPlayerState = this.fragment.getPlayerState();
    // Reloads the list first, then refreshes the select-all checkbox so it matches the reloaded
    // items.
    if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER"))
    {
      this.fragment.reloadRecordings();
      this.fragment.updateSelectAllCheckBox();
    }
    if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_PAUSED"))
    {
      // Pausing happens only from player_start, so a repeated pause broadcast leaves a paused
      // player alone. The state changes only after the service call succeeds.
      if (localPlayerState == PlayerState.player_start)
      {
        try
        {
          AsusRecordingsManagerFragment.playerService.pause();
          this.fragment.setPlayerState(PlayerState.player_pause);
        }
        catch (RemoteException localRemoteException1)
        {
          localRemoteException1.printStackTrace();
        }
      }
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_RESUME_PAUSED"))
    {
      // Resuming happens only from player_pause, mirroring the pause branch.
      if (localPlayerState == PlayerState.player_pause)
      {
        try
        {
          AsusRecordingsManagerFragment.playerService.resume();
          this.fragment.setPlayerState(PlayerState.player_start);
        }
        catch (RemoteException localRemoteException2)
        {
          localRemoteException2.printStackTrace();
        }
      }
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_DELETE_FILE_FROM_SERVICE"))
    {
      if (AsusRecordingsManagerFragment.playerService != null)
      {
        try
        {
          // Deletes through the service only when the lastRecording extra matches, ignoring case,
          // the name taken from the service's current file path. A broadcast with no extras throws
          // NullPointerException, which is caught and logged.
          String str1 = AsusCommon.getFileName(AsusRecordingsManagerFragment.playerService.getFilePath());
          String str2 = String.valueOf(paramIntent.getExtras().get("lastRecording"));
          if ((str2 != null) && (str2.equalsIgnoreCase(str1)))
            AsusRecordingsManagerFragment.playerService.delete();
        }
        catch (RemoteException localRemoteException3)
        {
          localRemoteException3.printStackTrace();
        }
        catch (NullPointerException localNullPointerException)
        {
          localNullPointerException.printStackTrace();
        }
      }
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_RENAME"))
    {
      int i = paramIntent.getExtras().getInt("position");
      // Positions outside 0 to size-1 are rejected; in a list of 5, position 5 is dropped before
      // the adapter record is read.
      if ((i >= 0) && (i < this.fragment.recordings.size()))
      {
        RecordItem localRecordItem = this.fragment.listAdapter.getRecord(i);
        this.fragment.showRenameDialog(localRecordItem.displayName, i);
      }
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_INFO"))
    {
      int i = paramIntent.getExtras().getInt("position");
      if ((i >= 0) && (i < this.fragment.recordings.size()))
        FileDetailsDialogFragment.newInstance((RecordItem)this.fragment.recordings.get(i)).show(this.fragment.getFragmentManager(), "InfoDialogFragment");
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_DELETE"))
    {
      int i = paramIntent.getExtras().getInt("position");
      if ((i >= 0) && (i < this.fragment.recordings.size()))
        this.fragment.confirmDelete(i);
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_SEEKBAR"))
    {
      if (AsusRecordingsManagerFragment.playerService != null)
      {
        try
        {
          // A service that is not playing while the snapshot still says player_start means
          // playback reached its end. The bar is filled to the duration, the buttons swap, the
          // state becomes player_finish and the bar is disabled.
          if (!AsusRecordingsManagerFragment.playerService.isPlaying())
          {
            int j = AsusRecordingsManagerFragment.playerService.getDuration();
            if (localPlayerState == PlayerState.player_start)
            {
              this.fragment.progressSeekBar.setProgress(j);
              this.fragment.pauseButton.setVisibility(8);
              this.fragment.playButton.setVisibility(0);
              this.fragment.setPlayerState(PlayerState.player_finish);
              if (this.fragment.progressSeekBar != null)
                this.fragment.progressSeekBar.setEnabled(false);
              // The duration text goes into the elapsed view only when a voice position is set
              // (not -1) and the list exists.
              if ((this.fragment.getVoicePosition() != -1) && (this.fragment.recordings != null))
              {
                String str3 = AsusRecordingsManagerFragment.playerService.getDurationText();
                if (str3 != null)
                  this.fragment.elapsedTimeView.setText(str3);
              }
            }
          }
        }
        catch (RemoteException localRemoteException4)
        {
          localRemoteException4.printStackTrace();
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
      }
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_CREATE_FILE"))
    {
      // If the file being played no longer exists, the state is reset to player_undefiner before
      // playback is stopped.
      if ((this.fragment.playingFilePath != null) && (!new File(this.fragment.playingFilePath).exists()))
      {
        this.fragment.setPlayerState(PlayerState.player_undefiner);
        this.fragment.stopPlayback();
      }
      try
      {
        Thread.sleep(500L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FOLDER"))
    {
      // Playback is stopped only when the snapshot says player_start; the list is reloaded with
      // sorting either way.
      if (localPlayerState == PlayerState.player_start)
      {
        try
        {
          AsusRecordingsManagerFragment.playerService.stop();
        }
        catch (RemoteException localRemoteException5)
        {
          localRemoteException5.printStackTrace();
        }
      }
      this.fragment.reloadWithSort();
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FILE"))
    {
      AppLog.info("tester", "action: " + str);
      if (localPlayerState == PlayerState.player_start)
      {
        try
        {
          AsusRecordingsManagerFragment.playerService.stop();
        }
        catch (RemoteException localRemoteException6)
        {
          localRemoteException6.printStackTrace();
        }
      }
      // Clears the file observer's static sEnabled flag before the list is reloaded.
      RecursiveFileObserver.sEnabled = false;
      this.fragment.reloadWithSort();
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_RENAME_FILE"))
    {
      this.fragment.notifyListChanged();
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_STOP"))
    {
      // Only the buttons change here; the stored player state stays as it was.
      if (AsusRecordingsManagerFragment.playerService != null)
      {
        this.fragment.pauseButton.setVisibility(8);
        this.fragment.playButton.setVisibility(0);
      }
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_SHOWERRORDIALOG"))
    {
      // Missing extras fall back to result 1, position 0 and a null file name.
      int k = paramIntent.getIntExtra("result", 1);
      int m = paramIntent.getIntExtra("position", 0);
      String str7 = paramIntent.getStringExtra("filename");
      this.fragment.showErrorDialog(k, m, str7);
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_Noti_PASS_RECORDING"))
    {
      // Unlike the paused branch, this one updates the state and buttons without calling the
      // player service.
      this.fragment.setPlayerState(PlayerState.player_pause);
      this.fragment.pauseButton.setVisibility(8);
      this.fragment.playButton.setVisibility(0);
    }
    else if (str.equals("com.teltario.soundrecorder.UPDATE_MANAGER_Noti_RESUME_RECORDING"))
    {
      // Counterpart of the branch above: it marks the player as started and shows the pause
      // button, again without a service call.
      this.fragment.setPlayerState(PlayerState.player_start);
      this.fragment.pauseButton.setVisibility(0);
      this.fragment.playButton.setVisibility(8);
    }
  }
}
