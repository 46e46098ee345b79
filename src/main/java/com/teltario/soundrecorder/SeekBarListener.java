/*
 * Turns user drags on the fragment's progress seek bar into seeks on the player service. A drag to
 * the very end is treated as finished playback. Progress changes made by code are ignored, so the
 * updater's setProgress calls never cause a seek. The touch start and stop callbacks do nothing.
 */
package com.teltario.soundrecorder;

import android.os.RemoteException;
import android.widget.SeekBar;

import com.teltario.soundrecorder.service.PlayerState;

final class SeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  private AsusRecordingsManagerFragment fragment;

  SeekBarListener(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment)
  {
    this.fragment = paramAsusRecordingsManagerFragment;
  }

  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    if ((paramBoolean) && (AsusRecordingsManagerFragment.playerService != null))
    {
      try
      {
        AsusRecordingsManagerFragment.playerService.seekTo(paramInt);
        // A drag to exactly the duration, such as 30000 of 30000, ends playback in the UI. It
        // stops the progress polling when a playback task exists, shows the play button, marks
        // player_finish and copies the duration text into the elapsed view.
        if (paramInt == AsusRecordingsManagerFragment.playerService.getDuration())
        {
          if (this.fragment.playbackTask != null)
          {
            this.fragment.playbackTask.cancel(true);
            AsusRecordingsManagerFragment.handler.removeCallbacks(this.fragment.seekBarUpdaterTask);
          }
          this.fragment.pauseButton.setVisibility(8);
          this.fragment.playButton.setVisibility(0);
          this.fragment.setPlayerState(PlayerState.player_finish);
          if (this.fragment.durationView.getText() != null)
            this.fragment.elapsedTimeView.setText(this.fragment.durationView.getText());
          this.fragment.progressSeekBar.setPressed(false);
          // Unpressing and disabling the bar blocks further drags until it is enabled again.
          this.fragment.progressSeekBar.setEnabled(false);
        }
      }
      catch (RemoteException localRemoteException)
      {
        localRemoteException.printStackTrace();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }

  public final void onStartTrackingTouch(SeekBar paramSeekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar paramSeekBar)
  {
  }
}
