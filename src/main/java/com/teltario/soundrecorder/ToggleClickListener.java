/*
 * Click handler that forwards every click to an AsusRecorder helper, whatever view was clicked.
 */
package com.teltario.soundrecorder;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    private AsusRecorder recorder;

    ToggleClickListener(AsusRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onClick(View view) {
        AsusRecorder.access$2600(recorder);
    }
}
