/*
 * Receives the asynchronous MediaStore duration lookup started during row binding, stores the
 * formatted duration on that row's item and schedules a debounced list refresh.
 */
package com.teltario.soundrecorder.adapter;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

final class QueryHandler extends AsyncQueryHandler {

    private RecordListAdapter listAdapter;
    private RecordItem item;

    public QueryHandler(RecordListAdapter adapter, ContentResolver cr,
            RecordItem recordItem) {
        super(cr);
        listAdapter = adapter;
        item = recordItem;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
        try {
            // Column 1 is DURATION because the query projection lists DISPLAY_NAME first; a null
            // or non-numeric duration throws in formatDuration and is swallowed, leaving
            // description empty.
            if (c != null && c.moveToFirst()) {
                String duration = c.getString(1);
                // Token 1 marks a query started for a call recording and 0 any other; a result
                // whose token no longer matches the item's kind is dropped.
                if (item.isCallRecording && token == 1 ||
                        !item.isCallRecording && token == 0) {
                    item.description = RecordListAdapter.formatDuration(duration);
                    // Cancelling the pending refresh before posting a new one means a burst of
                    // completions, each within 100 ms of the last, triggers one
                    // notifyDataSetChanged.
                    listAdapter.mHandler.removeCallbacks(listAdapter.refreshRunnable);
                    listAdapter.mHandler.postDelayed(listAdapter.refreshRunnable, 100);
                }
            }
        } catch (Exception e) {
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (Exception ex) {
                }
        }
    }

}
