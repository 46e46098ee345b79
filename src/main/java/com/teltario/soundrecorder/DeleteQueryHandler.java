/*
 * Runs content-resolver operations in the background through AsyncQueryHandler; the
 * delete-completion callback only passes its result on to the base class, so nothing here acts on
 * it.
 */
package com.teltario.soundrecorder;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

final class DeleteQueryHandler extends AsyncQueryHandler
{
  DeleteQueryHandler(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment, ContentResolver paramContentResolver)
  {
    super(paramContentResolver);
  }

  protected final void onDeleteComplete(int paramInt1, Object paramObject, int paramInt2)
  {
    super.onDeleteComplete(paramInt1, paramObject, paramInt2);
  }
}
