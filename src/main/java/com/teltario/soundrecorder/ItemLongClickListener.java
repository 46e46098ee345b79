/*
 * Handles long presses in the recordings list by opening a dialog chosen by the current page.
 */
package com.teltario.soundrecorder;

import android.view.View;
import android.widget.AdapterView;

import com.teltario.soundrecorder.adapter.RecordItem;
import com.teltario.soundrecorder.utils.ActiveState;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private AsusRecordingsManagerFragment fragment;

    ItemLongClickListener(AsusRecordingsManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        // Long presses are ignored while ActiveState reports active, and folders and missing items
        // never get a dialog.
        if (!ActiveState.isActive()) {
            RecordItem item = fragment.getItem(pos);
            if (item != null && !item.isFolder) {
                // Pages 0, 1 and 2 map to the normal-record, voice-call and message-recording
                // dialogs; any other page shows nothing.
                switch (fragment.currentPage) {
                    case 0:
                        fragment.showDialog(AsusRecordingsManagerFragment.Dialog_type.long_press_normalrecord, item, pos);
                        break;
                    case 1:
                        fragment.showDialog(AsusRecordingsManagerFragment.Dialog_type.long_press_voicecall, item, pos);
                        break;
                    case 2:
                        fragment.showDialog(AsusRecordingsManagerFragment.Dialog_type.long_press_msgrecording, item, pos);
                        break;
                }
            }
        }
        // Returns true even when nothing is shown, so the long press is always consumed and no
        // regular click follows.
        return true;
    }
}
