/*
 * Adapter that renders each entry of a list preference as a row with a title, a summary and a
 * radio icon. A row is inflated once and then recycled through a ListItemHolder stored as its view
 * tag. The texts and the selected index are read from the preference's fields on every getView
 * call.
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

final class CustomListAdapter extends ArrayAdapter {
    private ListItemHolder holder;
    private CustomListPreference preference; 
    
    /**
     * The title array only sets the row count; the texts shown come from the preference's arrays,
     * so those must be at least as long.
     */
    CustomListAdapter(CustomListPreference customListPreference, Context context, int position, String[] title) {
        super(context, R.layout.mainlist_item, title);
        preference = customListPreference;
    }

    @Override
    public final View getView(int position, View paramView, ViewGroup paramViewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        // A null view means there is no recycled row, so inflate one and cache its children in a
        // holder; otherwise reuse the holder from the tag.
        if (paramView == null) {
            paramView  = layoutInflater.inflate(R.layout.mainlist_item, null);
            holder = new ListItemHolder(this);
            holder.title    = (TextView) paramView.findViewById(R.id.title);
            holder.subtitle = (TextView) paramView.findViewById(R.id.subtitle);
            holder.icon     = (ImageView) paramView.findViewById(R.id.radio);
            paramView.setTag(holder);
        } else {
            holder = (ListItemHolder) paramView.getTag();
        }
        holder.title.setText(preference.entryTitles[position]);
        holder.subtitle.setText(preference.entrySummaries[position]);

        // Only the row matching selectedIndex shows the filled radio image; every other row is set
        // to the empty one, because recycled rows keep their old icon.
        if (position == preference.selectedIndex) {
            holder.icon.setImageResource(R.drawable.ic_holo_dark_on);
        } else {
            holder.icon.setImageResource(R.drawable.ic_holo_dark_off); 
        }

        return paramView;
    }
}
