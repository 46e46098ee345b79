/*
 * Handles taps on rows of the recordings list. A tap on a recording highlights it and starts
 * playback, except when the item is already selected or is a quick repeat. A tap on a folder row
 * stores the current page in preferences, opens the matching dialog page and then calls
 * playIfIdle.
 */
package com.teltario.soundrecorder;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.soundrecorder.adapter.RecordItem;
import com.teltario.soundrecorder.utils.common.PrefsUtil;

final class ItemClickListener
  implements AdapterView.OnItemClickListener
{
  private AsusRecordingsManagerFragment fragment;
  private long lastClickTime;
  private int lastPosition;

  ItemClickListener(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment)
  {
    this.fragment = paramAsusRecordingsManagerFragment;
    this.lastClickTime = 0L;
    // The value -1 means no row has been played yet, so the first tap is never treated as a
    // repeat.
    this.lastPosition = -1;
  }

  public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    RecordItem localRecordItem = this.fragment.getItem(paramInt);
    if (localRecordItem != null)
    {
      if (!localRecordItem.isFolder)
      {
        this.fragment.highlightItem(paramInt);
        // Ignore a repeated tap on the same item within 600 ms.
        if ((!localRecordItem.selected) && ((this.lastPosition == -1) || (paramInt != this.lastPosition) || (SystemClock.elapsedRealtime() - this.lastClickTime >= 600L)))
        {
          // Time and position are stored only when playback starts. For example, taps on row 3 at
          // 1000 ms and then 1400 ms skip the second one (400 < 600), while a second tap at 1700
          // ms plays.
          this.lastClickTime = SystemClock.elapsedRealtime();
          this.lastPosition = paramInt;
          this.fragment.startPlayback(paramInt);
        }
      }
      else
      {
        PrefsUtil.getInstance(this.fragment.mContext);
        // Header, message and call folders are checked in that order, and each stores a page name
        // and opens dialog page 0, 2 or 1. A folder matching none of them only reaches playIfIdle.
        if (localRecordItem.isHeader)
        {
          PrefsUtil.putString("CurrentView", PagesEnum.recordingpage.toString());
          this.fragment.showDialogAt(0, 1);
        }
        else if (localRecordItem.isMessageRecording)
        {
          PrefsUtil.putString("CurrentView", PagesEnum.message_recording_dirpage.toString());
          this.fragment.showDialogAt(2, 1);
        }
        else if (this.fragment.getItem(paramInt).isCallRecording)
        {
          PrefsUtil.putString("CurrentView", PagesEnum.recording_dirpage.toString());
          this.fragment.showDialogAt(1, 1);
        }
        this.fragment.playIfIdle();
      }
    }
  }
}
