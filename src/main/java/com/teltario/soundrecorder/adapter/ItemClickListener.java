/*
 * Opens a row's popup menu from its menu button and hands the row position fixed at bind time to a
 * MenuClickListener.
 */
package com.teltario.soundrecorder.adapter;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.teltario.soundrecorder.R;

final class ItemClickListener implements View.OnClickListener {

    private RecordListAdapter listAdapter;
    private int position;

    public ItemClickListener(RecordListAdapter adapter, int position) {
        listAdapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Closing any earlier popup first keeps at most one open, and storing the new one on the
        // adapter lets dismissPopup close it later.
        listAdapter.dismissPopup();
        listAdapter.popupMenu = new PopupMenu(view.getContext(), view);
        Menu toolmenu = listAdapter.popupMenu.getMenu();
        listAdapter.popupMenu.getMenuInflater().inflate(R.menu.drawer_main_list_item_popup_menu, toolmenu);

        // The position was captured when the row was bound, so it is checked against the current
        // count before rename is hidden for call recordings.
        if ((position >= 0) && (position < listAdapter.getCount())) {
            RecordItem item = listAdapter.getRecordItem(position);
            toolmenu.findItem(R.id.rename).setVisible(!item.isCallRecording);
        }

        listAdapter.popupMenu.setOnMenuItemClickListener(new MenuClickListener(listAdapter, position));
        listAdapter.popupMenu.show();
    }

}
