/*
 * Polls the player service so the fragment's seek bar, elapsed-time text and play/pause buttons
 * follow playback. Each run reads the position and duration, updates the views and reposts the
 * fragment's seekBarUpdaterTask on the shared static handler after 100 ms. Nothing is reposted
 * when the service is null or stopped, when playback has finished, or when a service call throws,
 * and so the polling ends.
 */
package com.teltario.soundrecorder;

import android.os.RemoteException;

import com.teltario.soundrecorder.service.PlayerState;
import com.teltario.soundrecorder.service.TimeFormatter;
import com.teltario.soundrecorder.utils.RecorderNotification;

final class PlaybackProgressUpdater
  implements Runnable
{
  private AsusRecordingsManagerFragment fragment;

  PlaybackProgressUpdater(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment)
  {
    this.fragment = paramAsusRecordingsManagerFragment;
  }

  public final void run()
  {
    if (AsusRecordingsManagerFragment.playerService != null)
    {
      try
      {
        if (!AsusRecordingsManagerFragment.playerService.isStopped())
        {
          TimeFormatter.getInstance();
          PlayerState localPlayerState = this.fragment.getPlayerState();
          // A paused player shows the play button (0, visible) and hides pause (8, gone), yet
          // polling goes on.
          if (localPlayerState == PlayerState.player_pause)
          {
            this.fragment.pauseButton.setVisibility(8);
            this.fragment.playButton.setVisibility(0);
          }
          int i = AsusRecordingsManagerFragment.playerService.getCurrentPosition();
          int j = AsusRecordingsManagerFragment.playerService.getDuration();
          this.fragment.progressSeekBar.setEnabled(true);
          // The maximum is reset to the duration on every tick, so progress values share the units
          // of getCurrentPosition.
          this.fragment.progressSeekBar.setMax(j);
          // A position of 0 leaves the text and bar untouched but still schedules the next tick.
          if (i != 0)
          {
            if (localPlayerState == PlayerState.player_finish)
            {
              RecorderNotification.cancelAllNotifications(this.fragment.mContext);
              String str = AsusRecordingsManagerFragment.playerService.getDurationText();
              if (str != null)
                this.fragment.elapsedTimeView.setText(str);
              this.fragment.progressSeekBar.setEnabled(false);
              this.fragment.progressSeekBar.setProgress(j);
              // Returning here skips the repost, which ends polling once playback has finished.
              return;
            }
            this.fragment.elapsedTimeView.setText(TimeFormatter.formatDuration(i));
            this.fragment.progressSeekBar.setProgress(i);
          }
          // Keep refreshing the progress while playback is active.
          AsusRecordingsManagerFragment.handler.postDelayed(this.fragment.seekBarUpdaterTask, 100L);
        }
      }
      catch (IllegalStateException localIllegalStateException)
      {
        localIllegalStateException.printStackTrace();
      }
      catch (RemoteException localRemoteException)
      {
        localRemoteException.printStackTrace();
      }
    }
  }
}
