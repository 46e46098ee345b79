/*
 * Click handler that forwards every click to a SoundRecorder helper, whatever view was clicked.
 */
package com.teltario.soundrecorder;

import android.view.View;

final class RecordClickListener implements View.OnClickListener {
    private SoundRecorder recorder;

    RecordClickListener(SoundRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onClick(View view) {
        SoundRecorder.access$3600(recorder);
    }
}
