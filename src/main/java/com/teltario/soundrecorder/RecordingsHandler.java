/*
 * Dispatches messages to the fragment by their what code. Code 1 means the list changed, 2 the
 * selection changed, 3 selects the item at arg1, 4 deletes all and 5 deletes checked files. Any
 * other code is ignored.
 */
package com.teltario.soundrecorder;

import android.os.Handler;
import android.os.Message;

final class RecordingsHandler extends Handler
{
  private AsusRecordingsManagerFragment fragment;

  RecordingsHandler(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment)
  {
    this.fragment = paramAsusRecordingsManagerFragment;
  }

  public final void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    default:
      return;
    case 1:
      this.fragment.onListChanged();
      return;
    case 2:
      this.fragment.onSelectionChanged();
      return;
    case 3:
      this.fragment.selectItem(paramMessage.arg1);
      return;
    case 4:
      this.fragment.deleteAll();
      return;
    case 5:
      this.fragment.deleteCheckedFiles();
      return;
    case 10:
      // Code 10 depends on the page: page 0 reloads with sorting, and any other page leaves edit
      // mode and then calls playIfIdle.
      if (this.fragment.currentPage == 0)
      {
        this.fragment.reloadWithSort();
        return;
      }
      this.fragment.exitEditMode();
      this.fragment.playIfIdle();
      return;
    }
  }
}
