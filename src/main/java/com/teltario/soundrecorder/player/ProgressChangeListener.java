/*
 * Adapts SeekBar events to View-typed methods, so implementers never handle a SeekBar directly.
 */
package com.teltario.soundrecorder.player;

import android.view.View;
import android.widget.SeekBar;

public interface ProgressChangeListener extends SeekBar.OnSeekBarChangeListener {
    default void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onProgressChanged((View) seekBar, progress, fromUser);
    }

    default void onStartTrackingTouch(SeekBar seekBar) {
        onStartTrackingTouch((View) seekBar);
    }

    default public void onStopTrackingTouch(SeekBar seekBar) {
        onStopTrackingTouch((View) seekBar);
        // Ending a touch fires two calls in order: onStopTrackingTouch, then
        // onStopProgressControl.
        onStopProgressControl(seekBar);
    }

    void onProgressChanged(View view, int progress, boolean fromUser);

    void onStartTrackingTouch(View view);

    void onStopProgressControl(View view);

    void onStopTrackingTouch(View view);
}
