/*
 * Completes the background lookup for one recording chosen for the player and fills in the player
 * area. The first row's second column is read as milliseconds. It is used only when the token (1
 * for call recordings, 0 otherwise) matches the item at the stored position. Any exception is
 * swallowed, and the cursor is closed.
 */
package com.teltario.soundrecorder;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import com.teltario.soundrecorder.adapter.RecordItem;
import com.teltario.soundrecorder.utils.common.AsusCommon;

final class PlayerInfoQueryHandler extends AsyncQueryHandler
{
  private AsusRecordingsManagerFragment fragment;
  private int position;

  PlayerInfoQueryHandler(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment, ContentResolver paramContentResolver, int paramInt)
  {
    super(paramContentResolver);
    this.fragment = paramAsusRecordingsManagerFragment;
    this.position = paramInt;
  }

  protected final void onQueryComplete(int paramInt, Object paramObject, Cursor paramCursor)
  {
    try
    {
      if ((paramCursor != null) && (paramCursor.moveToFirst()))
      {
        String str = paramCursor.getString(1);
        if ((((RecordItem)this.fragment.recordings.get(this.position)).isCallRecording && (paramInt == 1)) || ((!((RecordItem)this.fragment.recordings.get(this.position)).isCallRecording) && (paramInt == 0)))
        {
          String str1 = AsusCommon.formatSeconds(Long.parseLong(str) / 1000L);
          this.fragment.durationView.setText(str1);
          // Elapsed and duration get the same text, so 90000 ms shows the formatting of 90 seconds
          // in both.
          this.fragment.elapsedTimeView.setText(str1);
          // The display name is filled in only when no name is shown yet, so a name already set is
          // kept.
          if (this.fragment.fileNameView.getText().length() == 0)
          {
            String str2 = ((RecordItem)this.fragment.recordings.get(this.position)).displayName;
            this.fragment.fileNameView.setText(str2);
          }
          this.fragment.progressSeekBar.setEnabled(false);
          this.fragment.progressSeekBar.setProgress(100);
        }
      }
    }
    catch (Exception localException)
    {
    }
    finally
    {
      if (paramCursor != null)
        paramCursor.close();
    }
  }
}
