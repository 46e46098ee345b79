/*
 * List preference for record quality that shows its entries as a popup menu anchored to its row
 * instead of a dialog. Each menu item id equals its entry index, which ties the menu, the entries
 * array and the stored int together. Picking an item passes the entry's text through the change
 * listener, and if the listener accepts it, the text is set as the value and the index is stored
 * under "recordQualityKey" in PreferenceHelper. The popup comes from onBindView, so the row must
 * be bound before a click.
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

import com.teltario.soundrecorder.feature.FeatureUtils;
import com.teltario.soundrecorder.util.common.PreferenceHelper;

public class CustomListPreference extends ListPreference implements PopupMenu.OnMenuItemClickListener {

    private PopupMenu popupMenu;
    private Context context;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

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
            popupMenu.getMenu().clear();
            CharSequence[] entries = getEntries();
            for (int flag = 0; flag < entries.length; flag++) {
                popupMenu.getMenu().add(0, flag, 0, entries[flag]);     // item ids start from 0 and match the entry index, e.g. 0, 1, 2
            }
            // When the feature is unsupported on API 28 or later, the last entry is disabled. For
            // example, with three entries the item at index 2 is greyed out.
            if (!FeatureUtils.isSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                popupMenu.getMenu().getItem(entries.length - 1).setEnabled(false);
            popupMenu.show();
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        CharSequence[] entries = getEntries();
        if (entries != null) {
            // the menu item id is the index of the chosen entry
            if (PreferenceHelper.getInstance(context).getInt("recordQualityKey", 1) != item.getItemId()) {
                String value = entries[item.getItemId()].toString();
                // A listener that returns false vetoes both the new value and the stored index.
                if (callChangeListener(value)) {
                    setValue(value);
                    PreferenceHelper.getInstance(context).putInt("recordQualityKey", item.getItemId());
                }
            }
        }
        return false;
    }
}
