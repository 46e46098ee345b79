/*
 * Turns file events under the external storage path into app broadcasts. A MOVED_FROM followed by
 * MOVED_TO sends a rename broadcast carrying the new path, and DELETE_SELF sends a delete-folder
 * broadcast. startWatching creates PathObserver children that report back to onEvent with absolute
 * paths. stopWatching stops and drops them so a later startWatching can build them again.
 */
package com.teltario.soundrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import com.teltario.soundrecorder.App;
import com.teltario.soundrecorder.utils.common.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class RecursiveFileObserver extends FileObserver {
    public static boolean sEnabled;
    /**
     * Records that a move began; MOVED_TO clears it after sending the broadcast.
     */
    private String renameFromPath;

    private List watchers;

    static {
        // Calls getExternalPath once when the class loads and discards the result.
        StorageUtils.getExternalPath();
    }

    @Override
    public final void onEvent(int mask, String path) {
        // Compares the whole mask, so an event whose mask carries any other bit falls to default.
        switch (mask) {
        case FileObserver.MOVED_FROM:
            renameFromPath = path;
            break;
        case FileObserver.MOVED_TO:
            // A MOVED_TO with no earlier MOVED_FROM, such as a file moved in from outside, sends
            // nothing.
            if (renameFromPath!=null) {
                Intent intent = new Intent(
                    	"com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_RENAME_FILE");
                intent.putExtra("renamePath", path);
                App.getAppContext().sendBroadcast(intent);
                renameFromPath = null;
            }
            break;
        case FileObserver.DELETE_SELF:
        	Intent intent = new Intent(
                	"com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FOLDER");
            App.getAppContext().sendBroadcast(intent);
            break;
        default:
            break;
	    }
    }

    /**
     * The base observer has no path of its own, and the overridden startWatching never calls
     * super. Events reach onEvent only through the PathObserver children.
     */
    protected RecursiveFileObserver() {
        super((File) null);
    }
    /**
     * Start watching.
     */
    @Override
    public void startWatching() {
        // The null check makes repeated calls do nothing until stopWatching clears the list.
        if (watchers == null) {
            watchers = new ArrayList();
            Stack stack = new Stack();
            // Only the root is pushed and the loop pushes nothing more, so the loop runs once and
            // creates at most one watcher.
            stack.push(String.valueOf(StorageUtils.getExternalPath()));
            
            while (!stack.isEmpty()) {
                String path = (String) stack.pop();
                File file = new File(path);
                // A missing storage path creates no watcher and leaves an empty list.
                if (file.exists()) {
                    PathObserver pathObserver = new PathObserver(this, path, 0);
                    watchers.add(pathObserver);
                }
            }
            for (int index = 0; index < watchers.size(); index++)
              ((PathObserver)this.watchers.get(index)).startWatching();
        }
        
    }

    @Override
    public void stopWatching() {
        if (watchers != null) {
            for (int i = 0; i < watchers.size(); i++)
                ((PathObserver)watchers.get(i)).stopWatching();
            // Resetting to null lets the next startWatching build the watchers again.
            watchers.clear();
            watchers = null;
        }
    }
}
