/*
 * Holds the title, subtitle and icon views of one inflated row, so a recycled row skips repeated
 * findViewById lookups.
 */
package com.teltario.soundrecorder.view;

import android.widget.ImageView;
import android.widget.TextView;

class ListItemHolder {
    TextView title;
    TextView subtitle;
    ImageView icon;

    ListItemHolder(CustomListAdapter adapter) {
    }
 }
