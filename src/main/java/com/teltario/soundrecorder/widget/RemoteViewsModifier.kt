package com.teltario.soundrecorder.widget

import android.widget.RemoteViews

/**
 * One change to a widget's RemoteViews; the widget classes compose these and send them with a
 * (partial) update.
 */
typealias RemoteViewsModifier = (RemoteViews) -> Unit
