/*
 * Watches one directory and passes each event to the parent RecursiveFileObserver, after prefixing
 * the event's relative name with the watched path.
 */
package com.teltario.soundrecorder.utils;

import android.os.FileObserver;

final class PathObserver extends FileObserver {
  private RecursiveFileObserver parent;
  private String mPath;
  
  public PathObserver(RecursiveFileObserver parentObserver, String path, int mask)
  {
    super(path, mask);
    this.parent = parentObserver;
    this.mPath = path;
  }
  @Override
  public final void onEvent(int event, String path)
  {
    // For example, watching "/sdcard/Rec" with an event for "a.3gpp" forwards
    // "/sdcard/Rec/a.3gpp".
    path = this.mPath + "/" + path;
    this.parent.onEvent(event, path);
  }
}
