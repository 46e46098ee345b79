/*
 * List preference that replaces the usual selection dialog with a popup menu anchored to its row,
 * with one item per entry. The popup is created in onBindView, so onClick relies on the row having
 * been bound first. Clicks on menu items are consumed without changing the stored value.
 */
package com.teltario.soundrecorder.settings.preference;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class CallRecordListPreference extends ListPreference implements PopupMenu.OnMenuItemClickListener {

    private PopupMenu popupMenu;
    private Context context;

    public CallRecordListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The constructor that takes a gravity exists from KitKat on, and Gravity.START aligns the
        // popup to the row's start edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(getContext(), view, Gravity.START);
        } else {
            popupMenu = new PopupMenu(getContext(), view);
        }
        popupMenu.setOnMenuItemClickListener(this);
    }

    @Override
    protected void onClick() {
        if (getEntries() != null) {
            // The menu is cleared first so that repeated clicks do not stack duplicate items.
            popupMenu.getMenu().clear();
            CharSequence[] entries = getEntries();
            for (int flag = 0; flag < entries.length; flag++) {
                popupMenu.getMenu().add(0, flag, 0, entries[flag]);     // item ids start from 0 and match the entry index, e.g. 0, 1, 2
            }
            popupMenu.show();
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }
}
