/*
 * Handles the background lookup of one recording's length and shows it in the fragment's duration
 * view. The handler is tied to a list position when it is built. The query token says whether the
 * query was for a call recording (1) or any other recording (0). Any exception is swallowed, such
 * as a non-numeric value or a position no longer in the list. The cursor is closed whenever it is
 * not null.
 */
package com.teltario.soundrecorder;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import com.teltario.soundrecorder.adapter.RecordItem;
import com.teltario.soundrecorder.utils.common.AsusCommon;

final class DurationQueryHandler extends AsyncQueryHandler
{
  private AsusRecordingsManagerFragment fragment;
  private int position;

  DurationQueryHandler(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment, ContentResolver paramContentResolver, int paramInt)
  {
    super(paramContentResolver);
    this.fragment = paramAsusRecordingsManagerFragment;
    this.position = paramInt;
  }

  protected final void onQueryComplete(int paramInt, Object paramObject, Cursor paramCursor)
  {
    try
    {
      // An empty cursor fails moveToFirst, so the duration view keeps its old text.
      if ((paramCursor != null) && (paramCursor.moveToFirst()))
      {
        String str = paramCursor.getString(1);
        // Use the result only if the query token matches the item's kind.
        if ((((RecordItem)this.fragment.recordings.get(this.position)).isCallRecording && (paramInt == 1)) || ((!((RecordItem)this.fragment.recordings.get(this.position)).isCallRecording) && (paramInt == 0)))
        {
          // Integer division truncates to whole seconds, so a stored 125400 ms becomes 125.
          long l = Long.parseLong(str) / 1000L;
          this.fragment.durationView.setText(AsusCommon.formatSeconds(l));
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
