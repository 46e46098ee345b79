/*
 * Caches the title, subtitle and icon views of one location-list row; the adapter fills these
 * fields right after inflation.
 */
package com.teltario.soundrecorder.view;

import android.widget.ImageView;
import android.widget.TextView;

final class LocationListItemHolder {
    TextView title;
    TextView subtitle;
    ImageView icon;

    LocationListItemHolder(CustomLocationListAdapter adapter) {
    }
 }
