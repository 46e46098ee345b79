/*
 * Wraps the fragment's refreshPlaybackUi call as a Runnable so it can be scheduled or run later.
 */
package com.teltario.soundrecorder;

final class RefreshRunnable2
  implements Runnable
{
  private AsusRecordingsManagerFragment fragment;

  RefreshRunnable2(AsusRecordingsManagerFragment paramAsusRecordingsManagerFragment)
  {
    this.fragment = paramAsusRecordingsManagerFragment;
  }

  public final void run()
  {
    this.fragment.refreshPlaybackUi();
  }
}
