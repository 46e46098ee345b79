/*
 * Adapter for a storage-location list preference in which each row shows a title and a radio icon.
 * Rows after the first are disabled when StorageUtils reports no secondary storage. Rows are
 * recycled through a LocationListItemHolder kept in the view tag, and the selected index is read
 * from the preference on each getView call.
 */
package com.teltario.soundrecorder.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.StorageUtils;

public final class CustomLocationListAdapter extends ArrayAdapter {
    private LocationListItemHolder holder;
    private CustomLocationListPreference preference; 
    
    public CustomLocationListAdapter(CustomLocationListPreference customListPreference, Context context, int position, CharSequence[] title) {
        super(context, R.layout.mainlist_item, title);
        preference = customListPreference;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which is what lets the storage
     * check below grey out rows.
     */
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final View getView(int position, View paramView, ViewGroup paramViewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        if (paramView == null) {
            paramView  = layoutInflater.inflate(R.layout.mainlist_item, null);
            holder = new LocationListItemHolder(this);
            holder.title    = (TextView) paramView.findViewById(R.id.title);
            holder.subtitle = (TextView) paramView.findViewById(R.id.subtitle);
            // This list has no summaries, so the subtitle is hidden once when the row is inflated
            // and stays hidden when the row is reused.
            holder.subtitle.setVisibility(View.GONE);
            holder.icon     = (ImageView) paramView.findViewById(R.id.radio);
            paramView.setTag(holder);
        } else {
            holder = (LocationListItemHolder) paramView.getTag();
        }
        holder.title.setText(preference.entryTitles[position]);

        // Recycled rows keep their previous icon, so both branches set one explicitly.
        if (position == preference.selectedIndex) {
            holder.icon.setImageResource(R.drawable.ic_holo_dark_on);
        } else {
            holder.icon.setImageResource(R.drawable.ic_holo_dark_off); 
        }

        return paramView;
    }

    @Override
    public final boolean isEnabled(int position) {
    	// Position 0 is always enabled; any later position is enabled only if secondary storage
    	// exists, so row 1 is disabled without it.
    	if(position > 0 && !StorageUtils.hasSecondaryStorage()) {
    		return false;
    	}
    	return true;
    }
}
