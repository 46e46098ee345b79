/*
 * Runs content resolver operations for one recording off the main thread and, once a delete
 * finishes, hands the stored name, path, position and extra string to a fragment helper.
 */
package com.teltario.soundrecorder;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

final class RecordingQueryHandler extends AsyncQueryHandler {
    private AsusRecordingsManagerFragment fragment;
    private String displayName;
    private String filePath;
    private int position;
    private String extra;

    RecordingQueryHandler(AsusRecordingsManagerFragment fragment, ContentResolver contentResolver,
                          String str1, String str2, int pos, String str3) {
        super(contentResolver);
        this.fragment = fragment;
        displayName = str1;
        filePath = str2;
        position = pos;
        extra = str3;
    }

    @Override
    protected final void onUpdateComplete(int token, Object cookie, int result) {
        // Update completion only calls the base class, so finished updates trigger nothing
        // further.
        super.onUpdateComplete(token, cookie, result);
    }

    @Override
    protected final void onDeleteComplete(int token, Object cookie, int result) {
        super.onDeleteComplete(token, cookie, result);
        // The helper runs whatever the deleted row count is, including zero.
        AsusRecordingsManagerFragment.access$3200(fragment, displayName, filePath, position, extra);
    }
}
