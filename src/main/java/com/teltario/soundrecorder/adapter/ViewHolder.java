/*
 * Caches the child views of one list row in the row's tag; isHeader records whether the row came
 * from the folder layout or the file layout.
 */
package com.teltario.soundrecorder.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
    CheckBox checkBox;
    TextView durationView;
    ImageView iconView;
    TextView infoView;
    boolean isHeader;
    ImageView stateIcon;
    TextView subtitleView;
    TextView titleView;

    private ViewHolder(RecordListAdapter adapter) {}

    ViewHolder(RecordListAdapter adapter, byte b) {
        this(adapter);
    }
}
