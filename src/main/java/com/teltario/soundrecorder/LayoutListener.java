package com.teltario.soundrecorder;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Passes the decor width to the main fragment on every global layout pass.
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private AsusRecorder recorder;

    LayoutListener(AsusRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onGlobalLayout() {
        View decorView = recorder.findViewById(R.id.manager_decor_content_parent);
        int decorViewWidth = decorView.getWidth();

        // We don't want 0 width to mess up the layout
        if (decorViewWidth == 0) {
            return;
        }

        // Adjust the width of the fragment if it has been created
        if (recorder.recordMainFragment != null) {
            recorder.recordMainFragment.updateWidth(decorViewWidth);
            recorder.recordMainFragment.updateLayout(decorViewWidth);
        }
    }
}
