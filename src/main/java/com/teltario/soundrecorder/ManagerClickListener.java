/*
 * Click handler that forwards every click on its view to an AsusRecordingsManagerActivity helper,
 * whatever view was clicked.
 */
package com.teltario.soundrecorder;

import android.view.View;

final class ManagerClickListener implements View.OnClickListener {
    private AsusRecordingsManagerActivity activity;

    ManagerClickListener(AsusRecordingsManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AsusRecordingsManagerActivity.access$2900(activity);
    }
}
