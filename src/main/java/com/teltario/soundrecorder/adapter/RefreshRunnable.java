/*
 * Posted by QueryHandler through the adapter's handler, it redraws the list by calling
 * notifyDataSetChanged on the adapter.
 */
package com.teltario.soundrecorder.adapter;

final class RefreshRunnable implements Runnable {

    private RecordListAdapter listAdapter;

    public RefreshRunnable(RecordListAdapter adapter) {
        listAdapter = adapter;
    }

    @Override
    public void run() {
        listAdapter.notifyDataSetChanged();
    }

}
