/*
 * Keeps a list item's checked flag in step with its checkbox and broadcasts UPDATE_MANAGER on each
 * change, so a receiver can react to the new selection.
 */
package com.teltario.soundrecorder.adapter;

import android.content.Intent;
import android.widget.CompoundButton;

final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    private RecordListAdapter listAdapter;
    private RecordItem item;

    public CheckChangeListener(RecordListAdapter adapter, RecordItem item) {
        listAdapter = adapter;
        this.item = item;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean z) {
        item.isChecked = z;
        Intent i = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER");
        listAdapter.mContext.sendBroadcast(i);
    }

}
