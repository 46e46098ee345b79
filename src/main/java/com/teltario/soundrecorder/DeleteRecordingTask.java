/*
 * Deletes a recording in the background through the fragment's static playerService. Then, on the
 * UI thread, it hides the player panel and resets the player state whenever the deletion did not
 * succeed.
 */
package com.teltario.soundrecorder;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.teltario.soundrecorder.service.PlayerState;

final class DeleteRecordingTask extends AsyncTask
{
  private AsusRecordingsManagerFragment fragment;
  private int mPosition;
  private String filePath;

  public DeleteRecordingTask(AsusRecordingsManagerFragment asusRecordingsManagerFragment, int paramInt, String paramString)
  {
    this.fragment = asusRecordingsManagerFragment;
    this.mPosition = paramInt;
    this.filePath = paramString;
  }

  /**
   * Returns 1 only when the service exists and deleteRecording returns true. A missing service, a
   * false result or any exception gives 0.
   */
  private Integer runOperation()
  {
    int i = 0;
    if (AsusRecordingsManagerFragment.playerService == null) {
      i = 0;
    }
    else
      try {
        boolean bool = AsusRecordingsManagerFragment.playerService.deleteRecording(this.filePath, this.mPosition);
        if (bool)
          i = 1;
      } catch (RemoteException localRemoteException) {
        localRemoteException.printStackTrace();
      } catch (Exception localException) {
        localException.printStackTrace();
      }
    return Integer.valueOf(i);
  }

  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    return runOperation();
  }

  protected final void onPostExecute(Object paramObject)
  {
    Integer localInteger = (Integer)paramObject;
    // A result of 0 hides the panel (visibility 8 is View.GONE) and sets the player state to
    // player_undefiner.
    if (localInteger.intValue() == 0) {
      this.fragment.playerPanel.setVisibility(8);
      this.fragment.setPlayerState(PlayerState.player_undefiner);
    }
    super.onPostExecute(localInteger);
  }

  protected final void onPreExecute()
  {
    super.onPreExecute();
  }
}
